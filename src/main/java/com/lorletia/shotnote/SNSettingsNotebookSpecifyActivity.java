/*
 * Lets the user set the notebook name stored in default shared preferences under
 * "notebook_specified_name", either by typing it or by picking from a fetched list. The field
 * starts with the stored name, and the back key, return button, input finish and menu items each
 * call saveDefaultNotebook before finish. The select button is hidden when the account check
 * fails; otherwise it starts GetNotebooksTask, which disables the UI, fetches the names, adds the
 * stored name if it is missing, and opens the list screen with request 11. A selection returned
 * from that screen replaces the field text and is saved. If the fetch fails, a dialog re-enables
 * the UI when it is dismissed.
 */
package com.lorletia.shotnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lorletia.shotnote.SNDataField.OnInputFinishListener;

import java.util.ArrayList;
import java.util.Locale;

public class SNSettingsNotebookSpecifyActivity extends SNActivityBase {

	private Button mReturn;
	private TextView mHeaderTitle;

	private Button mSelect;
	SNDataField mEditText;
	ArrayList<String> mNotebooks;

	/**
	 * True while the notebook fetch runs; onPrepareOptionsMenu reads it to hide the menu, and only
	 * disableUI and enableUI write it.
	 */
	private boolean mIsDisablingUI = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notebook_specify);

		mSelect = (Button) findViewById(R.id.notebook_specify_button_select);
		mSelect.setOnClickListener(mClickSelect);
		registerClickableCtrlView(mSelect);

		SNEvernoteManager evm = new SNEvernoteManager(SNSettingsNotebookSpecifyActivity.this);
		// When the account check fails, the select button is removed from the layout and the text
		// field is the only way to set the name.
		if (!evm.isAcountEnable()) {
			mSelect.setVisibility(View.GONE);
		}

		mEditText = (SNDataField) findViewById(R.id.notebook_specify_button_select_item);
		// Prefills the field with the stored name, or with the notebook_initial string when
		// nothing has been saved yet.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String name = prefs.getString("notebook_specified_name",
				getString(R.string.notebook_initial));
		mEditText.setText(name);
		mEditText.setOnClearButtonListener(mClickClear);
		mEditText.performClick();
		mEditText.setOnInputFinishListener(mInputFinish);

		mReturn = (Button) findViewById(R.id.header_button_return);
		mReturn.setOnClickListener(mClickReturn);
		mReturn.setMaxWidth(Integer.MAX_VALUE);

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		// Lets hideSoftInput move focus onto the title, so the text field loses focus.
		mHeaderTitle.setFocusableInTouchMode(true);

		// Only small and normal screens narrow the header text to 80% width; the title keeps full
		// width under the Japan locale, and larger screens change neither.
		final int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			mReturn.setTextScaleX(0.8f);
			if (!Locale.JAPAN.equals(Locale.getDefault())) {
				mHeaderTitle.setTextScaleX(0.8f);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 11 is the list screen started by GetNotebooksTask; a non-null selection replaces
		// the field text and is saved at once instead of waiting for an exit path.
		case 11:
			if (RESULT_OK == resultCode) {
				String item = data.getStringExtra("selected_notebook");
				if (item != null) {
					mEditText.setText(item);
					saveDefaultNotebook();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back saves before finishing and returns true, so the default back handling does not also
		// run.
		case KeyEvent.KEYCODE_BACK:
			saveDefaultNotebook();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu while disableUI is in effect.
		if (mIsDisablingUI) {
			return false;
		}

		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notebook_specify, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each item ends the activity with RESULT_OK and a kind code for the caller (menu_share 2,
		// menu_zoom_control_mail 1, menu_to_top 0); the name is saved first.
		switch (item.getItemId()) {
		case R.id.menu_share:
			finishWithResult(2);
			break;
		case R.id.menu_zoom_control_mail:
			finishWithResult(1);
			break;
		case R.id.menu_to_top:
			finishWithResult(0);
			break;
		}
		return true;
	}

	private final OnClickListener mClickClear = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mEditText.setText("");
		}
	};

	private final OnClickListener mClickReturn = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSoftInput();
			saveDefaultNotebook();
			finish();
		}
	};

	private final OnInputFinishListener mInputFinish = new OnInputFinishListener() {

		@Override
		public void onFinish(SNDataField mDataField, boolean isURIFocus) {
			// Only a finish reported with isURIFocus true closes the screen; any other finish
			// leaves the user editing.
			if (!isURIFocus) {
				return;
			}
			hideSoftInput();
			saveDefaultNotebook();
			finish();
		}

	};

	/**
	 * Shared exit for the menu items: hides the keyboard, saves, and returns the kind under
	 * NOTEBOOK_SELECT_VIEW_MENU_KIND.
	 */
	private void finishWithResult(int menu) {
		hideSoftInput();
		saveDefaultNotebook();
		Intent intent = new Intent();
		intent.putExtra("NOTEBOOK_SELECT_VIEW_MENU_KIND", menu);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called on every exit path before finish; GetNotebooksTask later reads the stored value, not
	 * the field text.
	 */
	final void saveDefaultNotebook() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String name = mEditText.getText();
		name = SNGlobal.trim(name);
		// A name that trims to empty is replaced by the notebook_initial string instead of being
		// stored empty.
		if (name.equals("")) {
			name = getString(R.string.notebook_initial);
		}
		// Stored notebook names are capped at 100 characters
		if (100 < name.length()) {
			name = name.substring(0, 100);
		}
		editor.putString("notebook_specified_name", name);
		// commit writes synchronously, so the value is in place before finish or before the next
		// read in onPostExecute.
		editor.commit();
	}

	final void hideSoftInput() {
		mEditText.hideSoftInput();
		mHeaderTitle.requestFocus();
	}

	private final SNClickListener mClickSelect = new SNClickListener() {

		@Override
		void onClick_(View v) {
			// The task disables the UI in onPreExecute; enableUI runs again after the list screen
			// starts or when the failure dialog is dismissed.
			new GetNotebooksTask(SNSettingsNotebookSpecifyActivity.this).execute();
			hideSoftInput();
		}
	};

	final void disableUI() {
		mIsDisablingUI = true;
		mSelect.setClickable(false);
		mEditText.setClickable(false);
	}

	final void enableUI() {
		mIsDisablingUI = false;
		mSelect.setClickable(true);
		mEditText.setClickable(true);
	}

	final void showGetNoteBooksFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setPositiveButton(R.string.ok, null);
		builder.setMessage(R.string.get_notebook_failed);
		AlertDialog dialog = builder.create();
		// After a failed fetch, dismissing this dialog is the only call to enableUI.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface aDialog) {
				enableUI();
			}
		});
		showDialog(dialog);
	}

	/**
	 * Keeps a reference to the activity for the whole fetch; onPreExecute and onPostExecute call
	 * back into it, and doInBackground uses it as the Context for the manager.
	 */
	static class GetNotebooksTask extends SNBackgroundTask<Void, ArrayList<String>> {

		final SNSettingsNotebookSpecifyActivity activity;

		GetNotebooksTask(SNSettingsNotebookSpecifyActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.disableUI();
			SNGlobal.showProgressIndicator(activity);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			SNEvernoteManager evm = new SNEvernoteManager(activity);
			ArrayList<String> result = evm.getNotebooks(null);
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// A finishing activity gets no dialog and no new screen, and the result is dropped.
			if (activity.isFinishing()) {
				return;
			}
			SNGlobal.hideProgressIndicator(activity);

			if (result == null) {
				activity.showGetNoteBooksFailedDialog();
				return;
			}
			activity.mNotebooks = result;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String name = prefs.getString("notebook_specified_name",
					activity.getString(R.string.notebook_initial));
			// Appending the stored name when the list lacks it keeps indexOf below from returning
			// -1; for example, a stored "Ideas" missing from [A, B] is added at index 2.
			if (!activity.mNotebooks.contains(name)) {
				activity.mNotebooks.add(name);
			}
			Intent intent = new Intent(activity, SNNotebookSelectViewActivity.class);
			intent.putExtra("NOTEBOOK_SELECT_VIEW_START_KIND", 1);
			intent.putStringArrayListExtra("notebooks", activity.mNotebooks);
			intent.putExtra("idx", activity.mNotebooks.indexOf(name));
			activity.startActivityForResult(intent, 11);
			activity.enableUI();
		}
	}
}
