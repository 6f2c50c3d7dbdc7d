/*
 * Shows the notes table as a multiple-choice list, filtered by a predicate from the launching
 * intent and ordered by the current sort setting. The user checks rows, then deletes them, opens a
 * tag screen for them, or hands them to an action dialog. The only record of which rows are
 * checked is the ListView's checked-position array. Every listener reads positions from it and
 * maps them back to Row objects through getItemAtPosition. The static listener classes each hold
 * the activity and reach into its package-private fields. On back, the id of the first visible row
 * is returned as the result extra "id".
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.OrderClause;
import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.util.ArrayList;
import java.util.Iterator;

public class SNMultipleSelectViewActivity  extends SNActivityBase {
	//----------------------------------------------------------------------------
	// メンバ変数
	//----------------------------------------------------------------------------
	private WhereClause mPredicate = null;
	/**
	 * Replaced each time the action button runs with at least one checked row. It is kept so that
	 * permission results, activity results and onDestroy can be forwarded to the latest dialog.
	 */
	SNActionDialog mActionDialog = null;
	/**
	 * True between the action dialog's onStart and onFinish callbacks. onResume and
	 * onPrepareOptionsMenu check it so that controls stay locked and the menu stays hidden while
	 * that process runs.
	 */
	boolean mIsDisablingUI = false;

	private TextView mSelectedNum;
	
	ListView mListView;
	SNMultipleSelectListAdapter mAdapter;
	/**
	 * The delete confirmation dialog, kept so that OnClickDelete and OnClickCancel can dismiss it.
	 */
	Dialog mDialog;
	
	ImageButton mButtonSelect   ;
	ImageButton mButtonDeselect ;
	ImageButton mButtonTrash    ;
	ImageButton mButtonAction   ;
	Button mButtonTag      ;
	FrameLayout mHeader             ;
	
	//----------------------------------------------------------------------------	
	// 親クラス オーバーライド
	//----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sn_multiple_select_view);
		// Must come before initView, because initListView builds its query from mPredicate.
		initPredicate();
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while a process runs, so coming back to the screen does not unlock controls that
		// OnProcessEvent.onStart has locked.
		if(!mIsDisablingUI){
			enableClickableCtrlView();
		}
		refleshSelectedNum();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mActionDialog) {
			mActionDialog.onDestroy();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 9200: the action dialog's permission request for saving to the camera roll
        if (null != mActionDialog && SNActionDialog.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE == requestCode
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mActionDialog.processSaveCameraRoll();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the action dialog first, whatever its request code.
        if(null != mActionDialog) {
        	mActionDialog.onActivityResult(requestCode, resultCode, data);
        } 
        // 18 is the request code OnClickTag uses for the tag screen. Passing false reloads the
        // rows but keeps the same checked positions.
        if(18 == requestCode && RESULT_OK == resultCode) {
            refreshListView(false);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The id stays -1 when the adapter has no row at the first visible position. For
			// example, with an empty list the count is 0, which is not greater than 0, so "id" is
			// -1.
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int id_At_firstVisiblePosition = -1;
			if (mAdapter.getCount() > firstVisiblePosition) {
				Row cursor = mAdapter.getItem(firstVisiblePosition);
				id_At_firstVisiblePosition = cursor.getInteger("id");	
			}
			Intent intent = new Intent();
			intent.putExtra("id", id_At_firstVisiblePosition);
	    	// The result is RESULT_OK in every case, including when "id" is -1.
	    	setResult(RESULT_OK, intent);
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing while the action dialog's process holds the
		// UI.
		if (mIsDisablingUI) {
			return false;
		}else {
			// Clearing first keeps items from piling up, since this runs each time the menu is
			// prepared.
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.sn_act_options_multiple_select_view, menu);
			return true;
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each menu item runs the same listener class as its button, calling onClick with a null
		// view, so menu and buttons act alike. Unknown items fall through, and the method returns
		// true for every item.
		switch (item.getItemId()) {
		case R.id.action_delete:
			new OnClickTrash(this).onClick(null);
			break;
		case R.id.action_multiple_action:
			new OnClickAction(this).onClick(null);
			break;
		case R.id.action_select_all:
			new OnClickSelect(this).onClick(null);
			break;
		case R.id.action_deselect_all:
			new OnClickDeSelect(this).onClick(null);
			break;
		case R.id.action_tag:
			new OnClickTag(this).onClick(null);
			break;
		default:
			break;
		}
		
		return true;
	}
	//----------------------------------------------------------------------------
	// 各種関数
	//----------------------------------------------------------------------------
	// 初期化
	private void initPredicate() {
		final String predicateString = getIntent().getStringExtra("predicateString");
        final ArrayList<String> bindArgs = getIntent().getStringArrayListExtra("bindArgs");
        
		if ((null != predicateString) && (null != bindArgs)) {
			// The bind arguments go in as an Object[] of the strings from the extra.
			mPredicate = WhereClause.create(predicateString, bindArgs.toArray());		
		}
	}
	
	// 表示初期化
	private void initView() {
		// ListViews
		mListView = (ListView) this.findViewById(R.id.list_multiple_select);
		// Non-focusable items let taps reach the list's own choice handling, which toggles the
		// checked state.
		mListView.setItemsCanFocus(false);
		mListView.setClickable(true);
		// In multiple-choice mode each tap flips that row's checked state, and every selection
		// count in this class reads those states.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(new OnItemClick(this));
		mListView.setOnTouchListener(new OnListTouchListener(this));
		
		// Buttons
		mButtonSelect   = (ImageButton)this.findViewById(R.id.button_select);
		mButtonSelect.setOnClickListener(new OnClickSelect(this));		
		mButtonDeselect = (ImageButton)this.findViewById(R.id.button_deselect);
		mButtonDeselect.setOnClickListener(new OnClickDeSelect(this));
		mButtonTrash    = (ImageButton)this.findViewById(R.id.button_trash);
		mButtonTrash.setOnClickListener(new OnClickTrash(this));
		mButtonAction   = (ImageButton)this.findViewById(R.id.button_action);
		mButtonAction.setOnClickListener(new OnClickAction(this));
		mButtonTag = (Button)this.findViewById(R.id.button_multi_select_tag);
		mButtonTag.setOnClickListener(new OnClickTag(this));
				
		// header
		mSelectedNum = (TextView)this.findViewById(R.id.header_selected_num);
		mSelectedNum.setText(getResources().getString(R.string.multi_select_header_no_select));
		mHeader = (FrameLayout)this.findViewById(R.id.header);
		mHeader.setOnClickListener(new OnClickHeader(this));

		// list
		initListView();		
		
		// disable control button
		registerClickableCtrlView(mButtonSelect);
		// Registers the list, the header and all five buttons with the base class's enable/disable
		// helpers, which the listeners below call.
		registerClickableCtrlView(mButtonDeselect);
		registerClickableCtrlView(mButtonTrash);
		registerClickableCtrlView(mButtonAction);
		registerClickableCtrlView(mButtonTag);
		registerClickableCtrlView(mListView);
		registerClickableCtrlView(mHeader);
	}
	private void initListView() {
		// The query uses the notes table, mPredicate, and the current sort key and direction;
		// refreshListView repeats the same query.
		Table table = Table.find("note");
	    OrderClause[] orders = {new OrderClause (SNSortInfo.getSortKey(), SNSortInfo.isAscend())};
	    Query query = new Query(table, mPredicate, orders);
		ArrayList<Row> result = UnitOfWork.getInstance().query(query);
		
		mAdapter = new SNMultipleSelectListAdapter(this, result, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.section_item_no_data)));
		mListView.setAdapter(mAdapter);
		
		// The loop finds the position of the row whose id the caller passed, so the list opens
		// scrolled to it. When no row matches, including the default -1, idx_BaseID stays 0 and
		// the list opens at the top.
		final int BASE_ID = getIntent().getIntExtra("id", -1);
		ArrayList<Row> list = mAdapter.getItems();
		int idx_BaseID = 0;
		Iterator<Row> it = list.iterator();
		while(it.hasNext()){
			Row item = it.next();
			if (BASE_ID == item.getInteger("id")) {
				idx_BaseID = list.indexOf(item);
				break;
			}
		}
		// An offset of 0 puts the found row flush with the top edge of the list.
		mListView.setSelectionFromTop(idx_BaseID, 0);	
	}
	private void refreshListView() {
		Table table = Table.find("note");
	    OrderClause[] orders = {new OrderClause (SNSortInfo.getSortKey(), SNSortInfo.isAscend())};
	    Query query = new Query(table, mPredicate, orders);
		ArrayList<Row> result = UnitOfWork.getInstance().query(query);
		// Replaces the rows and section info inside the existing adapter, so the ListView keeps
		// its adapter object.
		mAdapter.setItems(result, new SNSectionInfo(SNSortInfo.getSortKey(), SNSortInfo.getLabelKind(), getString(R.string.section_item_no_data)));
	}
	private void refreshListView(boolean discardCurrentSelection) {
		// After a delete, positions no longer line up with rows. So the choices are cleared, and
		// every remaining position is also set unchecked one by one.
		if (discardCurrentSelection) {
			refreshListView();
			mListView.clearChoices();
			int nCount = mAdapter.getCount();
			for (int index=0;index<nCount;index++) {mListView.setItemChecked(index, false);}
		}else{
			// Checked positions are saved before the reload and set again by position afterwards.
			// For example, if positions 2 and 5 were checked, rows 2 and 5 are checked again,
			// whichever notes now sit there.
			SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
	        final int CHECKED_LENGTH = checkedItems.size();
	        ArrayList<Integer> selectedItemPositions = new ArrayList<Integer>();
	        for (int index=0; index<CHECKED_LENGTH; index++) {
	        	int key = checkedItems.keyAt(index);
	            // The array can hold false entries for rows that were unchecked, so each value is
	            // tested rather than counting keys.
	            if(checkedItems.get(key)) {
	            	selectedItemPositions.add(key);
	            }
	        }
	        
			refreshListView();		
			mListView.clearChoices();
			
			Iterator<Integer> it = selectedItemPositions.iterator();
			while(it.hasNext()){
				mListView.setItemChecked(it.next(), true);	
			}
		}
		
		// Both branches end by recounting the header.
		refleshSelectedNum();
	}
	
	/**
	 * Counts only true entries in the checked array. Zero shows the no-selection string; otherwise
	 * the count is shown as a number, so three checked rows show "3".
	 */
	final void refleshSelectedNum() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        final int CHECKED_LENGTH = checkedItems.size();
        int cntSelectedItems = 0;
        for (int index=0; index<CHECKED_LENGTH; index++) {
        	int key = checkedItems.keyAt(index);
            if(checkedItems.get(key)) {cntSelectedItems++;}
        }
		if (0 == cntSelectedItems) {
			mSelectedNum.setText(getResources().getString(R.string.multi_select_header_no_select));
		}else {
			mSelectedNum.setText(String.format("%d", cntSelectedItems));
		}
	}
	
	/**
	 * Rows are read through getItemAtPosition while the adapter still holds the old list. The list
	 * is reloaded only after the loop, so the positions still match. Each checked row is marked
	 * deleted and saved, and then its files are removed through SNDataManager.
	 */
	final void delete() {
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        final int CHECKED_LENGTH = checkedItems.size();
        for (int index=0; index<CHECKED_LENGTH; index++) {
			int key = checkedItems.keyAt(index);
			if(checkedItems.get(key)) {
				Row selectedItem = (Row)mListView.getItemAtPosition(key);
				UnitOfWork.getInstance().markDeleted(selectedItem);
				UnitOfWork.getInstance().save();
				SNDataManager.deleteAllFiles(SNMultipleSelectViewActivity.this, selectedItem);
			}
		}	
		
		// Passing true discards the old selection, because the remaining rows have shifted into
		// new positions.
		refreshListView(true);
	}
	
	//----------------------------------------------------------------------------
	// 各種ダイアログ
	//----------------------------------------------------------------------------
	final void showDeleteDialog() {
		// Builds the confirmation from a custom layout whose own buttons close it. The dialog is
		// stored in mDialog so those listeners can reach it.
		LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_deleted, null);
        Button button_delete = (Button)layout.findViewById(R.id.button_delete);
        button_delete.setOnClickListener(new OnClickDelete(this));    	
        Button button_cancel = (Button)layout.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new OnClickCancel(this));
        
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(layout);
		
        mDialog = alertDialog.create();

		showDialog(mDialog);
	}
	
	/**
	 * Tells the user that no row is checked; the trash, tag and action buttons all call it.
	 */
	final void showAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(getString(R.string.dialog_title_confirmation));
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewRoot = inflater.inflate(R.layout.dialog_options_alert, (ViewGroup) findViewById(android.R.id.content), false);
		final TextView message = (TextView) viewRoot.findViewById(R.id.alert_message);
		final Button button = (Button)viewRoot.findViewById(R.id.button_back);
		button.setText(R.string.dialog_button_ok);
		final LinearLayout base = (LinearLayout)viewRoot.findViewById(R.id.linear_base1);
		
		message.setText(getString(R.string.alert_message_no_selected));
		
		// Below API 26 the layout's own button and its container are hidden, and a standard OK
		// button closes the dialog. From API 26 the dialog cannot be cancelled, so the custom
		// button is the only way to close it.
		if (Build.VERSION.SDK_INT < 26) {
			button.setVisibility(View.GONE);
			base.setVisibility(View.GONE);
			alertDialog.setPositiveButton(R.string.dialog_button_ok, null);
		}else{
			alertDialog.setCancelable(false);
			button.setVisibility(View.VISIBLE);
			base.setVisibility(View.VISIBLE);
		}

		alertDialog.setView(viewRoot);
		final AlertDialog dialog = alertDialog.create();
		showDialog(dialog);
		
		// API 26以降は独自ボタンで閉じ、標準ボタンを非表示にする。
		if (Build.VERSION.SDK_INT >= 26) {
			// This listener is the only way to dismiss the dialog on this branch, because
			// setCancelable(false) was applied above.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != dialog) {
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}

	//----------------------------------------------------------------------------
	// OnClickListener
	//----------------------------------------------------------------------------
	static class OnClickAction extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickAction(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		/**
		 * Gathers the checked rows. With none checked, it shows the no-selection alert. Otherwise
		 * it opens a new SNActionDialog whose OnProcessEvent listener locks the screen while the
		 * dialog works. disableClickableCtrlView(500) runs whichever branch was taken.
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
				// The caller name passed is the simple class name, "SNMultipleSelectViewActivity".
				activity.mActionDialog = new SNActionDialog(activity, selectedItems, activity.getClass().getSimpleName());
				activity.mActionDialog.setOnProcessEventListener(new OnProcessEvent(activity));
				activity.mActionDialog.show();
			}

			activity.disableClickableCtrlView(500);
		}
	}

	static class OnClickCancel implements View.OnClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickCancel(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		public void onClick(View v) { activity.mDialog.dismiss();} 
	}

	static class OnClickDeSelect extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickDeSelect(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		/**
		 * Unchecks every position from 0 to count - 1, then recounts so the header shows the
		 * no-selection text.
		 */
		public void onClick_(View v) {
			int  nItems = activity.mAdapter.getCount();
			for (int index=0;index<nItems;index++) {activity.mListView.setItemChecked(index, false);}
			activity.refleshSelectedNum();
		}
	}

	static class OnClickDelete implements View.OnClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickDelete(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		/**
		 * The dialog is dismissed first, then the checked rows are deleted and the list is
		 * reloaded.
		 */
		public void onClick(View v) { activity.mDialog.dismiss();activity.delete();} 
	}

	static class OnClickHeader extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickHeader(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		public void onClick_(View v) {
			// setSelection(0) jumps the list back to its first row when the header is tapped.
			activity.mListView.onFilterComplete(1);
			activity.mListView.setSelection(0);
		}
	}

	static class OnClickSelect extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickSelect(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		public void onClick_(View v) {
			// Checks every position from 0 to count - 1, then recounts, so the header shows the
			// full row count.
			int  nItems = activity.mAdapter.getCount();
			for (int index=0;index<nItems;index++) {activity.mListView.setItemChecked(index, true);}
			activity.refleshSelectedNum();
		}
	}

	static class OnClickTag extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickTag(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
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
				// An ArrayList<Integer> is Serializable, so it is stored as a serializable extra
				// under "id_list".
				intent.putExtra("id_list", ids);
				activity.startActivityForResult(intent, 18);
				activity.disableClickableCtrlView(5000);
		}
		}
	}

	static class OnClickTrash extends SNClickListener {
		final SNMultipleSelectViewActivity activity;
		OnClickTrash(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		public void onClick_(View v) {
			// Only counts the checked rows. Nothing is deleted here; deletion happens only when
			// the Delete button in the confirmation dialog is tapped.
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

	//----------------------------------------------------------------------------
	// OnClickListener
	//----------------------------------------------------------------------------
	static class OnItemClick extends SNItemClickListener {
		final SNMultipleSelectViewActivity activity;
		OnItemClick(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		@Override
		public void onItemClick_(AdapterView<?> parent, View view, int position, long id) {
			activity.refleshSelectedNum();
			activity.enableClickableCtrlView();
		}
	}

	//----------------------------------------------------------------------------
	// OnClickListener
	//----------------------------------------------------------------------------
	static class OnListTouchListener implements View.OnTouchListener {
		final SNMultipleSelectViewActivity activity;
		OnListTouchListener(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touch coordinates are relative to the list. For example, on a list 480 wide, x = -5
			// is outside. Touches outside its bounds are consumed by returning true. Inside, an
			// ACTION_UP disables the registered controls, passing the list as well, and false lets
			// normal list handling go on.
			float x = event.getX();
	        float y = event.getY();
	        boolean isInsideView = ((0<=x && x<=activity.mListView.getWidth()) && (0<=y && y<=activity.mListView.getHeight()));
	        if (isInsideView && MotionEvent.ACTION_UP == event.getAction()) {
	        	activity.disableClickableCtrlView(500, activity.mListView);
			}

	        return (!isInsideView);
		}
	}

	static class OnProcessEvent implements SNActionDialog.OnProcessEventListener {
		final SNMultipleSelectViewActivity activity;
		OnProcessEvent(SNMultipleSelectViewActivity activity) { this.activity = activity;	}
		@Override
		public void onStart() {
			activity.mButtonSelect.setClickable(false);
			activity.mButtonDeselect.setClickable(false);
			activity.mButtonTrash.setClickable(false);
			activity.mButtonTag.setClickable(false);
			activity.mButtonAction.setClickable(false);
			activity.mHeader.setClickable(false);
			activity.mListView.setEnabled(false);
			activity.mIsDisablingUI = true;

			activity.closeOptionsMenu();
		}
		@Override
		public void onFinish() {
			// Undoes onStart. Clearing mIsDisablingUI lets onPrepareOptionsMenu inflate the menu
			// again and lets onResume re-enable the controls.
			activity.mButtonSelect.setClickable(true);
			activity.mButtonDeselect.setClickable(true);
			activity.mButtonTrash.setClickable(true);
			activity.mButtonTag.setClickable(true);
			activity.mButtonAction.setClickable(true);
			activity.mHeader.setClickable(true);
			activity.mListView.setEnabled(true);
			activity.mIsDisablingUI = false;
		}
	}
}
