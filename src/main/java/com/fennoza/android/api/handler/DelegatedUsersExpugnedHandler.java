/*
 * Supplies the generic expunge handler with the delegated-user settings: the local DelegatedUsers
 * URI, the remote "delegated_users" path, and the expunged delegated users taken from the server's
 * change set.
 */
package com.fennoza.android.api.handler;

import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.List;

public class DelegatedUsersExpugnedHandler extends AbstractSyncElementExpugnedHandler {

    private static final String DELEGATE_USERS_REMOTE_URI = "delegated_users";


    @Override
    protected Uri getBaseLocalUri() {
        return FennozaContract.DelegatedUsers.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return DELEGATE_USERS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // This is the expunged list, distinct from getDelegated_users, which DelegatedUsersHandler
        // uses.
        return userChanges.getExpunged_delegated_users();
    }
}
