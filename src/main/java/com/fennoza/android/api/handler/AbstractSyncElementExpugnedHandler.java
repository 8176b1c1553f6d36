package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.api.utils.ContentProviderOperationUtils;
import com.fennoza.android.api.utils.SyncElementUtils;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of SyncElementHandler using a Uri query as data
 * source. If you need something more complex you should implement your own
 * SyncElementHandler.
 *
 * This klass handles every kind of SyncElementExpunged data:
 *
 * - Deletes every local element marked as deleted, also on the server.
 * - Deletes locally every element expunged remotely.
 */
public abstract class AbstractSyncElementExpugnedHandler implements SyncElementHandler {

    /**
     * @param context application context
     * @param userChanges remote user changes with elements for expugned
     * @throws APIPersistRemoteToLocalException any error persisting the information into the local database
     * @see com.fennoza.android.api.handler.SyncElementHandler#persistRemoteChangesToLocal(android.content.Context,
     *      com.fennoza.android.api.remote.model.RemoteUserChanges)
     */
    @Override
    public void persistRemoteChangesToLocal(Context context, RemoteUserChanges userChanges) throws APIPersistRemoteToLocalException {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        // A null list means there is nothing to expunge, and no batch is applied.
        List<? extends RemoteModel> syncElements = getSyncElements(userChanges);

        if (syncElements != null) {
            // Expugned the elements through the array of json objects.
            for (RemoteModel remoteExpungedElement : syncElements) {

                // Get the local id searching by the remote id
                RemoteModel localElement = SyncElementUtils
                        .findLocalInfoByRemote(contentResolver, getBaseLocalUri(), remoteExpungedElement.getId());

                // If exists, delete it locally.
                if (localElement != null && localElement.getId() != null) {
                    Uri elementUri = getElementUri(localElement.getLocalId());
                    // The delete carries the sync-adapter parameter so the provider treats it as
                    // coming from sync.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(FennozaContract.addCallerIsSyncAdapterParameter(elementUri));
                    batch.add(builder.build());
                }
            }
            // All deletes for this type are applied as one batch; an empty batch is still passed
            // through.
            applyBatch(contentResolver, batch);
        }
    }

    /**
     * @param context application context
     * @param accessToken oauth2 access token for the api.
     * @throws APIException any error performing the operation
     * @see com.fennoza.android.api.handler.SyncElementHandler#persistLocalChangesToRemote(android.content.Context,
     *      java.lang.String)
     */
    @Override
    public void persistLocalChangesToRemote(Context context, String accessToken) throws APIException {
        // Local deleted elements.
        persistLocalChangesToRemote(context, getRemoteModelUrl(), getBaseLocalUri(), accessToken);
    }

    /**
     * @return the next base element endpoint without the id, with the url
     */
    protected abstract String getRemoteModelUrl();

    /**
     * @return the next base element local uri without the id
     */
    protected abstract Uri getBaseLocalUri();

    /**
     * @return the concrete syn element expunged objects
     */
    protected abstract List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges);

    /**
     * Build a Uri adding the id to the baseUri
     *
     * @param id the id of the element to build the Uri
     * @return a uri to work with the element with that id
     */
    protected Uri getElementUri(String id) {
        Uri elementUri = getBaseLocalUri().buildUpon().appendPath(id).build();
        return FennozaContract.addCallerIsSyncAdapterParameter(elementUri);
    }

    /**
     * Apply the building batch into the db.
     *
     * @param contentResolver contentResolver instance
     * @param batch the batch that want to be persisted
     * @throws APIPersistRemoteToLocalException errors while apply the batch operation
     */
    protected void applyBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> batch) throws APIPersistRemoteToLocalException {
        try {
            // This authority must match the content provider's authority, or every batch fails.
            contentResolver.applyBatch("com.fennoza.android.data", batch);
        }
        catch (RemoteException e) {
            // Both failure types are wrapped in one exception type. The "RL_E_" prefix plus the
            // endpoint name shows which expunge handler failed.
            throw new APIPersistRemoteToLocalException("RL_E_" + getRemoteModelUrl() + ": " + e.getMessage(), e);
        }
        catch (OperationApplicationException e) {
            throw new APIPersistRemoteToLocalException("RL_E_" + getRemoteModelUrl() + e.getMessage(), e);
        }
    }

    /**
     * Deletes on the remote server the elements marked as deleted in the local database,
     * and removes them locally.
     *
     * @param context the application context reference.
     * @param remoteElementUrl The remote element url in base endpoint
     * @param baseLocalUri The base local uri
     * @param accessToken the user oauth token access
     * @throws APIException any error while Synchronizing local deleted elements to remote server
     */
    protected void persistLocalChangesToRemote(Context context, String remoteElementUrl, Uri baseLocalUri, String accessToken)
            throws APIException {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        // Local deleted elements.
        List<RemoteModel> dirtyLocalSynElements = getDeleteLocalSynElements(contentResolver, baseLocalUri);
        try {
            for (RemoteModel dirtySynElement : dirtyLocalSynElements) {
                // The local id is read before the remote delete so the local removal can be queued
                // whatever the server call does.
                String id = dirtySynElement.getLocalId();
                // If it exists on the server, delete it there.
                if (dirtySynElement.getId() != null) {
                    // Each remote delete runs before any local row is removed. If a call throws, only
                    // the rows already deleted remotely in this run are removed; the rest keep
                    // _delete = 1 and are retried on the next sync.
                    FennozaClient.getInstance().delete(remoteElementUrl, dirtySynElement.getId(), accessToken);
                }

                ContentProviderOperationUtils.removeRemoteElement(batch, id, baseLocalUri);
            }
        } finally {
            // Local removals are committed for every remote delete that has succeeded.
            applyBatch(contentResolver, batch);
        }
    }

    /**
     * Gets the list of elements marked as deleted.
     *
     * @param contentResolver the content resolver to get the data
     * @param baseLocalUri The base local uri
     * @return The list of elements marked as deleted.
     */
    protected List<RemoteModel> getDeleteLocalSynElements(ContentResolver contentResolver, Uri baseLocalUri) {

        List<RemoteModel> dirtyElements = Lists.newArrayList();
        // The projection must include _id, _remote_id and _usn, because fillSyncInfo reads those
        // three columns.
        Cursor cursor = contentResolver.query(baseLocalUri, FennozaContract.SELECT_DELETE_PROJECTION, "_delete = 1", null, null);
        try {
            // A null or empty cursor yields an empty list, so the caller makes no remote calls.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    dirtyElements.add(getDirtyJsonSyncElement(values));
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                // The cursor is closed even if building a model throws.
                cursor.close();
            }
        }

        return dirtyElements;
    }

    /**
     * Fill data from local database to the remote object.
     *
     * @param object remote object to be upload through the api
     * @param contentValues database information to fill the object
     */
    private void fillSyncInfo(RemoteModel object, ContentValues contentValues) {
        object.setLocalId(contentValues.getAsString("_id"));
        object.setId(contentValues.getAsString("_remote_id"));
        object.setUsn(contentValues.getAsInteger("_usn"));
    }

    /**
     * Builds the remote object with the sync information of the local element.
     *
     * @param dirtyLocalSynElementValues the local database information of the element
     * @return a json object to be uploaded through the api
     */
    private RemoteModel getDirtyJsonSyncElement(ContentValues dirtyLocalSynElementValues) {
        // Only the sync fields are filled, which is all the delete path needs.
        RemoteModel jsonSyncElement = new RemoteModel();
        fillSyncInfo(jsonSyncElement, dirtyLocalSynElementValues);
        return jsonSyncElement;
    }
}
