/*
 * Supplies the Evernote note content URI, the "evernote_notes" remote path and the expunged-note
 * list from a user-changes payload to AbstractSyncElementExpugnedHandler, which drives the
 * handling of those notes.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

/**
 * This class handle the sync of Expugned Evernote Notes.
 *
 */
public class EvernoteNotesExpugnedHandler extends
		AbstractSyncElementExpugnedHandler {
	
	/** The Evernote notes remote URI */
	private static final String EVERNOTE_NOTES_REMOTE_URI = "evernote_notes";
	
	@Override
	protected Uri getBaseLocalUri() {
		return FennozaContract.EvernoteNotes.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return EVERNOTE_NOTES_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(
			RemoteUserChanges userChanges) {
		// Returns the payload's expunged notes directly, with no copy or filtering.
		return userChanges.getExpunged_evernote_notes();
	}
	

}
