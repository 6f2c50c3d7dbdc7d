package com.lorletia.shotnote;

import android.util.SparseBooleanArray;
import android.view.View;

import com.orm.core.Row;

import java.util.ArrayList;

//----------------------------------------------------------------------------
// OnClickListener
//----------------------------------------------------------------------------
class SNMultipleSelectViewActivity$OnClickAction extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickAction(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Collects the checked rows in position order. With none checked it shows the alert; otherwise
	 * it opens the action dialog, whose listener locks the UI.
	 */
	public void onClick_(View v) {
		ArrayList<Row> selectedItems = new ArrayList<Row>();
		
		SparseBooleanArray checkedItems = activity.mListView.getCheckedItemPositions();
		int checkLength = checkedItems.size();
		for (int index=0; index<checkLength; index++) {
			int key = checkedItems.keyAt(index);
			if(checkedItems.get(key)) {
				Row selectedItem = (Row)activity.mListView.getItemAtPosition(key);
				selectedItems.add(selectedItem);
			}
		}
		
		if (0 == selectedItems.size()) {
			activity.showAlert();
		}else {
			activity.mActionDialog = new SNActionDialog(activity, selectedItems, activity.getClass().getSimpleName());
			activity.mActionDialog.setOnProcessEventListener(new SNMultipleSelectViewActivity$OnProcessEvent(activity));
			activity.mActionDialog.show();
		}
		
		// This runs on both paths.
		activity.disableClickableCtrlView(500);
	}
}
