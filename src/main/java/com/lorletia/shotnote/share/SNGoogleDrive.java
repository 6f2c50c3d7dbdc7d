/*
 * Handles Google sign-in and the upload of note images into a "SHOT NOTE" folder on the user's
 * Drive, keeping the account email and the folder's ID in the default SharedPreferences. signIn
 * starts the sign-in screen, and its result is passed to handleSignInResult, which stores the
 * account and calls the listener. sendFiles later builds a DriveServiceHelper from the last
 * signed-in account, finds or creates the folder, saves its ID and queues one upload per row
 * through sendfile, which reads that saved ID as the parent. sendFiles blocks on a latch until the
 * folder step ends. getInstance shares one instance, although the constructor is public as well.
 */
package com.lorletia.shotnote.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lorletia.shotnote.SNDataManager;
import com.lorletia.shotnote.SNGlobal;
import com.lorletia.shotnote.SNSettingsEditGoogleDriveAcountActivity;
import com.orm.core.Row;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class SNGoogleDrive {
	/**
	 * Preference key for the saved email; its presence alone makes hasSignIn return true.
	 */
	public static final String KEY_GOOGLE_EMAIL = "google_drive_mail_address";
	/**
	 * Preference key for the folder ID that sendfile uses as the parent of each upload.
	 */
	public static final String KEY_APP_FOLDERID = "app_folder_id";
	/**
	 * Request code used by signIn with startActivityForResult; handleSignInResult expects the
	 * result Intent returned for this code.
	 */
	public static final int RC_SIGN_IN = 1200;
	final int RESOLVE_CONNECTION_REQUEST_CODE = 10300;
	/**
	 * Created on the first getInstance call and kept; the Context passed on later calls is
	 * ignored.
	 */
	private static SNGoogleDrive single_instance = null;

	String appFolderName = "SHOT NOTE";

	private Context _context;

	GoogleSignInClient ggSignInclient;
	GoogleSignInAccount ggSignInAcc;

	/**
	 * Starts true and is set to false by a failed folder search or creation; nothing in this class
	 * sets it back to true, and sendFiles returns FAILED whenever it is false.
	 */
	boolean createFolderSuccess = true;

	/**
	 * Set to true after a sign-in result of either kind and after the Drive client is built.
	 */
	boolean isReady = false;

	GoogleSignInOptions gso;

	private DriveServiceHelper mDriveServiceHelper;

	SNSettingsEditGoogleDriveAcountActivity.OnGetSignInAccDriveListener onGetSignInAccDriveListener;

	/**
	 * Holds the rows passed to the latest sendFiles call.
	 */
	ArrayList<Row> _listFileObj;

	public enum ErrorKind {
		SUCCESS,
		FAILED,
		CREDENTIALERROR,
	}

	public static SNGoogleDrive getInstance(Context context) {
		if (single_instance == null) {
			single_instance = new SNGoogleDrive(context);
		}
		return single_instance;
	}

	public SNGoogleDrive(Context context) {
		_context = context;
		// The drive.file scope limits Drive access to files this app creates or opens.
		gso =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestScopes(new Scope("profile"))
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						.requestEmail()
						.build();

		// Build a GoogleSignInClient with the options specified by gso.
		ggSignInclient = GoogleSignIn.getClient(_context, gso);
	}

	public GoogleSignInClient getGgSignInClient() {
		return ggSignInclient;
	}

	/**
	 * _context must be an Activity; otherwise the cast throws, the exception is logged and no
	 * sign-in screen starts.
	 */
	public void signIn() {
		try {
			Intent signInIntent = ggSignInclient.getSignInIntent();
			((Activity) _context).startActivityForResult(signInIntent, RC_SIGN_IN);
		} catch (Exception e) {
			Log.e("sign in", "eeror");
		}
	}

	/**
	 * Pass the Intent received in onActivityResult; the listener is stored and called only on
	 * success, while a failure is just logged.
	 */
	public void handleSignInResult(Intent completedTask,
			SNSettingsEditGoogleDriveAcountActivity.OnGetSignInAccDriveListener onGetSignInAccDriveListener) {
		this.onGetSignInAccDriveListener = onGetSignInAccDriveListener;
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(completedTask);

		task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
			@Override
			public void onSuccess(GoogleSignInAccount googleSignInAccount) {
				ggSignInAcc = googleSignInAccount;
				Log.d("SSGoogleDrive", "Signed in as " + googleSignInAccount.getEmail());
				com.lorletia.shotnote.Log.i("SonNT", "SSGoogleDrive onConnectionSuccess");
				isReady = true;
				SNGoogleDrive.this.onGetSignInAccDriveListener.onFinish(googleSignInAccount);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				com.lorletia.shotnote.Log.i("SonNT", "SSGoogleDrive onConnectionFailed");
				isReady = true;
			}
		});
	}

	/**
	 * Needs mDriveServiceHelper to be set first, by sendFiles or setmDriveServiceHelper; it
	 * creates the folder at the Drive root and saves the new ID on success.
	 */
	final Task<GoogleDriveFileHolder> createFolder() {
		return mDriveServiceHelper.createFolder(appFolderName, null)
				.addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
					@Override
					public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
						com.lorletia.shotnote.Log.d("SonNT", "Created a folder: "
								+ googleDriveFileHolder.getId()
								+ "- name = "
								+ googleDriveFileHolder.getName());
						// ghi khóa vào config để quản lý thu mục gốc của ứng dụng trên google drive
						saveAppFolderId(googleDriveFileHolder.getId());
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						com.lorletia.shotnote.Log.e("SonNT", "Error while trying to create the folder");
					}
				});
	}

	/**
	 * Builds the Drive client on first use, then searches for the folder, creates it if missing
	 * and uploads each row. The search and the folder run asynchronously, with listeners on the main
	 * thread, so the calling thread (not the main one) waits until the uploads are queued or the
	 * search or the folder's creation has failed, which returns FAILED.
	 */
	public ErrorKind sendFiles(final ArrayList<Row> listFileObj) {
		// Once the helper is built it is reused, so later calls skip the account lookup.
		if (mDriveServiceHelper == null) {
			// With no account signed in any more (the saved email alone shows the menu entry), the
			// sign-in must be made again.
			GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(_context);
			if (googleAccount == null) {
				return ErrorKind.CREDENTIALERROR;
			}
			ggSignInAcc = googleAccount;
			Log.d("SSGoogleDrive", "Signed in as " + googleAccount.getEmail());

			// The credential uses the same drive.file scope as the sign-in options, and the
			// selected account ties each request to the signed-in user.
			GoogleAccountCredential credential =
					GoogleAccountCredential.usingOAuth2(
							_context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
			credential.setSelectedAccount(googleAccount.getAccount());

			Drive googleDriveService =
					new Drive.Builder(
							AndroidHttp.newCompatibleTransport(),
							new GsonFactory(),
							credential)
							.setApplicationName("ShotNote")
							.build();

			mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

			com.lorletia.shotnote.Log.i("SonNT", "SSGoogleDrive onConnectionSuccess");
			isReady = true;
		}

		// Each outcome reaches exactly one countDown: search failure, creation failure, creation
		// success or an existing folder, so the await below always returns once one of them fires.
		final CountDownLatch searched = new CountDownLatch(1);
		mDriveServiceHelper.searchFolder(appFolderName).addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
			@Override
			public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
				com.lorletia.shotnote.Log.d("SonNT", "Created a folder: " + googleDriveFileHolder.getId() + "- name = "+ googleDriveFileHolder.getName());
				// A missing ID means searchFolder found no folder with that name.
				if(googleDriveFileHolder.getId() == null){
					createFolder().addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
						@Override
						public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
							// createFolder registered its own success listener, which saves the
							// ID, before this one, which starts the uploads.
							_listFileObj = listFileObj;
							for(Row row : _listFileObj){
								Log.e("sonnt", "upload image start");
								sendfile(row);
							}
							searched.countDown();
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							createFolderSuccess = false;
							searched.countDown();
						}
					});
				} else {
					// Saves the ID of the folder that was found, replacing any ID stored earlier.
					saveAppFolderId(googleDriveFileHolder.getId());
					_listFileObj = listFileObj;
					for(Row row : _listFileObj){
						Log.e("sonnt", "upload image start");
						sendfile(row);
					}
					searched.countDown();
				}
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				createFolderSuccess = false;
				searched.countDown();
			}
		});
		try {
			searched.await();
		} catch (InterruptedException e) {
			return ErrorKind.FAILED;
		}

		// SUCCESS means the folder step succeeded and the uploads were queued; each upload's own
		// result is only logged.
		if(createFolderSuccess){
			return ErrorKind.SUCCESS;
		}
		else {
			return ErrorKind.FAILED;
		}
	}

	/**
	 * The cleaned title is cut to 232 characters; slashes in take_date become hyphens and colons
	 * become underscores, so a 300-character title gives 232 characters + "_" + the date + ".jpg".
	 */
	private String getFileName(Row row) {
		String fileName = SNGlobal.reviseFilename(row.getString("title"));
		int fileLengthMax = 232;

		// ファイル名最大長
		if (fileLengthMax < fileName.length()) {
			fileName = fileName.substring(0, fileLengthMax);
		}

		String subFileName = row.getString("take_date").replaceAll("/", "-").replaceAll(":", "_");
		return String.format("%s_%s.jpg", fileName, subFileName);
	}

	/**
	 * Returns SUCCESS once the upload is queued, not when it finishes; if the image cannot be
	 * decoded, decodeFile returns null, compress throws and FAILED is returned before any upload.
	 */
	final ErrorKind sendfile(Row row) {

		//send offline data to server
		String fileName = getFileName(row);
		java.io.File file = SNDataManager.customFile(_context, row);

		try {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// The original local file is uploaded, labelled image/jpeg, under the folder ID read
			// from preferences.
			mDriveServiceHelper.uploadFile(
					file, fileName, "image/jpeg", getKeyAppFolderid())
					.addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
						@Override
						public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
							Log.e("sonnt", "upload image success");
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.e("sonnt", "upload image fail e= " +e.toString());
						}
					});


		} catch (Exception e) {
			e.printStackTrace();
			return ErrorKind.FAILED;
		}
		return ErrorKind.SUCCESS;
	}

	/**
	 * Lets a caller supply a prebuilt helper, so that sendFiles skips building one from the
	 * account.
	 */
	public void setmDriveServiceHelper(DriveServiceHelper mDriveServiceHelper) {
		this.mDriveServiceHelper = mDriveServiceHelper;
	}

	/**
	 * Checks only the saved email, not whether Google still has an account signed in.
	 */
	public static boolean hasSignIn(Context context) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		String mailAddress = sharedPreferences.getString(KEY_GOOGLE_EMAIL, null);
		if (mailAddress != null) {
			return true;
		}
		return false;
	}

	/*
	 * lưu trữ email của người sử dụng
	 */
	public void saveMailAddress(String email) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_GOOGLE_EMAIL, email);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	public void saveAppFolderId(String appFolderId) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_APP_FOLDERID, appFolderId);
		editor.commit();
	}

	public String getKeyAppFolderid() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(_context);
		// Returns an empty string when no folder ID has been saved.
		return sharedPreferences.getString(KEY_APP_FOLDERID, "");
	}

	/*
	 * xóa các key, liên kết đến ứng dụng tạo ra trên đám mây
	 */
	public void clearAppFolderid() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Without a saved ID, the next sendFiles still searches by name and saves a fresh ID.
		editor.remove(KEY_APP_FOLDERID);
		editor.commit();
	}

	/*
	 * removes the saved Google Drive account email
	 */
	public void clearMailAddress() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// After this, hasSignIn returns false.
		editor.remove(KEY_GOOGLE_EMAIL);
		editor.commit();
	}
}
