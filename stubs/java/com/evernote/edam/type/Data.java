// Stand-in for the note service's Data: a resource's bytes and their MD5 hash.
package com.evernote.edam.type;

public class Data {

    public byte[] bodyHash;
    public byte[] body;

    public byte[] getBodyHash() {
        return bodyHash;
    }
}
