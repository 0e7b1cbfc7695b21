/*
 * Carries a message together with its key and an int progress value. The fields are set once in
 * the constructor and are only exposed through getters.
 */
package com.braranex.www.chat.service;

import com.braranex.www.chat.model.Message;

public class MessageUploadingListener {
    private String key;
    private Message message;
    private int progress;

    public MessageUploadingListener(String key, Message message, int progress) {
        this.key = key;
        this.message = message;
        this.progress = progress;
    }

    public String getKey() {
        return key;
    }

    public Message getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }
}
