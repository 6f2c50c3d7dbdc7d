// Stand-in for the note service client's EvernoteSession. Sign-in is not rebuilt: the session is
// logged in while the app's preferences hold a token. Its note store is the folder named by the
// system property notestore.dir (default: notestore under java.io.tmpdir).
package com.evernote.client.oauth.android;

import android.content.SharedPreferences;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.edam.notestore.NoteStore;

import java.io.File;

public class EvernoteSession {

    // The token; SNEvernoteManager.logOut clears it by reflection.
    private String authenticationResult;

    public EvernoteSession(ApplicationInfo info, SharedPreferences preferences, File tmpDir) {
    }

    public boolean completeAuthentication(SharedPreferences preferences) {
        authenticationResult = preferences.getString("evernote.authToken", null);
        return isLoggedIn();
    }

    public boolean isLoggedIn() {
        return authenticationResult != null;
    }

    public String getAuthToken() {
        return authenticationResult;
    }

    public NoteStore.Client createNoteStore() {
        File tmp = new File(System.getProperty("java.io.tmpdir"), "notestore");
        return new NoteStore.Client(new File(System.getProperty("notestore.dir", tmp.getPath())));
    }
}
