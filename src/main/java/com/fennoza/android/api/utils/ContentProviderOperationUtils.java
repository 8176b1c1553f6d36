/*
 * Turns remote sync model objects into ContentProviderOperation entries and appends them to a
 * batch list the caller owns, so one sync pass can apply many inserts, updates and deletes
 * together. Each include method starts from a shared insert builder that writes the remote id and
 * usn and clears the _dirty and _delete flags. It then adds its own type-specific columns and
 * appends the built operation. Every URI built here carries the caller-is-sync-adapter parameter
 * from the contract. Actions also rewrite their context links as a delete followed by inserts, so
 * the batch has to be applied in list order.
 */
package com.fennoza.android.api.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.fennoza.android.api.remote.model.RemoteAction;
import com.fennoza.android.api.remote.model.RemoteArea;
import com.fennoza.android.api.remote.model.RemoteContext;
import com.fennoza.android.api.remote.model.RemoteDelegatedUser;
import com.fennoza.android.api.remote.model.RemoteEvernoteNote;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteProject;
import com.fennoza.android.api.remote.model.RemoteSingleContainer;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.data.FennozaContract.Actions;
import com.fennoza.android.data.FennozaContract.Areas;
import com.fennoza.android.data.FennozaContract.Contexts;
import com.fennoza.android.data.FennozaContract.DelegatedUsers;
import com.fennoza.android.data.FennozaContract.EvernoteNotes;
import com.fennoza.android.data.FennozaContract.Projects;

import java.util.List;

public class ContentProviderOperationUtils {

	/**
	 * Container id value that is stored as "0" instead, matching the "0" _remote_id given to the
	 * single-actions project row in includeRemoteSingleContainer.
	 */
	private static final String SINGLE_CONTAINER = "single-container";

    public static void includeRemoteArea(List<ContentProviderOperation> batch, RemoteArea area){
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(area, Areas.CONTENT_URI);
        builder.withValue("area_name", area.getName());
        builder.withValue("area_position", area.getPosition());
		batch.add(builder.build());
    }
	
    public static void includeRemoteAction(List<ContentProviderOperation> batch, RemoteAction action) {
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(action, Actions.CONTENT_URI);
		builder.withValue("action_title", action.getTitle());
		builder.withValue("action_position", action.getPosition());
		// The flag is 1 whenever comments is non-null, so an empty comment string still counts as
		// 1; only null gives 0.
		builder.withValue("action_has_comments", action.getComments() == null ? 0 : 1);
		builder.withValue("action_comments", action.getComments());
		builder.withValue("action_completed", action.isCompleted() ? 1 : 0);
		builder.withValue("action_updated_at", action.getUpdated_at());
		builder.withValue("action_area_id", action.getArea_id());
		// Calling equals on the constant keeps a null container id from throwing; null falls to
		// the else branch and is stored as null.
		if(SINGLE_CONTAINER.equals(action.getContainer_id())) {
			builder.withValue("action_container_id", "0");
		} else {
			builder.withValue("action_container_id", action.getContainer_id());
		}
		builder.withValue("action_container_position", action.getContainer_position());
		builder.withValue("action_delegate_user_id", action.getDelegated_user_id());
		builder.withValue("action_duedate", action.getDue_date());
		builder.withValue("action_focus", action.isNext());
		// Both recurrence columns are always written: from the recurrence object when present,
		// otherwise as null and 0.
		if(action.getRecurring() != null) {
			builder.withValue("action_recurring_every", action.getRecurring().getUnit());
			builder.withValue("action_recurring_unit", action.getRecurring().getEvery());
			} else {
				builder.withValue("action_recurring_every", null);
				builder.withValue("action_recurring_unit", 0);
			}
		// The action row is appended before its context operations, so the link rows follow the
		// action insert in batch order.
		batch.add(builder.build());
		// Contexts
		includeRemoteActionContexts(batch, action.getId(), action.getContexts());
	}

