/*
 * Links a Dropbox account and uploads photos to it. linkAccount or authentication starts the
 * OAuth2 flow through Auth, and completeAuthentication later reads the resulting token, checks it
 * with an account lookup, and stores the token and display name in the default SharedPreferences.
 * The other methods read those preferences. sendFiles copies each row's photo into a temp
 * directory under the internal files directory, which the constructor creates, and then uploads
 * the copy to the app's Dropbox folder. A serialized Boolean in that temp directory records
 * whether authentication is in progress, and completeAuthentication clears it once a token
 * arrives.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.orm.core.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SNDropboxManager {
    /**
     * Has the same string value as KEY_ACCESS_TOKEN_DROPBOX, so getKeys and clearKeys reach the
     * stored token entry under this name as well.
     */
    private static final String KEY_ACCESS_KEY_DROPBOX = "dropbox_authenticate_access_key";
    private static final String KEY_ACCESS_SECRET_DROPBOX = "dropbox_authenticate_access_secret";
    /**
     * The stored OAuth2 token lives under this key, and isAcountEnable checks only whether it is
     * present.
     */
    public static final String KEY_ACCESS_TOKEN_DROPBOX = "dropbox_authenticate_access_key";
    private static final String KEY_USERNAME_DROPBOX = "dropbox_username";
    /**
     * Appended to the internal files directory path; this directory holds the upload copies and
     * the is_authenticating flag file.
     */
    private static final String TMP_DIR_FOR_DROPBOX = "/tmp_dropbox";

    private static final int RETRY = 3;

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final String TAG="SNDropboxManager";

    Context mContext;
    private static SNDropboxManager instance;

    /**
     * Creates the instance lazily on the first call and keeps that call's context; the context
     * passed on later calls is ignored.
     */
    public static SNDropboxManager getInstance(Context context) {
        if (instance == null) {
            instance = new SNDropboxManager(context);
        }
        return instance;
    }

    /**
     * One request config is shared by every DbxClientV2 built in this class.
     */
    DbxRequestConfig config = new DbxRequestConfig("dropbox/java-tutorial", "en_US");

    public SNDropboxManager(Context context) {
        File dropboxTmpDir = new File(
                SNDataManager.internalFilesDirectoryPath(context)
                        + TMP_DIR_FOR_DROPBOX);
        // Does nothing if the directory already exists; the copies and the flag file written later
        // depend on this directory.
        dropboxTmpDir.mkdirs();

        mContext = context;
    }

    public void authentication() {
        // Only starts the flow; the token is collected afterwards by completeAuthentication.
        Auth.startOAuth2Authentication(mContext, APP_KEY);
    }

    /**
     * Get status Dropbox enable or disable
     *
     * @return boolean true: enable, false: disable
     */
    public boolean isAcountEnable() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String token = prefs.getString(KEY_ACCESS_TOKEN_DROPBOX, null);
        // Any non-null string counts as enabled, even an empty one.
        return token == null ? false : true;
    }

    /**
     * Link Dropbox account
     */
    public void linkAccount() {
        authentication();
    }

    /**
     * Unlink Dropbox account
     */
    public void unlinkAccount() {
        // Clears local preferences only; the Dropbox side is not contacted.
        clearKeys();
        clearUserName();
    }

    /**
     * Returns the pair only when both entries exist and null otherwise; because the key constants
     * coincide, element 0 is the stored token.
     */
    private String[] getKeys() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String access_key = prefs.getString(KEY_ACCESS_KEY_DROPBOX, null);
        String access_secret = prefs.getString(KEY_ACCESS_SECRET_DROPBOX, null);
        if (access_key != null && access_secret != null) {
            String[] ret = new String[2];
            ret[0] = access_key;
            ret[1] = access_secret;
            return ret;
        } else {
            return null;
        }
    }

    public void completeAuthentication() {

        String accessToken = Auth.getOAuth2Token();
        // A null token means no token is available from the flow yet, so the method returns
        // without touching the authenticating flag.
        if (accessToken == null) {
            return;
        } else {

            // Store it locally in our app for later use
            Log.d("DropboxDebug","token:<redacted>");
            DbxClientV2 client = new DbxClientV2(config, accessToken);
            try {
                // If this lookup throws, nothing is stored and any previously stored token stays
                // as it was.
                FullAccount account = client.users().getCurrentAccount();
                Log.e("DropboxDebug","name:"+account.getName().getDisplayName());
                SharedPreferences.Editor et = PreferenceManager
                        .getDefaultSharedPreferences(mContext).edit();
                et.putString(KEY_ACCESS_TOKEN_DROPBOX, accessToken);
                et.putString(KEY_USERNAME_DROPBOX, account.getName().getDisplayName());
                // commit writes the token and the display name together and synchronously.
                et.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached whenever a token was obtained, even if storing it failed; the flag is rewritten
        // only when it currently reads true.
        if (!isAuthenticating()) {
            return;
        }
        setAuthenticating(false);
    }

    /**
     * Any failure, such as a missing file or content that is not a Boolean, yields false.
     */
    private boolean isAuthenticating() {
        try {
            File file = new File(
                    SNDataManager.internalFilesDirectoryPath(mContext)
                            + TMP_DIR_FOR_DROPBOX + "/is_authenticating");
            FileInputStream istream = new FileInputStream(file);

            ObjectInputStream iistream = new ObjectInputStream(istream);
            Boolean obj = (Boolean) iistream.readObject();
            iistream.close();

            return obj.booleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Replaces the flag file's content; errors are only printed, so callers cannot tell whether
     * the write happened.
     */
    private void setAuthenticating(boolean flag) {
        try {
            File file = new File(
                    SNDataManager.internalFilesDirectoryPath(mContext)
                            + TMP_DIR_FOR_DROPBOX + "/is_authenticating");
            FileOutputStream ostream = new FileOutputStream(file);

            ObjectOutputStream oostream = new ObjectOutputStream(ostream);
            Boolean obj = new Boolean(flag);
            oostream.writeObject(obj);
            oostream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getUserName(UserNameListener listener) {
        // The name reaches the listener later, after the background lookup, and is null on
        // failure.
        new GetUserNameTask(listener).execute();
    }

    public void clearKeys() {
        SharedPreferences.Editor et = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        et.remove(KEY_ACCESS_KEY_DROPBOX);
        et.remove(KEY_ACCESS_SECRET_DROPBOX);
        et.remove(KEY_ACCESS_TOKEN_DROPBOX);
        et.commit();
    }

    public void saveUserName(String userName) {
        SharedPreferences.Editor et = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        et.putString(KEY_USERNAME_DROPBOX, userName);
        et.commit();
    }

    public String getName() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // Defaults to an empty string, unlike the token, which defaults to null.
        return prefs.getString(KEY_USERNAME_DROPBOX, "");
    }

    public void clearUserName() {
        SharedPreferences.Editor et = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        et.remove(KEY_USERNAME_DROPBOX);
        et.commit();
    }

    /**
     * Error Kind
     *
     */
    public enum ErrorKind {
        /**
         * Of these values, sendFiles returns only SUCCESS and FAILED.
         */
        SUCCESS,
        FAILED,
        DUPPLICATED_EXIST,
        DUPPLICATED_ALL;
    }

    public interface UserNameListener {
        void onGetUserName(String userName);
    }

    // Async task for getting the user's display name
    class GetUserNameTask extends
            SNBackgroundTask<Void, String> {

        private UserNameListener listener;

        public GetUserNameTask(UserNameListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The token is read when the task runs, so unlinking before then makes the result
            // null.
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            String accessToken = prefs.getString(KEY_ACCESS_TOKEN_DROPBOX, null);
            if(accessToken == null){
                return null;
            }
            Log.d("DropboxDebug","token:<redacted>");
            DbxClientV2 client = new DbxClientV2(config, accessToken);
            try {
                FullAccount account = client.users().getCurrentAccount();
                return account.getName().getDisplayName();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Passes the result through unchanged, so the listener must accept null.
            listener.onGetUserName(result);
        }
    }

    /**
     * Rows are handled in order and the first failure returns FAILED, which leaves earlier uploads
     * in place; an empty list returns SUCCESS.
     */
    public ErrorKind sendFiles(ArrayList<Row> rows) {
        Log.d("DropboxDebug","Send file dropbox...");
        for (Row row : rows) {
            String title = SNGlobal.reviseFilename(row.getString("title"));
            // The underscore and ".jpg" plus 232 title characters come to 237, which leaves 18
            // characters for the date within a 255-character name.
            if ( 232 < title.length() ) {
                // Truncate the title to leave room for the date suffix
                title = title.substring(0, 232);
            }
            String takeDate = row.getString("take_date");
            // Turns slashes into dashes and colons into underscores, so the date cannot add path
            // segments; for example take_date "A/B C:D" gives "Title_A-B C_D.jpg".
            takeDate = takeDate.replaceAll("/","-");
            takeDate = takeDate.replaceAll(":","_");
            String fileName = String.format("%s_%s.jpg", title, takeDate);

            // The source photo for this row comes from SNDataManager.customFile.
            File photoFile = SNDataManager.customFile(mContext,row);
            // Rows with the same revised title and date map to the same temp file, so the later
            // copy overwrites the earlier one.
            File tmpFile = new File( SNDataManager.internalFilesDirectoryPath(mContext) + TMP_DIR_FOR_DROPBOX + "/" + fileName );
            Log.e("DropboxDebug","src file:"+photoFile.getAbsolutePath());
            Log.e("DropboxDebug","dest file:"+tmpFile.getAbsolutePath());
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(photoFile).getChannel();
                outChannel = new FileOutputStream(tmpFile).getChannel();
                // Copies the whole source, from position 0 for its full size, into the temp file.
                inChannel.transferTo(0, inChannel.size(), outChannel);
                inChannel.close();
                outChannel.close();
            } catch (IOException e) {
                Log.e("DropboxDebug","error...file");
                e.printStackTrace();
                try {
                    if (inChannel != null) inChannel.close();
                    if (outChannel != null) outChannel.close();
                } catch (IOException closeError) {
                }
                // Closes whatever was opened on a best-effort basis, then ends the whole batch.
                return ErrorKind.FAILED;
            }

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            // The token is re-read for each row, so an unlink during a batch stops it at the next
            // row.
            String accessToken = prefs.getString(KEY_ACCESS_TOKEN_DROPBOX, null);
            if(accessToken == null){
                // With no stored token nothing can be uploaded: the batch ends with FAILED. Copies
                // made so far stay in the temp directory.
                return ErrorKind.FAILED;
            }
            DbxClientV2 client = new DbxClientV2(config, accessToken);

            // try-with-resources closes the stream on both success and failure.
            try (InputStream inputStream = new FileInputStream(tmpFile)) {
                UploadBuilder uploadBuilder = client.files().uploadBuilder("/SHOT NOTE/" + tmpFile.getName());
                // OVERWRITE replaces a remote file of the same name in "/SHOT NOTE/", so a
                // duplicate name is never reported as an error.
                uploadBuilder.withMode(WriteMode.OVERWRITE);
                uploadBuilder.uploadAndFinish(inputStream);
            } catch (Exception e) {
                Log.e("DropboxDebug","error...upload file");
                // Any upload exception ends the batch with FAILED, and the temp copy stays on
                // disk.
                return ErrorKind.FAILED;
            }

            for (int nRet = 0; nRet < RETRY; nRet++) {
            }
        }

        // Reached only when every row has been copied and uploaded.
        return ErrorKind.SUCCESS;
    }
}
