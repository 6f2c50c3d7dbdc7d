/*
 * Lists saved titles from SNGlobal.getHistory and lets the user pick one or delete one. Tapping an
 * entry returns its text in the "title" extra with RESULT_OK and finishes, while the return button
 * finishes without setting a result. A long press asks for confirmation, then removes the entry
 * from the stored history and from the adapter.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

public class SNTitleHistoryViewActivity extends SNActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener {

	private ListView mListView;
	TitleHistoryAdapter mAtapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_title_list);
		mAtapter = new TitleHistoryAdapter(this, SNGlobal.getHistory(this));
		mListView = (ListView) findViewById(R.id.TitleListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAtapter);
		Button buttonReturn = (Button) findViewById(R.id.TitleReturnButton);
		buttonReturn.setOnClickListener(this);
		// A missing extra gives -1, which matches no case, so the button keeps its layout text.
		switch (getIntent().getIntExtra("TITLE_HISTORY_VIEW_START_KIND", -1)) {
		case SNGlobal.TITLE_HISTORY_VIEW_START_KIND_FROM_EDIT:
			buttonReturn.setText(getIntent().getCharSequenceExtra(
					"title").toString());
			break;
		case SNGlobal.TITLE_HISTORY_VIEW_START_KIND_FROM_SEARCH:
			buttonReturn.setText(getResources().getString(
					R.string.heading_return));
			break;
		}
	}
	
	/**
	 * remove works on mList, the list passed to the constructor, then notifies the view, so a
	 * deleted entry leaves the screen at once.
	 */
	class TitleHistoryAdapter extends ArrayAdapter<String>{
	
		List<String> mList;
		public TitleHistoryAdapter(Context context,
				List objects) {
			super(context, R.layout.sn_list_row_item, objects);
			mList = objects;
		}
		
		@Override
		public void remove(String object) {
			mList.remove(object);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent sterrItemIntent = new Intent();
		sterrItemIntent.putExtra("title", (String)mListView.getItemAtPosition(position));
		this.setResult(RESULT_OK, sterrItemIntent);
		finish();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showDeleteDialog((String)mListView.getItemAtPosition(position));
		return true;
	}
	

	@Override
	public void onClick(View v) {
		finish();
	}

	private void showDeleteDialog(final String willRemove){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setCancelable(true);
		bld.setTitle(getString(R.string.heading_delete));
		bld.setMessage(getString(R.string.message_delete_title_history));
		bld.setPositiveButton(getString(R.string.heading_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	// The entry is removed from the stored history first and then from the adapter,
		    	// both matched by its string value.
		    	SNGlobal.removeHistory(SNTitleHistoryViewActivity.this, willRemove);
				mAtapter.remove(willRemove);
			}
		});
		bld.setNegativeButton(getString(R.string.heading_cancel), null);
		showDialog(bld.create());
	}

}
