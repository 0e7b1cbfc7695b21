package com.norreto.sswing;

/**
 * The app's configuration of the content, as CommonSOSConfig keeps it.
 */
public class SOSConfig extends CommonSOSConfig {
    private static final SOSConfig INSTANCE = new SOSConfig();

    public static SOSConfig getInstance() {
        return INSTANCE;
    }
}
