/*
 * Keeps one process-wide list of canned chat replies and fills placeholders in each reply with
 * data from an issue. getInstance creates the instance on the first call and returns the same one
 * afterwards. The list starts empty, and getMessages hands out the list itself, so entries added
 * by one caller are seen by every other caller.
 */
package com.braranex.www.chat.model;

import android.content.Context;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Answer;

import java.util.ArrayList;
import java.util.List;

public class MessageExampleList {

    private static MessageExampleList instance;

    private static final String CLIENT_NAME = "[NOMBRE_PILA]";
    private static final String GOOGLE_PLAY_APP_LINK = "[APPSTORE_GOOGLEPLAY_LINK]";
    private final List<MessageExample> messages = new ArrayList<>();

    /**
     * Only the first call's context reaches the constructor, which does not use it; later contexts
     * are ignored.
     */
    public static MessageExampleList getInstance(Context context) {
        if (instance == null) {
            instance = new MessageExampleList(context);
        }
        return instance;
    }

    private MessageExampleList(Context context) {
    }

    public List<MessageExample> getMessages() {
        return messages;
    }

    public static class MessageExample {
        private final String mensaje;
        public final String name;
        public final String image;

        public MessageExample(Answer answer) {
            this.name = answer.description;
            this.mensaje = answer.message_content;
            this.image = answer.icon_image;
        }

        private MessageExample(String name, String message) {
            this.name = name;
            this.mensaje = message;
            this.image = null;
        }

        private MessageExample(String name, String message, String image) {
            this.name = name;
            this.mensaje = message;
            this.image = image;
        }

        /**
         * Replaces every occurrence of each placeholder. A present "nombre" value is trimmed; a
         * missing profile map or key gives an empty string, so "Hola [NOMBRE_PILA]" becomes "Hola
         * ". The store-link placeholder takes whatever AndroidUtils returns for the context.
         */
        public String getMessage(Context context, Issue issue) {
            String message = this.mensaje;
            if (message.contains(CLIENT_NAME)) {
                String name = issue.getProfileData() != null && issue.getProfileData().get("nombre") != null ? issue.getProfileData().get("nombre").trim() : "";
                message = message.replace(CLIENT_NAME, name);
            }
            if (message.contains(GOOGLE_PLAY_APP_LINK)) {
                message = message.replace(GOOGLE_PLAY_APP_LINK, AndroidUtils.getGooglePlayLink(context));
            }
            return message;
        }
    }
}
