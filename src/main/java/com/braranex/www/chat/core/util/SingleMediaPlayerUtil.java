package com.braranex.www.chat.core.util;

/**
 * Keeps one voice playing at a time: a new player stops the one before.
 */
public class SingleMediaPlayerUtil {
    private static final SingleMediaPlayerUtil INSTANCE = new SingleMediaPlayerUtil();

    private MediaPlayerUtil current;

    public static SingleMediaPlayerUtil getInstance() {
        return INSTANCE;
    }

    public MediaPlayerUtil newMediaPlayer(String fileName) {
        releaseAll();
        current = new MediaPlayerUtil(fileName);
        return current;
    }

    public void releaseAll() {
        if (current != null) {
            current.stopAndRelease();
            current = null;
        }
    }
}
