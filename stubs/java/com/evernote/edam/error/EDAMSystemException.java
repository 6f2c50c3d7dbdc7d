// Stand-in for the note service's EDAMSystemException: a failure inside the service.
package com.evernote.edam.error;

public class EDAMSystemException extends Exception {

    public EDAMSystemException(String message) {
        super(message);
    }
}
