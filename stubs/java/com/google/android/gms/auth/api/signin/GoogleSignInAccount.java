// Stand-in for Play services' GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private String email;
    private Account account;

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return account;
    }
}
