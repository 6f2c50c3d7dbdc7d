/*
 * Handles Evernote sign-in, account lookups and photo upload, all through one static
 * EvernoteSession shared by every instance and rebuilt from the default SharedPreferences. Sign-in
 * runs in a fixed order with one OAuthContext: getRequestTokenUrl yields the authorization URL,
 * getAccessToken exchanges the verifier from the callback, and on NO_ERROR completeAuthentication
 * stores the token and server parameters and rebuilds the session. The consumer keeps the token
 * and the provider keeps the response parameters, so the same OAuthContext must be passed to all
 * three calls. Notebook, tag and note calls try a transport failure up to three times, and isRetry
 * ends the attempts early.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.orm.core.Row;
import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.util.EDAMUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class SNEvernoteManager {

    /**
     * Holds the OAuth consumer and provider for one sign-in attempt, so a new instance starts with
     * no token.
     */
    public class OAuthContext {
        public OAuthContext() {
            consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
            provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHLIZATION_WEBSITE_URL);
        }

        public CommonsHttpOAuthConsumer consumer;
        public CommonsHttpOAuthProvider provider;
    }

    /**
     * DECLINED means the callback had no oauth_verifier, and TRANSPORT_ERROR means the token
     * exchange threw an OAuthException.
     */
    public enum OAuthError {
        NO_ERROR,
        DECLINED,
        TRANSPORT_ERROR,
    }

    public interface SNEvernoteManagerRequestTokenUrlListener {
        public void onRetrieveRequestTokenUrl(String url);
    }

    public interface SNEvernoteManagerAccessTokenListener {
        public void onRetrieveAccessToken(OAuthError error);
    }

    public interface SNEvernoteManagerUserNameListener {
        public void onGetUserName(String userName);
    }

    private Context mContext;
    private final static String TMP_RESIZED_FOR_EVERNOTE = "tmp_resized_for_evernote.jpg";
    private final static String CONSUMER_KEY = "your-consumer-key";
    private final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private final static String EVERNOTE_HOST = "www.evernote.com";
    private final static String REQUEST_TOKEN_URL = "https://www.evernote.com/oauth";
    private final static String ACCESS_TOKEN_URL = "https://www.evernote.com/oauth";
    private final static String AUTHLIZATION_WEBSITE_URL = "https://www.evernote.com/OAuth.action";
    private final static String APP_NAME = "SHOT NOTE";
    private final static String KEY_AUTHTOKEN = "evernote.authToken";
    private final static String KEY_NOTESTOREURL = "evernote.notestoreUrl";
    private final static String KEY_WEBAPIURLPREFIX = "evernote.webApiUrlPrefix";
    private final static String KEY_USERID = "evernote.userId";
    /**
     * Static, so it is built at most once per process by the constructor and is replaced only by
     * completeAuthentication.
     */
    private static EvernoteSession mSession;

    /**
     * Upload truncation limits: notebook names, note titles and tag names are cut to these lengths
     * before they are sent.
     */
    public final static int NOTEBOOK_NAME_LEN_MAX = 100;
    public final static int NOTE_TITLE_LEN_MAX = 255;
    public final static int TAG_NAME_LEN_MAX = 100;

    public SNEvernoteManager(Context context) {
        mContext = context;
        if(mSession == null)
            mSession = createSession();
    }

    /**
     * If the package lookup fails, the version name is "Unknown". The session is built from the
     * same default preferences that completeAuthentication writes to, so a rebuilt session is
     * given the stored values.
     */
    private EvernoteSession createSession() {
        String versionName;
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Unknown";
        }

        ApplicationInfo appInfo = new ApplicationInfo(CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_HOST, APP_NAME, versionName);
        EvernoteSession session = new EvernoteSession(appInfo, getPreference(), getTmpDir());
        session.completeAuthentication(getPreference());
        return session;
    }

    private SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Reports the shared session's logged-in state, which reflects the last createSession and any
     * logOut.
     */
    public boolean isAcountEnable() {
        return mSession.isLoggedIn();
    }

    /**
     * Joins getScheme and getCallbackHost, giving "en-<key>://response" for a consumer key <key>.
     * The same string is sent as the callback when the request token is fetched.
     */
    public String getOAuthCallbak() {
        return getScheme() + "://" + getCallbackHost();
    }

    public void getRequestTokenUrl(OAuthContext context, SNEvernoteManagerRequestTokenUrlListener listener) {
        new RequestTokenUrlTask(context, listener).execute();
    }

    public void getAccessToken(OAuthContext context, String callbackResponse, SNEvernoteManagerAccessTokenListener listener) {
        new AccessTokenUrlTask(context, callbackResponse, listener).execute();
    }

    /**
     * Call only after getAccessToken reported NO_ERROR with this same context; otherwise the token
     * or the response parameters are absent. Integer.parseInt throws NumberFormatException when
     * edam_userId is missing or not numeric. commit() writes the values synchronously before
     * createSession reads them back.
     */
    public void completeAuthentication(OAuthContext context) {
        SharedPreferences preference = getPreference();

        SharedPreferences.Editor editor = preference.edit();

        editor.putString(KEY_AUTHTOKEN, context.consumer.getToken());
        editor.putString(KEY_NOTESTOREURL, context.provider.getResponseParameters().getFirst("edam_noteStoreUrl", true));
        editor.putString(KEY_WEBAPIURLPREFIX, context.provider.getResponseParameters().getFirst("edam_webApiUrlPrefix", true));
        editor.putInt(KEY_USERID, Integer.parseInt(context.provider.getResponseParameters().getFirst("edam_userId", true)));

        editor.commit();

        mSession = createSession();
    }

    public void getUserName(SNEvernoteManagerUserNameListener listener) {
        new GetUserNameTask(listener).execute();
    }

    /**
     * Blocking network call that asks the user store for the account's username with the stored
     * token. It returns null when any of the caught Thrift or EDAM errors occurs, and
     * GetUserNameTask calls it from doInBackground.
     */
    final String getUserName() {
        try {
            String userName = EDAMUtil.getUserStoreClient(EVERNOTE_HOST, APP_NAME).getUser(mSession.getAuthToken()).getUsername();
            Log.d(SNShowLogActivity.TAG, "getUserName SNEvernoteManger username: " + userName);
            return userName;
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        } catch (com.evernote.edam.error.EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stored under "evernote_username", the same key that logOut removes.
     */
    public void saveUserName(String userName) {
        SharedPreferences preference = getPreference();

        SharedPreferences.Editor editor = preference.edit();

        editor.putString("evernote_username", userName);

        editor.commit();

    }

    /**
     * Clears the session's private authenticationResult field by reflection and ignores any
     * failure, then removes the four auth keys and the saved username. mSession is not rebuilt
     * here.
     */
    public void logOut() {
        // Clear the session's cached authentication result
        try {
            Field authenticationResultField = mSession.getClass().getDeclaredField("authenticationResult");
            authenticationResultField.setAccessible(true);
            authenticationResultField.set(mSession, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = getPreference().edit();
        editor.remove(KEY_AUTHTOKEN);
        editor.remove(KEY_NOTESTOREURL);
        editor.remove(KEY_WEBAPIURLPREFIX);
        editor.remove(KEY_USERID);
        editor.remove("evernote_username");
        editor.commit();
    }

    /**
     * Returns false, so the attempts stop, for an unknown host, for an SSLException whose message
     * is "Not trusted server certificate", and for a SocketException whose message is "Network
     * unreachable". Any other cause returns true, so the caller's loop makes another of its three
     * attempts.
     */
    private boolean isRetry(TTransportException e) {
        Throwable cause = e.getCause();
        if (cause instanceof UnknownHostException) {
            return false;
        } else if (cause instanceof SSLException) {
            if (cause.getMessage().equals("Not trusted server certificate")) {
                return false;
            }
        } else if (cause instanceof SocketException) {
            if (e.getCause().getMessage().equals("Network unreachable")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the names of all tags in account order. It returns null after three retryable
     * transport failures, after one non-retryable failure, or on any EDAM or Thrift error.
     */
    public String[] getTags() {
        try {
            NoteStore.Client noteStore = mSession.createNoteStore();
            // The empty retry branch lets the loop go on to the next attempt, and break ends it
            // with null.
            for(int i = 0; i < 3; i++) {
                try {
                    List<Tag> tags = noteStore.listTags(mSession.getAuthToken());
                    String[] tagsArray = new String[tags.size()];
                    for(int j = 0; j < tags.size(); j++) {
                        tagsArray[j] = tags.get(j).getName();
                    }
                    return tagsArray;
                } catch (TTransportException e) {
                    e.printStackTrace();
                    if (isRetry(e)) {

                    } else {
                        break;
                    }
                }
            }
        } catch (com.evernote.edam.error.EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns notebook names sorted without regard to case, e.g. "work", "Archive", "bills" become
     * "Archive", "bills", "work". When defaultNotebook has at least one element, its first slot is
     * filled with the default notebook's name as an extra result. It returns null under the same
     * failure rules as getTags.
     */
    public ArrayList<String> getNotebooks(String[] defaultNotebook) {
        try {
            NoteStore.Client noteStore = mSession.createNoteStore();
            ArrayList<String> notebooks = new ArrayList<String>();
            for(int i = 0; i < 3; i++) {
                try {
                    // Cleared at the start of each attempt so that names added before a failed
                    // attempt are not repeated.
                    notebooks.clear();
                    List<Notebook> list = noteStore.listNotebooks(mSession.getAuthToken());
                    for(Notebook notebook: list) {
                        notebooks.add(notebook.getName());
                    }

                    Collections.sort(notebooks, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareToIgnoreCase(rhs);
                        };
                    });

                    // A null or empty array skips the extra getDefaultNotebook call.
                    if(defaultNotebook != null && defaultNotebook.length > 0)
                        defaultNotebook[0] = noteStore.getDefaultNotebook(mSession.getAuthToken()).getName();

                    return notebooks;
                } catch (TTransportException e) {
                    e.printStackTrace();
                    if (isRetry(e)) {

                    } else {
                        break;
                    }
                }
            }
        } catch (com.evernote.edam.error.EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Finds the target notebook, then creates one note per photo in list order and returns true
     * only if every note was created. When the "notebook_specify" preference is "specified", the
     * notebook named in preferences is used and created if absent; otherwise the notebook passed
     * in is used, falling back to the account default. It returns false as soon as a photo fails,
     * and notes created before that stay posted. An empty photo list returns true once a notebook
     * is found.
     */
    public boolean postNotes(String notebook, ArrayList<Row> photos) {
        SharedPreferences preferences = getPreference();
        String imgQuality = preferences.getString("image_quality_setting", "");
        String notebookType = preferences.getString("notebook_specify", "");
        String specifiedNotebook = preferences.getString("notebook_specified_name", "");
        // Only the exact value "low_quality" turns on resizing, so an absent preference, read as
        // "", uploads the stored file as is.
        boolean isLowImgQuality = imgQuality.equals("low_quality");

        try {
            NoteStore.Client noteStore = mSession.createNoteStore();

            Notebook evernoteNotebook = null;
            for(int i = 0; i < 3; i++) {
                try {
                    if(notebookType.equals("specified")) {
                        // The name is trimmed and cut to 100 characters, e.g. 130 characters
                        // become the first 100. The shortened name is what is looked up and created.
                        String tmpNotebookName = SNGlobal.trim(specifiedNotebook);
                        if(SNEvernoteManager.NOTEBOOK_NAME_LEN_MAX < tmpNotebookName.length()) {
                            tmpNotebookName = tmpNotebookName.substring(0, SNEvernoteManager.NOTEBOOK_NAME_LEN_MAX);
                        }
                        specifiedNotebook = tmpNotebookName;

                        // Matching is by exact, case-sensitive name. A retry after a transport
                        // failure lists the notebooks again, so a notebook created just before the
                        // failure is found instead of being created twice.
                        List<Notebook> notebooks = noteStore.listNotebooks(mSession.getAuthToken());
                        for(Notebook n: notebooks) {
                            if(n.getName().equals(specifiedNotebook)) {
                                evernoteNotebook = n;
                                break;
                            }
                        }

                        if(evernoteNotebook != null)
                            break;

                        // Notebook is not found
                        Notebook newNotebook = new Notebook();
                        newNotebook.setName(specifiedNotebook);

                        evernoteNotebook = noteStore.createNotebook(mSession.getAuthToken(), newNotebook);
                    } else {
                        List<Notebook> notebooks = noteStore.listNotebooks(mSession.getAuthToken());
                        for(Notebook n: notebooks) {
                            if(n.getName().equals(notebook)) {
                                evernoteNotebook = n;
                                break;
                            }
                        }

                        if(evernoteNotebook != null)
                            break;

                        // Reached only when no notebook is named exactly like the argument.
                        evernoteNotebook = noteStore.getDefaultNotebook(mSession.getAuthToken());
                    }
                    // Ends the retry loop after a successful lookup or creation; only a
                    // TTransportException can lead to another attempt.
                    break;
                } catch (TTransportException e) {
                    e.printStackTrace();
                    if (isRetry(e)) {

                    } else {
                        break;
                    }
                }
            }

            if(evernoteNotebook == null) {
                return false;
            }

            for(Row p: photos) {
                // mContext must be an Activity here. Stopping when it is finishing leaves the
                // notes already posted in place.
                if(((Activity)mContext).isFinishing())
                    return false;

                // add the resources to the notes
                String imgPath = "";

                if(isLowImgQuality) {
                    // create resized image to tmp file
                    final int imgMaxLength = SNGlobal.EVERNOTE_RESIZED_IMAGE_WIDTH;
                    int imgQualityInt = SNGlobal.JPEG_QUALITY;
                    // Every photo's resized image is written to this same internal file,
                    // overwriting the previous one before it is read.
                    imgPath = SNDataManager.internalFilesDirectoryPath(mContext) + "/" + TMP_RESIZED_FOR_EVERNOTE;

                    SNBitmap srcImg = SNBitmap.readJPEG(SNDataManager.customFilePath(mContext, p));
                    // An unreadable source JPEG fails the whole post.
                    if(!srcImg.isValid())
                        return false;

                    SNBitmap resizedImg = srcImg.createScaledBitmap(imgMaxLength, true);
                    // The source and scaled bitmaps are recycled as soon as they have been used,
                    // before the next photo is loaded.
                    srcImg.recycle();

                    resizedImg.writeJPEG(imgPath, imgQualityInt);
                    resizedImg.recycle();
                }
                else {
                    imgPath = SNDataManager.customFilePath(mContext, p);
                }
                InputStream in = new BufferedInputStream(new FileInputStream(imgPath));
                // The hash is read from the stream before it is closed, and the File is what the
                // resource carries.
                FileData data = new FileData(EDAMUtil.hash(in), new File(imgPath));
                in.close();

                Resource resource = new Resource();
                resource.setData(data);
                resource.setMime("image/jpeg");

                Note note = new Note();
                String noteTitle = SNGlobal.trim(p.getString("title"));
                // An empty title after trimming is replaced by the localized placeholder; a title
                // of 300 characters keeps its first 255.
                if(noteTitle.length() == 0)
                    noteTitle = mContext.getString(R.string.plz_specify_title);
                else if(SNEvernoteManager.NOTE_TITLE_LEN_MAX < noteTitle.length())
                    noteTitle = noteTitle.substring(0, SNEvernoteManager.NOTE_TITLE_LEN_MAX);
                note.setTitle(noteTitle);
                note.setNotebookGuid(evernoteNotebook.getGuid());
                note.addToResources(resource);
                // The en-media hash is the hex form of the resource's body hash, which ties the
                // embedded image to the attached resource. The three bold lines give the note
                // date, the shot number and the date taken.
                note.setContent(String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml.dtd\">\n"
                                + "<en-note>\n"
                                + "<en-media type=\"image/jpeg\" hash=\"%s\"/><br/>\n"
                                + "<b>%s:</b>%s<br/>\n"
                                + "<b>%s:</b>%s<br/>\n"
                                + "<b>%s:</b>%s<br/>\n"
                                + "</en-note>",
                        EDAMUtil.bytesToHex(resource.getData().getBodyHash()),
                        mContext.getResources().getString(R.string.post_note_date),
                        SNGlobal.dateI2D(p.getString("date")),
                        mContext.getResources().getString(R.string.post_note_shotnumber),
                        p.getString("number"),
                        mContext.getResources().getString(R.string.post_note_taken_date),
                        SNGlobal.dateI2D(p.getString("take_date").substring(0, 10))));

                // Each tag is trimmed and cut to 100 characters, and an empty tag list gives a
                // note with no tags.
                ArrayList<Object> tags = p.getList("tag");
                ArrayList<String> taglist = new ArrayList<String>();
                for(Object tag: tags) {
                    String tmpTag = SNGlobal.trim(tag.toString());
                    if(SNEvernoteManager.TAG_NAME_LEN_MAX < tmpTag.length())
                        tmpTag = tmpTag.substring(0, SNEvernoteManager.TAG_NAME_LEN_MAX);
                    taglist.add(tmpTag);
                }
                note.setTagNames(taglist);

                Note createdNote = null;
                // The note is created in up to three attempts; a non-retryable transport failure
                // or three failed attempts leave createdNote null and end the post with false.
                for(int i = 0; i < 3; i++) {
                    try {
                        createdNote = noteStore.createNote(mSession.getAuthToken(), note);
                        break;
                    } catch (TTransportException e) {
                        e.printStackTrace();
                        if (isRetry(e)) {

                        } else {
                            break;
                        }
                    }
                }

                if(createdNote == null) {
                    return false;
                }
            }
            return true;
        } catch (com.evernote.edam.error.EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (EDAMNotFoundException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Temporary directory handed to EvernoteSession, under the app's internal files directory.
     */
    private File getTmpDir() {
        return new File(SNDataManager.internalFilesDirectoryPath(mContext), "evernote_tmp/");
    }

    public String getCallbackHost() {
        return "response";
    }

    /**
     * Combined with getCallbackHost in getOAuthCallbak.
     */
    public String getScheme() {
        return "en-" + CONSUMER_KEY;
    }

    /**
     * doInBackground returns the authorization URL from the request token step, or null on an
     * OAuthException, and onPostExecute hands it to the listener unchanged.
     */
    class RequestTokenUrlTask extends SNBackgroundTask<Void, String> {
        private OAuthContext context;
        private SNEvernoteManagerRequestTokenUrlListener listener;

        public RequestTokenUrlTask(OAuthContext context, SNEvernoteManagerRequestTokenUrlListener listener) {
            super();
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return context.provider.retrieveRequestToken(context.consumer, getOAuthCallbak());
            } catch (OAuthException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onRetrieveRequestTokenUrl(result);
        }
    }

    /**
     * Turns the raw callback query into an OAuthError for the listener.
     */
    class AccessTokenUrlTask extends SNBackgroundTask<Void, OAuthError> {
        private OAuthContext context;
        private String callbackResponse;
        private SNEvernoteManagerAccessTokenListener listener;

        public AccessTokenUrlTask(OAuthContext context, String callbackResponse, SNEvernoteManagerAccessTokenListener listener){
            super();
            this.context = context;
            this.callbackResponse = callbackResponse;
            this.listener = listener;
        }

        @Override
        protected OAuthError doInBackground(Void... params) {
            // Splits on "&" and "="; a part without "=" is dropped, and for "a=b=c" only "b" is
            // kept. For "oauth_token=t&oauth_verifier=v" the verifier is "v".
            HashMap<String, String> kv = new HashMap<String, String>();
            String[] queries = callbackResponse.split("&");
            for(String query: queries) {
                String[] tmpKvs = query.split("=");
                if(2 <= tmpKvs.length)
                    kv.put(tmpKvs[0], tmpKvs[1]);
            }

            // A callback without oauth_verifier is treated as the user declining, and no network
            // call is made.
            if(kv.containsKey("oauth_verifier")) {
                String verifier = kv.get("oauth_verifier");
                try {
                    context.provider.retrieveAccessToken(context.consumer, verifier);
                    return OAuthError.NO_ERROR;
                } catch (OAuthException e) {
                    e.printStackTrace();
                    return OAuthError.TRANSPORT_ERROR;
                }
            } else {
                return OAuthError.DECLINED;
            }
        }

        @Override
        protected void onPostExecute(OAuthError result) {
            listener.onRetrieveAccessToken(result);
        }
    }

    /**
     * Passes getUserName's result, which may be null, to the listener.
     */
    class GetUserNameTask extends SNBackgroundTask<Void, String> {

        private SNEvernoteManagerUserNameListener listener;

        public GetUserNameTask(SNEvernoteManagerUserNameListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            return getUserName();
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onGetUserName(result);
        }
    }
}
