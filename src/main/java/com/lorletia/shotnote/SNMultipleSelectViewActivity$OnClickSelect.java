package com.lorletia.shotnote;

import android.view.View;

class SNMultipleSelectViewActivity$OnClickSelect extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickSelect(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Checks every row and then updates the header count.
	 */
	public void onClick_(View v) {
		int  nItems = activity.mAdapter.getCount();
		for (int index=0;index<nItems;index++) {activity.mListView.setItemChecked(index, true);}
		activity.refleshSelectedNum();
	}
}
