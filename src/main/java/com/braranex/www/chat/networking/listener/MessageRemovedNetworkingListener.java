/*
 * Immutable event for a removed message, holding only the issue key and the message key, with no
 * message body.
 */
package com.braranex.www.chat.networking.listener;

/**
 * Message listeners
 * */
public class MessageRemovedNetworkingListener {

    private final String keyIssue;
    private final String keyMessage;

    public MessageRemovedNetworkingListener(String keyIssue, String keyMessage) {
        this.keyIssue = keyIssue;
        this.keyMessage = keyMessage;
    }

    public String getKeyMessage() {
        return keyMessage;
    }

    public String getKeyIssue() {
        return keyIssue;
    }
}
