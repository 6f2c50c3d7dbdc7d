/*
 * Offers a menu of ways to send or save a set of note rows: Evernote, Dropbox, Twitter, Google
 * Drive, mail and the device gallery, plus a delete flag when opened from the detail screen. The
 * constructor builds the menu and hides each service button that has no account. Each button
 * handler closes the menu and starts a background task or intent, first asking for confirmation
 * when there are many rows. Results appear in dialogs that share one layout, and closing one of
 * them reports onFinish to the registered listener. mIsProccessStarted decides whether closing the
 * menu itself reports onFinish. The host must forward onActivityResult, for the Evernote notebook
 * choice, and onDestroy, to release the tweet receiver.
 */
package com.lorletia.shotnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletia.shotnote.share.SNGoogleDrive;
import com.orm.core.Row;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SNActionDialog {
	/**
	 * Row count at which posting first asks for confirmation: 4 rows post at once, while 5 or more
	 * show the take-time alert first.
	 */
	private final int NUM_OF_NEED_TAKE_TIME_ALERT = 5;
	/**
	 * Request code sent with the storage permission request from the gallery button, so the
	 * permission result can be matched to this dialog.
	 */
	public static final int MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 9200;
	SNActivityBase mActivity;
	Dialog mDialog;
	private View mView;
	ArrayList<Row> mObjects;
	SharedPreferences mSharedPref;
	OnProcessEventListener mListener = null;
	/**
	 * Set once an action has started work that ends in its own result dialog; the menu's dismiss
	 * listener then leaves onFinish to that result dialog instead of reporting it itself.
	 */
	boolean mIsProccessStarted = false;
	MailAppListAdapter mMailAppAdapter;
	/**
	 * True while either Evernote task runs, from its onPreExecute to its onPostExecute; read
	 * through isEvernoteRunning.
	 */
	boolean mIsEvernoteRunning = false;
	/**
	 * Number of tweet upload broadcasts received, and whether any of them was not a success; they
	 * start at zero and false for each instance and are read only by the receiver built in tweet.
	 */
	int countTwitterPosting =0 ;
	boolean hasErrorPosting= false;

	/**
	 * Title and success and failure messages for the gallery result dialog, chosen by
	 * initForDevices.
	 */
	String mCameraRollString;
	String mCameraRollSaveSucceededMessage;
	String mCameraRollSaveFailedMessage;

	/**
	 * CalledClassName is the simple class name of the opening activity. Only
	 * SNDetailAndEditViewActivity gets the delete button, and OnClickDelete casts mActivity to
	 * that class, so the button must stay hidden for any other caller.
	 */
	public SNActionDialog(final SNActivityBase activity,
			ArrayList<Row> objects, String CalledClassName) {
		mActivity = activity;
		mObjects = objects;

		mSharedPref = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		mView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_post_action, null);
		Button btn = (Button) mView.findViewById(R.id.post_action_evernote);
		btn.setOnClickListener(new OnClickPostEvernote());
		SNEvernoteManager evernote = new SNEvernoteManager(mActivity);
		// Each service button stays in the layout but is hidden when its manager reports no
		// enabled account, so only linked services are offered.
		if(!evernote.isAcountEnable()) btn.setVisibility(View.GONE);

		btn = (Button) mView.findViewById(R.id.post_action_dropbox);
		btn.setOnClickListener(new OnClickPostDropbox());
		SNDropboxManager dropbox = new SNDropboxManager(mActivity);
		if(!dropbox.isAcountEnable()) btn.setVisibility(View.GONE);


		btn = (Button) mView.findViewById(R.id.post_action_twitter);
		btn.setOnClickListener(new OnClickPostTwitter());
		boolean twitter = SNTwitterManager.isAcountEnable(mActivity);
		if(!twitter) btn.setVisibility(View.GONE);

		btn = (Button) mView.findViewById(R.id.post_action_googledrive);
		btn.setOnClickListener(new OnClickPostGoogleDrive());
		boolean googledrive = SNGoogleDrive.hasSignIn(mActivity);
		if(!googledrive) btn.setVisibility(View.GONE);

		btn = (Button) mView.findViewById(R.id.post_action_delete);
		btn.setOnClickListener(new OnClickDelete());
		if (!CalledClassName.equals(SNDetailAndEditViewActivity.class
				.getSimpleName())) {
			btn.setVisibility(View.GONE);
		}

		// The mail, gallery and cancel buttons are shown for every caller.
		btn = (Button) mView.findViewById(R.id.post_action_mail);
		btn.setOnClickListener(new OnClickMail());

		btn = (Button) mView.findViewById(R.id.post_action_cameraroll);
		btn.setOnClickListener(new OnClickCameraRoll());

		btn = (Button) mView.findViewById(R.id.post_action_cancel);
		btn.setOnClickListener(new OnClickCancel());

		// Must run before any gallery save, since SaveCameraRollTask reads the strings it sets.
		initForDevices();

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(mView);

		mDialog = builder.create();
		// Closing the menu by any path, whether a button or the back key, goes through
		// OnMainDialogDissmiss.
		mDialog.setOnDismissListener(new OnMainDialogDissmiss());
	}

	/**
	 * On the device whose Build.MODEL equals the listed model, the gallery button gets the
	 * alternative label and result texts; every other device gets the camera roll strings.
	 */
	private void initForDevices() {
		if (Build.MODEL.equals("SO-01B")) {
			Button btn = (Button) mView.findViewById(R.id.post_action_cameraroll);
			btn.setText(mActivity.getResources().getString(R.string.str_other));
			mCameraRollString = mActivity.getResources().getString(
					R.string.save_editonetoone);
			mCameraRollSaveSucceededMessage = mActivity.getResources().getString(
					R.string.message_save_editonetoone_succeeded);
			mCameraRollSaveFailedMessage = mActivity.getResources().getString(
					R.string.message_save_editonetoone_failed);

		} else {
			mCameraRollString = mActivity.getResources().getString(
					R.string.save_cameraroll);
			mCameraRollSaveSucceededMessage = mActivity.getResources().getString( 
					R.string.message_save_cameraroll_succeeded);
			mCameraRollSaveFailedMessage = mActivity.getResources().getString(
					R.string.message_save_cameroll_failed);
		}
	}

	public void show() {
		// Shown through the activity's showDialog, the same path used for every result dialog in
		// this class.
		mActivity.showDialog(mDialog);
	}

	/**
	 * Attached to each result and alert dialog built here, so the listener's onFinish fires when
	 * the user closes the outcome rather than when the work starts.
	 */
	private class DissmissListener implements OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mListener != null) {
				mListener.onFinish();
			}
		}
	}

	private class OnMainDialogDissmiss implements OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Removes the menu from the activity's dialog handling first. It then reports onFinish
			// only when no action has set mIsProccessStarted, as with Cancel, Delete, or a
			// take-time alert that is still waiting for confirmation.
			mActivity.removeDialog(mDialog);
			if (mIsProccessStarted)
				return;
			if (mListener != null) {
				mListener.onFinish();
			}
		}
	}

	private class OnClickPostEvernote implements OnClickListener {

		@Override
		public void onClick(View v) {
			// With 5 or more rows the upload waits for the alert's OK. The menu is dismissed
			// either way; in the alert case this happens before mIsProccessStarted is set, so
			// OnMainDialogDissmiss reports onFinish at once and the task reports onStart later,
			// after confirmation.
			if (NUM_OF_NEED_TAKE_TIME_ALERT <= mObjects.size()) {
				showTakeTimeAlertDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeEvernoteTask();
					}
				});
			} else {
				executeEvernoteTask();
			}
			mDialog.dismiss();
		}
	}

	private class OnClickPostDropbox implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Same confirmation rule as the Evernote button, starting PostDropboxTask instead.
			if (NUM_OF_NEED_TAKE_TIME_ALERT <= mObjects.size()) {
				showTakeTimeAlertDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeDropboxTask();
					}
				});
			} else {
				executeDropboxTask();
			}
			mDialog.dismiss();
		}
	}

	private class OnClickPostTwitter implements OnClickListener {

		@Override
		public void onClick(View v) {
			// tweet registers the receiver and opens the composers. The flag is then set before
			// dismiss, so the menu's listener skips onFinish and the Twitter result dialog reports
			// it instead.
			tweet();
			mIsProccessStarted = true;
			mDialog.dismiss();
		}
	}

	private class OnClickPostGoogleDrive implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Same confirmation rule as the Evernote button, starting PostGoogleDriveTask instead.
			if (NUM_OF_NEED_TAKE_TIME_ALERT <= mObjects.size()) {
				showTakeTimeAlertDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeGoogleDriveTask();
					}
				});
			} else {
				executeGoogleDriveTask();
			}
			mDialog.dismiss();
		}
	}

	private class OnClickDelete implements OnClickListener {

		@Override
		public void onClick(View v) {
			((SNDetailAndEditViewActivity) mActivity)
					.setDeleteCurrentNoteFlag(true);
			// The delete itself is left to the detail activity through its flag. Because no
			// process was started, dismissing the menu reports onFinish.
			mDialog.dismiss();
		}
	}

	private class OnClickMail implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Same confirmation rule as the Evernote button, starting SendMailTask instead.
			if (NUM_OF_NEED_TAKE_TIME_ALERT <= mObjects.size()) {
				showTakeTimeAlertDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeSendMailTask();
					}
				});
			} else {
				executeSendMailTask();
			}
			mDialog.dismiss();
		}
	}

	private class OnClickCameraRoll implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Without granted storage write access, only the permission request is made and the
			// menu stays open; the save starts only through processSaveCameraRoll.
			int permission = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(
								mActivity,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
			} else {
				processSaveCameraRoll();
			}

		}
	}

	/**
	 * Public so it can also be called from outside this class. It starts the save, marks the
	 * process started and closes the menu, in that order, so the menu's dismiss listener sees the
	 * flag already set.
	 */
	public void processSaveCameraRoll() {
		new SaveCameraRollTask().execute();
		mIsProccessStarted = true;
		mDialog.dismiss();
	}

	private class OnClickCancel implements OnClickListener {

		@Override
		public void onClick(View v) {
			mDialog.dismiss();
		}
	}


	/**
	 * Receiver for tweet upload results. It is non-null only from tweet until the last result
	 * arrives or onDestroy runs.
	 */
	public BroadcastReceiver twitterReceiver ;

	/**
	 * onStart fires when a background task begins its work. onFinish fires when the user closes
	 * the resulting dialog, when the mail or notebook flow hands off, or when the menu closes with
	 * no action started.
	 */
	public interface OnProcessEventListener {
		public void onStart();
		public void onFinish();
	}

	/**
	 * Only one listener is held, so a later call replaces the earlier one; null turns all reports
	 * off.
	 */
	public void setOnProcessEventListener(OnProcessEventListener listener) {
		mListener = listener;
	}

	/**
	 * The null check keeps a receiver that already unregistered itself after the last tweet result
	 * from being unregistered a second time, which Context rejects with an exception.
	 */
	public void onDestroy() {
		Log.d("Twitter", "onDestroy receiver");
		if (twitterReceiver != null) {
			mActivity.unregisterReceiver(twitterReceiver);
			twitterReceiver = null;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped, so only an OK notebook choice continues.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}

		switch (requestCode) {
		case SNGlobal.REQ_CODE_ACTION_DIALOG:
			// GetNotebooksTask opens the notebook picker with this request code. The picker
			// returns the chosen notebook name, which PostNoteTask passes to postNotes.
			new PostNoteTask().execute(data.getStringExtra("selected_notebook"));
			break;
		default:
			break;
		}
	}

	final void showTakeTimeAlertDialog(
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Cancel has no listener, so declining only closes the alert and nothing is posted.
		builder.setCancelable(true);
		builder.setTitle(R.string.title_post);
		String msg = mActivity.getResources().getString(
				R.string.summary_nof_notes_that_take_time);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.button_ok, listener);
		builder.setNegativeButton(R.string.button_cancel, null);
		AlertDialog dialog = builder.create();
		mActivity.showDialog(dialog);
	}

	final void executeEvernoteTask() {
		String defaultNotebook = mSharedPref.getString("notebook_specify", "");
		// The "each_time" value makes the user pick a notebook: GetNotebooksTask loads the list
		// and opens the picker, and the choice comes back through onActivityResult. Any other
		// value, including the empty default, posts at once without a notebook name.
		if (defaultNotebook.equals("each_time")) {
			new GetNotebooksTask().execute();
		} else {
			new PostNoteTask().execute();
		}
		mIsProccessStarted = true;
	}

	private class PostNoteTask extends
			SNBackgroundTask<String, Boolean> {

		@Override
		protected void onPreExecute() {
			mIsEvernoteRunning = true;
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			SNEvernoteManager evernote = new SNEvernoteManager(mActivity);
			// Runs with no parameter when called from executeEvernoteTask and with the chosen name
			// when called from onActivityResult; having no parameter gives a null notebook name.
			String notebookName = (params.length == 0) ? null : params[0];
			return evernote.postNotes(notebookName, mObjects);
		}

		@Override
		protected void onPostExecute(Boolean isSucceeded) {
			// Cleared before the finishing check, so isEvernoteRunning reads false even when the
			// activity is closing and no dialog is shown.
			mIsEvernoteRunning = false;
			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);
			showPostEvernoteDialog(isSucceeded);
		}
	}

	private class GetNotebooksTask extends
			SNBackgroundTask<Void, ArrayList<String>> {
		/**
		 * One-element array handed to getNotebooks; its slot 0 is later searched for in the
		 * returned list.
		 */
		private String[] defaltNotebook = new String[1];

		@Override
		protected void onPreExecute() {
			mIsEvernoteRunning = true;
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			SNEvernoteManager evernote = new SNEvernoteManager(mActivity);
			return evernote.getNotebooks(defaltNotebook);
		}

		@Override
		protected void onPostExecute(ArrayList<String> notebooks) {
			mIsEvernoteRunning = false;
			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);
			// A null list counts as a failure and shows the failed-post dialog instead of the
			// picker.
			if (notebooks == null) {
				showPostEvernoteDialog(false);
				return;
			}
			Intent intent = new Intent(mActivity,
					SNNotebookSelectViewActivity.class);
			intent.putExtra(SNGlobal.NOTEBOOK_SELECT_VIEW_START_KIND, SNGlobal.NOTEBOOK_SELECT_VIEW_START_KIND_FROM_ACTION_DIALOG);
			intent.putStringArrayListExtra("notebooks", notebooks);
			// Position of the default notebook in the picker list; indexOf gives -1 when slot 0 is
			// null or is not in the list.
			int idx = notebooks.indexOf(defaltNotebook[0]);
			intent.putExtra("idx", idx);

			// Start Activity
			mActivity.startActivityForResult(intent, SNGlobal.REQ_CODE_ACTION_DIALOG);
			// onFinish is reported here because the picker, not a result dialog, continues the
			// flow. If the user confirms a notebook, PostNoteTask reports onStart again.
			if (mListener != null) {
				mListener.onFinish();
			}
		}
	}

	public boolean isEvernoteRunning() {
		return mIsEvernoteRunning;
	}

	final void showPostEvernoteDialog(boolean isSucceeded) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_post_evernote);
		String msg;
		if (isSucceeded) {
			msg = mActivity.getResources().getString(R.string.message_post_evernote_succeeded);
		} else {
			msg = mActivity.getResources().getString(R.string.message_post_evernote_failed);
		}


		// The shared dialog_dialog layout holds the message, its own OK button and a sub layout.
		// It is inflated against the content view only for layout parameters and is not attached
		// to it.
		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(msg);

		// Before Android O, the builder's positive button closes the dialog and the layout's own
		// button and sub layout are hidden. From O on, the dialog cannot be cancelled and only the
		// layout's button closes it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		// Closing the dialog reports onFinish through the listener.
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			// On O and later the builder's buttons are hidden, so the layout's button is the only
			// way to close the dialog.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}

	}

	final void executeDropboxTask() {
		new PostDropboxTask().execute();
		mIsProccessStarted = true;
	}

	private class PostDropboxTask extends
			SNBackgroundTask<Void, SNDropboxManager.ErrorKind> {

		@Override
		protected void onPreExecute() {
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected SNDropboxManager.ErrorKind doInBackground(Void... params) {
			SNDropboxManager dropbox = new SNDropboxManager(mActivity);
			return dropbox.sendFiles(mObjects);
		}

		@Override
		protected void onPostExecute(SNDropboxManager.ErrorKind result) {
			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);
			
			showPostDropboxDialog(result);
		}
	}

	final void showPostDropboxDialog(SNDropboxManager.ErrorKind result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_post_dropbox);
		String msg = "";

		Log.d("DevUser", "showPostDropboxDialog Send file dropbox..." + result);
		// The ErrorKind picks the text; any kind not listed leaves msg empty, so the dialog shows
		// only its title.
		switch (result) {
		case SUCCESS:
			msg = mActivity.getString(R.string.message_post_dropbox_succeeded);
			break;
		case FAILED:
			msg = mActivity.getString(R.string.message_post_dropbox_failed);
			break;
		case DUPPLICATED_ALL:
			msg = mActivity.getString(R.string.message_post_dropbox_duplicated_all);

			// On large screens the line breaks in the all-duplicated message are removed.
			int size = mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				msg = msg.replace("\n", "");
			}


			// This case also sets the builder's own message alongside the custom view.
			builder.setMessage(msg);
			break;
		case DUPPLICATED_EXIST:
			msg = mActivity.getString(R.string.message_post_dropbox_duplicate);
			break;
		default:
			break;
		}
		Log.d("DevUser", "showPostDropboxDialog Send file dropbox..." + result);


		// Same layout and Android O button handling as showPostEvernoteDialog.
		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(msg);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens one tweet composer per row, each with that row's image file, fixed text and hashtag,
	 * after registering a receiver that tallies the upload broadcasts.
	 */
	final void tweet() {
		// Counts tweet upload results and reports once every image has been handled
		twitterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(!"com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())){
					hasErrorPosting = true;
				}
				// The summary waits until the count reaches the row count, and one failure among
				// the results makes the whole result a failure. For example, 3 rows with success,
				// failure and success give a count of 3 and show the failed dialog.
				if(++countTwitterPosting >= mObjects.size()){
					Log.e("Twitter", "SNGoogleDrive receiver");
					if(hasErrorPosting){
						showPostTwitterDialog(SNGoogleDrive.ErrorKind.FAILED);
					}else{
						showPostTwitterDialog(SNGoogleDrive.ErrorKind.SUCCESS);
					}
					if (twitterReceiver != null) {
						mActivity.unregisterReceiver(twitterReceiver);
						twitterReceiver = null;
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
		intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
		// Registered only when this dialog tweets. onDestroy must be called to release it when
		// fewer results arrive than rows.
		mActivity.registerReceiver(twitterReceiver, intentFilter);
		// The active session is read once and shared by every composer intent.
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		for (Row object : mObjects) {
			File image = SNDataManager.customFile(mActivity, object);

			Intent intent = new ComposerActivity.Builder(mActivity)
					.session(session)
					.image(Uri.fromFile(image))
					.text("ShotNote")
					.hashtags(new String[]{"#shotnote"})
					.createIntent();
					// Each composer is started for result with REQUEST_POST_TWITTER; the upload
					// outcomes are read from broadcasts by the receiver above.
					mActivity.startActivityForResult(intent, REQUEST_POST_TWITTER);
		}
	}
	final int REQUEST_POST_TWITTER = 1022;

	/**
	 * Opens SNTwitterViewActivity with the Twitter request code defined in SNGlobal.
	 */
	private void startTwitterActivity() {
		Intent intent = new Intent(mActivity, SNTwitterViewActivity.class);
		mActivity.startActivityForResult(intent, SNGlobal.REQ_CODE_ACTION_DIALOG_FOR_TWITTER);
	}

	/**
	 * Posts all rows through SNTwitterManager.tweet with the first string parameter, then shows
	 * the TwitterError result dialog. It must be executed with at least one parameter, since
	 * params[0] is read.
	 */
	private class PostTwitterTask extends
			SNBackgroundTask<String, SNTwitterManager.TwitterError> {
		@Override
		protected void onPreExecute() {
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected SNTwitterManager.TwitterError doInBackground(String... params) {
			SNTwitterManager twitter = new SNTwitterManager(mActivity);
			return twitter.tweet(mObjects, params[0]);
		}

		@Override
		protected void onPostExecute(SNTwitterManager.TwitterError result) {
			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);
			Log.d("Twitter", "post twitter task");
			showPostTwitterDialog(result);
		}
	}

	private void showPostTwitterDialog(SNTwitterManager.TwitterError result) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_post_twitter);
		// Starts from the error's own message; the known kinds replace it with fixed texts, and
		// UNKNOWN keeps it.
		String msg = result.toErrorMessage();
		Log.d("Twitter", "Twitter");


		switch (result.kind) {
		case SUCCESS:
			msg = mActivity.getString(R.string.message_post_twitter_succeeded);
			break;
		case FAILED:
			msg = mActivity.getString(R.string.message_post_twitter_failed);
			break;
		case DUPLICATE:
			msg = mActivity.getString(R.string.message_post_twitter_duplicate);
			break;
		case UNKNOWN:
			msg = result.toErrorMessage();
			break;
		}

		// Same layout and Android O button handling as showPostEvernoteDialog.
		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(msg);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}


	/**
	 * Overload used by the tweet receiver, which reuses SNGoogleDrive.ErrorKind for its two
	 * outcomes; any other kind leaves the message empty.
	 */
	private void showPostTwitterDialog(SNGoogleDrive.ErrorKind result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_post_twitter);
		String msg = "";
		Log.d("Twitter", "SNGoogleDrive");

		switch (result) {
			case SUCCESS:
				msg = mActivity.getString(R.string.message_post_twitter_succeeded);
				break;
			case FAILED:
				msg = mActivity.getString(R.string.message_post_twitter_failed);
				break;

		}

		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(msg);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}
	
	final void executeGoogleDriveTask() {
		new PostGoogleDriveTask().execute();
		// Marks the process started so the menu's dismiss leaves onFinish to the Drive result
		// dialog.
		mIsProccessStarted = true;
	}

	private class PostGoogleDriveTask extends
			SNBackgroundTask<Void, SNGoogleDrive.ErrorKind> {

		@Override
		protected void onPreExecute() {
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected SNGoogleDrive.ErrorKind doInBackground(Void... params) {
			SNGoogleDrive googleDrive = new SNGoogleDrive(mActivity);
			return googleDrive.sendFiles(mObjects);
		}

		@Override
		protected void onPostExecute(SNGoogleDrive.ErrorKind result) {
			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);
			showPostGoogleDriveDialog(result);
		}
	}

	final void showPostGoogleDriveDialog(SNGoogleDrive.ErrorKind result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_post_googledrive);
		String msg = "";

		// CREDENTIALERROR gets its own message; any kind not listed leaves msg empty.
		switch (result) {
			case SUCCESS:
				msg = mActivity.getString(R.string.message_post_googledrive_succeeded);
				break;
			case FAILED:
				msg = mActivity.getString(R.string.message_post_googledrive_failed);
				break;
			case CREDENTIALERROR:
				msg = mActivity.getString(R.string.message_post_googledrive_failed_credential);
				break;
		}

		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(msg);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}

	final void executeSendMailTask() {
		new SendMailTask().execute();
		mIsProccessStarted = true;
	}

	private class SendMailTask extends SNBackgroundTask<Void, Boolean> {
		private ArrayList<Uri> mUris = new ArrayList<Uri>();
		private String mMailAddress;

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before the work starts; an empty address means no recipient is
			// filled in.
			mMailAddress = mSharedPref.getString("default_mail_setting", "");
			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Uri uri;
			HashMap<String, Integer> counterMap = new HashMap<String, Integer>();
			String path = "content://" + SNContentProvider.AUTHORITY + "/";
			if (1 < mObjects.size()) {
				for (Row object : mObjects) {
					String title = object.getString("title");
					title = SNGlobal.reviseFilenameForMail(title);

					// Number repeated titles so every attachment name stays unique
					if (counterMap.containsKey(title)) {
						// The second and later copies of a title get their running count appended:
						// titles a, a, b become a, a2, b.
						int count = counterMap.get(title) + 1;
						counterMap.remove(title);
						counterMap.put(title, count);

						title += count;
					} else {
						counterMap.put(title, 1);
					}
					uri = Uri.parse(path + title + ".jpg/" + object.getValue("id"));
					mUris.add(uri);
				}
			} else {
				// Single-row path. mObjects must hold at least one row, since get(0) throws on an
				// empty list.
				String title = mObjects.get(0).getString("title");
				title = SNGlobal.reviseFilenameForMail(title);
				uri = Uri.parse(path + title + ".jpg/" + mObjects.get(0).getValue("id"));
				mUris.add(uri);
			}
			// Always true; the result only gates the intent building in onPostExecute.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			SNGlobal.hideProgressIndicator(mActivity);

			if (ret) {
				PackageManager packageManager = mActivity.getPackageManager();
				// SEND_MULTIPLE with the JPEG type is used even for a single attachment, with all
				// URIs carried in EXTRA_STREAM.
				Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
				if (!mMailAddress.equals("")) {
					String[] addressList = { mMailAddress };
					intent.putExtra(Intent.EXTRA_EMAIL, addressList);
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getResources()
						.getString(R.string.default_mail_subject));
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);
				intent.setType("image/jpeg");

				ArrayList<Intent> targetedIntents = new ArrayList<Intent>();
				ArrayList<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();

				// Only activities that match the default category are considered.
				List<ResolveInfo> activityList = packageManager
						.queryIntentActivities(intent,
								PackageManager.MATCH_DEFAULT_ONLY);

				// Keep only mail applications
				for (ResolveInfo resolveInfo : activityList) {
					if ((resolveInfo.activityInfo.packageName).contains("mail")
							|| resolveInfo.activityInfo.packageName
									.equals("com.google.android.gm")) {
						// Each kept app gets a copy of the send intent aimed at its activity.
						// Intents and activity infos are added together so the adapter can pair
						// them by index.
						Intent targetedIntent = new Intent(intent);
						targetedIntent.setClassName(
								resolveInfo.activityInfo.packageName,
								resolveInfo.activityInfo.name);
						targetedIntents.add(targetedIntent);
						activityInfos.add(resolveInfo.activityInfo);
					}
				}
				// With no matching app, a chooser offers the send intent to any app that takes it.
				if (targetedIntents.size() == 0) {
					Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
					chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
					mActivity.startActivity(chooserIntent);
				} else if (1 == targetedIntents.size()) {
					mActivity.startActivity(targetedIntents.get(0));
				} else {
					// When several mail apps match, a custom picker lists their icons and labels.
					// Tapping one starts its intent with read permission on the content URIs.
					mMailAppAdapter = new MailAppListAdapter(targetedIntents,
							activityInfos, packageManager);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					String title = mActivity.getResources().getString(
							R.string.select_mail_app);
					builder.setTitle(title);
					builder.setAdapter(mMailAppAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int position) {
									Intent intent = (Intent) mMailAppAdapter
											.getItem(position);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									mActivity.startActivity(intent);
								}
							});

					final AlertDialog dialog = builder.create();
					mActivity.showDialog(dialog);
				}

			}

			// onFinish is reported here directly, since mail hands off to another app or to a
			// picker that has no result-dialog listener.
			if (mListener != null) {
				mListener.onFinish();
			}
		}
	}

	/**
	 * Adapter over the two parallel lists built by SendMailTask: position i shows the icon and
	 * label of activity info i and returns intent i.
	 */
	private class MailAppListAdapter extends BaseAdapter {
		private ArrayList<Intent> mIntents;
		private ArrayList<ActivityInfo> mActivityInfos;
		private LayoutInflater mInflater;
		private PackageManager mPm;

		public MailAppListAdapter(ArrayList mIntents,
				ArrayList mActivityInfos, PackageManager pm) {
			this.mIntents = mIntents;
			this.mActivityInfos = mActivityInfos;
			this.mInflater = (LayoutInflater) mActivity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.mPm = pm;
		}

		@Override
		public int getCount() {
			return mIntents.size();
		}

		@Override
		public Object getItem(int position) {
			return mIntents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, so the view lookups happen
			// only when a row is first inflated.
			if (view == null) {
				view = mInflater.inflate(R.layout.mail_app_list, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view
						.findViewById(R.id.app_list_style_app_icon);
				holder.app_name = (TextView) view
						.findViewById(R.id.app_list_style_app_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.icon.setImageDrawable(mActivityInfos.get(position)
					.applicationInfo.loadIcon(mPm));
			holder.app_name.setText(mActivityInfos.get(position).applicationInfo.loadLabel(mPm));
			return view;
		}

		private class ViewHolder {
			ImageView icon;
			TextView app_name;
		}
	}

	private class SaveCameraRollTask extends SNBackgroundTask<Void, Boolean> {
		/**
		 * Set when no external storage is mounted. doInBackground and onPostExecute then do
		 * nothing further, and closing the no-card alert reports onFinish.
		 */
		private boolean mIsCancel = false;

		@Override
		protected void onPreExecute() {
			// The mount check runs on the UI thread before any progress indicator or onStart, so a
			// missing card shows only the alert.
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				showNoMemoryCardAlert();
				mIsCancel = true;
				return;
			}

			SNGlobal.showProgressIndicator(mActivity);
			if (mListener != null) {
				mListener.onStart();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mIsCancel) {
				return false;
			}

			Log.d(SNShowLogActivity.TAG, "Copy to galary object size  " + mObjects.size());
			// Rows are inserted into MediaStore one by one, each titled with the current time in
			// milliseconds. The first null URL or missing file returns false, leaving the earlier
			// rows already inserted.
			for (Row object : mObjects) {
				// Stops early when the activity is finishing.
				if (mActivity.isFinishing())
					return false;

				String path = SNDataManager.customFilePath(mActivity, object);
				if (SNSettingsActivity.isDebugShowLog) Log.d(SNShowLogActivity.TAG, "Copy to galary File Name:  " + path );

				String url = null;
				try {
					url = MediaStore.Images.Media.insertImage(
							mActivity.getContentResolver(), path,
							new Long(System.currentTimeMillis()).toString(),
							null);

					if (SNSettingsActivity.isDebugShowLog) Log.d(SNShowLogActivity.TAG, "Copy to galary with url: " + url );


					if (url == null) {
						return false;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					if (SNSettingsActivity.isDebugShowLog) Log.d(SNShowLogActivity.TAG, "Copy to galary Error file:  " + path );
					return false;

				}
			}

			// After all inserts succeed, the media scanner service is started by explicit class
			// name for the external volume.
			Intent mediaScanIntent = new Intent();
			mediaScanIntent.setClassName("com.android.providers.media",
					"com.android.providers.media.MediaScannerService");
			Bundle b = new Bundle();
			b.putString("volume", "external");
			mediaScanIntent.putExtras(b);
			mActivity.startService(mediaScanIntent);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSucceeded) {
			// A cancelled save has already shown the no-card alert, so no result dialog follows.
			if (mIsCancel) {
				return;
			}

			if (mActivity.isFinishing())
				return;

			SNGlobal.hideProgressIndicator(mActivity);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					mActivity);
			// Uses the title and messages chosen by initForDevices.
			builder.setTitle(mCameraRollString);
			String msg = (isSucceeded) ? mCameraRollSaveSucceededMessage
					: mCameraRollSaveFailedMessage;

			View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
			final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
			final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
			mybutton.setText(R.string.button_ok);
			final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
			content.setText(msg);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				mybutton.setVisibility(View.GONE);
				mylist.setVisibility(View.GONE);
				builder.setPositiveButton(R.string.button_ok, null);
			}else{
				builder.setCancelable(false);
				mybutton.setVisibility(View.VISIBLE);
				mylist.setVisibility(View.VISIBLE);
			}
			builder.setView(alertDialog);

			final AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DissmissListener());
			mActivity.showDialog(dialog);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mybutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog!=null){
							dialog.dismiss();
						}
					}
				});
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shown when external storage is not mounted. Its dismissal reports onFinish even though
	 * SaveCameraRollTask skipped onStart.
	 */
	final void showNoMemoryCardAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		View alertDialog = LayoutInflater.from(mActivity).inflate( R.layout.dialog_dialog, (ViewGroup) mActivity.findViewById(android.R.id.content), false);
		final TextView content = (TextView) alertDialog.findViewById(R.id.dialog_content);
		final Button mybutton = (Button) alertDialog.findViewById(R.id.btn_ok);
		mybutton.setText(R.string.button_ok);
		final LinearLayout mylist = (LinearLayout) alertDialog.findViewById(R.id.layout_sub);
		content.setText(mActivity.getString(R.string.message_detail_edit_no_external_storage));

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mybutton.setVisibility(View.GONE);
			mylist.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.button_ok, null);
		}else{
			builder.setCancelable(false);
			mybutton.setVisibility(View.VISIBLE);
			mylist.setVisibility(View.VISIBLE);
		}
		builder.setView(alertDialog);

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DissmissListener());
		mActivity.showDialog(dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		}
	}
}
