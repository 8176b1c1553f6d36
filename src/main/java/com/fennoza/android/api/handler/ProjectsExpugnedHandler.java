/*
 * Supplies the Projects content URI, the "projects" remote path and the expunged-project list from
 * a user-changes payload to AbstractSyncElementExpugnedHandler, which drives the handling of those
 * projects.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

/**
 * This class handle the sync of Expugned Projects.
 *
 */
public class ProjectsExpugnedHandler extends
		AbstractSyncElementExpugnedHandler {

	/** The projects remote URI */
	private static final String PROJECTS_REMOTE_URI = "projects";
	
	@Override
	protected Uri getBaseLocalUri() {
		return FennozaContract.Projects.CONTENT_URI;
	}

	@Override
	protected String getRemoteModelUrl() {
		return PROJECTS_REMOTE_URI;
	}

	@Override
	protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
		// Returns the payload's expunged projects directly, with no copy or filtering.
		return userChanges.getExpunged_projects();
	}
	
}
