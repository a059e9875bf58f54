package com.galvevia.launcher;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
