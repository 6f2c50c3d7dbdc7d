package com.lorletia.shotnote;

import android.view.View;

class SNMultipleSelectViewActivity$OnClickHeader extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickHeader(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Tapping the header scrolls the list to its first row.
	 */
	public void onClick_(View v) {
		activity.mListView.onFilterComplete(1);
		activity.mListView.setSelection(0);
	}
}
