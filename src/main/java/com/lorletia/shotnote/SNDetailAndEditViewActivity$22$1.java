package com.lorletia.shotnote;

/**
 * Handles one rendered image according to mRenderState: 2 means the render is stale, 1 means it is
 * applied.
 */
class SNDetailAndEditViewActivity$22$1 implements Runnable {

	final SNDetailAndEditViewActivity$22 callback;
	final SNBitmap result;
	
	SNDetailAndEditViewActivity$22$1(
			SNDetailAndEditViewActivity$22 instance, SNBitmap result) {
		
		callback = instance;
		this.result = result;
	}

	@Override
	public void run() {
		
		switch (callback.activity.mRenderState) {
		default:
			break;
			
		// A stale render: drop it, render again, and expect the fresh result in state 1.
		case 2:
            result.recycle();
            callback.activity.requestRender();
            callback.activity.mRenderState = 1;
            break;
			
		case 1:
			
			// The texture is left unchanged while a trimming save is pending.
			if ((callback.activity.mTrimmingSaveOverwriteState == 0) && 
					(callback.activity.mTrimmingSaveNewState == 0))
				callback.activity.mImageC.changeTexture(result);

			callback.activity.mImageC.setScaleEnable(true);
			
			if (result.isValid()) {
				final int noteIdWillSave = callback.activity.mNoteId;
				
				// Ownership of result passes to the queued runnable, which recycles it.
				callback.activity.mImageRenderer.request(new SNDetailAndEditViewActivity$22$1$1(this, noteIdWillSave));
			}
            callback.activity.setDrawThreadPriority(5);
            // Outside states 3 and 4, the colour UI and its timers are restored.
            if ((callback.activity.mState != 4) && (callback.activity.mState != 3))
            {
                callback.activity.enableUIForColorChange();
                callback.activity.setHideTimer();
                callback.activity.setCloseMenuTimer();
            }
            if (callback.activity.mState == 3)
            {
                callback.activity.mCropImageViewer.setImageView(callback.activity.mImageC);
                callback.activity.mCropImageViewer.Show();
            }
            
            // The finishing toast is dismissed 10 ms later.
            callback.activity.mHandler.postDelayed(new SNDetailAndEditViewActivity$22$1$2(this), 10L);
            
            callback.activity.mRenderState = 0;
            break;
		}
		
	}
	
}
