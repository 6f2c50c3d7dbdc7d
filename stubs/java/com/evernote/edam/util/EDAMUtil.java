// Stand-in for the note service client's EDAMUtil: the user store, and the MD5 body hash.
package com.evernote.edam.util;

import com.evernote.edam.userstore.UserStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EDAMUtil {

    /**
     * Ignores host and appName, where the real helper builds a client for that host's user store.
     */
    public static UserStore.Client getUserStoreClient(String host, String appName) {
        return new UserStore.Client();
    }

    public static byte[] hash(InputStream in) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(in.readAllBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
