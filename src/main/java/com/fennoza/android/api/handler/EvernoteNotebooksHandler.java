/*
 * Maps Evernote notebooks between the user-changes payload and the local notebook table for
 * AbstractSyncElementHandler. An incoming notebook becomes a single update for a known local id,
 * or a single insert otherwise. Both go through one column mapping that also marks the row clean.
 * In the other direction, rows flagged dirty and not deleted are read back into
 * RemoteEvernoteNotebook objects that carry both the local id and the remote id.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteEvernoteNotebook;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Class to handle sync for Evernote notebooks of the user.
 */
public class EvernoteNotebooksHandler extends AbstractSyncElementHandler { 
	
	/** The Evernote notebook remote URI */
	private static final String EVERNOTE_NOTEBOOK_REMOTE_URI = "evernote_notebooks";
	
	/**
	 * Returns a one-element list updating the row at getElementUri(localId); element must be a
	 * RemoteEvernoteNotebook, or the cast throws ClassCastException.
	 */
	@Override
	protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver,
			String localId, RemoteModel element) {
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newUpdate(getElementUri(localId));
		addAsContentValues(resolver, operationBuilder, (RemoteEvernoteNotebook)element);
		return Arrays.asList(operationBuilder.build());
	}
	
	/**
	 * Returns one insert on the sync-adapter-marked base URI, filled by the same mapping as
	 * updates, so the list always has exactly one operation.
	 */
	@Override
	protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver,
			RemoteModel element, int nextIndex) {
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
		addAsContentValues(resolver, operationBuilder, (RemoteEvernoteNotebook)element);
		return Arrays.asList(operationBuilder.build());
	}
	
	/**
	 * Inserts and updates both write every synced column, so an update overwrites the whole row
	 * and resets _dirty and _delete to 0.
	 */
	private void addAsContentValues(ContentResolver resolver, ContentProviderOperation.Builder operationBuilder,
			RemoteEvernoteNotebook remoteEvernoteNotebook) {
		
		operationBuilder.withValue("_remote_id", remoteEvernoteNotebook.getId());
		operationBuilder.withValue("_usn", remoteEvernoteNotebook.getUsn());
		operationBuilder.withValue("_dirty", 0);
		operationBuilder.withValue("_delete", 0);
		operationBuilder.withValue("notebook_name", 
				remoteEvernoteNotebook.getName());
		operationBuilder.withValue("notebook_guid", 
				remoteEvernoteNotebook.getGuid());
		// The boolean goes into the values as is; the read path turns the stored integer back into
		// a boolean with != 0.
		operationBuilder.withValue("notebook_default", 
				remoteEvernoteNotebook.isDefaultNotebook());
		
	}
		
	@Override
	protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver resolver) {
		
		List<RemoteEvernoteNotebook> dirtyLocalSynElements = Lists.newArrayList();
		// Selects only rows with pending local edits that are not marked for deletion.
		Cursor c = resolver.query(FennozaContract.EvernoteNotebooks.CONTENT_URI, FennozaContract.EvernoteNotebooks.TABLE_PROJECTION,
				"_delete = 0 AND _dirty = 1", null, null);
		try {
			// On an empty result moveToFirst is false and an empty list is returned; the finally
			// block closes the cursor either way.
			if (c.moveToFirst()) {
				do {
					RemoteEvernoteNotebook tmpEvernoteNotebook = new RemoteEvernoteNotebook();
					tmpEvernoteNotebook.setLocalId(c.getString(c.getColumnIndex("_id")));
					tmpEvernoteNotebook.setId(c.getString(c.getColumnIndex("_remote_id")));
					tmpEvernoteNotebook.setUsn(c.getInt(c.getColumnIndex("_usn")));
					tmpEvernoteNotebook.setName(c.getString(c.getColumnIndex("notebook_name")));
					tmpEvernoteNotebook.setGuid(c.getString(c.getColumnIndex("notebook_guid")));
					// Any non-zero stored value reads back as a default notebook, e.g. 1 gives
					// true and 0 gives false.
					tmpEvernoteNotebook.setDefaultNotebook(c.getInt(c.getColumnIndex("notebook_default")) != 0);
					dirtyLocalSynElements.add(tmpEvernoteNotebook);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return dirtyLocalSynElements;
	}

	@Override
	protected Uri getBaseLocalUri() {
		return FennozaContract.EvernoteNotebooks.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return EVERNOTE_NOTEBOOK_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
		return userChanges.getEvernote_notebooks();
	}

}
