/*
 * Binds the generic expunge handling to actions. Remote action ids listed as expunged are deleted
 * from the local actions table. Local actions flagged _delete = 1 are deleted through the server's
 * actions endpoint and then removed locally.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

/**
 * Handles the expunged actions of the user.
 */
public class ActionsExpugnedHandler extends AbstractSyncElementExpugnedHandler {

    private static final String ACTIONS_REMOTE_URI = "actions";

    /**
     * @see com.fennoza.android.api.handler.AbstractSyncElementExpugnedHandler#getBaseLocalUri()
     */
    @Override
    protected Uri getBaseLocalUri() {
        return FennozaContract.Actions.CONTENT_URI;
    }

    /**
     * @see com.fennoza.android.api.handler.AbstractSyncElementExpugnedHandler#getRemoteModelUrl()
     */
    @Override
    protected String getRemoteModelUrl() {
        return ACTIONS_REMOTE_URI;
    }

    /**
     * @see com.fennoza.android.api.handler.AbstractSyncElementExpugnedHandler#getSyncElements(com.fennoza.android.api.remote.model.RemoteUserChanges)
     */
    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // Read from the change set; a null list makes the download step skip this handler without
        // touching the database.
        return userChanges.getExpunged_actions();
    }
}
