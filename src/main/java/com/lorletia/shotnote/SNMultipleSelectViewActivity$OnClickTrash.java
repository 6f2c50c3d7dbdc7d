package com.lorletia.shotnote;

import android.util.SparseBooleanArray;
import android.view.View;

class SNMultipleSelectViewActivity$OnClickTrash extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickTrash(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Only counts the checks here; deletion happens after the user confirms in the dialog.
	 */
	public void onClick_(View v) {
		SparseBooleanArray checkedItems = activity.mListView.getCheckedItemPositions();
        int checkLength = checkedItems.size();
        int cntSelectedItems = 0;
        for (int index=0; index<checkLength; index++) {
        	int key = checkedItems.keyAt(index);
            if(checkedItems.get(key)) {cntSelectedItems++;}
        }
        
        if (0 == cntSelectedItems) {
        	activity.showAlert();
        }else {
        	activity.showDeleteDialog();
		}
        
        activity.disableClickableCtrlView(500);
	}
}
