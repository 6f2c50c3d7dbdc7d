// Stand-in for the note service's EDAMUserException: a request the service refuses, such as one without a token.
package com.evernote.edam.error;

public class EDAMUserException extends Exception {

    public EDAMUserException(String message) {
        super(message);
    }
}
