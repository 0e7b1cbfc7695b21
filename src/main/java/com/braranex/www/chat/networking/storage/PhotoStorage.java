package com.braranex.www.chat.networking.storage;

import android.net.Uri;

/**
 * Uploads a photo through the chat's file storage.
 */
public class PhotoStorage {
    private final Uri uri;

    public PhotoStorage(Uri uri) {
        this.uri = uri;
    }

    public void upload(String path, ITaskUpload listener) {
        new FileStorage().upload(uri, path, listener);
    }
}
