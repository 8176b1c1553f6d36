/*
 * Syncs areas, a flat entity made of a name and a position, between the server change set and the
 * local Areas table. Inserts and updates each yield one ContentProviderOperation, filled by the
 * shared addAsContentValues. The dirty-row reader returns local rows that are flagged dirty and
 * not deleted as RemoteArea objects for upload. Areas hold no references to other tables, so no id
 * translation is needed in either direction.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteArea;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

public class AreasHandler extends AbstractSyncElementHandler {

    private static final String AREAS_REMOTE_URI = "areas";

    @Override
    protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver, String localId, RemoteModel remoteObject) {

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getElementUri(localId));
        addAsContentValues(builder, (RemoteArea) remoteObject);
        return Arrays.asList(builder.build());
    }

    @Override
    protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver, RemoteModel remoteObject, int nextIndex) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
        addAsContentValues(builder, (RemoteArea) remoteObject);
        return Arrays.asList(builder.build());
    }

    /**
     * Server data is written as clean and not deleted, so these rows are not picked up again as
     * local changes.
     */
    private void addAsContentValues(ContentProviderOperation.Builder builder, RemoteArea area) {
        builder.withValue("_remote_id", area.getId());
        builder.withValue("_usn", area.getUsn());
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);

        builder.withValue("area_name", area.getName());
        builder.withValue("area_position", area.getPosition());
    }

    @Override
    protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(
            ContentResolver resolver) {
        List<RemoteArea> dirtyLocalSynElements = Lists.newArrayList();

        Cursor c = resolver.query(FennozaContract.Areas.CONTENT_URI, FennozaContract.Areas.TABLE_PROJECTION, "_delete = 0 AND _dirty = 1", null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    RemoteArea area = new RemoteArea();
                    area.setLocalId(c.getString(c.getColumnIndex("_id")));
                    area.setId(c.getString(c.getColumnIndex("_remote_id")));
                    area.setUsn(c.getInt(c.getColumnIndex("_usn")));

                    area.setName(c.getString(c.getColumnIndex("area_name")));
                    area.setPosition(c.getInt(c.getColumnIndex("area_position")));
                    dirtyLocalSynElements.add(area);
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
        return FennozaContract.Areas.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return AREAS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        // This is the list of changed areas; expunged areas come from a separate list handled by
        // AreasExpugnedHandler.
        return userChanges.getAreas();
    }
}
