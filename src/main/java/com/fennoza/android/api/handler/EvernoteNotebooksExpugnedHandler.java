/*
 * Supplies the Evernote notebook content URI, the "evernote_notebooks" remote path and the
 * expunged-notebook list from a user-changes payload to AbstractSyncElementExpugnedHandler, which
 * drives the handling of those notebooks.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

/**
 * This class handle the sync of Expugned Evernote Notebooks.
 *
 */
public class EvernoteNotebooksExpugnedHandler extends
		AbstractSyncElementExpugnedHandler {

	/** The Evernote notebook remote URI */
	private static final String EVERNOTE_NOTEBOOK_REMOTE_URI = "evernote_notebooks";
	
	@Override
	protected Uri getBaseLocalUri() {
		return FennozaContract.EvernoteNotebooks.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return EVERNOTE_NOTEBOOK_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(
			RemoteUserChanges userChanges) {
		// Hands back the payload's expunged notebooks directly, with no copy or filtering.
		return userChanges.getExpunged_evernote_notebooks();
	}
	

	
}
