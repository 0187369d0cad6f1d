package com.obdavik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
