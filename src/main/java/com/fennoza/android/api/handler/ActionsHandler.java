/*
 * Converts to-do actions between the server's change set and the local Actions table, including
 * the join rows that link each action to its contexts. For incoming actions it builds
 * ContentProviderOperation batches: addAsContentValues fills the action row and turns remote area,
 * project and delegated-user ids into local ids, then one operation per context writes a join row.
 * For outgoing changes, getDirtyLocalSynElementsWithChangedReferencesID reads rows flagged dirty
 * and not deleted and turns local references back into remote ids. It also attaches the action's
 * contexts and its first linked Evernote note id.
 */
package com.fennoza.android.api.handler;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteAction;
import com.fennoza.android.api.remote.model.RemoteActionWithEvernote;
import com.fennoza.android.api.remote.model.RemoteContext;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteRecurring;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.api.utils.SyncElementUtils;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.utils.Lists;

import java.util.ArrayList;
import java.util.List;

public class ActionsHandler extends AbstractSyncElementHandler {

    private static final String SIMPLE_CONTAINER_TYPE = "SingleActionContainer";
    private static final String PROJECT_CONTAINER_TYPE = "Project";
    /**
     * Remote path segment for actions, returned by getRemoteModelUrl.
     */
    private static final String ACTIONS_REMOTE_URI = "actions";

    @Override
    protected Uri getBaseLocalUri() {
        return FennozaContract.Actions.CONTENT_URI;
    }

    @Override
    protected String getRemoteModelUrl() {
        return ACTIONS_REMOTE_URI;
    }

    @Override
    protected List<? extends RemoteModel> getSyncElements(RemoteUserChanges userChanges) {
        return userChanges.getActions();
    }

    @Override
    protected List<ContentProviderOperation> createUpdateContentProviderOpertation(ContentResolver resolver, String localId, RemoteModel remoteObject) {
        RemoteAction jsonAction = (RemoteAction) remoteObject;

        List<ContentProviderOperation> batch = new ArrayList<>();

        // The update targets the single row that getElementUri builds from localId.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getElementUri(localId));
        addAsContentValues(resolver, builder, jsonAction);
        batch.add(builder.build());

        // Delete all previous contexts and re-insert new ones
        List<RemoteContext> contextsList = jsonAction.getContexts();
        // A null contexts list leaves the existing join rows alone. An empty list still runs the
        // delete with no inserts after it, which removes every context link of the action.
        if (contextsList != null) {
            // Every join row of this action is deleted before the new ones are inserted, so the
            // stored links match the server's list exactly. The batch runs in order, so this
            // delete must come before the inserts or it would remove the links just added.
            ContentProviderOperation.Builder builderDeletion = ContentProviderOperation.newDelete(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Actions.buildContextsDirUri(localId)));
            batch.add(builderDeletion.build());

            for (RemoteContext context : contextsList) {
                ContentProviderOperation.Builder builderContextOp = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Actions.buildContextsDirUri(localId)));

