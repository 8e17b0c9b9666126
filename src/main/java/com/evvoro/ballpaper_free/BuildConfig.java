package com.evvoro.ballpaper_free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
