package com.lorletia.shotnote;

import android.content.Intent;
import android.view.View;

//----------------------------------------------------------------------------------------------------
//OnClickListener
//----------------------------------------------------------------------------------------------------	
class SNNotebookSelectViewActivity$OnClickSend implements View.OnClickListener {
	final SNNotebookSelectViewActivity activity;
	SNNotebookSelectViewActivity$OnClickSend(SNNotebookSelectViewActivity activity) { this.activity = activity;	}
	/**
	 * Returns the checked notebook name as "selected_notebook". A row is normally checked because
	 * onCreate checks one at start.
	 */
	public void onClick(View v) {
		int checkedItemPos = activity.mListView.getCheckedItemPosition();
		Intent intent = new Intent();
		intent.putExtra("selected_notebook", (String)activity.mListView.getItemAtPosition(checkedItemPos));
		activity.setResult(SNNotebookSelectViewActivity.RESULT_OK, intent);
		activity.finish();
	}
}
