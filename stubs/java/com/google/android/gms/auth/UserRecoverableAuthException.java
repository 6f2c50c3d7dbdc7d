// Stand-in for Play services' UserRecoverableAuthException, caught by the served GoogleAccountCredential.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
