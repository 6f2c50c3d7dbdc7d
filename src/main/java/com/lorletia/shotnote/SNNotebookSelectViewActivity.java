/*
 * Shows the notebook names from the "notebooks" extra as a single-choice list, with the row at the
 * "idx" extra checked to start. The send button's label depends on the start-kind extra. Tapping
 * the button returns the checked name as "selected_notebook" with RESULT_OK and closes the screen.
 */
package com.lorletia.shotnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------
//SNNotebookSelectViewActivity
//
//ノートブック選択画面
//
//----------------------------------------------------------------------------------------------------
public class SNNotebookSelectViewActivity extends SNActivityBase {

//----------------------------------------------------------------------------------------------------
// メンバ変数
//----------------------------------------------------------------------------------------------------
ListView mListView;
/**
 * The list of names handed to the ArrayAdapter, in the same order the caller supplied.
 */
private ArrayList<String> mNotebooks;

//----------------------------------------------------------------------------------------------------
// 親クラス オーバーライド
//----------------------------------------------------------------------------------------------------	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.sn_notebook_select_view);
	
	mListView = (ListView)this.findViewById(R.id.list_select_notebook);
	mListView.setItemsCanFocus(false);
	// In single-choice mode at most one row is checked; tapping another row moves the check to it.
	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	Button button_send = (Button)this.findViewById(R.id.button_send);
	button_send.setOnClickListener(new OnClickSend(this));
	
	mNotebooks = getIntent().getStringArrayListExtra("notebooks");
	mListView.setAdapter(new ArrayAdapter<String>(this,R.layout.sn_notebook_select_list, mNotebooks));
	// With no "idx" extra the first notebook starts checked.
	mListView .setItemChecked(getIntent().getIntExtra("idx", 0), true);
	
	// The default of -1 matches no case, so without this extra the button keeps the text from its
	// layout.
	switch (getIntent().getIntExtra("NOTEBOOK_SELECT_VIEW_START_KIND", -1)) {
	case SNGlobal.NOTEBOOK_SELECT_VIEW_START_KIND_FROM_ACTION_DIALOG:
		button_send.setText(getString(R.string.send));
		break;
	case SNGlobal.NOTEBOOK_SELECT_VIEW_START_KIND_FROM_SETTINGS:
		button_send.setText(getString(R.string.send_move));
		break;

	default:
		break;
	}
}

//----------------------------------------------------------------------------------------------------
//OnClickListener
//----------------------------------------------------------------------------------------------------	
static class OnClickSend implements View.OnClickListener {
	final SNNotebookSelectViewActivity activity;
	OnClickSend(SNNotebookSelectViewActivity activity) { this.activity = activity;	}
	public void onClick(View v) {
		// Reads the one checked row, which starts as the "idx" row and changes as the user taps.
		int checkedItemPos = activity.mListView.getCheckedItemPosition();
		Intent intent = new Intent();
		intent.putExtra("selected_notebook", (String)activity.mListView.getItemAtPosition(checkedItemPos));
		activity.setResult(SNNotebookSelectViewActivity.RESULT_OK, intent);
		activity.finish();
	}
}

static class Empty {}
}
