package com.fennoza.android.ui;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Robolectric's ContentResolver shadow plus the sync status calls it leaves to the missing
 * ContentService, which the refresh indicators of the settings and project screens use: a
 * requested sync counts as pending (as it counts as active there), and status listeners hear of
 * each request. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowSyncPendingContentResolver extends ShadowContentResolver {

    private static final Map<Object, SyncStatusObserver> LISTENERS = new LinkedHashMap<Object, SyncStatusObserver>();

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return isSyncActive(account, authority);
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        LISTENERS.put(handle, callback);
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        LISTENERS.remove(handle);
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        for (SyncStatusObserver listener : LISTENERS.values().toArray(new SyncStatusObserver[0])) {
            listener.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
        }
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
        ShadowContentResolver.reset();
    }
}
