package com.lorletia.shotnote;

/**
 * Renderer callback; it moves each rendered image into the activity's handler.
 */
class SNDetailAndEditViewActivity$22 implements SNES2Renderer$Callback
{

	final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$22(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onReadRenderingImage(final SNBitmap result) {
		
		Log.v(SNDetailAndEditViewActivity.TAG, "onReadRenderingImage()");
		
		// Once the activity is finishing, the image is recycled and dropped instead of posted.
		if (activity.isFinishing())
		{
			result.recycle();
			
			Log.v(SNDetailAndEditViewActivity.TAG, "onReadRenderingImage() - finishing");
			
			return;
		}
		
		activity.mHandler.post(new SNDetailAndEditViewActivity$22$1(this, result));
	}

}