    /**
     * A null list adds nothing and leaves existing links alone, while an empty list deletes every
     * link and inserts none. For example, two contexts give one delete plus two inserts, three
     * operations in all.
     */
    public static void includeRemoteActionContexts(List<ContentProviderOperation> batch, String actionId, List<RemoteContext> contextsList) {
		if(contextsList != null) {
			ContentProviderOperation.Builder builderDeletion;
			// The delete has to come before the inserts in the batch, or the new links would be
			// removed along with the old ones.
			builderDeletion = ContentProviderOperation.newDelete(FennozaContract.
					addCallerIsSyncAdapterParameter(Actions.buildContextsDirUri(actionId)));
			batch.add(builderDeletion.build());
			for(RemoteContext ct : contextsList) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract.
						addCallerIsSyncAdapterParameter(Actions.buildContextsDirUri(actionId)));
				builder.withValue("action_id", actionId);
				builder.withValue("context_id", ct.getId());
				batch.add(builder.build());
			}
		}
	}
	
    /**
     * The project's area is stored in the plain area_id column, unlike the prefixed action_area_id
     * used for actions.
     */
    public static void includeRemoteProject(List<ContentProviderOperation> batch,
			RemoteProject project) {
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(project, Projects.CONTENT_URI);
		builder.withValue("project_name", project.getName());
		builder.withValue("project_position", project.getPosition());
		builder.withValue("area_id", project.getArea_id());
		batch.add(builder.build());
	}

    public static void includeRemoteSingleContainer(
			List<ContentProviderOperation> batch, RemoteSingleContainer singleContainer) {
		// Single-action containers become rows in the projects table, with a fixed name and
		// position 0.
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(singleContainer, Projects.CONTENT_URI);
		builder.withValue("project_name", "single actions");
		builder.withValue("project_position", 0);
		// This replaces the _remote_id set by the shared builder, because a later withValue for
		// the same key overwrites the earlier one, so this row always has remote id "0".
		builder.withValue("_remote_id", "0");
		batch.add(builder.build());
	}
	
    public static void includeRemoteDelegatedUser(List<ContentProviderOperation> batch,
			RemoteDelegatedUser user) {
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(user, DelegatedUsers.CONTENT_URI);
		builder.withValue("user_name", user.getName());
		builder.withValue("user_position", user.getPosition());
		batch.add(builder.build());
	}

    public static void includeRemoteContext(List<ContentProviderOperation> batch,
			RemoteContext context) {
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(context, Contexts.CONTENT_URI);
		builder.withValue("context_name", context.getName());
		builder.withValue("context_position", context.getPosition());
		batch.add(builder.build());
	}
	
    public static void includeRemoteEvernote(List<ContentProviderOperation> batch,
			RemoteEvernoteNote note) {
		ContentProviderOperation.Builder builder = createSyncElementInsertContentProviderOperationBuilder(note, EvernoteNotes.CONTENT_URI);
		builder.withValue("note_title", note.getTitle());
		builder.withValue("note_guid", note.getGuid());
		builder.withValue("note_evernote_source_url", note.getEvernote_source_url());
		builder.withValue("note_source_url", note.getSource_url());
		builder.withValue("note_archive_notebook_guid", note.getArchive_notebook_guid());
		builder.withValue("note_container_id", note.getContainer_id());
		builder.withValue("note_container_type", note.getContainer_type());
		builder.withValue("note_read_only", note.isRead_only());
		builder.withValue("note_store_at", note.getStored_at());
		builder.withValue("note_content", note.getContent());
		batch.add(builder.build());
	}	
	
    /**
     * Returns the builder unbuilt so that callers can add their own columns before calling build.
     * Any of those columns with the same name as one set here would overwrite it.
     */
    public static ContentProviderOperation.Builder createSyncElementInsertContentProviderOperationBuilder(RemoteModel element, Uri contentUri) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FennozaContract
				.addCallerIsSyncAdapterParameter(contentUri));
		builder.withValue("_remote_id", element.getId());
		builder.withValue("_usn", element.getUsn());
		builder.withValue("_dirty", 0);
		builder.withValue("_delete", 0);
		return builder;
	}
	
    /**
     * A null localId adds no operation. Otherwise the id is appended as a path segment, so localId
     * "42" deletes contentUri/42.
     */
    public static void removeRemoteElement(List<ContentProviderOperation> batch, String localId, Uri contentUri) {
		if (localId != null) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(FennozaContract.
					addCallerIsSyncAdapterParameter(contentUri.buildUpon().appendPath(localId).build()));
			batch.add(builder.build());
		}
	}

	/**
	 * Builds and returns the operation without adding it to any batch, so the caller must add it.
	 * It writes only the sync columns and no type-specific values.
	 */
	public static ContentProviderOperation createSyncElementUpdateContentProviderOperation(RemoteModel element,
			Uri buildUri) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(FennozaContract
				.addCallerIsSyncAdapterParameter(buildUri));
		builder.withValue("_remote_id", element.getId());
		builder.withValue("_usn", element.getUsn());
		builder.withValue("_dirty", 0);
		builder.withValue("_delete", 0);
		return builder.build();
	}

	/**
	 * Points a note at the given container and sets the container type to "Action"; the caller
	 * adds the returned operation to its batch.
	 */
	public static ContentProviderOperation createUpdateEvernoteConteinerIdContentProviderOperation(
			String id, Uri buildUri) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(FennozaContract
				.addCallerIsSyncAdapterParameter(buildUri));
		builder.withValue("note_container_id", id);
		builder.withValue("note_container_type", "Action");
		return builder.build();
	}

}
