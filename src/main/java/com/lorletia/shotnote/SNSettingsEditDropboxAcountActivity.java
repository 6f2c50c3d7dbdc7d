package com.lorletia.shotnote;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the linked Dropbox account and unlinks it. The settings screen opens it only while a token
 * is stored, and reads the outcome back from preferences in its onResume.
 */
public class SNSettingsEditDropboxAcountActivity extends SNActivityBase {

	private SNDropboxManager mManager;
	private TextView mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_acount);

		((TextView) findViewById(R.id.header_title)).setText(R.string.title_post_dropbox);
		findViewById(R.id.header_button_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mManager = new SNDropboxManager(this);
		mName = (TextView) findViewById(R.id.acount_name);
		mName.setText(mManager.getName());
		// With no stored name, it is fetched from the account and kept for later.
		if (mManager.getName().length() == 0) {
			mManager.getUserName(new SNDropboxManager.UserNameListener() {
				@Override
				public void onGetUserName(String userName) {
					if (null != userName && mManager.isAcountEnable()) {
						mManager.saveUserName(userName);
						mName.setText(userName);
					}
				}
			});
		}

		Button unlink = (Button) findViewById(R.id.acount_button);
		unlink.setText(R.string.label_sign_out);
		unlink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mManager.unlinkAccount();
				finish();
			}
		});
	}
}
