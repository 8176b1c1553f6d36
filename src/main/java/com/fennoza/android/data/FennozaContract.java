package com.fennoza.android.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class FennozaContract {

    /**
     * The value is the same text as the field name; nothing else in this class reads it.
     */
    public static final String SingleActionContainer = "SingleActionContainer";

    public static final String CONTENT_AUTHORITY = "com.fennoza.android.data";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Segments are private, so callers reach them only through the builders; several are reused
     * under more than one table, such as "next" under actions and items, and "single" under areas
     * and containers.
     */
    private static final String PATH_ACTIONS = "actions";
    private static final String PATH_ITEMS = "items";
    private static final String PATH_NEXT_ACTIONS = "next";
    private static final String PATH_FOCUS_ACTIONS = "focus";
    private static final String PATH_COMPLETED_ACTIONS = "completed";
    private static final String PATH_RECENTLY_COMPLETE_ACTIONS = "recentcomplete";
    private static final String PATH_CURRENT_ACTIONS = "current";
    /**
     * Projects.CONTENT_URI is built from this segment, not from "projects", which only appears as
     * a sub-path under containers.
     */
    private static final String PATH_CONTAINERS = "containers";
    private static final String PATH_PROJECTS = "projects";

    /**
     * Used both as a top-level table segment and as a sub-path after an action id, as in
     * actions/12/contexts.
     */
    private static final String PATH_CONTEXTS = "contexts";
    private static final String PATH_AREAS = "areas";
    private static final String PATH_INCOMING_ACTIONS = "incoming";
    private static final String PATH_DELEGATED_USERS = "delegated_users";
    private static final String PATH_EVERNOTE_CONFIG = "evernote_config";
    private static final String PATH_NOTEBOOKS = "evernote_notebooks";
    private static final String PATH_NOTES = "evernote_notes";
    private static final String PATH_SINGLE_CONTAINER = "single";

    /**
     * Evaluates to "_delete = 0 AND _dirty = 1", picking rows changed locally but not flagged for
     * deletion; because the delete flag must be 0 here and 1 in SELECT_DELETE_QUERY, no row
     * matches both selections.
     */
    public static final String SELECT_DIRTY_QUERY = SyncColumns.DELETE + " = 0 AND " + SyncColumns.DIRTY + " = 1";
    public static final String SELECT_DELETE_QUERY = SyncColumns.DELETE + " = 1";

    /**
     * Projection for rows flagged as deleted: only the local id, remote id and USN, with no
     * content columns.
     */
    public static final String[] SELECT_DELETE_PROJECTION = new String[] {
            BaseColumns._ID, SyncColumns.REMOTE_ID, SyncColumns.USN
    };

    /**
     * The column interfaces carry only string names; table classes implement them so a name can be
     * written as, e.g., EvernoteIntegration.EVERNOTE_SHARD.
     */
    public interface EvernoteIntegrationColumns {
        String EVERNOTE_ARCHIVE_NOTEBOOK = "ever_archive_notebook_guid";
        /**
         * The string value, not the field name, is what ends up in projections such as
         * EvernoteIntegration.TABLE_PROJECTION, so this exact spelling is the column name.
         */
        String EVERNOTE_CONFIGURED = "ever_cofigured";
        String EVERNOTE_INVALIDATED = "ever_invalidated";
        String EVERNOTE_SHARD = "ever_shard";
    }

    public interface DelegatedUsersColumns {
        String USER_NAME = "user_name";
        String USER_POSITION = "user_position";
    }

    public interface EvernoteNotesColumns {
        String NOTE_TITLE = "note_title";
        String NOTE_CONTENT = "note_content";
        String NOTE_CONTAINER_TYPE = "note_container_type";
        String NOTE_CONTAINER_ID = "note_container_id";
        String NOTE_ARCHIVE_NOTEBOOK_GUID = "note_archive_notebook_guid";
        String NOTE_EVERNOTE_SOURCE_URL = "note_evernote_source_url";
        String NOTE_SOURCE_URL = "note_source_url";
        String NOTE_READ_ONLY = "note_read_only";
        String NOTE_GUID = "note_guid";
        String NOTE_STORE_AT = "note_store_at";
    }
    public interface EvernoteNotebooksColumns {
        String NOTEBOOK_DEFAULT = "notebook_default";
        String NOTEBOOK_NAME = "notebook_name";
        String NOTEBOOK_GUID = "notebook_guid";
    }

    public interface AreasColumns {
        String AREA_NAME = "area_name";
        String AREA_POSITION = "area_position";
    }

    public interface ContextsColumns {
        String CONTEXT_NAME = "context_name";
        String CONTEXT_POSITION = "context_position";
    }

    /**
     * AREA_ID here is "action_area_id", while ProjectsColumns.AREA_ID is "area_id"; the same field
     * name means a different column depending on which class it is read through.
     */
    public interface ActionsColumns {
        String ACTION_TITLE = "action_title";
        String ACTION_COMMENTS = "action_comments";
        String AREA_ID = "action_area_id";
        String ACTION_COMPLETED = "action_completed";
        String CONTAINER_ID = "action_container_id";
        String CONTAINER_POSITION = "action_container_position";
        String DELEGATED_USER_ID = "action_delegate_user_id";
        String ACTION_DUEDATE = "action_duedate";
        String ACTION_FOCUS = "action_focus";
        String ACTION_POSITION = "action_position";
        String ACTION_UPDATEAT = "action_updated_at";
        String ACTION_RECURRING_EVERY = "action_recurring_every";
        String ACTION_RECURRING_UNIT = "action_recurring_unit";
        String ACTION_GROUP_ID = "linked_actions_group_id";
        String ACTION_HAS_COMMENTS = "action_has_comments";
    }

    /**
     * Join columns pairing an action with a context; no table class in this contract implements
     * this interface, so the names are written as ActionsContexts.ACTION_ID and
     * ActionsContexts.CONTEXT_ID.
     */
    public interface ActionsContexts {
        String ACTION_ID = "action_id";
        String CONTEXT_ID = "context_id";
    }

    public interface ItemsColumns {
        String ITEM_TITLE = "item_title";
        String ITEM_COMMENTS = "item_comments";
        String ITEM_COLLECTED_AT = "item_collected_at";
    }

    public interface ProjectsColumns {
        String PROJECT_NAME = "project_name";
        String PROJECT_POSITION = "project_position";
        String AREA_ID = "area_id";
    }

    /**
     * Mixed into every table class; DIRTY and DELETE are compared as 0/1 flags in the selections
     * above, and REMOTE_ID and USN lead every table projection after `_ID`.
     */
    public interface SyncColumns {
        String DIRTY = "_dirty";
        String DELETE = "_delete";
        String REMOTE_ID = "_remote_id";
        String USN = "_usn";
    }

    public static final String BATCH_PARAMETER = "batch";
    public static final long UPDATED_NEVER = -1;

    /**
     * Returns a new Uri with caller_is_syncadapter=true appended and leaves the argument
     * unchanged; calling it twice appends the parameter twice, and the check below still passes
     * because getQueryParameter returns the first value.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNCADAPTER,
                "true").build();
    }

    /**
     * TextUtils.equals accepts null, so a URI without the parameter gives false rather than
     * throwing; any value other than exactly "true", such as "TRUE" or "1", is also false.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
    }

    /**
     * Same pattern as the sync-adapter flag: a new Uri with batch=true appended.
     */
    public static Uri addBatchParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(BATCH_PARAMETER, "true")
                .build();
    }

    /**
     * True only when the batch parameter is present and equal to "true".
     */
    public static boolean hasBatchParameter(Uri uri) {
        return TextUtils.equals("true", uri.getQueryParameter(BATCH_PARAMETER));
    }

    /**
     * The class holds only constants, nested types and static helpers, so it is never
     * instantiated.
     */
    private FennozaContract() {
    }

    public static class EvernoteIntegration implements EvernoteIntegrationColumns,
            BaseColumns, SyncColumns {

        /**
         * Like every table projection here, it begins with `_ID`, remote id and USN, then the
         * table's own columns.
         */
        public static final String[] TABLE_PROJECTION = new String[] {
                EvernoteIntegration._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                EVERNOTE_ARCHIVE_NOTEBOOK,
                EVERNOTE_CONFIGURED,
                EVERNOTE_INVALIDATED,
                EVERNOTE_SHARD
        };

        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_EVERNOTE_CONFIG)
                .build();

        /**
         * Dir and item MIME types share a subtype and differ only in the cursor base type, e.g.
         * "vnd.android.cursor.dir/vnd.fennoza.evernoteconfig".
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.evernoteconfig";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.evernoteconfig";

        public static Uri buildUri(String configId) {
            return CONTENT_URI.buildUpon().appendPath(configId).build();
        }

        /**
         * Segment 0 is "evernote_config" and segment 1 is the id; on the bare CONTENT_URI the list
         * has one element and get(1) throws IndexOutOfBoundsException.
         */
        public static String getEvernoteconfigId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class DelegatedUsers implements DelegatedUsersColumns,
            BaseColumns, SyncColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_DELEGATED_USERS)
                .build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.delegatedusers";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.delegatedusers";

        /**
         * Evaluates to "user_position ASC".
         */
        public static final String DEFAULT_SORT = USER_POSITION + " ASC";

        public static final String[] TABLE_PROJECTION = new String[] {
                DelegatedUsers._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                DelegatedUsers.USER_NAME,
                DelegatedUsers.USER_POSITION
        };

        public static Uri buildUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }

        /**
         * Integer.valueOf parses segment 1 and the result is unboxed to int; a non-numeric segment
         * throws NumberFormatException and a missing one throws IndexOutOfBoundsException.
         */
        public static int getId (Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }
    }

    public static class EvernoteNotes implements EvernoteNotesColumns,
            BaseColumns, SyncColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_NOTES)
                .build();

        /**
         * Some entries are qualified with EvernoteNotes and some are not; both forms name the same
         * inherited constants.
         */
        public static final String[] TABLE_PROJECTION = new String[] {
                EvernoteNotes._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                EvernoteNotes.NOTE_TITLE,
                EvernoteNotes.NOTE_CONTENT,
                EvernoteNotes.NOTE_CONTAINER_TYPE,
                NOTE_CONTAINER_ID,
                NOTE_ARCHIVE_NOTEBOOK_GUID,
                NOTE_EVERNOTE_SOURCE_URL,
                NOTE_SOURCE_URL,
                NOTE_READ_ONLY,
                NOTE_GUID,
                NOTE_STORE_AT
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.evernote";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.evernote";

        /**
         * Evaluates to "note_store_at ASC".
         */
        public static final String DEFAULT_SORT = NOTE_STORE_AT + " ASC";

        public static Uri buildUri(String noteId) {
            return CONTENT_URI.buildUpon().appendPath(noteId).build();
        }

        /**
         * Returns segment 1 as text without parsing, so a non-numeric note id is accepted here.
         */
        public static String getNoteId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class EvernoteNotebooks implements EvernoteNotebooksColumns,
            BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_NOTEBOOKS)
                .build();

        public static final String[] TABLE_PROJECTION = new String[] {
                EvernoteNotebooks._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                NOTEBOOK_NAME,
                NOTEBOOK_GUID,
                NOTEBOOK_DEFAULT
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.evernotebook";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.evernotebook";

        /**
         * Orders by the default flag column alone; rows with the same flag value get no relative
         * order from this clause.
         */
        public static final String DEFAULT_SORT = NOTEBOOK_DEFAULT + " ASC";

        public static Uri buildUri(String notebookId) {
            return CONTENT_URI.buildUpon().appendPath(notebookId).build();
        }

        /**
         * Same segment-1 read as the other readers, returned as text.
         */
        public static String getNotebookId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Areas implements AreasColumns, BaseColumns, SyncColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_AREAS)
                .build();

        public static final String[] TABLE_PROJECTION = new String[] {
                Areas._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                Areas.AREA_NAME,
                Areas.AREA_POSITION
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.area";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.area";

        /**
         * Evaluates to "area_position ASC".
         */
        public static final String DEFAULT_SORT = AREA_POSITION + " ASC";

        public static Uri buildUri(String areaId) {
            return CONTENT_URI.buildUpon().appendPath(areaId).build();
        }

        public static Uri buildSingleContainerUri(String areaId) {
            return buildUri(areaId).buildUpon().appendPath(FennozaContract.PATH_SINGLE_CONTAINER).build();
        }

        /**
         * Parses segment 1 as an int; a non-numeric segment throws NumberFormatException.
         */
        public static int getAreaId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }
    }

    public static class Actions implements ActionsColumns, BaseColumns,
            SyncColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_ACTIONS)
                .build();

        /**
         * Includes NO_LOAD_NOTE, which is declared at the end of this class rather than in
         * ActionsColumns, and leaves out ACTION_HAS_COMMENTS.
         */
        public static final String[] TABLE_PROJECTION = new String[] {
                _ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                ACTION_TITLE,
                ACTION_POSITION,
                Actions.ACTION_COMMENTS,
                Actions.ACTION_COMPLETED,
                Actions.ACTION_UPDATEAT,
                Actions.NO_LOAD_NOTE,
                Actions.AREA_ID,
                Actions.CONTAINER_ID,
                Actions.ACTION_GROUP_ID,
                Actions.CONTAINER_POSITION,
                Actions.DELEGATED_USER_ID,
                Actions.ACTION_DUEDATE,
                Actions.ACTION_FOCUS,
                Actions.ACTION_RECURRING_EVERY,
                Actions.ACTION_RECURRING_UNIT
        };

        /**
         * Unlike TABLE_PROJECTION, this has no `_ID`, remote id, USN, NO_LOAD_NOTE or
         * ACTION_GROUP_ID, and it adds ACTION_HAS_COMMENTS, so it carries content columns only.
         */
        public static final String[] TABLE_PROJECTION_RECURRENCE = new String[] {
                ACTION_TITLE,
                ACTION_POSITION,
                Actions.ACTION_COMMENTS,
                Actions.ACTION_COMPLETED,
                Actions.ACTION_UPDATEAT,
                Actions.AREA_ID,
                Actions.CONTAINER_ID,
                Actions.ACTION_HAS_COMMENTS,
                Actions.CONTAINER_POSITION,
                Actions.DELEGATED_USER_ID,
                Actions.ACTION_DUEDATE,
                Actions.ACTION_FOCUS,
                Actions.ACTION_RECURRING_EVERY,
                Actions.ACTION_RECURRING_UNIT
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.action";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.action";

        /**
         * CONTAINER_SORT orders by position inside a container ("action_container_position ASC"),
         * while DEFAULT_SORT orders by the action's own position ("action_position ASC").
         */
        public static final String CONTAINER_SORT = CONTAINER_POSITION + " ASC";
        public static final String DEFAULT_SORT = ACTION_POSITION + " ASC";

        public static Uri buildUri(String actionId) {
            return CONTENT_URI.buildUpon().appendPath(actionId).build();
        }

        /**
         * Parses segment 1; on a URI such as actions/focus this is "focus" and Integer.valueOf
         * throws NumberFormatException.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Returns the same segment 1 as text, so it also works on the fixed-segment URIs below,
         * returning e.g. "next".
         */
        public static String getIdAsStirng(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildFocusActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_FOCUS_ACTIONS).build();
        }

        public static Uri buildNextActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_NEXT_ACTIONS).build();
        }

        public static Uri buildCompletedActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_COMPLETED_ACTIONS).build();
        }

        public static Uri buildIncomingActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_INCOMING_ACTIONS).build();
        }

        public static Uri buildRecentlyCompleteActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_RECENTLY_COMPLETE_ACTIONS).build();
        }

        public static Uri buildCurrentActionsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_CURRENT_ACTIONS).build();
        }

        public static Uri buildContextsDirUri(String actionId) {
            return CONTENT_URI.buildUpon().appendPath(actionId).appendPath(PATH_CONTEXTS).build();
        }

        /**
         * Puts the literal "#" where the action id would go; appendPath percent-encodes it in the
         * encoded form and getPathSegments returns it decoded, so getIdAsStirng yields "#" while
         * getId throws NumberFormatException.
         */
        public static Uri buildContextsDirUriWithValueBackReference() {
            return CONTENT_URI.buildUpon().appendPath("#").appendPath(PATH_CONTEXTS).build();
        }

        /**
         * Extra column names kept outside ActionsColumns; of these, only NO_LOAD_NOTE appears in a
         * projection in this class.
         */
        public static final String OVERDUEDATE = "action_overdated";
        public static final String RECURRING = "action_recurring";
        public static final String HAS_LOADED_EVERNOTE = "action_is_loaded_evernote";
        public static final String HAS_EVERNOTE = "action_has_evernote";
        public static final String TODAY = "action_today";
        public static final String NEXT = "action_next";
        public static final String NO_LOAD_NOTE = "no_load_note";
    }

    public static class Items implements ItemsColumns, BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon().appendPath(PATH_ITEMS)
                .build();

        /**
         * Standard leading columns followed by title, comments and the collected-at value that
         * DEFAULT_SORT orders on.
         */
        public static final String[] TABLE_PROJECTION = new String[] {
                Items._ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                Items.ITEM_TITLE,
                Items.ITEM_COMMENTS,
                Items.ITEM_COLLECTED_AT
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.fennoza.item";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.fennoza.item";

        /**
         * Evaluates to "item_collected_at ASC".
         */
        public static final String DEFAULT_SORT = ITEM_COLLECTED_AT + " ASC";

        public static Uri buildUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }

        /**
         * Parses segment 1; on the URI from buildUriNext this is "next" and parsing throws
         * NumberFormatException.
         */
        public static int getItemId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        public static Uri buildUriNext() {
            return CONTENT_URI.buildUpon().appendPath(PATH_NEXT_ACTIONS).build();
        }
    }

    public static class Contexts implements ContextsColumns, BaseColumns, SyncColumns {

        /**
         * Top-level contexts URI; it differs from the action sub-path actions/<id>/contexts in
         * segment 0, which is "contexts" here.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_CONTEXTS)
                .build();
        public static final String[] TABLE_PROJECTION = new String[] {
                _ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                Contexts.CONTEXT_NAME,
                Contexts.CONTEXT_POSITION
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.fennoza.context";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.fennoza.context";

        public static final String DEFAULT_SORT = CONTEXT_POSITION + " ASC";

        public static Uri buildUri(String contextId) {
            return CONTENT_URI.buildUpon().appendPath(contextId).build();
        }

        /**
         * Parses segment 1 of a contexts/<id> URI; on actions/12/contexts, segment 1 is "12", the
         * action id, not a context id.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }
    }

    public static class Projects implements ProjectsColumns, BaseColumns, SyncColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI
                .buildUpon()
                .appendPath(PATH_CONTAINERS)
                .build();

        public static final String[] TABLE_PROJECTION = new String[] {
                _ID,
                SyncColumns.REMOTE_ID,
                SyncColumns.USN,
                Projects.PROJECT_NAME,
                Projects.PROJECT_POSITION,
                Projects.AREA_ID
        };

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.fennoza.project";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.fennoza.project";

        public static final String DEFAULT_SORT = PROJECT_POSITION + " ASC";

        /**
         * Names of count columns that are not part of TABLE_PROJECTION.
         */
        public static final String ACTIONS_COUNT = "actions_count";
        public static final String DUEDATE_COUNT = "duedate_count";
        public static final String FOCUS_COUNT = "focus_count";
        public static final String TODAY_COUNT = "today_count";


        public static Uri buildUri(String projectId) {
            return CONTENT_URI.buildUpon().appendPath(projectId).build();
        }

        /**
         * Builds containers/projects; segment 1 is "projects", so getContainerId on this URI
         * throws NumberFormatException.
         */
        public static Uri buildContainersProjectsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_PROJECTS).build();
        }

        /**
         * Parses segment 1 as an int; it holds a number only for URIs from buildUri.
         */
        public static int getContainerId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Builds containers/single with no id, unlike Areas.buildSingleContainerUri, which places
         * the area id before "single".
         */
        public static Uri buildSingleContainersProjectsUri() {
            return CONTENT_URI.buildUpon().appendPath(PATH_SINGLE_CONTAINER).build();
        }
    }
}