                // context_id is the local id found by the context's remote id, so the referenced
                // context must already exist locally with that remote id.
                builderContextOp.withValue("context_id",
                        SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Contexts.CONTENT_URI, context.getId()));
                batch.add(builderContextOp.build());
            }

            return batch;
        }

        return batch;
    }


    /**
     * Create the action and its contexts
     */
    @Override
    protected List<ContentProviderOperation> createInsertContentProviderOpertation(ContentResolver resolver, RemoteModel remoteObject, int nextIndex) {

        RemoteAction jsonAction = (RemoteAction) remoteObject;

        List<ContentProviderOperation> batch = new ArrayList<>();

        // The action insert is the first element of the returned list, which is what makes it land
        // at index nextIndex.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(getBaseLocalUri()));
        addAsContentValues(resolver, builder, jsonAction);
        batch.add(builder.build());

        // Link each context to the newly inserted action
        List<RemoteContext> contextsList = jsonAction.getContexts();
        if (contextsList != null) {
            for (RemoteContext context : contextsList) {
                // The join rows use the directory URI without an action id because the new
                // action's id is not known until the batch is applied.
                ContentProviderOperation.Builder builderContextOp = ContentProviderOperation.newInsert(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Actions.buildContextsDirUriWithValueBackReference()));
                // The action_id comes from the result of operation nextIndex. For example, if the
                // caller's batch already holds 3 operations, nextIndex is 3, the action insert
                // becomes operation 3, and each join row takes the id it produced.
                builderContextOp.withValueBackReference("action_id", nextIndex);
                builderContextOp.withValue("context_id",
                        SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Contexts.CONTENT_URI, context.getId()));
                batch.add(builderContextOp.build());
            }

            return batch;
        }

        return batch;
    }

    /**
     * Writes every server-side column of an action onto an insert or update builder. It is shared
     * by both paths so that inserts and updates store identical values.
     */
    private void addAsContentValues(ContentResolver resolver, ContentProviderOperation.Builder builder, RemoteAction action) {
        builder.withValue("_remote_id", action.getId());
        builder.withValue("_usn", action.getUsn());
        // Rows written from server data are marked clean and not deleted, so the dirty-row query
        // does not send them straight back.
        builder.withValue("_dirty", 0);
        builder.withValue("_delete", 0);

        builder.withValue("action_title", action.getTitle());
        builder.withValue("action_position", action.getPosition());
        // The flag is 1 whenever comments is non-null, which includes an empty string.
        builder.withValue("action_has_comments", action.getComments() == null ? 0 : 1);
        builder.withValue("action_comments", action.getComments());
        builder.withValue("action_completed", action.isCompleted() ? 1 : 0);
        builder.withValue("action_updated_at", action.getUpdated_at());
        builder.withValue("action_container_position", action.getContainer_position());
        builder.withValue("action_duedate", action.getDue_date());
        // The boolean is stored as given, and the reader turns the column back into a boolean with
        // getInt != 0.
        builder.withValue("action_focus", action.isNext());
        builder.withValue("linked_actions_group_id", action.getLinked_actions_group_id());
        // The unit string goes into action_recurring_every and the count into
        // action_recurring_unit. The reader uses the same column pairing, so the values come back
        // the same way they went in.
        if (action.getRecurring() != null) {
            builder.withValue("action_recurring_every", action.getRecurring().getUnit());
            builder.withValue("action_recurring_unit", action.getRecurring().getEvery());
        } else {
            // A null unit and a 0 count fail the reader's check that the unit is non-null and the
            // count is above 0, so they read back as no recurrence.
            builder.withValue("action_recurring_every", null);
            builder.withValue("action_recurring_unit", 0);
        }

        // The area, project container and delegated user are referenced by remote id on the server
        // and by local id in the database, so each is translated here.
        builder.withValue("action_area_id", SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Areas.CONTENT_URI, action.getArea_id()));
        builder.withValue("action_container_id", SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.Projects.CONTENT_URI, action.getContainer_id()));
        builder.withValue("action_delegate_user_id", SyncElementUtils.getLocalIdFromRemoteId(resolver, FennozaContract.DelegatedUsers.CONTENT_URI, action.getDelegated_user_id()));
    }

    @Override
    protected List<? extends RemoteModel> getDirtyLocalSynElementsWithChangedReferencesID(ContentResolver resolver) {
        List<RemoteAction> dirtyLocalSynElements = Lists.newArrayList();

        // Rows marked for deletion are excluded even when they are dirty.
        Cursor c = resolver.query(FennozaContract.Actions.CONTENT_URI, FennozaContract.Actions.TABLE_PROJECTION, "_delete = 0 AND _dirty = 1", null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    // The Evernote subclass is created so that fillEvernoteNote can cast it and
                    // attach the note id.
                    RemoteAction action = new RemoteActionWithEvernote();
                    action.setLocalId(c.getString(c.getColumnIndex("_id")));
                    action.setId(c.getString(c.getColumnIndex("_remote_id")));
                    action.setUsn(c.getInt(c.getColumnIndex("_usn")));
                    action.setTitle(c.getString(c.getColumnIndex("action_title")));
                    action.setPosition(c.getInt(c.getColumnIndex("action_position")));

                    action.setComments(c.getString(c.getColumnIndex("action_comments")));
                    action.setLinked_actions_group_id(c.getString(c.getColumnIndex("linked_actions_group_id")));
                    action.setCompleted(c.getInt(c.getColumnIndex("action_completed")) != 0);
                    action.setUpdated_at(c.getString(c.getColumnIndex("action_updated_at")));
                    // Local foreign keys are turned back into the server's remote ids by looking
                    // them up in the referenced tables.
                    action.setArea_id(SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.Areas.CONTENT_URI, c.getString(c.getColumnIndex("action_area_id"))));
                    action.setContainer_id(SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.Projects.CONTENT_URI, c.getString(c.getColumnIndex("action_container_id"))));
                    action.setContainer_position(c.getInt(c.getColumnIndex("action_container_position")));

                    action.setDelegated_user_id(SyncElementUtils.getRemoteIdFromLocalId(resolver, FennozaContract.DelegatedUsers.CONTENT_URI, c.getString(c.getColumnIndex("action_delegate_user_id"))));
                    action.setDue_date(c.getString(c.getColumnIndex("action_duedate")));
                    action.setNext(c.getInt(c.getColumnIndex("action_focus")) != 0);
                    // These column reads mirror the pairing used in addAsContentValues: the unit
                    // string comes from action_recurring_every and the count from
                    // action_recurring_unit.
                    String recurringUnit = c.getString(c.getColumnIndex("action_recurring_every"));
                    int recurringEvery = c.getInt(c.getColumnIndex("action_recurring_unit"));
                    // A recurrence is attached only when both parts are meaningful. For example, a
                    // unit string with count 2 creates one, while a count of 0 or a null unit
                    // leaves recurring unset.
                    if (recurringUnit != null && recurringEvery > 0) {
                        RemoteRecurring recurrence = new RemoteRecurring();
                        recurrence.setEvery(recurringEvery);
                        recurrence.setUnit(recurringUnit);
                        action.setRecurring(recurrence);
                    }


                    // Contexts and the Evernote note are looked up per action by its local id,
                    // which is set above.
                    fillActionsContextsToDirtyAction(resolver, action);
                    fillEvernoteNote(resolver, (RemoteActionWithEvernote) action);

                    dirtyLocalSynElements.add(action);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return dirtyLocalSynElements;
    }

    /**
     * Sets the action's Evernote note from the first note row whose container is this action with
     * type 'Action'. Any further rows are ignored, and when there is no row the field is left
     * unset.
     */
    private void fillEvernoteNote(ContentResolver resolver, RemoteActionWithEvernote action) {
        Cursor c = resolver.query(FennozaContract.EvernoteNotes.CONTENT_URI, new
                String[]{"_remote_id"}, "note_container_id= ? AND note_container_type = 'Action'",
                new String[]{action.getLocalId()}, null);

        try {
            if (c.moveToFirst()) {
                // EvernoteId is an inner class of the action, so it is created through the action
                // instance.
                action.setEvernote_note(action.new EvernoteId(c.getString(0)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Appends the contexts linked to the action through its contexts directory URI. A null list is
     * first replaced with an empty one, and any entries already in the list are kept.
     */
    private void fillActionsContextsToDirtyAction(ContentResolver resolver, RemoteAction action) {
        if (action.getContexts() == null) {
            action.setContexts(new ArrayList<RemoteContext>());
        }
        Cursor c = resolver.query(FennozaContract.Actions.buildContextsDirUri(action.getLocalId()), FennozaContract.Contexts.TABLE_PROJECTION, null, null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    RemoteContext context = new RemoteContext();
                    context.setId(c.getString(c.getColumnIndex("_remote_id")));
                    context.setUsn(c.getInt(c.getColumnIndex("_usn")));
                    context.setName(c.getString(c.getColumnIndex("context_name")));
                    context.setPosition(c.getInt(c.getColumnIndex("context_position")));
                    action.getContexts().add(context);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
