// Stand-in for Play services' GoogleAuthUtil: the access token that the served GoogleAccountCredential
// puts on each Drive request. Sign-in is not rebuilt: the token names the account it was given for.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
