// Stand-in for Twitter Kit's session manager. Sign-in is not rebuilt, so no session is active.
package com.twitter.sdk.android.core;

public class SessionManager {

    public TwitterSession getActiveSession() {
        return null;
    }
}
