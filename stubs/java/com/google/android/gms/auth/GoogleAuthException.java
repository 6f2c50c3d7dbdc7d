// Stand-in for Play services' GoogleAuthException, caught by the served GoogleAccountCredential.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
