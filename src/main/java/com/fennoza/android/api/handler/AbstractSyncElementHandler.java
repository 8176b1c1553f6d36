package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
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
 * This klass handles every kind of SyncElement data:
 *
 * - Inserts and updates every local dirty element on the server.
 * - Inserts and updates every remote SyncElement into local database.
 */
public abstract class AbstractSyncElementHandler implements SyncElementHandler {

    /**
     * @param context application context
     * @param userChanges remote user changes with elements for updating
     * @throws APIPersistRemoteToLocalException any error persisting the information into the local database
     * @see SyncElementHandler#persistRemoteChangesToLocal(Context,
     *      RemoteUserChanges)
     */
    @Override
    public void persistRemoteChangesToLocal(Context context, RemoteUserChanges userChanges) throws APIPersistRemoteToLocalException {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        List<? extends RemoteModel> syncElements = getSyncElements(userChanges);

        // A null list means this type had no changes; no batch is applied.
        if (syncElements != null) {
            // Processed the objects through the array of json objects.
            for (RemoteModel remoteElement : syncElements) {

                // Get the local id searching by the remote id
                RemoteModel localElement = SyncElementUtils.findLocalInfoByRemote(contentResolver, getBaseLocalUri(), remoteElement.getId());
                // An element not found locally is inserted. batch.size() is the index the first
                // added operation will take; for example, 3 if three operations are already
                // queued.
                if (localElement == null) {
                    // If not exists insert it in local database.
                    batch.addAll(createInsertContentProviderOpertation(contentResolver, remoteElement, batch.size()));
                }
                else {
                    // Check if the remote element is gearter than the local one to override it.
                    if (remoteElement.getUsn() > localElement.getUsn()) {
                        // Update the local object, indexed by id.
                        batch.addAll(createUpdateContentProviderOpertation(contentResolver, localElement.getLocalId(), remoteElement));
                    }
                }
            }

            // Every insert and update for this type is committed in one batch, after the whole
            // list has been walked.
            applyBatch(contentResolver, batch);
        }
    }

    /**
     * @param context application context
     * @param accessToken oauth2 access token for the api.
     * @throws APIException any error performing the operation
     * @see SyncElementHandler#persistLocalChangesToRemote(Context,
     *      String)
     */
    @Override
    public void persistLocalChangesToRemote(Context context, String accessToken) throws APIException {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        List<? extends RemoteModel> dirtyLocalSynElements = getDirtyLocalSynElementsWithChangedReferencesID(contentResolver);
        // The list must not be null; size() is called on it before the loop.
        Log.i("SYCUTILS", "se pasa por el normal de "+getRemoteModelUrl()+" con numero de elementos locales sucios " + dirtyLocalSynElements.size());
        // Local rows are marked after the server calls. If one call throws, the rows of the calls
        // already made in this run are still marked, so they are not sent again on the next sync.
        try {
            for (RemoteModel dirtySynElement : dirtyLocalSynElements) {
                RemoteModel elementFromServer = null; // The element as returned by the server.
                // If is new or updated send the update to the api.
                if (dirtySynElement.getId() != null) {
                    // If not new send the updated item to the remote server.
                    elementFromServer = FennozaClient.getInstance().update(getRemoteModelUrl(), dirtySynElement.getId(), accessToken, dirtySynElement);
                }
                else {
                    // If is a new item, send the new item and get the server elementId.
                    elementFromServer = FennozaClient.getInstance().insert(getRemoteModelUrl(), accessToken, dirtySynElement);
                }

                // Aqui solo estamos actualizando el objeto que se envio al servidor contra el local para actualizar su id remoto.
                ContentProviderOperation op = createSyncElementUpdateContentProviderOperation(elementFromServer,
                        getElementUri(dirtySynElement.getLocalId()));
                // Each operation writes the server's id and usn back and clears the flags, so the row
                // is not uploaded again.
                batch.add(op);
            }
        } finally {
            // Local rows are marked for every element of this type that the server has taken.
            applyBatch(contentResolver, batch);
        }
    }

    /**
     * Create the Content operation to insert a remote object into the database
     *
     * @param contentResolver database resolver to do queries
     * @param remoteObject the remote object to be inserted
     * @param numberOfBatchs the number of operations already in the batch
     * @return the operations to do in the database concerning the remote object.
     */
    protected abstract List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver contentResolver,
            RemoteModel remoteObject, int numberOfBatchs);

    /**
     * Create the Content operation to update a local object with a remote object.
     *
     * @param contentResolver database resolver to do queries
     * @param localId the local identifier of the object for updates
     * @param remoteObject the remote object to update the local database
     * @return the operations to do in the database to update the local object.
     */
    protected abstract List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver contentResolver, String localId,
            RemoteModel remoteObject);

    /**
     * @return the next base element endpoint without the id, with the url
     */
    protected abstract String getRemoteModelUrl();

    /**
     * @return the next base element local uri without the id
     */
    protected abstract Uri getBaseLocalUri();

    /**
     * @param userChanges the remote changes to sync.
     * @return the concrete syn element objects
     */
    protected abstract List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges);

    /**
     * @param contentResolver database resolver to do queries
     * @return List of all elements needed to be update in the server with the changedLocalremote references.
     */
    protected abstract List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver contentResolver);

    /**
     * Creates a content provider operation for updating the sync element
     *
     * @param element The element with the content values.
     * @param uri The Uri for updating.
     * @return a content provider operation builded.
     */
    protected ContentProviderOperation createSyncElementUpdateContentProviderOperation(RemoteModel element, Uri uri) {
        // No sync-adapter parameter is added here; callers pass a uri from getElementUri, which
        // already carries it.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withValue("_remote_id", element.getId());
        builder.withValue("_usn", element.getUsn());
        // Clearing _dirty stops the row from being picked up by the next upload.
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);
        return builder.build();
    }

    /**
     * Build a Uri adding the id to the baseUri
     *
     * @param id the id of the element to build the Uri
     * @return a uri to work with the element with that id
     */
    protected Uri getElementUri(String id) {
        // For example, the base uri with id "7" becomes base/7, plus the sync-adapter parameter.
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
            contentResolver.applyBatch("com.fennoza.android.data", batch);
        }
        catch (RemoteException e) {
            // The "RL_" prefix plus the endpoint name identifies which element handler failed to
            // persist.
            throw new APIPersistRemoteToLocalException("RL_" + getRemoteModelUrl() + e.getMessage(), e);
        }
        catch (OperationApplicationException e) {
            throw new APIPersistRemoteToLocalException("RL_" + getRemoteModelUrl() + e.getMessage(), e);
        }
    }

}
