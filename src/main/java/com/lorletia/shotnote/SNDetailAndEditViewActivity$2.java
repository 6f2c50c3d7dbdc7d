package com.lorletia.shotnote;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Confirm handler for delete: it removes the note, then returns to the list the detail view was
 * opened from.
 */
class SNDetailAndEditViewActivity$2 implements DialogInterface.OnClickListener {
    
	final private SNDetailAndEditViewActivity activity;
	
    SNDetailAndEditViewActivity$2(SNDetailAndEditViewActivity instance) {
    	activity = instance;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
        activity.delete();
        Intent localIntent;
        // 1 returns to search, 3 returns to the tag list, and 0 or any other value returns to the
        // main list.
        switch (activity.mStartKind) {
		case 1:
			localIntent = new Intent(activity, SNSearchViewActivity.class);
			break;
		case 3:
			localIntent = new Intent(activity, SNMainTagListActivity.class);
			break;
		case 0:
		default:
			localIntent = new Intent(activity, SNMainListActivity.class);	
        }
        // 131072 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing list activity is reused.
        localIntent.addFlags(131072);
        // Kind 1 follows a delete; the trimming save paths send 0.
        localIntent.putExtra("LIST_VIEW_UPDATE_KIND", 1);
        localIntent.putExtra("id", activity.mNoteId);
        activity.startActivity(localIntent);
        activity.finish();
    }
    
}
