package com.norreto.sos.core.android;

public final class BuildConfig {
    /**
     * Packages of the apps that a share offers.
     */
    public static final String[] APPS_COMPARTIR = new String[]{
            "com.whatsapp",
            "com.facebook.katana",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.google.android.gm"
    };
}
