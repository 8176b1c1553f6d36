/*
 * Defines the sync element contract for the Evernote integration record, with both sync directions
 * left as no-ops. A private helper turns one remote integration into an insert operation and
 * appends it to a batch supplied by the caller. It copies the remote id, USN and the four
 * integration fields into the integration table's columns.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteEvernoteIntegration;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.data.FennozaContract;

import java.util.ArrayList;

/**
 * Class to handle sync for Evernote note integration.
 */
public class EvernoteNoteIntegrationHandler implements SyncElementHandler {

	@Override
	public void persistLocalChangesToRemote(Context context, String authToken)
			throws APIException {
		//Nothing to do here.
	}

	@Override
	public void persistRemoteChangesToLocal(Context context,
			RemoteUserChanges userChanges) throws APIPersistRemoteToLocalException {
		//Nothing to do here.
	}

	/**
	 * Builds one insert from the remote integration's values and adds it to operationList; nothing
	 * reaches the provider until the caller applies the batch.
	 */
	private void createContentOperation(ArrayList<ContentProviderOperation> operationList,
			RemoteEvernoteIntegration remoteEvernoteIntegration) {

		// Like the other handlers' inserts, the target is the integration content URI passed
		// through FennozaContract.addCallerIsSyncAdapterParameter.
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
				.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.EvernoteIntegration.CONTENT_URI));

		operationBuilder.withValue("_remote_id", remoteEvernoteIntegration.getId());
		operationBuilder.withValue("_usn", remoteEvernoteIntegration.getUsn());
		// Writing _dirty and _delete as 0 keeps this row out of the "_delete = 0 AND _dirty = 1"
		// queries that other handlers use to collect local edits to push.
		operationBuilder.withValue("_dirty", 0);
		operationBuilder.withValue("_delete", 0);
		operationBuilder.withValue("ever_archive_notebook_guid",
				remoteEvernoteIntegration.getArchive_notebook_guid());
		operationBuilder.withValue("ever_cofigured",
				remoteEvernoteIntegration.isCofigured());
		operationBuilder.withValue("ever_invalidated",
				remoteEvernoteIntegration.isInvalidated());
		operationBuilder.withValue("ever_shard",
				remoteEvernoteIntegration.getShard());
		
		operationList.add(operationBuilder.build());
	}

}
