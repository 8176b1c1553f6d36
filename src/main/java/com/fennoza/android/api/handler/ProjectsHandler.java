/*
 * Maps project rows between the local content provider and the server's change format for the sync
 * base class. Server projects become update or insert operations that write the same columns.
 * Dirty local projects are read back into RemoteProject objects for upload. Area references are
 * translated both ways through SyncElementUtils against the Areas table: remote area ids become
 * local ids when writing, and local ids become remote ids when reading.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteProject;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.api.utils.SyncElementUtils;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.Arrays;
import java.util.List;

public class ProjectsHandler extends AbstractSyncElementHandler {

    private static final String PROJECTS_REMOTE_URI = "projects";

    @Override
    protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver, String localId, RemoteModel changes) {

        // Targets only the existing row addressed by localId, and writes exactly the columns an
        // insert would write.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(getElementUri(localId));
        addAsContentValues(resolver, builder, (RemoteProject) changes);

        return Arrays.asList(builder.build());
    }

    @Override
    protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver, RemoteModel changes, int nextIndex) {

        // New rows go to the Projects URI with the caller-is-sync-adapter parameter added by
        // FennozaContract.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
        addAsContentValues(resolver, builder, (RemoteProject) changes);

        return Arrays.asList(builder.build());
    }

    private void addAsContentValues(final ContentResolver resolver, ContentProviderOperation.Builder builder, final RemoteProject changes) {
        builder.withValue("_remote_id", changes.getId());
        builder.withValue("_usn", changes.getUsn());

        // Rows written from server data are marked clean and not deleted, so the dirty query below
        // (_delete = 0 AND _dirty = 1) does not pick them up and send them back.
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);

        builder.withValue("project_name", changes.getName());
        builder.withValue("project_position", changes.getPosition());
        // The server sends the area's remote id, but the column stores the matching local Areas
        // _id, so it is looked up before writing.
        builder.withValue("area_id", SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Areas.CONTENT_URI, changes.getArea_id()));
    }


    @Override
    protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver resolver) {

        List<RemoteProject> dirtyLocalSynElements = Lists.newArrayList();

        // get the dirty projects

        final Cursor c = resolver.query(FennozaContract.Projects.CONTENT_URI,
                FennozaContract.Projects.TABLE_PROJECTION,
                "_delete = 0 AND _dirty = 1",
                null, null);

        try {

            // Only projects that are flagged dirty and not marked deleted are read, and an empty
            // cursor yields an empty list.
            if (c.moveToFirst()) {
                do {
                    final RemoteProject current =
                            new RemoteProject();

                    // The local _id travels with the object alongside the remote id and usn, so a
                    // later step can map the server reply back to this row.
                    current.setLocalId(c.getString(c.getColumnIndex("_id")));
                    current.setId(c.getString(c.getColumnIndex("_remote_id")));
                    current.setUsn(c.getInt(c.getColumnIndex("_usn")));

                    current.setName(c.getString(c.getColumnIndex("project_name")));
                    current.setPosition(c.getInt(c.getColumnIndex("project_position")));
                    // Inverse of addAsContentValues: the stored local area id is turned back into
                    // the remote id the server knows.
                    current.setArea_id(
                            SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.Areas.CONTENT_URI,
                                    c.getString(c.getColumnIndex("area_id"))));
                    dirtyLocalSynElements.add(current);
                } while (c.moveToNext());
            }
        } finally {
            // Runs even when an area lookup throws, so the cursor is released on every path.
            if (c != null) {
                c.close();
            }
        }

        return dirtyLocalSynElements;
    }

    @Override
    protected Uri getBaseLocalUri() {
        return FennozaContract.Projects.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return PROJECTS_REMOTE_URI;
    }

    /**
     * Picks the project list out of the server's change set.
     */
    @Override
    protected List<? extends RemoteModel> getSyncElements(final RemoteUserChanges changes) {
        return changes.getProjects();
    }


}
