/*
 * Immutable event for an added or changed message, holding the key of its issue, the message key,
 * the message itself and the kind of change. Removals use MessageRemovedNetworkingListener, which
 * holds only the two keys.
 */
package com.braranex.www.chat.networking.listener;

import com.braranex.www.chat.model.Message;

/**
 * Message listeners
 * */
public class MessageNetworkingListener {
    private final String keyIssue;
    private final String keyMessage;
    private final Message message;
    private final EventType eventListener;

    public MessageNetworkingListener(String keyIssue,
                                     String keyMessage,
                                     Message message,
                                     EventType eventListener) {

        this.keyIssue = keyIssue;
        this.keyMessage = keyMessage;
        this.message = message;
        this.eventListener = eventListener;
    }

    public String getKeyIssue() {
        return keyIssue;
    }

    public String getKeyMessage() {
        return keyMessage;
    }

    public Message getMessage() {
        return message;
    }

    public EventType getEventListener() {
        return eventListener;
    }

    /**
     * Covers only addition and change; there is no removal value here.
     */
    public enum EventType {
        ON_CHILD_ADDED, ON_CHILD_CHANGED
    }
}
