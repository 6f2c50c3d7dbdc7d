/*
 * Activities share this base for two kinds of state. Registered controls can be made unclickable
 * for a time, and a single runnable posted on the activity's handler turns them back on. Dialogs
 * opened through showDialog are tracked so that onDestroy dismisses any still open before the
 * activity goes away.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

/**
 * [共通処理] アクティビティのベースとなるクラス.
 * Forwards the lifecycle to SNSharedAction as SNPreferenceActivityBase does, locks the registered
 * controls against double taps, and shows dialogs that are dismissed with the activity.
 */
public class SNActivityBase extends Activity implements SNMainActivity.SNSystemEventObserver {

	private final ArrayList<View> mClickableCtrlViews = new ArrayList<View>();
	private final ArrayList<Dialog> mDialogs = new ArrayList<Dialog>();
	private final Handler mHandler = new Handler();
	/**
	 * A single shared instance lets removeCallbacks cancel a pending re-enable before a new one is
	 * posted or the activity ends.
	 */
	private final Runnable mEnableCtrl = new Runnable() {
		@Override
		public void run() {
			enableClickableCtrlView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SNSharedAction.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SNSharedAction.onResume(this);
	}

	@Override
	protected void onDestroy() {
		SNSharedAction.onDestroy(this);
		// Cancels a pending re-enable so that it does not run after the activity is gone.
		mHandler.removeCallbacks(mEnableCtrl);
		for (Dialog dialog : mDialogs) {
			dialog.dismiss();
		}
		mDialogs.clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SNSharedAction.onConfigurationChanged(this, newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void notifyEvent(int eventKey) {
		SNSharedAction.onNotifyEvent(this, eventKey);
	}

	public void registerClickableCtrlView(View v) {
		// Duplicates are skipped, so one remove in unregisterClickableCtrlView takes a view out
		// fully.
		if (!mClickableCtrlViews.contains(v)) {
			mClickableCtrlViews.add(v);
		}
	}

	public void unregisterClickableCtrlView(View v) {
		mClickableCtrlViews.remove(v);
	}

	public void disableClickableCtrlView(long millis) {
		disableClickableCtrlView(millis, null);
	}

	// every registered control but except stops taking clicks for millis ms
	public void disableClickableCtrlView(long millis, View except) {
		// A later call restarts the timer: a call with 500 ms followed at once by one with 200 ms
		// brings the controls back after 200 ms, not 500.
		mHandler.removeCallbacks(mEnableCtrl);
		for (View v : mClickableCtrlViews) {
			// With a null except, every registered control is disabled.
			if (v != except) {
				v.setClickable(false);
			}
		}
		mHandler.postDelayed(mEnableCtrl, millis);
	}

	public void enableClickableCtrlView() {
		mHandler.removeCallbacks(mEnableCtrl);
		for (View v : mClickableCtrlViews) {
			v.setClickable(true);
		}
	}

	public void showDialog(Dialog dialog) {
		// Showing the same dialog again does not track it twice.
		if (!mDialogs.contains(dialog)) {
			mDialogs.add(dialog);
		}
		dialog.show();
	}

	public void removeDialog(Dialog dialog) {
		mDialogs.remove(dialog);
		// The dialog leaves tracking even if it is already closed; only a visible one is
		// dismissed.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
