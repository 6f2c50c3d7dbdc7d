package com.lorletia.shotnote;

import android.view.View;

class SNMultipleSelectViewActivity$OnClickDeSelect extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickDeSelect(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Unchecks every row and then updates the header count.
	 */
	public void onClick_(View v) {
		int  nItems = activity.mAdapter.getCount();
		for (int index=0;index<nItems;index++) {activity.mListView.setItemChecked(index, false);}
		activity.refleshSelectedNum();
	}
}
