// Stand-in for the note service's Note.
package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

public class Note {

    public String title;
    public String content;
    public String notebookGuid;
    /**
     * Unlike the service's Note, whose list fields start null, these start empty.
     */
    public List<Resource> resources = new ArrayList<Resource>();
    public List<String> tagNames = new ArrayList<String>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotebookGuid(String notebookGuid) {
        this.notebookGuid = notebookGuid;
    }

    public void addToResources(Resource resource) {
        resources.add(resource);
    }

    public void setTagNames(List<String> tagNames) {
        this.tagNames = tagNames;
    }
}
