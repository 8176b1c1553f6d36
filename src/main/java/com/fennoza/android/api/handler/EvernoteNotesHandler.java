/*
 * Maps Evernote notes between the user-changes payload and the local note table for
 * AbstractSyncElementHandler. Incoming notes become a single update or insert, built by one shared
 * column mapping that marks the row clean. Dirty, undeleted rows are read back into
 * RemoteEvernoteNote objects for upload. The note's container reference is the only field that is
 * rewritten rather than copied. The remote container id is turned into a local id on the way in,
 * and back into a remote id on the way out. The container type decides whether the Actions table
 * or the Items table is used for this lookup.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteEvernoteNote;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.api.utils.SyncElementUtils;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Class to handle sync for Evernote note of the user.
 */
public class EvernoteNotesHandler extends AbstractSyncElementHandler { 
	
	/** The Evernote notes remote URI */
	private static final String EVERNOTE_NOTE_REMOTE_URI = "evernote_notes";
	
	/**
	 * Returns a one-element list updating the row at getElementUri(localId); element must be a
	 * RemoteEvernoteNote, or the cast throws ClassCastException.
	 */
	@Override
	protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver,
			String localId, RemoteModel element) {
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newUpdate(getElementUri(localId));
		addAsContentValues(resolver, operationBuilder, (RemoteEvernoteNote)element);
		return Arrays.asList(operationBuilder.build());
	}
	
	/**
	 * Returns one insert on the sync-adapter-marked base URI, filled by the same mapping as
	 * updates.
	 */
	@Override
	protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver,
			RemoteModel element, int nextIndex) {
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
		addAsContentValues(resolver, operationBuilder, (RemoteEvernoteNote)element);
		return Arrays.asList(operationBuilder.build());
	}
	
	/**
	 * resolver is needed here, unlike in the plain field copies, because the container id must be
	 * looked up in another table before it can be stored.
	 */
	private void addAsContentValues(ContentResolver resolver, ContentProviderOperation.Builder operationBuilder,
			RemoteEvernoteNote remoteEvernoteNote) {
		
		operationBuilder.withValue("_remote_id", remoteEvernoteNote.getId());
		operationBuilder.withValue("_usn", remoteEvernoteNote.getUsn());
		operationBuilder.withValue("_dirty", 0);
		operationBuilder.withValue("_delete", 0);
		operationBuilder.withValue("note_title", 
				remoteEvernoteNote.getTitle());
		operationBuilder.withValue("note_guid", 
				remoteEvernoteNote.getGuid());
		operationBuilder.withValue("note_evernote_source_url", 
				remoteEvernoteNote.getEvernote_source_url());
		operationBuilder.withValue("note_source_url", 
				remoteEvernoteNote.getSource_url());
		operationBuilder.withValue("note_archive_notebook_guid", 
				remoteEvernoteNote.getArchive_notebook_guid());
		operationBuilder.withValue("note_container_type", 
				remoteEvernoteNote.getContainer_type());
		
		// The container type must be non-null, since equals is called on it. Only the exact string
		// "Action" selects the Actions table; any other value, including "action", resolves
		// against Items. For example, type "Action" with container id "r42" stores the local id of
		// the Actions row whose remote id is r42.
		if (remoteEvernoteNote.getContainer_type().equals("Action")) {
			operationBuilder.withValue("note_container_id",
					SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Actions.CONTENT_URI, remoteEvernoteNote.getContainer_id()));
		} else {
			operationBuilder.withValue("note_container_id",
					SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Items.CONTENT_URI, remoteEvernoteNote.getContainer_id()));			
		}
		
		// Booleans go into the values as is; the read path converts the stored integer back with
		// != 0.
		operationBuilder.withValue("note_read_only", 	
				remoteEvernoteNote.isRead_only());
		operationBuilder.withValue("note_store_at", 
				remoteEvernoteNote.getStored_at());
		operationBuilder.withValue("note_content", 
				remoteEvernoteNote.getContent());
		
	}
		
	@Override
	protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver resolver) {
		
		List<RemoteEvernoteNote> dirtyLocalSynElements = Lists.newArrayList();
		// Selects only rows with pending local edits that are not marked for deletion.
		Cursor c = resolver.query(FennozaContract.EvernoteNotes.CONTENT_URI, FennozaContract.EvernoteNotes.TABLE_PROJECTION,
				"_delete = 0 AND _dirty = 1", null, null);
		try {
			// On an empty result moveToFirst is false and an empty list is returned; the finally
			// block closes the cursor either way.
			if (c.moveToFirst()) {
				do {
					RemoteEvernoteNote tmpEvernoteNote = new RemoteEvernoteNote();
					tmpEvernoteNote.setLocalId(c.getString(c.getColumnIndex("_id")));
					tmpEvernoteNote.setId(c.getString(c.getColumnIndex("_remote_id")));
					tmpEvernoteNote.setUsn(c.getInt(c.getColumnIndex("_usn")));
					tmpEvernoteNote.setTitle(c.getString(c.getColumnIndex("note_title")));
					tmpEvernoteNote.setGuid(c.getString(c.getColumnIndex("note_guid")));
					tmpEvernoteNote.setEvernote_source_url(c.getString(c.getColumnIndex("note_evernote_source_url")));
					tmpEvernoteNote.setSource_url(c.getString(c.getColumnIndex("note_source_url")));
					tmpEvernoteNote.setArchive_notebook_guid(c.getString(c.getColumnIndex("note_archive_notebook_guid")));
					tmpEvernoteNote.setContainer_type(c.getString(c.getColumnIndex("note_container_type")));
					
					// This mirrors the write path: the stored local container id is mapped back to
					// the remote id of the Action or Item row. The same "Action" string test picks
					// the table, so a type must match exactly in both directions for the ids to
					// round-trip.
					if (tmpEvernoteNote.getContainer_type().equals("Action")) {
						tmpEvernoteNote.setContainer_id(SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.Actions.CONTENT_URI, 
								c.getString(c.getColumnIndex("note_container_id"))));
					} else {			
						tmpEvernoteNote.setContainer_id(SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.Items.CONTENT_URI, 
								c.getString(c.getColumnIndex("note_container_id"))));
					}
					
					// Any non-zero stored value reads back as read-only.
					tmpEvernoteNote.setRead_only(c.getInt(c.getColumnIndex("note_read_only")) != 0);
					tmpEvernoteNote.setStored_at(c.getString(c.getColumnIndex("note_store_at")));
					tmpEvernoteNote.setContent(c.getString(c.getColumnIndex("note_content")));

					dirtyLocalSynElements.add(tmpEvernoteNote);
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
		return FennozaContract.EvernoteNotes.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return EVERNOTE_NOTE_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
		return userChanges.getEvernote_notes();
	}

}
