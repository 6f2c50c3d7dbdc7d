/*
 * Shows a multiple-choice list of tags and returns the checked ones to the caller. The list merges
 * the comma-separated tags passed in the "tag" extra with the titles stored in the "tag" table,
 * sorted, with the passed-in tags pre-checked. Leaving by the return button or the back key joins
 * the checked tags with commas into the "tag" result. A long press asks to delete a tag, and the
 * footer button runs SNImportTagTask, which disables the controls until it reloads the list.
 * mTagObject is filled by selectTags, searched by the delete handlers and handed to the import
 * task.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class SNTagViewActivity extends SNActivityBase implements SNImportTagTask.SNImportTagTaskListener {

	/**
	 * Rows from the latest selectTags query; the delete handlers look up a row here by title and
	 * drop it after deleting it.
	 */
	ArrayList<Row> mTagObject;
	ListView mListView;
	ArrayAdapter<String> mAdapter;
	/**
	 * Sorted tag names backing mAdapter; finishWithResult maps checked positions straight to this
	 * list, which works because the footer sits after every tag row.
	 */
	private ArrayList<String> mTags;
	/**
	 * Tag picked by the last long press, waiting for the delete dialog; both OK and cancel reset
	 * it to null.
	 */
	String mTagProbableDelete = null;
	/**
	 * Tags handed in by the caller, skipped when SNGlobal.trim makes them empty; they are listed
	 * even without a matching row and start checked.
	 */
	HashSet<String> mSetInputTags = new HashSet<String>();
	private Button mButtonReturn;
	private Button mButtonEvernote;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tag_view);
		mListView = (ListView) findViewById(R.id.List);
		String[] tags = getIntent().getCharSequenceExtra(
				"tag").toString().split(",");
		for (String tag : tags) {
			if (!SNGlobal.trim(tag).equals(""))
				mSetInputTags.add(SNGlobal.trim(tag));
		}
		mListView.setItemsCanFocus(false);
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						mTagProbableDelete = (String) mListView
								.getItemAtPosition(position);
						showDeleteDialog();
						return true;
					}

				});
		// Multiple choice lets each tag be checked on its own; finishWithResult and
		// buildCheckedMap read these checks back by position.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mButtonReturn = (Button) findViewById(R.id.button_return_back);
		mButtonReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		// The footer is added only for the edit and settings starts when the account check passes;
		// passing false makes it unselectable.
		View footerView = View.inflate(this, R.layout.sn_list_footer, null);
		mButtonEvernote = (Button) footerView
				.findViewById(R.id.button_evernote_import); 
		mButtonEvernote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SNImportTagTask(SNTagViewActivity.this, mTagObject, true, 
						SNTagViewActivity.this).execute();
			}
		});
		// A missing extra gives -1, which matches no case, so the button keeps its layout text and
		// no footer is added.
		switch (getIntent().getIntExtra("TAG_VIEW_START_KIND", -1)) {
		case SNGlobal.TAG_VIEW_START_KIND_FROM_EDIT:
			String oldName = getIntent().getCharSequenceExtra(
					"title").toString();
			mButtonReturn.setText(oldName);
			SNEvernoteManager manager = new SNEvernoteManager(this);
			if(manager.isAcountEnable())
				mListView.addFooterView(footerView, null, false);
			break;
		case SNGlobal.TAG_VIEW_START_KIND_FROM_SEARCH:
			mButtonReturn.setText(getResources().getString(
					R.string.heading_return));
			break;
		case SNGlobal.TAG_VIEW_START_KIND_FROM_SETTINGS:
			// shrink the label on small and normal screens
			final int size = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			switch (size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				mButtonReturn.setTextScaleX((float) 0.8);  
				break;
			}
			mButtonReturn.setText(getString(R.string.heading_tag_collect));
			mButtonReturn.setMaxWidth(Integer.MAX_VALUE);
			SNEvernoteManager manager_ = new SNEvernoteManager(this);
			if(manager_.isAcountEnable())
				mListView.addFooterView(footerView, null, false);
			
			
			break;
		}
		// Runs after setChoiceMode, so the setItemChecked calls inside it take effect.
		refreshListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the return button, so leaving this way also delivers RESULT_OK with
		// the current checks.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
				finishWithResult();
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The HashSet keeps a tag that is both passed in and stored only once; the sort uses String
	 * order, which is case-sensitive. Because a new adapter is set, only input tags come back
	 * checked, so callers must save and reapply any other checks.
	 */
	private void refreshListView() {
		HashSet<String> setTags = new HashSet<String>();
		setTags.addAll(mSetInputTags);
		setTags.addAll(selectTags());
		mTags = new ArrayList<String>(setTags);
		Collections.sort(mTags);
		mAdapter = new ArrayAdapter<String>(this, R.layout.sn_list_row_item_checked,
				mTags);
		mListView.setAdapter(mAdapter);
		for (int i = 0; i < mTags.size(); i++) {
			if (mSetInputTags.contains(mTags.get(i)))
				mListView.setItemChecked(i, true);
		}
	}


	/**
	 * Side effect: replaces mTagObject with every row of the "tag" table ordered by title. Titles
	 * that trim to empty are left out of the returned set.
	 */
	private HashSet<String> selectTags() {
		Table table = Table.find("tag");
		OrderClause[] orderClauses = { new OrderClause("title", true) };
		Query query = new Query(table, null, orderClauses);
		mTagObject = UnitOfWork.getInstance().query(query);
		HashSet<String> mSetTags = new HashSet<String>();
		for (Row _row : mTagObject) {
			String _tag = _row.getString("title");
			if(SNGlobal.trim(_tag).equals(""))
				continue;
			mSetTags.add(SNGlobal.trim(_tag));
		}
		return mSetTags;
	}

	/**
	 * For [a, b, c] with positions 0 and 2 checked the result is "a,c"; with nothing checked it is
	 * "". Keys come in ascending order, so tags keep list order, and the value test skips
	 * positions that were unchecked after being checked.
	 */
	final void finishWithResult() {
		final SparseBooleanArray checkedMap = mListView
				.getCheckedItemPositions();
		String mResultString = new String("");
		boolean mFlag = false;
		for (int i = 0; i < checkedMap.size(); i++) {
			int position = checkedMap.keyAt(i);
			boolean value = checkedMap.get(position);
			if (value) {
				if (mFlag)
					mResultString += ",";
				mResultString += mTags.get(position);
				mFlag = true;
			}
		}
		Intent intent = new Intent();
		intent.putExtra("tag", mResultString);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Below Android O the dialog's own OK and cancel buttons run the delete, and the layout's
	 * buttons are hidden. From O on, the layout's buttons run it, the dialog is not cancelable,
	 * and the dialog's own buttons are hidden once it is shown.
	 */
	final void showDeleteDialog() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setCancelable(true);
		bld.setTitle(getString(R.string.heading_delete));
		View layout = LayoutInflater.from(SNTagViewActivity.this)
				.inflate(R.layout.sn_dialog_editname,
						(ViewGroup)findViewById(android.R.id.content), false);
		TextView TextViewEditText = (TextView) layout.findViewById(R.id.TextViewEditText);
		Button buttonOk = (Button) layout.findViewById(R.id.DialogOkButton);
		buttonOk.setText(R.string.heading_ok);
		LinearLayout layoutBar = (LinearLayout)layout.findViewById(R.id.ButtonGroup);
		Button buttonCancel = (Button) layout.findViewById(R.id.DialogCancelButton);
		buttonCancel.setText(R.string.heading_cancel);
			
		TextViewEditText.setText(getString(R.string.message_delete_tag));

		// before Android O the dialog's own buttons are used, from O on the layout's buttons
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			bld.setCancelable(true);
			buttonOk.setVisibility(Button.GONE);
			buttonCancel.setVisibility(Button.GONE);
			layoutBar.setVisibility(LinearLayout.GONE);
			bld.setPositiveButton(getString(R.string.heading_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Takes the first row whose title equals the chosen tag; with no match
							// only the list entry and the input set are changed.
							Row deleteRow = null;
							for (Row row : mTagObject) {
								String strTitle = row.getString("title");
								if (strTitle.equals(mTagProbableDelete)) {
									deleteRow = row;
									break;
								}
							}
							if (deleteRow != null) {
								UnitOfWork.getInstance().markDeleted(deleteRow);
								UnitOfWork.getInstance().save();
								mTagObject.remove(deleteRow);
							}
							// Dropping it from the input set keeps a later refreshListView from
							// bringing the tag back or checking it again.
							if (mSetInputTags.contains(mTagProbableDelete))
								mSetInputTags.remove(mTagProbableDelete);
							// Checks are saved by name before removal, because removing shifts the
							// rows below up by one. With [a, b, c] and c checked, deleting a moves
							// c from position 2 to 1, and refreshCheck keeps it checked.
							final HashSet<String> mCheckedList = buildCheckedMap();
							mAdapter.remove(mTagProbableDelete);
							refreshCheck(mCheckedList);
							mTagProbableDelete = null;
						}

					});
			bld.setNegativeButton(getString(R.string.heading_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTagProbableDelete = null;
						}

					});
		}else {
			bld.setCancelable(false);
			buttonOk.setVisibility(Button.VISIBLE);
			buttonCancel.setVisibility(Button.VISIBLE);
			layoutBar.setVisibility(LinearLayout.VISIBLE);
		}
		bld.setView(layout);
		final AlertDialog dialog = bld.create();
		showDialog(dialog);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(dialog!= null){
						Row deleteRow = null;
						for (Row row : mTagObject) {
							String strTitle = row.getString("title");
							if (strTitle.equals(mTagProbableDelete)) {
								deleteRow = row;
								break;
							}
						}
						if (deleteRow != null) {
							UnitOfWork.getInstance().markDeleted(deleteRow);
							UnitOfWork.getInstance().save();
							mTagObject.remove(deleteRow);
						}
						if (mSetInputTags.contains(mTagProbableDelete))
							mSetInputTags.remove(mTagProbableDelete);
						final HashSet<String> mCheckedList = buildCheckedMap();
						mAdapter.remove(mTagProbableDelete);
						refreshCheck(mCheckedList);
						mTagProbableDelete = null;
						dialog.dismiss();
					}
				
				}		
			});
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mTagProbableDelete = null;
					dialog.dismiss();
				}		
			});
			// getButton returns these only after the dialog is shown, so they are hidden after
			// showDialog.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

		}
		
	}

	/**
	 * Returns the names of the checked rows, read through the list view at each checked position.
	 */
	final HashSet<String> buildCheckedMap() {
		HashSet<String> mMap = new HashSet<String>();
		final SparseBooleanArray checkedMap = mListView
				.getCheckedItemPositions();
		for (int i = 0; i < checkedMap.size(); i++) {
			int position = checkedMap.keyAt(i);
			boolean value = checkedMap.get(position);
			if (value) {
				String item = (String) mListView.getItemAtPosition(position);
				mMap.add(item);
			}
		}
		return mMap;
	}

	/**
	 * Clears every check, then checks each row whose name is in the set. The footer was added with
	 * null data, so its position gives null and is skipped.
	 */
	final void refreshCheck(HashSet<String> map) {
		mListView.clearChoices();
		int mCount = mListView.getCount();
		for (int i = 0; i < mCount; i++) {
			String item = (String) mListView.getItemAtPosition(i);
			if(item != null){
				Boolean value = map.contains(item);
				mListView.setItemChecked(i, value);
			}
		}
	}

	/**
	 * Disables the return button, the import button and the list while the import runs, so the
	 * activity cannot finish or delete a tag meanwhile.
	 */
	@Override
	public void onPreExecute() {
		mButtonReturn.setEnabled(false);
		mButtonEvernote.setEnabled(false);
		mListView.setEnabled(false);
	}

	@Override
	public void onPostExecute(ArrayList<Row> row) {
		mButtonReturn.setEnabled(true);
		mButtonEvernote.setEnabled(true);
		mListView.setEnabled(true);
		// Checks are saved by name before refreshListView, which resets them to the input tags;
		// refreshCheck then restores them at the rows' new positions after imported tags are
		// added.
		final HashSet<String> mCheckedList = buildCheckedMap();
		refreshListView();
		refreshCheck(mCheckedList);
	}
}
