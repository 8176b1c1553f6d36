/*
 * Maps between local row ids and remote ids through a ContentResolver, reading only the first
 * matching row and closing each cursor in a finally block. Every lookup returns null when nothing
 * matches. findLocalInfoByRemote also reads the usn through the shared projection and packs the
 * id, remote id and usn into a RemoteModel.
 */
package com.fennoza.android.api.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;

public class SyncElementUtils {
	
	/**
	 * getSyncElement reads these columns by position 0, 1 and 2, so reordering them would mix up
	 * the ids and the usn.
	 */
	public static final String[] SYNC_PROJECTION_WITH_USN = {
		"_id", 
		"_remote_id", 
		"_usn"
	};
	
	private static final String SELECT_BY_REMOTE = "_remote_id= ?";
	
	/**
	 * Queries the item URI baseUri/localId. A null localId, a null cursor or an empty result all
	 * give null.
	 */
	public static String getRemoteIdFromLocalId(ContentResolver resolver,
			Uri baseUri, String localId) {
		String remoteID = null;
        if(localId != null) {
            Cursor c = resolver.query(baseUri.buildUpon().appendPath(localId).build(), 
                    new String[]{"_remote_id"}, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                	remoteID = c.getString(0);
                } 
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return remoteID;
	}

	public static String getLocalIdFromRemoteId(ContentResolver resolver, Uri baseUri, String remoteId) {
		String localId = null;
		// If several rows share the remote id, only the first row's _id is returned.
		if(remoteId != null) {
			Cursor c = resolver.query(baseUri, 
					new String[]{"_id"}, 
					SELECT_BY_REMOTE, new String[]{remoteId}, null);
			try {
				if (c != null && c.moveToFirst()) {
					localId = c.getString(0);
				} 
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}		
		return localId;
	}
	
	public static RemoteModel findLocalInfoByRemote(ContentResolver resolver, Uri baseUri, String remoteId) {
		// find local info
		Cursor c = resolver.query(baseUri, 
				SYNC_PROJECTION_WITH_USN, 
				SELECT_BY_REMOTE, new String[]{remoteId}, null);
		RemoteModel syncElement = null;
		try {
			if (c != null && c.moveToFirst()) {
				syncElement = getSyncElement(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return syncElement;
	}

	/**
	 * Reads by column index, so the cursor must already be on a row and must have been queried
	 * with SYNC_PROJECTION_WITH_USN.
	 */
	private static RemoteModel getSyncElement(Cursor c) {
		RemoteModel element = new RemoteModel();
		element.setLocalId(c.getString(0));
		element.setId(c.getString(1));
		element.setUsn(c.getInt(2));
		return element;
	}


}
