// Stand-in for the note service's Tag.
package com.evernote.edam.type;

public class Tag {

    public String name;

    public String getName() {
        return name;
    }
}
