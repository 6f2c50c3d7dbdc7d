// Stand-in for the note service client's ApplicationInfo: the app's key and name, which the local store does not need.
package com.evernote.client.conn;

public class ApplicationInfo {

    public ApplicationInfo(String consumerKey, String consumerSecret, String host, String appName, String appVersion) {
    }
}
