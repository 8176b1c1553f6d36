/*
 * Makes sure the server's single action container exists locally as a row in the Projects table.
 * Only the server-to-local direction does any work. If the change set carries a container and no
 * project row has its remote id, one row is inserted in a single batch. If such a row already
 * exists, its local id must be "1", otherwise a local data error is thrown.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APILocalDataException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteSingleContainer;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.api.utils.SyncElementUtils;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.ArrayList;

public class SingleContainerHandler implements SyncElementHandler {

    @Override
    public void persistLocalChangesToRemote(Context context, String authToken) throws APIException {
        // don't apply local changes to remote

    }

    @Override
    public void persistRemoteChangesToLocal(final Context context, final RemoteUserChanges changes) throws APIPersistRemoteToLocalException {

        ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentProviderOperation> content = Lists.newArrayList();
        // A change set without a container leaves local data untouched.
        if (changes.getSingle_action_container() != null) {
            final RemoteSingleContainer container = changes.getSingle_action_container();
            // Looks up the container by its remote id among project rows, because it is stored as
            // a project.
            final RemoteModel localElem = SyncElementUtils.findLocalInfoByRemote(resolver, FennozaContract.Projects.CONTENT_URI, container.getId());

            if (localElem == null) {
                createContentOperation(content, container);
                try {
                    // The two batch failure types are rethrown with distinct prefixes, so the
                    // message tells which one occurred.
                    resolver.applyBatch("com.fennoza.android.data", content);
                } catch (RemoteException e) {
                    throw new APIPersistRemoteToLocalException("RL_SC1:" + e.getMessage(), e);
                } catch (OperationApplicationException e) {
                    throw new APIPersistRemoteToLocalException("RL_SC2:" + e.getMessage(), e);
                }
            } else {
                // An existing row is not updated here. The check only requires it to be the row
                // with local _id "1", so a container stored under any other id, for example "5",
                // stops this step with APILocalDataException.
                if (!"1".equals(localElem.getLocalId())) {
                    throw new APILocalDataException("Exists previous local single container with id distinct to 1");
                }
            }
        }
    }

    /**
     * Builds the insert for the container: remote id and usn from the server, clean and
     * not-deleted flags, a fixed name, position 0 and no area_id.
     */
    private void createContentOperation(final ArrayList<ContentProviderOperation> content, final RemoteSingleContainer container) {
        final ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Projects.CONTENT_URI));
        b.withValue("_remote_id", container.getId());
        b.withValue("_usn", container.getUsn());

        b.withValue("_dirty", 0);
        b.withValue("_delete", 0);

        b.withValue("project_name", "single actions");
        b.withValue("project_position", 0);
        content.add(b.build());
    }
}
