package com.lorletia.shotnote;

import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;

import com.orm.core.Row;

import java.util.ArrayList;
import java.util.Iterator;

class SNMultipleSelectViewActivity$OnClickTag extends SNClickListener {
	final SNMultipleSelectViewActivity activity;
	SNMultipleSelectViewActivity$OnClickTag(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
	@Override
	void onClick_(View v) {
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
			ArrayList<Integer> ids = new ArrayList<Integer>();
			Iterator<Row> it = selectedItems.iterator();
			while(it.hasNext()){
				ids.add(it.next().getInteger("id"));
			}
			Intent intent = new Intent(activity, SNMultipleSelectTagViewActivity.class);
			intent.putExtra("id_list", ids);
			// Request code 18 is the one onActivityResult checks to refresh the list.
			activity.startActivityForResult(intent, 18);
			// This lock is held longer than the 500 used by the other buttons.
			activity.disableClickableCtrlView(5000);
	}
	}
}
