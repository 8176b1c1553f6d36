/*
 * Syncs delegated users, each made of a name and a position, between the server change set and the
 * local DelegatedUsers table. Each incoming user becomes one insert or update operation, filled by
 * addAsContentValues. Dirty, non-deleted rows are read back as RemoteDelegatedUser objects for
 * upload. ActionsHandler resolves an action's delegate through the _remote_id stored here, so a
 * delegated user must exist locally before an action that names it.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteDelegatedUser;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

public class DelegatedUsersHandler extends AbstractSyncElementHandler {

    private static final String DELEGATED_USERS_REMOTE_URI = "delegated_users";

    @Override
    protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver, String localId, RemoteModel remoteObject) {

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getElementUri(localId));
        addAsContentValues(builder, (RemoteDelegatedUser) remoteObject);
        return Arrays.asList(builder.build());
    }

    @Override
    protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver, RemoteModel remoteObject, int nextIndex) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
        addAsContentValues(builder, (RemoteDelegatedUser) remoteObject);
        return Arrays.asList(builder.build());
    }

    /**
     * Rows written from server data are marked clean and not deleted, so the dirty query skips
     * them until they are changed locally.
     */
    private void addAsContentValues(ContentProviderOperation.Builder builder, RemoteDelegatedUser user) {
        builder.withValue("_remote_id", user.getId());
        builder.withValue("_usn", user.getUsn());
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);

        builder.withValue("user_name", user.getName());
        builder.withValue("user_position", user.getPosition());
    }

    @Override
    protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(
            ContentResolver resolver) {
        List<RemoteDelegatedUser> dirtyLocalSynElements = Lists.newArrayList();

        Cursor c = resolver.query(FennozaContract.DelegatedUsers.CONTENT_URI, FennozaContract.DelegatedUsers.TABLE_PROJECTION, "_delete = 0 AND _dirty = 1", null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    RemoteDelegatedUser user = new RemoteDelegatedUser();
                    user.setLocalId(c.getString(c.getColumnIndex("_id")));
                    user.setId(c.getString(c.getColumnIndex("_remote_id")));
                    user.setUsn(c.getInt(c.getColumnIndex("_usn")));

                    user.setName(c.getString(c.getColumnIndex("user_name")));
                    user.setPosition(c.getInt(c.getColumnIndex("user_position")));
                    dirtyLocalSynElements.add(user);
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
        return FennozaContract.DelegatedUsers.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return DELEGATED_USERS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // This returns changed delegated users; expunged ones come from
        // getExpunged_delegated_users.
        return userChanges.getDelegated_users();
    }
}
