/*
 * Supplies the generic expunge handler with the context settings: the local Contexts URI, the
 * remote "contexts" path, and the list of expunged contexts taken from the server's change set.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

public class ContextsExpugnedHandler extends AbstractSyncElementExpugnedHandler {

    private static final String CONTEXTS_REMOTE_URI = "contexts";

    @Override
    protected Uri getBaseLocalUri() {
        return FennozaContract.Contexts.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return CONTEXTS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // This takes the expunged list rather than getContexts, which holds contexts to insert or
        // update.
        return userChanges.getExpunged_contexts();
    }


}
