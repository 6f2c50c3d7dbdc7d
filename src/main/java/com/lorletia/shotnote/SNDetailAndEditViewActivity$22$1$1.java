package com.lorletia.shotnote;

import android.content.Intent;

/**
 * Runs on the renderer. It writes the rendered image and then advances or completes any pending
 * trimming save.
 */
class SNDetailAndEditViewActivity$22$1$1 implements Runnable {

	private final SNDetailAndEditViewActivity$22$1 outer;
	/**
	 * Captured when the request was queued, so the files go to that note even if mNoteId changes
	 * later.
	 */
	private final int noteIdWillSave;
	
	SNDetailAndEditViewActivity$22$1$1(
			SNDetailAndEditViewActivity$22$1 outer, int id) {
		
		this.outer = outer;
		this.noteIdWillSave = id;
	}

	@Override
	public void run() {
		if (!outer.callback.activity.isFinishing())
		{
			int localInt = outer.callback.activity.overwriteImageFiles(outer.result, this.noteIdWillSave);
			// Custom and thumbnail files are skipped in states 3 and 4, unless a trimming save is
			// finishing.
			if (((outer.callback.activity.mState != 4) && (outer.callback.activity.mState != 3)) || 
			 (outer.callback.activity.mTrimmingSaveNewState == 3) || (outer.callback.activity.mTrimmingSaveOverwriteState == 3)) {
				outer.callback.activity.saveCustomAndThumnailFile(outer.result, localInt);
			}
			if ((outer.callback.activity.mState != 4) && (outer.callback.activity.mState != 3))
			{
				outer.callback.activity.mManagedObjectContext.b();
			}
			// Completion of a trimming save. It must be checked before the 1-to-3 step below, so a
			// single pass never both advances and finishes.
			if (outer.callback.activity.mTrimmingSaveNewState == 3)
			{
				outer.callback.activity.mTrimmingSaveNewState = 0;
				outer.callback.activity.mBtnTrimmingSave.setClickable(true);
				Intent localIntent = new Intent(outer.callback.activity, SNMainListActivity.class);
				localIntent.addFlags(131072);
				localIntent.putExtra("LIST_VIEW_UPDATE_KIND", 0);
				localIntent.putExtra("id", ((SNDetailAndEditViewActivity) outer.callback.activity).mNoteId);
				// Starting the list activity and finishing happen together under the activity's
				// lock.
				synchronized (((SNDetailAndEditViewActivity) outer.callback.activity).lock)
				{
					outer.callback.activity.startActivity(localIntent);
					((SNDetailAndEditViewActivity) outer.callback.activity).finish();
				}
			}
			if (outer.callback.activity.mTrimmingSaveOverwriteState == 3)
			{
				outer.callback.activity.mTrimmingSaveOverwriteState = 0;
				outer.callback.activity.mBtnTrimmingSave.setClickable(true);
				Intent localIntent = new Intent(outer.callback.activity, SNMainListActivity.class);
				localIntent.addFlags(131072);
				localIntent.putExtra("LIST_VIEW_UPDATE_KIND", 0);
				localIntent.putExtra("id", ((SNDetailAndEditViewActivity) outer.callback.activity).mNoteId);
				synchronized (((SNDetailAndEditViewActivity) outer.callback.activity).lock)
				{
					outer.callback.activity.startActivity(localIntent);
					((SNDetailAndEditViewActivity) outer.callback.activity).finish();
				}
			}
			// First pass of a trimming save: mark it 3 and render again. The next callback then
			// completes it.
			if (outer.callback.activity.mTrimmingSaveNewState == 1) {
				outer.callback.activity.mTrimmingSaveNewState = 3;
				outer.callback.activity.updateImage();
			}
			if (outer.callback.activity.mTrimmingSaveOverwriteState == 1) {
				outer.callback.activity.mTrimmingSaveOverwriteState = 3;
				outer.callback.activity.updateImage();
			}
		}

		// The bitmap is always recycled here, even when the activity is finishing.
		outer.result.recycle();
	}
	
}
