package com.lorletia.shotnote;

import android.view.View;

class SNMultipleSelectViewActivity$OnClickDelete implements View.OnClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickDelete(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * The dialog is dismissed before delete, and delete refreshes the list and clears all checks.
	 */
	public void onClick(View v) { activity.mDialog.dismiss();activity.delete();} 
}
