// Stand-in for Twitter Kit's TwitterSession.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private String userName;

    public String getUserName() {
        return userName;
    }
}
