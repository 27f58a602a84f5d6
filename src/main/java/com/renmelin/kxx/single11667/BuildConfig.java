package com.renmelin.kxx.single11667;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
