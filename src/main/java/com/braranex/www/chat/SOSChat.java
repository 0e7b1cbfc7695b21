/*
 * Holds one process-wide SOSChat built from a host-supplied SOSChatConfig. init must run before
 * any static accessor, because getInstance throws a RuntimeException until then, and a second init
 * replaces the instance. The two nested interfaces are callbacks that the config uses to return
 * lesson ids and videocall tokens.
 */
package com.braranex.www.chat;

import com.braranex.www.chat.core.util.StringUtil;

public class SOSChat {

    private static SOSChat instance;

    private SOSChatConfig config;

    public SOSChat(SOSChatConfig config) {
        this.config = config;
    }

    public static void init(SOSChatConfig config) {
        instance = new SOSChat(config);
    }

    public static SOSChat getInstance() {
        if (instance == null) {
            throw new RuntimeException("SOSChat was not initialized");
        }

        return instance;
    }

    public static SOSChatConfig getConfig() {
        return getInstance().config;
    }

    public static String getUserEmail() {
        return StringUtil.convertPointToPercentage(getConfig().getUserEmail());
    }

    public interface RecommendLessonListener {
        public void recommendLessons(Integer[] lessonIds);
    }

    public interface VideocallTokenListener {
        void onToken(String token, String clientToken);
    }
}
