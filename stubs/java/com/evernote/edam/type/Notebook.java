// Stand-in for the note service's Notebook.
package com.evernote.edam.type;

/**
 * Holds only a notebook's guid and name, unlike the service's Notebook, which has many more
 * fields.
 */
public class Notebook {

    public String guid;
    public String name;

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
