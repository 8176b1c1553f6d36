/*
 * Holds the string keys used by AccountUtils: the account type, the auth token type, a sync-extras
 * flag and the sync-marker user-data key.
 */
package com.fennoza.android.account;

public class FennozaAccountManager {
    public static final String ACCOUNT_TYPE = "com.fennoza.android";
    public static final String AUTHTOKEN_TYPE = "com.fennoza.android.authtoken";
    public static final String SYNC_EXTRAS_EXTERNALS = "com.fennoza.android.check.externals";
    public static final String SYNC_MARKER_KEY = "com.fennoza.android.sync.marker";
}
