// Stand-in for the note service's User.
package com.evernote.edam.type;

public class User {

    public String username;

    public String getUsername() {
        return username;
    }
}
