// Stand-in for Play services' GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private String email;
    private Account account;

    GoogleSignInAccount(String email) {
        this.email = email;
        // Always built, unlike Play services, which gives a null account without an email.
        this.account = new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return account;
    }
}
