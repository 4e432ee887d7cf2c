package com.zenlerio.jio.jioswitch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
