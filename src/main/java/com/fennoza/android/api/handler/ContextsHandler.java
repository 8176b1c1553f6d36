/*
 * Syncs contexts, each made of a name and a position, between the server change set and the local
 * Contexts table. Each incoming context becomes one insert or update operation, filled by
 * addAsContentValues. Dirty, non-deleted local rows are read back as RemoteContext objects for
 * upload. ActionsHandler looks contexts up by remote id when it links actions, so the _remote_id
 * written here is what those links resolve against.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteContext;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

public class ContextsHandler extends AbstractSyncElementHandler {

    private static final String CONTEXTS_REMOTE_URI = "contexts";

    @Override
    protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver, String localId, RemoteModel remoteObject) {

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getElementUri(localId));
        addAsContentValues(builder, (RemoteContext) remoteObject);
        return Arrays.asList(builder.build());
    }

    @Override
    protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver, RemoteModel remoteObject, int nextIndex) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
        addAsContentValues(builder, (RemoteContext) remoteObject);
        return Arrays.asList(builder.build());
    }

    /**
     * _dirty and _delete are reset to 0 because the row now matches the server.
     */
    private void addAsContentValues(ContentProviderOperation.Builder builder, RemoteContext context) {
        builder.withValue("_remote_id", context.getId());
        builder.withValue("_usn", context.getUsn());
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);

        builder.withValue("context_name", context.getName());
        builder.withValue("context_position", context.getPosition());
    }

    @Override
    protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(
            ContentResolver resolver) {
        List<RemoteContext> dirtyLocalSynElements = Lists.newArrayList();

        Cursor c = resolver.query(FennozaContract.Contexts.CONTENT_URI, FennozaContract.Contexts.TABLE_PROJECTION, "_delete = 0 AND _dirty = 1", null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    RemoteContext context = new RemoteContext();
                    context.setLocalId(c.getString(c.getColumnIndex("_id")));
                    context.setId(c.getString(c.getColumnIndex("_remote_id")));
                    context.setUsn(c.getInt(c.getColumnIndex("_usn")));

                    context.setName(c.getString(c.getColumnIndex("context_name")));
                    context.setPosition(c.getInt(c.getColumnIndex("context_position")));
                    dirtyLocalSynElements.add(context);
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
        return FennozaContract.Contexts.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return CONTEXTS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // This is the list of changed contexts; expunged ones go through ContextsExpugnedHandler.
        return userChanges.getContexts();
    }
}
