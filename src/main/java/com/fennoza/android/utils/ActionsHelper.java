/*
 * Writes single-flag updates for an action row. Each setter sets one column to 1 or 0 and sends an
 * update for the given Uri through a new AsyncQueryHandler on the activity's ContentResolver, so
 * the write runs off the calling thread. Token -1, no cookie and no selection are passed. The
 * handlers override no callbacks, so the caller never sees the updated row count or the moment the
 * update completes.
 */
package com.fennoza.android.utils;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

public final class ActionsHelper {

	private static final String TAG = LogUtils.makeLogTag(ActionsHelper.class);

	private final Activity mActivity;

	public ActionsHelper(Activity activity) {
		mActivity = activity;
	}

	public void setActionFocused(Uri uri, boolean focussed) {
		Log.d(TAG, "setSessionStarred uri=" + uri + " focus=" + focussed);
		final ContentValues values = new ContentValues();
		values.put("action_focus", focussed ? 1 : 0);
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				mActivity.getContentResolver()) {
		};
		queryHandler.startUpdate(-1, null, uri, values, null, null);
	}

	public void setActionCompleted(Uri uri, boolean completed) {
		Log.d(TAG, "setActionCompleted uri=" + uri + " completed=" + completed);
		final ContentValues values = new ContentValues();
		values.put("action_completed", completed ? 1 : 0);
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				mActivity.getContentResolver()) {
		};
		queryHandler.startUpdate(-1, null, uri, values, null, null);
	}

	public void setActionDeleted(Uri uri, boolean deleted) {
		Log.d(TAG, "setActionDeleted uri=" + uri + " deleted=" + deleted);
		final ContentValues values = new ContentValues();
		// This only sets the _delete flag to 1 or 0 through an update; the call itself removes no
		// row.
		values.put("_delete", deleted ? 1 : 0);
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				mActivity.getContentResolver()) {
		};
		queryHandler.startUpdate(-1, null, uri, values, null, null);
	}

}
