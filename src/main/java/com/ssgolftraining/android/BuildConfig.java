package com.ssgolftraining.android;

public final class BuildConfig {
    /** Shown on the login screen when a build has one (a test build's name); the release has none. */
    public static final String VERSION_NAME_SUFFIX = "";
}
