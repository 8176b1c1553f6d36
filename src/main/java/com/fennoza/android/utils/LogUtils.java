package com.fennoza.android.utils;

/**
 * Helpers for log tags.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "fennoza_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * The class's simple name behind a common prefix, cut to the 23 characters Android allows.
     */
    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}
