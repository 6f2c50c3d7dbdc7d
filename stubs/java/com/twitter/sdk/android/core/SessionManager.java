// Stand-in for Twitter Kit's session manager. Sign-in is not rebuilt: a session is active for the
// user named by the system property twitter.user, and none while it is unset.
package com.twitter.sdk.android.core;

public class SessionManager {

    public TwitterSession getActiveSession() {
        String user = System.getProperty("twitter.user");
        return user == null ? null : new TwitterSession(user);
    }
}
