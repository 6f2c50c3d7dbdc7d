// Stand-in for Twitter Kit's DefaultLogger.
package com.twitter.sdk.android.core;

public class DefaultLogger {

    public DefaultLogger(int logLevel) {
    }
}
