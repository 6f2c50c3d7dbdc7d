package com.lorletia.shotnote;

import android.view.View;

class SNMultipleSelectViewActivity$OnClickCancel implements View.OnClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickCancel(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Closes the delete confirmation without deleting anything.
	 */
	public void onClick(View v) { activity.mDialog.dismiss();} 
}
