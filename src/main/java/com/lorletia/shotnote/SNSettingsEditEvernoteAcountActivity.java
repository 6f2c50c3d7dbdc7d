package com.lorletia.shotnote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * Signs in to Evernote and out again; the settings entry "edit_acount" opens it. Sign-in opens the
 * authorization page in the browser, which calls back SNEvernoteManager.getOAuthCallbak(); the
 * manifest brings that callback back to this screen, whose query completes the login. The user
 * name is kept under "evernote_username", which the settings screen shows.
 */
public class SNSettingsEditEvernoteAcountActivity extends SNActivityBase {

	private SNEvernoteManager mManager;
	/**
	 * The same context must go through every OAuth step, so it is kept while the browser is open.
	 */
	private SNEvernoteManager.OAuthContext mOAuthContext;
	private TextView mName;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_acount);

		((TextView) findViewById(R.id.header_title)).setText(R.string.title_post_evernote);
		findViewById(R.id.header_button_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mManager = new SNEvernoteManager(this);
		mName = (TextView) findViewById(R.id.acount_name);
		mButton = (Button) findViewById(R.id.acount_button);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mManager.isAcountEnable()) {
					mManager.logOut();
					updateAcount();
				} else {
					mOAuthContext = mManager.new OAuthContext();
					mManager.getRequestTokenUrl(mOAuthContext, new SNEvernoteManager.SNEvernoteManagerRequestTokenUrlListener() {
						@Override
						public void onRetrieveRequestTokenUrl(String url) {
							if (url != null) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
					});
				}
			}
		});
		updateAcount();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri == null || mOAuthContext == null || !mManager.getScheme().equals(uri.getScheme())) {
			return;
		}
		final SNEvernoteManager.OAuthContext context = mOAuthContext;
		mOAuthContext = null;
		mManager.getAccessToken(context, String.valueOf(uri.getQuery()), new SNEvernoteManager.SNEvernoteManagerAccessTokenListener() {
			@Override
			public void onRetrieveAccessToken(SNEvernoteManager.OAuthError error) {
				if (SNEvernoteManager.OAuthError.NO_ERROR != error) {
					return;
				}
				mManager.completeAuthentication(context);
				mManager.getUserName(new SNEvernoteManager.SNEvernoteManagerUserNameListener() {
					@Override
					public void onGetUserName(String userName) {
						if (null != userName) {
							mManager.saveUserName(userName);
						}
						updateAcount();
					}
				});
			}
		});
	}

	private void updateAcount() {
		if (mManager.isAcountEnable()) {
			mName.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("evernote_username", ""));
			mButton.setText(R.string.label_sign_out);
		} else {
			mName.setText(R.string.label_not_setting);
			mButton.setText(R.string.label_sign_in);
		}
	}
}
