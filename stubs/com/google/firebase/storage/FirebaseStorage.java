/*
 * Stand-in for Firebase Storage (a cloud file store, not served by a registry): the files are kept
 * in a folder on this machine (the system property escolar.storage.dir, or a folder in the
 * temporary directory). A file's download URL is its file:// URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static final String GS = "gs://stand-in/";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    final File root = new File(System.getProperty("escolar.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in").getPath()));

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes a gs:// URL of this store or a download URL that it gave. */
    public StorageReference getReferenceFromUrl(String url) {
        String rootUrl = Uri.fromFile(root).toString() + "/";
        if (url.startsWith(GS)) {
            return new StorageReference(this, url.substring(GS.length()));
        }
        if (url.startsWith(rootUrl)) {
            return new StorageReference(this, Uri.decode(url.substring(rootUrl.length())));
        }
        throw new IllegalArgumentException("Not a URL of this storage: " + url);
    }
}
