// Stand-in for the note service's Resource: data attached to a note.
package com.evernote.edam.type;

public class Resource {

    public Data data;
    public String mime;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }
}
