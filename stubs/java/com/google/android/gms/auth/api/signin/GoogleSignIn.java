// Stand-in for Play services' Google sign-in. Sign-in is not rebuilt: an account is signed in for the
// mail address named by the system property google.account, and none while it is unset.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Tasks.call(Runnable::run, () -> {
            GoogleSignInAccount account = getLastSignedInAccount(null);
            if (account == null) {
                throw new Exception("No Google account is signed in here");
            }
            return account;
        });
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = System.getProperty("google.account");
        return email == null ? null : new GoogleSignInAccount(email);
    }
}
