package com.velravia.festivalplanner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
