// Stand-in for Play services' GooglePlayServicesAvailabilityException, caught by the served
// GoogleAccountCredential.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
}
