/*
 * Contract for each syncable data type: one method pushes local changes to the server using an
 * auth token, and the other applies a downloaded change set to local storage.
 */
package com.fennoza.android.api.handler;

import android.content.Context;

import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteUserChanges;

public interface SyncElementHandler {

    public void persistLocalChangesToRemote(Context context, String authtoken) throws APIException;

    public void persistRemoteChangesToLocal(Context context, RemoteUserChanges changes) throws APIPersistRemoteToLocalException;

}
