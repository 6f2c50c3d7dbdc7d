package com.lorletia.shotnote;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the placeholder image, decoded from raw resource R.drawable.hea.
 */
class SNDetailAndEditViewActivity$27 implements SNGLImageView$UnreadImageProvider
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$27(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public SNBitmap unreadImage()
	{
		SNBitmap localSNBitmap = null;
		InputStream inputStream = null;
		try
		{
			inputStream = activity.getResources().openRawResource(R.drawable.hea);
			// The buffer size comes from available() on the resource stream.
			byte[] arrayOfByte = new byte[inputStream.available()];
			// read until the end of the stream
			while (inputStream.read(arrayOfByte) != -1)
			{
			}
			// On an IOException the method logs it and returns null.
			localSNBitmap = SNBitmap.decodeJPEG(arrayOfByte);
		}
		catch (IOException localIOException2)
		{
			localIOException2.printStackTrace();
		}
		
	    finally
	    {
	        // A failure to close the stream is only logged; the decoded bitmap is still returned.
	        if (inputStream != null)
	        {
	            try
	            {
	                inputStream.close();
	            }
	            catch (IOException localIOException1)
	            {
	                localIOException1.printStackTrace();
	            }
	        }
	        
	    }
	    
		return localSNBitmap;
	}
	
}
