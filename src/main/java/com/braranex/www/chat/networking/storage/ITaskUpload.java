/*
 * Upload callbacks: integer percent progress, then either success with a URL string or failure.
 */
package com.braranex.www.chat.networking.storage;

public interface ITaskUpload {
    void onSuccess(String token);
    void onProgress(int progress);
    void onFailure(Exception e);
}
