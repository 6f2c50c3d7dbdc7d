// Stand-in for the note service's EDAMNotFoundException: a request naming something the service does not hold.
package com.evernote.edam.error;

public class EDAMNotFoundException extends Exception {

    public EDAMNotFoundException(String message) {
        super(message);
    }
}
