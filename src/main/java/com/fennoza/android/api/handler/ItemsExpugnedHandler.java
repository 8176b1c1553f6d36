/*
 * Supplies the Items content URI, the "items" remote path and the expunged-item list from a
 * user-changes payload to AbstractSyncElementExpugnedHandler, which drives the handling of those
 * items.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

/**
 * This class handle the sync of Expugned Items.
 *
 */
public class ItemsExpugnedHandler extends AbstractSyncElementExpugnedHandler {

	/** The Items remote URI */
	private static final String ITEMS_REMOTE_URI = "items";
	
	@Override
	protected Uri getBaseLocalUri() {
		return FennozaContract.Items.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return ITEMS_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(
			RemoteUserChanges userChanges) {
		// Returns the payload's expunged items directly, with no copy or filtering.
		return userChanges.getExpunged_items();
	}
	

}
