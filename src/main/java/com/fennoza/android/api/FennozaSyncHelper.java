/*
 * Runs one sync pass. It downloads the server's changes since a given USN and writes them to the
 * local provider through each handler in a fixed list. Then the same handlers upload local
 * changes, and the pass returns the USN the local data now matches. A USN of zero or less triggers
 * a full download that also records the user id and fetches action comments; a positive USN asks
 * only for changes after it. Any download exception other than APINotModifiedException ends the
 * pass before anything is uploaded.
 */
package com.fennoza.android.api;

import android.content.Context;
import android.util.Log;

import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.api.handler.ActionsExpugnedHandler;
import com.fennoza.android.api.handler.ActionsHandler;
import com.fennoza.android.api.handler.AreasExpugnedHandler;
import com.fennoza.android.api.handler.AreasHandler;
import com.fennoza.android.api.handler.ContextsExpugnedHandler;
import com.fennoza.android.api.handler.ContextsHandler;
import com.fennoza.android.api.handler.DelegatedUsersExpugnedHandler;
import com.fennoza.android.api.handler.DelegatedUsersHandler;
import com.fennoza.android.api.handler.EvernoteNotesExpugnedHandler;
import com.fennoza.android.api.handler.EvernoteNotesHandler;
import com.fennoza.android.api.handler.InitialCommentsHandler;
import com.fennoza.android.api.handler.ItemsExpugnedHandler;
import com.fennoza.android.api.handler.ItemsHandler;
import com.fennoza.android.api.handler.ProjectsExpugnedHandler;
import com.fennoza.android.api.handler.ProjectsHandler;
import com.fennoza.android.api.handler.SingleContainerHandler;
import com.fennoza.android.api.handler.SyncElementHandler;
import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.exception.APINotModifiedException;
import com.fennoza.android.api.remote.exception.APIPersistRemoteToLocalException;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FennozaSyncHelper {

    private static final String TAG = LogUtils.makeLogTag(FennozaSyncHelper.class);

    /**
     * Shared by every instance; the download and upload loops both walk it front to back, so list
     * position is the processing order.
     */
    public static List<SyncElementHandler> syncElementHandlers = new ArrayList<SyncElementHandler>();
    static {

        // Insert/update handlers come first, starting with contexts and ending with Evernote
        // notes.
        syncElementHandlers.add(new ContextsHandler());
        syncElementHandlers.add(new DelegatedUsersHandler());
        syncElementHandlers.add(new AreasHandler());
        syncElementHandlers.add(new SingleContainerHandler());
        syncElementHandlers.add(new ProjectsHandler());

        syncElementHandlers.add(new ActionsHandler());
        syncElementHandlers.add(new ItemsHandler());
        syncElementHandlers.add(new EvernoteNotesHandler());

        // Expunge handlers follow, in the reverse of the order above: Evernote notes first,
        // contexts last.
        syncElementHandlers.add(new EvernoteNotesExpugnedHandler());
        syncElementHandlers.add(new ItemsExpugnedHandler());
        syncElementHandlers.add(new ActionsExpugnedHandler());
        syncElementHandlers.add(new ProjectsExpugnedHandler());
        syncElementHandlers.add(new AreasExpugnedHandler());
        syncElementHandlers.add(new DelegatedUsersExpugnedHandler());
        syncElementHandlers.add(new ContextsExpugnedHandler());
    }

    /**
     * Returns a list with every SyncElementHandler available in the system,
     * in the order in which they are processed.
     *
     * @return a list with every SyncElementHandler available in the system
     */
    public static List<SyncElementHandler> getSyncElementHandlers() {
        return syncElementHandlers;
    }

    /**
     * Source of the content resolver that every handler uses, and the target for storing the user
     * id.
     */
    private Context mContext;

    public FennozaSyncHelper(Context context) {
        mContext = context;
    }

    /**
     * syncMaker is the last stored USN, and the return value is the USN to store next. Example:
     * syncMaker 120 and a server reply with USN 135 returns 135. If the server reports no changes,
     * 120 comes back unchanged and the upload still runs.
     */
    public int performSync(String authToken, int syncMaker, boolean uploadOnly) throws APIException {

        Log.d(TAG, "Se llama al api de sincronizacion " + ((uploadOnly) ? "SOLO SUBIDA" : "TOTAL"));

        int currentUsn = syncMaker;

        // If hay cambios nos bajamos los cambios del servidor.
        try {
            currentUsn = performSyncGetChangesFromServer(authToken, syncMaker);
        } catch (APINotModifiedException e) {
            Log.e(TAG, "Se termina la sincronizacion desde remota al no haber mas cambios: " + e.getMessage());
        }

        // Enviamos al servidor los cambios locales.
        performSyncSendLocalChangesToServer(authToken);
        return currentUsn;
    }

    private int performSyncGetChangesFromServer(String authToken, int maxUsn) throws APIException {

        // A maxUsn of 0 or less, as on a first sync, selects the full download; 1 or more selects
        // the incremental one.
        return ((maxUsn <= 0) ? performSyncGetInitialChangesFromServer(authToken, maxUsn) : performSyncGetIncrementalChangesFromServer(authToken,
                maxUsn));
    }

    private int performSyncGetIncrementalChangesFromServer(String authToken, int maxUsn) throws APIException, APIPersistRemoteToLocalException {

        int currentUsn = maxUsn;

        RemoteUserChanges userChanges = FennozaClient.getInstance().getIncrementalChanges(authToken, maxUsn);

        if (userChanges != null) {
            persistRemoteChangesToLocal(userChanges);
            // A null reply leaves maxUsn as the result, so the next sync asks from the same point.
            currentUsn = userChanges.getUsn();
        }

        return currentUsn;
    }

    private void persistRemoteChangesToLocal(RemoteUserChanges userChanges) throws APIPersistRemoteToLocalException {
        // Each handler applies its own batch. If one throws, the handlers before it have already
        // committed and those after it are skipped.
        for (SyncElementHandler syncElementHandler : syncElementHandlers) {
            syncElementHandler.persistRemoteChangesToLocal(mContext, userChanges);
        }
    }

    private int performSyncGetInitialChangesFromServer(String authToken, int maxUsn) throws APIException, APIPersistRemoteToLocalException {

        int currentUsn = maxUsn;
        RemoteUserChanges userChanges = FennozaClient.getInstance().getAllChanges(authToken, true);

        if (userChanges != null) {
            // The user id is stored before the handlers run, and comments are fetched only after
            // them, so the actions the comments belong to already exist locally.
            setGlobalVariableUserId(userChanges);
            persistRemoteChangesToLocal(userChanges);
            currentUsn = userChanges.getUsn();

            // The initial changes come without comments, so fetch the comments
            // of the actions inserted locally.
            InitialCommentsHandler.getCommentsForInsertedActions(mContext, authToken);
        }

        return currentUsn;
    }

    private void setGlobalVariableUserId(RemoteUserChanges userChanges) {
        if (userChanges.getId() != null) {
            AccountUtils.setLogUserId(mContext, getInt(userChanges.getId()));
        }
    }

    /**
     * Parses a decimal string and returns 0 for anything Integer.parseInt rejects, including null:
     * "42" gives 42 and "abc" gives 0.
     */
    private int getInt(String value) {
        int returnValue = 0;
        try {
            returnValue = Integer.parseInt(value);
        }
        catch (Exception e) {
            // Not a number: keep 0.
        }
        return returnValue;
    }

    private void performSyncSendLocalChangesToServer(String authToken) throws APIException {

        // Runs after the download, so local rows already hold the server's changes. A handler that
        // throws stops the loop, and later element types wait for the next sync.
        for (SyncElementHandler syncElementHandler : syncElementHandlers) {
            syncElementHandler.persistLocalChangesToRemote(mContext, authToken);
        }
    }
}
