/*
 * Maps items between the user-changes payload and the local items table for
 * AbstractSyncElementHandler. An incoming item becomes a single update for a known local id, or a
 * single insert otherwise. Both use one column mapping that copies the title, comments and
 * collection time and marks the row clean. Rows flagged dirty and not deleted are read back into
 * RemoteItem objects that carry both local and remote ids for upload.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteItem;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Class to handle sync Items of the user.
 */
public class ItemsHandler extends AbstractSyncElementHandler {
	
	/** The Items remote URI */
	private static final String ITEMS_REMOTE_URI = "items";
	
	/**
	 * Returns a one-element list updating the row at getElementUri(localId); element must be a
	 * RemoteItem, or the cast throws ClassCastException.
	 */
	@Override
	protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver,
			String localId, RemoteModel element) {
		
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newUpdate(getElementUri(localId));
		addAsContentValues(operationBuilder, (RemoteItem)element);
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
		addAsContentValues(operationBuilder, (RemoteItem)element);
		return Arrays.asList(operationBuilder.build());
	}
	
	/**
	 * No field needs a lookup in another table, so the values are copied straight from the remote
	 * item. Resetting _dirty and _delete to 0 marks the row as matching the server.
	 */
	private void addAsContentValues(ContentProviderOperation.Builder operationBuilder,
			RemoteItem remoteModel) {

		operationBuilder.withValue("_remote_id", remoteModel.getId());
		operationBuilder.withValue("_usn", remoteModel.getUsn());
		operationBuilder.withValue("_dirty", 0);
		operationBuilder.withValue("_delete", 0);
		operationBuilder.withValue("item_title",	
				remoteModel.getTitle());
		operationBuilder.withValue("item_comments",	
				remoteModel.getComments());
		operationBuilder.withValue("item_collected_at", 
				remoteModel.getCollected_at());	
	}

	@Override
	protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver resolver) {
		
		List<RemoteItem> dirtyLocalSynElements = Lists.newArrayList();
		// Selects only rows with pending local edits that are not marked for deletion.
		Cursor c = resolver.query(FennozaContract.Items.CONTENT_URI, FennozaContract.Items.TABLE_PROJECTION,
				"_delete = 0 AND _dirty = 1", null, null);
		try {
			// On an empty result moveToFirst is false and an empty list is returned; the finally
			// block closes the cursor either way.
			if (c.moveToFirst()) {
				do {
					RemoteItem tmpItem = new RemoteItem();
					tmpItem.setLocalId(c.getString(c.getColumnIndex("_id")));
					tmpItem.setId(c.getString(c.getColumnIndex("_remote_id")));
					tmpItem.setUsn(c.getInt(c.getColumnIndex("_usn")));
					tmpItem.setTitle(c.getString(c.getColumnIndex("item_title")));
					tmpItem.setComments(c.getString(c.getColumnIndex("item_comments")));
					// collected_at is read and written as a string, so its format passes through
					// unchanged in both directions.
					tmpItem.setCollected_at(c.getString(c.getColumnIndex("item_collected_at")));
					
					dirtyLocalSynElements.add(tmpItem);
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
		return FennozaContract.Items.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return ITEMS_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
		// Incoming items come straight from the payload's items list.
		return userChanges.getItems();
	}
	

}
