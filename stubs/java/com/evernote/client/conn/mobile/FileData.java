// Stand-in for the note service client's FileData: resource data read from a file.
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileData extends Data {

    public FileData(byte[] bodyHash, File file) throws IOException {
        this.bodyHash = bodyHash;
        body = Files.readAllBytes(file.toPath());
    }
}
