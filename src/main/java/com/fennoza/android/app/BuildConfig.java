package com.fennoza.android.app;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
