// Stand-in for Play services' Google sign-in. Sign-in is not rebuilt: no account is ever signed in.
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
            throw new Exception("Google sign-in is not available here");
        });
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
