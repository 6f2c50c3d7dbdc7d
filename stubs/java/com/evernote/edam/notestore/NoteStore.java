// Stand-in for the note service's note store. It keeps the account in a folder on this machine:
// <folder>/<notebook guid>/notebook holds a notebook's name, <folder>/default the default
// notebook's guid, <folder>/tags every tag name (one a line), and each note is a folder in its
// notebook's with its title, content.enml, tags and one file per resource, named by its hash.
package com.evernote.edam.notestore;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.util.EDAMUtil;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class NoteStore {

    public static class Client {

        private final File mRoot;

        public Client(File root) {
            mRoot = root;
        }

        public List<Notebook> listNotebooks(String authToken) throws EDAMUserException, EDAMSystemException, TException {
            getDefaultNotebook(authToken); // an account always holds its default notebook
            List<Notebook> notebooks = new ArrayList<Notebook>();
            File[] dirs = mRoot.listFiles();
            for (int i = 0; dirs != null && i < dirs.length; i++) {
                if (new File(dirs[i], "notebook").isFile()) {
                    notebooks.add(notebook(dirs[i].getName()));
                }
            }
            return notebooks;
        }

        /**
         * The first notebook made. An account without one gets one named after the user.
         */
        public Notebook getDefaultNotebook(String authToken) throws EDAMUserException, EDAMSystemException, TException {
            check(authToken);
            File file = new File(mRoot, "default");
            if (!file.isFile()) {
                Notebook notebook = new Notebook();
                notebook.setName(System.getProperty("user.name") + "'s notebook");
                createNotebook(authToken, notebook);
            }
            return notebook(new String(read(file), StandardCharsets.UTF_8));
        }

        public Notebook createNotebook(String authToken, Notebook notebook) throws EDAMUserException, EDAMSystemException, TException {
            check(authToken);
            String guid = UUID.randomUUID().toString();
            write(new File(mRoot, guid + "/notebook"), notebook.getName().getBytes(StandardCharsets.UTF_8));
            File file = new File(mRoot, "default");
            if (!file.isFile()) {
                write(file, guid.getBytes(StandardCharsets.UTF_8));
            }
            return notebook(guid);
        }

        public List<Tag> listTags(String authToken) throws EDAMUserException, EDAMSystemException, TException {
            check(authToken);
            List<Tag> tags = new ArrayList<Tag>();
            for (String name : tagNames()) {
                // Tags get a name only and no guid, unlike the service's.
                Tag tag = new Tag();
                tag.name = name;
                tags.add(tag);
            }
            return tags;
        }

        /**
         * Tag names that the account does not hold yet are added to it.
         */
        public Note createNote(String authToken, Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            check(authToken);
            // Needs notebookGuid set, where the service puts a note without one in the default
            // notebook.
            File notebook = new File(mRoot, note.notebookGuid);
            if (!new File(notebook, "notebook").isFile()) {
                throw new EDAMNotFoundException("Note.notebookGuid");
            }
            File dir = new File(notebook, UUID.randomUUID().toString());
            write(new File(dir, "title"), note.title.getBytes(StandardCharsets.UTF_8));
            write(new File(dir, "content.enml"), note.content.getBytes(StandardCharsets.UTF_8));
            write(new File(dir, "tags"), String.join("\n", note.tagNames).getBytes(StandardCharsets.UTF_8));
            for (Resource resource : note.resources) {
                write(new File(dir, EDAMUtil.bytesToHex(resource.data.bodyHash)), resource.data.body);
            }
            List<String> tags = tagNames();
            for (String name : note.tagNames) {
                if (!tags.contains(name)) {
                    tags.add(name);
                }
            }
            write(new File(mRoot, "tags"), String.join("\n", tags).getBytes(StandardCharsets.UTF_8));
            // Returns the note it was given, with no guid or other field filled in, where the
            // service returns the stored note with its new guid.
            return note;
        }

        /**
         * Only a null token is refused; the service also refuses tokens it does not hold.
         */
        private void check(String authToken) throws EDAMUserException {
            if (authToken == null) {
                throw new EDAMUserException("no token");
            }
        }

        private Notebook notebook(String guid) throws TException {
            Notebook notebook = new Notebook();
            notebook.guid = guid;
            notebook.name = new String(read(new File(mRoot, guid + "/notebook")), StandardCharsets.UTF_8);
            return notebook;
        }

        private List<String> tagNames() throws TException {
            File file = new File(mRoot, "tags");
            return file.length() == 0 ? new ArrayList<String>()
                    : new ArrayList<String>(Arrays.asList(new String(read(file), StandardCharsets.UTF_8).split("\n")));
        }

        private static byte[] read(File file) throws TException {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        private static void write(File file, byte[] data) throws TException {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), data);
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }
    }
}
