package com.obvovel.Games101HD;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
