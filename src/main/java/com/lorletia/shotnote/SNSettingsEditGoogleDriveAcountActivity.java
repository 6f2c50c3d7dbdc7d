/*
 * Runs a screen with one button whose action follows the sign-in state. When
 * SNGoogleDrive.hasSignIn reports an account, the button signs out and clears the stored address
 * and app folder id. Otherwise it starts Google sign-in, whose result comes back in
 * onActivityResult, where a successful sign-in stores the account's email. updateAcount then shows
 * either the stored address with a sign-out label or a not-set text with a sign-in label, judging
 * only by whether an address is stored.
 */
package com.lorletia.shotnote;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lorletia.shotnote.share.SNGoogleDrive;

/**
 * Signs in to Google Drive and out again. The signed-in address is kept under
 * SNGoogleDrive.KEY_GOOGLE_EMAIL, which the settings screen and the action dialog read back.
 */
public class SNSettingsEditGoogleDriveAcountActivity extends SNActivityBase {

	/**
	 * Told the account once Google sign-in has succeeded.
	 */
	public interface OnGetSignInAccDriveListener {
		void onFinish(GoogleSignInAccount account);
	}

	private SNGoogleDrive mGoogleDrive;
	private TextView mAddress;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_acount);

		((TextView) findViewById(R.id.header_title)).setText(R.string.title_post_googledrive);
		findViewById(R.id.header_button_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// signIn() starts the sign-in screen from its context, so it must be this activity.
		mGoogleDrive = new SNGoogleDrive(this);
		mAddress = (TextView) findViewById(R.id.acount_name);
		mButton = (Button) findViewById(R.id.acount_button);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SNGoogleDrive.hasSignIn(SNSettingsEditGoogleDriveAcountActivity.this)) {
					mGoogleDrive.getGgSignInClient().signOut();
					// Clearing the address is what makes updateAcount show the signed-out state
					// afterwards.
					mGoogleDrive.clearMailAddress();
					mGoogleDrive.clearAppFolderid();
					updateAcount();
				} else {
					mGoogleDrive.signIn();
				}
			}
		});
		updateAcount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are passed over; the listener is told only of a successful
		// sign-in.
		if (SNGoogleDrive.RC_SIGN_IN == requestCode) {
			mGoogleDrive.handleSignInResult(data, new OnGetSignInAccDriveListener() {
				@Override
				public void onFinish(GoogleSignInAccount account) {
					mGoogleDrive.saveMailAddress(account.getEmail());
					updateAcount();
				}
			});
		}
	}

	private void updateAcount() {
		String address = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(SNGoogleDrive.KEY_GOOGLE_EMAIL, null);
		// A null default tells a missing key apart, so even a stored empty string shows as signed
		// in.
		if (address != null) {
			mAddress.setText(address);
			mButton.setText(R.string.label_sign_out);
		} else {
			mAddress.setText(R.string.label_not_setting);
			mButton.setText(R.string.label_sign_in);
		}
	}
}
