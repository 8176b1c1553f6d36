/*
 * Exposes a SQLite database of contexts, delegated users, projects (containers), areas, actions,
 * action-context links, Evernote notes and items through content URIs resolved by a UriMatcher.
 * Reads go through buildExpandedSelection, which joins action lists with their related tables and
 * adds computed flag and count columns; any URI it does not special-case falls back to
 * buildSimpleSelection, which update and delete also use. Writes that do not carry the
 * sync-adapter parameter mark rows with _dirty=1 and announce pending sync changes, while the
 * batch parameter suppresses per-call notifications. Completing a recurring action through update
 * inserts a follow-up action with the next due date. Deletes are only accepted from the sync
 * adapter or for the base URI, which wipes the whole database, and applyBatch runs its operations
 * inside one transaction.
 */
package com.fennoza.android.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fennoza.android.syncadapter.FennozaSyncStatusInfo;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.android.utils.LogUtils;
import com.fennoza.android.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Provider that stores {@link FennozaContract} data.
 */
public class FennozaProvider extends ContentProvider {

	private static final String TAG = LogUtils.makeLogTag(FennozaProvider.class);

	/**
	 * Created in onCreate and replaced by deleteDatabase; every operation reads it at call time,
	 * so a replacement is picked up by the next call.
	 */
	private FennozaDatabase mOpenHelper;

    /**
     * SQL fragments used as computed columns through SelectionBuilder.map or as where clauses;
     * they refer to the names actions, projects, areas, temporal and evernote_notes, so each can
     * only be used in a query where those tables or aliases are in scope.
     */
    private interface Subquery {
        /**
         *  ACTION_IS_NEXT => TRUE when action is "next action"
         */

        String ACTIONS_PROJECT_CONDITION = "actions.action_container_id=projects._id";

        /**
         * An action is "next" when it has no due date and no delegate and either sits in container
         * 1, or its position equals the lowest open position of its container (from the temporal
         * derived table), or it shares a linked group with the action at that position. Example:
         * container 7 has open actions at positions 2 and 5, so MinPosition is 2; the action at 2
         * is next, and the one at 5 is next only if its linked_actions_group_id equals that of the
         * action at 2.
         */
        String ACTION_IS_NEXT = "actions.action_duedate IS NULL AND "
                        + "actions.action_delegate_user_id IS NULL AND ("
                        + "actions.action_container_id=1 OR "
                        + "temporal.MinPosition = actions.action_container_position"
                        + " OR (actions.linked_actions_group_id IS NOT NULL AND "
                        + "temporal.linked_actions_group_id = actions.linked_actions_group_id))";


        /**
         * Overdue means the due datetime is earlier than now in local time, except a due date of
         * today at exactly 00:00 local, which is treated as due today rather than overdue.
         * Example: due today 00:00 and now 10:00 gives an earlier datetime, but the date is today
         * and the time is midnight, so the NOT clause makes it false; due yesterday 00:00 is
         * overdue.
         */
        String ACTION_IS_OVERDUEDATE = "("
                + "actions.action_duedate IS NOT NULL AND ("
                + "datetime(actions.action_duedate, 'localtime') < datetime('now', 'localtime') AND "
                + "NOT ((actions.action_duedate IS NOT NULL AND  date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + "time('00:00:00') = time(actions.action_duedate, 'localtime')) ))";

		/**
		 * A NULL action_recurring_every makes NOT(NULL=0) evaluate to NULL, so the action only
		 * counts as recurring when every is non-null and non-zero and the unit is set.
		 */
		String ACTION_IS_RECURRING = "(actions.action_recurring_unit IS NOT NULL AND "
                + "NOT(actions.action_recurring_every =0))";

        /**
         * Opens a scalar COUNT subquery; each count constant below appends its conditions and
         * closes it with ")".
         */
        String COUNT_ACTIONS_PREFIX = "(SELECT COUNT(1) FROM actions WHERE ";

        /**
         * Counts only rows that are neither flagged deleted nor completed.
         */
        String SENSIBLE_COUNT_ACTIONS = "actions._delete=0 AND "
                + "actions.action_completed=0";

        String PROJECT_ACTIONS_COUNT = COUNT_ACTIONS_PREFIX + ACTIONS_PROJECT_CONDITION + " AND " + SENSIBLE_COUNT_ACTIONS + ")";

        /**
         * Open actions of the project that are marked as focus.
         */
        String PROJECT_ACTIONS_FOCUS_COUNT = COUNT_ACTIONS_PREFIX + ACTIONS_PROJECT_CONDITION + " AND "
                + "actions.action_focus=1 AND "
                + SENSIBLE_COUNT_ACTIONS + ")";

        /**
         * Open actions of the project whose due date falls on today's local date.
         */
        String PROJECT_ACTIONS_TODAY_COUNT = COUNT_ACTIONS_PREFIX + ACTIONS_PROJECT_CONDITION + " AND ("
                + "actions.action_duedate IS NOT NULL AND "
                + " date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + SENSIBLE_COUNT_ACTIONS + ")";

        /**
         * Open overdue actions of the project, using the same overdue test as
         * ACTION_IS_OVERDUEDATE, including the midnight-today exception.
         */
        String PROJECT_ACTIONS_DUEDATE_COUNT = COUNT_ACTIONS_PREFIX + ACTIONS_PROJECT_CONDITION + " AND ("
                + "actions.action_duedate IS NOT NULL AND ("
                + "datetime(actions.action_duedate, 'localtime') < datetime('now', 'localtime') AND "
                + "NOT ((actions.action_duedate IS NOT NULL AND  date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + "time('00:00:00') = time(actions.action_duedate, 'localtime')) )) AND "
                + SENSIBLE_COUNT_ACTIONS + ")";

        /**
         * Correlates a count subquery with the outer areas row, restricted to actions held in
         * container 1.
         */
        String SINGLE_ACTIONS_AREA_CONDITION = "actions.action_container_id=1 AND "
                + "actions.action_area_id=areas._id";

        /**
         * Open container-1 actions of the area; the focus, today and overdue variants that follow
         * apply the same filters as the project counts.
         */
        String SINGLE_ACTIONS_COUNT = COUNT_ACTIONS_PREFIX + SINGLE_ACTIONS_AREA_CONDITION + " AND " + SENSIBLE_COUNT_ACTIONS + ")";

        String SINGLE_ACTIONS_FOCUS_COUNT = COUNT_ACTIONS_PREFIX + SINGLE_ACTIONS_AREA_CONDITION + " AND "
                + "actions.action_focus=1 AND "
                + SENSIBLE_COUNT_ACTIONS + ")";

        String SINGLE_ACTIONS_TODAY_COUNT = COUNT_ACTIONS_PREFIX + SINGLE_ACTIONS_AREA_CONDITION + " AND ("
                + "actions.action_duedate IS NOT NULL AND "
                + " date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + SENSIBLE_COUNT_ACTIONS + ")";

        String SINGLE_ACTIONS_DUEDATE_COUNT = COUNT_ACTIONS_PREFIX + SINGLE_ACTIONS_AREA_CONDITION + " AND ("
                + "actions.action_duedate IS NOT NULL AND ("
                + "datetime(actions.action_duedate, 'localtime') < datetime('now', 'localtime') AND "
                + "NOT ((actions.action_duedate IS NOT NULL AND  date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + "time('00:00:00') = time(actions.action_duedate, 'localtime')) )) AND "
                + SENSIBLE_COUNT_ACTIONS + ")";


        /**
         * Matches any due date on or before two days from now, so past dates match as well; the
         * incoming query removes today and overdue rows separately through their flag columns.
         */
        String ACTIONS_IS_INCOMMING = "actions.action_duedate IS NOT NULL "
                + " AND  date(actions.action_duedate, 'localtime') <= date('now', '+2 day', 'localtime')";

        /**
         * True for actions whose action_updated_at falls within the last five local days; insert
         * and update stamp that column on local action writes.
         */
        String ACTIONS_IS_RECENTLY_UPDATE = "actions.action_updated_at IS NOT NULL"
                + " AND  date(actions.action_updated_at, 'localtime') >= date('now', '-5 day', 'localtime')";

        /**
         * evernote_notes is left-joined, so note_guid is NULL when the action has no attached note
         * and this flag is 0.
         */
        String ACTION_HAS_EVERNOTE = "(evernote_notes.note_guid IS NOT NULL)";

        String ACTION_HAS_EVERNOTE_LOADED = "(evernote_notes.note_store_at IS NOT NULL)";

        /**
         * True when the due date's local calendar date equals today, whatever its time.
         */
        String ACTION_IS_TODAY = "(actions.action_duedate IS NOT NULL"
                + " AND  date(actions.action_duedate, 'localtime') = date('now', 'localtime'))";

        /**
         * True only when the due date is today at exactly 00:00 local time.
         */
        String ACTION_IS_TODAY_AT_0H = "((actions.action_duedate IS NOT NULL AND "
                + " date(actions.action_duedate, 'localtime') = date('now', 'localtime')) AND "
                + "time('00:00:00') = time(actions.action_duedate, 'localtime'))";

    }

	/**
	 * Match codes grouped by resource in hundreds; they only need to be distinct, and every switch
	 * in this class dispatches on them.
	 */
	private static final int CONTEXTS = 100;
	private static final int CONTEXTS_ID = 101;

	private static final int DELEGATED_USERS = 200;
	private static final int DELEGATED_USERS_ID = 201;

	private static final int CONTAINERS = 300;
	private static final int CONTAINERS_ID = 301;
	private static final int CONTAINERS_PROJECTS = 302;
    private static final int CONTAINERS_SINGLE_PROJECTS = 303;

	private static final int AREAS = 400;
	private static final int AREAS_ID = 401;
    private static final int AREAS_ID_SINGLE_CONTAINER = 403;

	private static final int ACTIONS = 500;
	private static final int ACTIONS_ID = 501;
	private static final int ACTIONS_FOCUS = 503;
    private static final int ACTIONS_NEXT = 504;
    private static final int ACTIONS_RECENTLY_COMPLETE = 505;
	private static final int ACTIONS_INCOMING = 506;
	private static final int ACTIONS_CURRENT = 507;
    private static final int ACTIONS_COMPLETED = 508;
	private static final int ACTIONS_ID_CONTEXTS = 509;

	private static final int EVERNOTE_NOTES= 600;
	private static final int EVERNOTE_NOTES_ID = 601;

    private static final int ITEMS= 700;
    private static final int ITEMS_ID = 701;
    private static final int ITEMS_NEXT = 702;

	/**
	 * Built once when the class loads and shared by all calls.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Android's UriMatcher takes the first added child that matches a segment, so each literal
	 * path such as actions/focus is registered before the "*" wildcard at the same level; moving a
	 * wildcard earlier would make it capture those literal paths. URIs with another authority give
	 * NO_MATCH and reach the default branches, which throw.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "com.fennoza.android.data";

		matcher.addURI(authority, "actions", ACTIONS);
		matcher.addURI(authority, "actions/focus", ACTIONS_FOCUS);
		matcher.addURI(authority, "actions/next", ACTIONS_NEXT);
		matcher.addURI(authority, "actions/recentcomplete", ACTIONS_RECENTLY_COMPLETE);
		matcher.addURI(authority, "actions/incoming", ACTIONS_INCOMING);
		matcher.addURI(authority, "actions/current", ACTIONS_CURRENT);
        matcher.addURI(authority, "actions/completed", ACTIONS_COMPLETED);
		// Any other single segment lands here, e.g. actions/42 maps to ACTIONS_ID, and the id is
		// parsed from the URI later.
		matcher.addURI(authority, "actions/*", ACTIONS_ID);
		matcher.addURI(authority, "actions/*/contexts", ACTIONS_ID_CONTEXTS);

        matcher.addURI(authority, "evernote_notes", EVERNOTE_NOTES);
        matcher.addURI(authority, "evernote_notes/*", EVERNOTE_NOTES_ID);

		matcher.addURI(authority, "contexts", CONTEXTS);
		matcher.addURI(authority, "contexts/*", CONTEXTS_ID);

        matcher.addURI(authority, "items", ITEMS);
        matcher.addURI(authority, "items/next", ITEMS_NEXT);
        matcher.addURI(authority, "items/*", ITEMS_ID);

        matcher.addURI(authority, "delegated_users", DELEGATED_USERS);
        matcher.addURI(authority, "delegated_users/*", DELEGATED_USERS_ID);

        matcher.addURI(authority, "containers", CONTAINERS);
		matcher.addURI(authority, "containers/projects", CONTAINERS_PROJECTS);
		matcher.addURI(authority, "containers/single", CONTAINERS_SINGLE_PROJECTS);
		matcher.addURI(authority, "containers/*", CONTAINERS_ID);

		matcher.addURI(authority, "areas", AREAS);
		matcher.addURI(authority, "areas/*", AREAS_ID);
		matcher.addURI(authority, "areas/*/single", AREAS_ID_SINGLE_CONTAINER);

		return matcher;
	}

	/**
	 * Only constructs the helper; no database is opened here, since every operation asks the
	 * helper for a database when it runs.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new FennozaDatabase(getContext());
		return true;
	}

	/**
	 * Borrado de todo el contenido de la base de datos
	 **/
	private void deleteDatabase() {
		// The helper is closed before the file is deleted so no open handle remains on it, and a
		// fresh helper is created so later calls open a new database.
		mOpenHelper.close();
		FennozaDatabase.deleteDatabase(getContext());
		mOpenHelper = new FennozaDatabase(getContext());
	}

	/**
	 * Reports "dir" types for list URIs and "item" types for single-row URIs; ACTIONS_ID_CONTEXTS
	 * reports the context type because its rows are contexts joined through the link table.
	 * Unmatched URIs throw instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);

		switch (match) {
			case CONTEXTS: {
				return "vnd.android.cursor.dir/vnd.fennoza.context";
			}
			case CONTEXTS_ID: {
				return "vnd.android.cursor.item/vnd.fennoza.context";
			}
			case DELEGATED_USERS: {
				return "vnd.android.cursor.dir/vnd.fennoza.delegatedusers";
			}
			case DELEGATED_USERS_ID: {
				return "vnd.android.cursor.item/vnd.fennoza.delegatedusers";
			}
			case CONTAINERS: {
				return "vnd.android.cursor.dir/vnd.fennoza.project";
			}
			case CONTAINERS_PROJECTS: {
				return "vnd.android.cursor.dir/vnd.fennoza.project";
			}
            case CONTAINERS_SINGLE_PROJECTS: {
                return "vnd.android.cursor.item/vnd.fennoza.project";
            }
			case CONTAINERS_ID: {
				return "vnd.android.cursor.item/vnd.fennoza.project";
			}
			case AREAS: {
				return "vnd.android.cursor.dir/vnd.fennoza.area";
			}
			case AREAS_ID: {
				return "vnd.android.cursor.item/vnd.fennoza.area";
			}
            case AREAS_ID_SINGLE_CONTAINER: {
                return "vnd.android.cursor.item/vnd.fennoza.area";
            }
			case ACTIONS: {
				return "vnd.android.cursor.dir/vnd.fennoza.action";
			}
			case ACTIONS_ID: {
				return "vnd.android.cursor.item/vnd.fennoza.action";
			}
			case ACTIONS_FOCUS: {
				return "vnd.android.cursor.dir/vnd.fennoza.action";
			}
            case ACTIONS_NEXT: {
                return "vnd.android.cursor.dir/vnd.fennoza.action";
            }
            case ACTIONS_RECENTLY_COMPLETE: {
                return "vnd.android.cursor.dir/vnd.fennoza.action";
            }
			case ACTIONS_INCOMING: {
				return "vnd.android.cursor.dir/vnd.fennoza.action";
			}
            case ACTIONS_CURRENT: {
                return "vnd.android.cursor.dir/vnd.fennoza.action";
            }
            case ACTIONS_COMPLETED: {
                return "vnd.android.cursor.dir/vnd.fennoza.action";
            }
            case EVERNOTE_NOTES: {
                return "vnd.android.cursor.dir/vnd.fennoza.evernote";
            }
            case EVERNOTE_NOTES_ID: {
                return "vnd.android.cursor.item/vnd.fennoza.evernote";
            }
			case ACTIONS_ID_CONTEXTS: {
				return "vnd.android.cursor.dir/vnd.fennoza.context";
			}
            case ITEMS: {
                return "vnd.android.cursor.dir/vnd.fennoza.item";
            }
            case ITEMS_NEXT: {
                return "vnd.android.cursor.item/vnd.fennoza.item";
            }
            case ITEMS_ID: {
                return "vnd.android.cursor.item/vnd.fennoza.item";
            }
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Reads use the readable database; the URI decides tables, joins and computed columns, and
		// the caller's selection and arguments are added through the same builder before the query
		// runs. An unmatched URI reaches the default of buildSimpleSelection and throws
		// UnsupportedOperationException.
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		final int match = sUriMatcher.match(uri);

		SelectionBuilder builder = buildExpandedSelection(uri, match);

		return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);

		// Writes without the sync-adapter parameter are local edits that must be uploaded later,
		// so they are marked dirty and notifyChange is told to request a network sync.
		boolean syncToNetwork = !FennozaContract.hasCallerIsSyncAdapterParameter(uri);
		final boolean batch = FennozaContract.hasBatchParameter(uri);

        if (syncToNetwork) {
            // This mutates the caller's ContentValues, so the dirty flag is stored with the row in
            // the insert below.
            values.put("_dirty", 1);
        }

		// Sent before the insert runs, so it also fires for a URI that then turns out to be
		// unmatched and throws.
		if (!batch && syncToNetwork) { FennozaSyncStatusInfo.notifyPendingSyncChanges(getContext()); }

		switch (match) {
			case CONTEXTS: {
				long _id = db.insert("contexts", null, values);
				// Inside a batch the caller takes care of notifications, so per-row notifyChange
				// is skipped; the returned URI carries the row id from db.insert, which is -1 when
				// the insert fails.
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				return FennozaContract.Contexts.buildUri(String.valueOf(_id));
			}
			case DELEGATED_USERS: {
				long _id = db.insert("delegated_users", null, values);
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				return FennozaContract.DelegatedUsers.buildUri(String.valueOf(_id));
			}
			case CONTAINERS: {
				long _id = db.insert("projects", null, values);
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				return FennozaContract.Projects.buildUri(String.valueOf(_id));
			}
			case AREAS: {
				long _id = db.insert("areas", null, values);
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				return FennozaContract.Areas.buildUri(String.valueOf(_id));
			}
			case ACTIONS: {
                if (syncToNetwork) {
                    // Local inserts stamp action_updated_at, which the recently-completed list
                    // filters on.
                    values.put("action_updated_at", DateParseUtils.formatToPersistence(new Date()));
                }
                long _id = db.insert("actions", null, values);
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				return FennozaContract.Actions.buildUri(String.valueOf(_id));
			}
			// The action id comes from the URI segment; the segment "#" leaves values untouched,
			// so action_id must then already be in values. A non-numeric segment other than "#"
			// makes Integer.valueOf throw NumberFormatException.
			case ACTIONS_ID_CONTEXTS: {
                String id = FennozaContract.Actions.getIdAsStirng(uri);
				if (!id.equals("#")) {
					values.put("action_id", Integer.valueOf(id));
				}
				db.insert("actions_contexts", null, values);
				if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
				// The returned URI names the linked context (from context_id in values), not the
				// new link row.
				return FennozaContract.Contexts.buildUri(values.getAsString("context_id"));
			}
            case EVERNOTE_NOTES: {
                long _id = db.insert("evernote_notes", null, values);
                if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
                return FennozaContract.EvernoteNotes.buildUri(String.valueOf(_id));
            }
            case ITEMS: {
                long _id = db.insert("items", null, values);
                if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
                return FennozaContract.Items.buildUri(String.valueOf(_id));
            }
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);

		// Same dirty and notification rules as insert; the recurrence handling below only runs for
		// local updates of a single action by id.
		boolean syncToNetwork = !FennozaContract.hasCallerIsSyncAdapterParameter(uri);
		final boolean batch = FennozaContract.hasBatchParameter(uri);

        if (syncToNetwork) {
            values.put("_dirty", 1);
            if (match == ACTIONS_ID) {
                values.put("action_updated_at", DateParseUtils.formatToPersistence(new Date()));
                // Completing an action is the only update that can spawn a follow-up; the current
                // row is read with the recurrence projection through this provider's own query
                // path.
                if (hasUpdateToCompleted(values)) {

                    Cursor cursor = null;
                    try {
                        cursor = query(uri, FennozaContract.Actions.TABLE_PROJECTION_RECURRENCE, null, null, null);

                        // When a follow-up was created, the old row has already been updated
                        // inside handleUpdateRecurrentAction, so this returns 1 at once, notifying
                        // on the new entry's URI and skipping the pending-sync notification and
                        // the generic update below.
                        Uri newEntry = handleUpdateRecurrentAction(uri, cursor, values);
                        if (newEntry != null) {
                            getContext().getContentResolver().notifyChange(newEntry, null, syncToNetwork);
                            return 1;
                        }

                    } finally {
                        // Closed in finally so the cursor is released on both the early return and
                        // any exception.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
            }
        }


		if (!batch && syncToNetwork) { FennozaSyncStatusInfo.notifyPendingSyncChanges(getContext()); }

		// Updates target a single table with no joins; id URIs restrict to that row and the
		// caller's selection is added on top.
		final SelectionBuilder builder = buildSimpleSelection(uri);

		// CONFLICT_IGNORE makes SQLite skip a row whose update would violate a constraint instead
		// of aborting, so such rows are not included in the returned count.
		int rowsAffected = builder.where(selection, selectionArgs).updateWithOnConflict(db, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (!batch) { getContext().getContentResolver().notifyChange(uri, null, syncToNetwork); }
		return rowsAffected;
	}

    /**
     * Merges the stored row with the incoming update, and for a recurring action with a due date
     * creates a new open copy due at the next interval, moves attached Evernote notes to it, lets
     * the helper update references from the old id to the new one, and finally applies the update
     * to the old row. Returns the new action's URI, or null when the row is missing or the action
     * does not recur, in which case the caller performs the ordinary update. action_recurring_unit
     * must be non-null in the merged values because it is unboxed to int.
     */
    private Uri handleUpdateRecurrentAction(final Uri uri, final Cursor cursor, final ContentValues valuesUpdate) {

        ContentValues newEntryValues = new ContentValues(valuesUpdate);
        ContentValues oldEntryValues = new ContentValues();

        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, oldEntryValues);
        } else {
            return null;
        }

        // Incoming values override the stored ones, so the merged copy reflects the row as it will
        // be after this update, including action_completed and the dirty and timestamp columns.
        oldEntryValues.putAll(newEntryValues);

        String dueDate = oldEntryValues.getAsString("action_duedate");
        String every = oldEntryValues.getAsString("action_recurring_every");
        int unit = oldEntryValues.getAsInteger("action_recurring_unit");

        // Example: unit 0 or a missing due date or interval skips the branch and returns null,
        // leaving the caller to run the plain update.
        if ((dueDate != null) && (unit > 0 ) && (every != null)) {
            //Eliminación de campos de recurrencia en entrada actual
            valuesUpdate.putNull("action_recurring_every");
            valuesUpdate.put("action_recurring_unit", 0);
            valuesUpdate.putNull("action_comments");
            valuesUpdate.put("action_has_comments", 0);

            //Eliminación de campos que no aplican a nueva entrada
            oldEntryValues.put("action_focus", 0);
            // The copy starts open and unfocused even though the merged values carried the
            // completion.
            oldEntryValues.put("action_completed", 0);

            // The next due date is computed from the old due date, interval and unit by
            // DateParseUtils.getDateIncremented.
            oldEntryValues.put("action_duedate", DateParseUtils.getDateIncremented(dueDate, every, unit));
            // Inserted through the batch URI, so no separate notifications fire, but because it
            // lacks the sync-adapter parameter it is still marked dirty and stamped.
            final Uri newEntry = insert(FennozaContract.addBatchParameter(FennozaContract.Actions.CONTENT_URI), oldEntryValues);

            final ContentValues evernoteUpdated = new ContentValues();
            evernoteUpdated.put("note_container_id", FennozaContract.Actions.getId(newEntry));
			// Re-points notes attached to the old action id (type 'Action') to the new action,
			// through the EVERNOTE_NOTES URI so only evernote_notes is touched.
			update(
					FennozaContract.addBatchParameter(FennozaContract.EvernoteNotes.CONTENT_URI),
					evernoteUpdated,
					"note_container_id= ? AND note_container_type = 'Action'",
					new String[]{String.valueOf(FennozaContract.Actions.getId(uri))});

            mOpenHelper.updateReferences(FennozaContract.Actions.getId(newEntry), FennozaContract.Actions.getId(uri));
			// This re-enters update with ACTIONS_ID and a completed value, so it reaches this
			// method again; the recursion ends there because action_recurring_unit was set to 0
			// above, which returns null and lets the plain update run.
			update(FennozaContract.addBatchParameter(uri), valuesUpdate, null, null);

            return newEntry;
        }

        return null;
    }

    /**
     * True only when action_completed is supplied with a non-zero value; an update that omits it
     * or sets it to 0 never triggers recurrence handling.
     */
    private boolean hasUpdateToCompleted(final ContentValues values) {
        return (values.containsKey("action_completed") && values.getAsInteger("action_completed") != 0);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected = 0;
		// The base URI wipes the whole database and counts as one affected row; the notification
		// does not request a network sync.
		if (FennozaContract.BASE_CONTENT_URI.equals(uri)){
			deleteDatabase();
			getContext().getContentResolver().notifyChange(uri, null, false);
			rowsAffected = 1;
		} else if (FennozaContract.hasCallerIsSyncAdapterParameter(uri)) {
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			final SelectionBuilder builder = buildSimpleSelection(uri);
			rowsAffected = builder.where(selection, selectionArgs).delete(db);
			getContext().getContentResolver().notifyChange(uri, null, false);
		} else {
			throw new IllegalArgumentException("Se esta intentando borrar algo de la base de datos por el proceso local??");
		}
		return rowsAffected;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// All operations share one transaction: an exception from any of them leaves before
		// setTransactionSuccessful, so endTransaction rolls back every earlier operation. Passing
		// the growing results array lets later operations use back-references to ids from earlier
		// ones.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The match result is not used; every call throws.
        sUriMatcher.match(uri);

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

	/**
	 * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}. Used by
	 * {@link #update} and {@link #delete} operations.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);

		switch (match) {
			case CONTEXTS: {
				return builder.table("contexts");
			}
			case CONTEXTS_ID: {
				final int id = FennozaContract.Contexts.getId(uri);
				return builder.table("contexts").where("_id=?", String.valueOf(id));
			}
			case DELEGATED_USERS: {
				return builder.table("delegated_users");
			}
			case DELEGATED_USERS_ID: {
				final int id = FennozaContract.DelegatedUsers.getId(uri);
				return builder.table("delegated_users").where("_id=?",String.valueOf(id));
			}
			case CONTAINERS: {
				return builder.table("projects");
			}
			case CONTAINERS_ID: {
				final int id = FennozaContract.Projects.getContainerId(uri);
				return builder.table("projects").where("_id=?", String.valueOf(id));
			}
			case AREAS: {
				return builder.table("areas");
			}
			case AREAS_ID: {
				final int id = FennozaContract.Areas.getAreaId(uri);
				return builder.table("areas").where("_id=?", String.valueOf(id));
			}
			case ACTIONS: {
				return builder.table("actions");
			}
			case ACTIONS_ID: {
				final int id = FennozaContract.Actions.getId(uri);
				return builder.table("actions").where("_id=?", String.valueOf(id));
			}
			case ACTIONS_ID_CONTEXTS: {
                final int id = FennozaContract.Actions.getId(uri);
                return builder.table("actions_contexts").where("action_id=?", String.valueOf(id));
			}
			case EVERNOTE_NOTES: {
				return builder.table("evernote_notes");
			}
			case EVERNOTE_NOTES_ID: {
				// The id of an Evernote note URI is parsed with FennozaContract.Actions.getId.
				final int id = FennozaContract.Actions.getId(uri);
				return builder.table("evernote_notes").where("_id=?", String.valueOf(id));
			}
			case ITEMS: {
				return builder.table("items");
			}
			case ITEMS_ID: {
				final int id = FennozaContract.Items.getItemId(uri);
				return builder.table("items").where("_id=?", String.valueOf(id));
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Build an advanced {@link SelectionBuilder} to match the requested {@link Uri}. This is usually only used by
	 * {@link #query}, since it performs table joins useful for {@link Cursor} data.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		final SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
			case CONTAINERS_PROJECTS: {
				final SelectionBuilder projects = getExtendedContainerListSelectionBuilder(builder);
				// Real projects are every container except id 1, which CONTAINERS_SINGLE_PROJECTS
				// returns alone.
				return projects.where("_id!=?", "1");
			}
			case CONTAINERS_SINGLE_PROJECTS: {
				final SelectionBuilder projects = getExtendedContainerListSelectionBuilder(builder);
				return projects.where("_id=?", "1");
			}
			case ACTIONS_FOCUS: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
				// Focus list: open, non-deleted actions that are focused, due today or overdue;
				// the single argument 1 binds the focus placeholder.
				return actions.where(
                        Qualified.ACTIONS_FOCUS + "=? OR action_today=1 OR action_overdated=1",
                        String.valueOf(1)).where(
                        Qualified.ACTIONS_DELETE + "=?",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_COMPLETED + "=?",
                        String.valueOf(0));
			}
			case ACTIONS_NEXT: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
                // Next list: the focus list plus actions flagged as next by ACTION_IS_NEXT.
                return actions.where(
                        "action_next=1"
                                + " OR " +
                        Qualified.ACTIONS_FOCUS + "=?"
                                + " OR " +
                        "action_today=1"
                                + " OR " +
                        "action_overdated=1",
                        String.valueOf(1)).where(
                        Qualified.ACTIONS_DELETE + "=?",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_COMPLETED + "=?",
                        String.valueOf(0));
			}
            case ACTIONS_RECENTLY_COMPLETE: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
                // Recently completed: completed, non-deleted actions whose action_updated_at is
                // within the last five local days.
                return actions.where(
                        Subquery.ACTIONS_IS_RECENTLY_UPDATE,
                        null).where(
                        Qualified.ACTIONS_DELETE + "=?",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_COMPLETED + "=?",
                        String.valueOf(1));
            }
			case ACTIONS_INCOMING: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
                // Incoming: due within two days but not focused, not today and not overdue, so it
                // does not repeat rows shown in the focus list.
                return actions.where(
                        Subquery.ACTIONS_IS_INCOMMING,
                        null).where(
                        Qualified.ACTIONS_FOCUS + "=? AND action_today=0 AND action_overdated=0",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_DELETE + "=?",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_COMPLETED + "=?",
                        String.valueOf(0));
			}
            case ACTIONS_CURRENT: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
                // Current: every open, non-deleted action with all computed flags.
                return actions.where(
                        Qualified.ACTIONS_DELETE + "=?",
                        String.valueOf(0)).where(
                        Qualified.ACTIONS_COMPLETED + "=?",
                        String.valueOf(0));
            }
			case ACTIONS_COMPLETED: {
                final SelectionBuilder actions = getExtendedActionListSelectionBuilderForNext(builder);
				return actions.where(
						Qualified.ACTIONS_DELETE + "=?",
						String.valueOf(0)).where(
						Qualified.ACTIONS_COMPLETED + "=?",
						String.valueOf(1));
			}
			// Single action view: same joins as the list builder minus the temporal and
			// actions_contexts joins, so no action_next column is available and no delete or
			// completion filter applies.
			case ACTIONS_ID: {
				final int id = FennozaContract.Actions.getId(uri);
				return builder.table("actions" +
						" LEFT OUTER JOIN projects ON " + Qualified.ACTIONS_PROJECT_ID + "=" + Qualified.PROJECTS_PROJECT_ID +
						" LEFT OUTER JOIN areas ON " + Qualified.ACTIONS_AREA_ID + "=" + Qualified.AREAS_AREA_ID +
						" LEFT OUTER JOIN delegated_users ON " + Qualified.ACTIONS_DELEGATED + "=delegated_users._id" +
						" LEFT OUTER JOIN evernote_notes ON " + Qualified.ACTIONS_ACTION_ID + "=evernote_notes.note_container_id AND 'Action' = evernote_notes.note_container_type"
				)
						.mapToTable("_id", "actions")
						.mapToTable("_remote_id", "actions")
						.mapToTable("action_container_id", "actions")
						.mapToTable("action_area_id", "actions")
						.mapToTable("action_delegate_user_id", "actions")
						.map("action_overdated", Subquery.ACTION_IS_OVERDUEDATE)
						.map("action_today", Subquery.ACTION_IS_TODAY)
						.map("action_recurring", Subquery.ACTION_IS_RECURRING)
                        .map("action_has_evernote", Subquery.ACTION_HAS_EVERNOTE)
                        .map("action_is_loaded_evernote", Subquery.ACTION_HAS_EVERNOTE_LOADED)
						.where(Qualified.ACTIONS_ACTION_ID + "=?", String.valueOf(id));
			}
            case ACTIONS_ID_CONTEXTS: {
                final int id = FennozaContract.Actions.getId(uri);
                // Returns the contexts linked to one action, with _id and _remote_id taken from
                // contexts rather than the link table.
                return builder.table(
                        "actions_contexts"
                                + " LEFT OUTER JOIN contexts ON "
                                + "actions_contexts.context_id=contexts._id"
                        )
                        .mapToTable("_id", "contexts")
                        .mapToTable("_remote_id", "contexts")
                        .where(Qualified.ACTIONS_CONTEXTS_ACTION_ID + "=?", String.valueOf(id));
            }
            case AREAS_ID_SINGLE_CONTAINER: {
                final int id = FennozaContract.Areas.getAreaId(uri);
                // One area row with counts over its container-1 actions, mirroring the project
                // counts.
                return builder.table("areas")
                        .mapToTable("_id", "areas")
                        .mapToTable("_remote_id", "areas")
                        .map("actions_count", Subquery.SINGLE_ACTIONS_COUNT)
                        .map("focus_count", Subquery.SINGLE_ACTIONS_FOCUS_COUNT)
                        .map("duedate_count", Subquery.SINGLE_ACTIONS_DUEDATE_COUNT)
                        .map("today_count", Subquery.SINGLE_ACTIONS_TODAY_COUNT)
                        .where("_id=?", String.valueOf(id));
            }
            case ITEMS_NEXT: {
                // Every item, oldest collected first.
                return builder.table("items").orderBy("item_collected_at ASC").setDistinct(true);
            }
			default: {
				// Everything else falls back to the simple selection
				return buildSimpleSelection(uri);
			}
		}
	}

    /**
     * Builds the action list query. The temporal derived table finds, per container, the lowest
     * position among open actions and the group id of the action(s) there, and is joined to each
     * action by container for ACTION_IS_NEXT. The actions_contexts join and ties at the lowest
     * position can repeat an action row, so setDistinct collapses duplicates when the projection
     * holds no differing columns. mapToTable resolves _id and other names that exist in several
     * joined tables to the actions table.
     */
    private SelectionBuilder getExtendedActionListSelectionBuilderForNext(SelectionBuilder builder) {
        return builder.table(
                "actions"
                    + " LEFT OUTER JOIN projects ON " + Qualified.ACTIONS_PROJECT_ID + "=" + Qualified.PROJECTS_PROJECT_ID
                    + " LEFT OUTER JOIN areas ON " + Qualified.ACTIONS_AREA_ID + "=" + Qualified.AREAS_AREA_ID
                    + " LEFT OUTER JOIN delegated_users ON " + Qualified.ACTIONS_DELEGATED + "=delegated_users._id"
                    + " LEFT OUTER JOIN evernote_notes ON " + Qualified.ACTIONS_ACTION_ID + "=evernote_notes.note_container_id"
                        + " AND 'Action' = evernote_notes.note_container_type"
                    + " LEFT OUTER JOIN ("
                        + "select temp.action_container_id, agrupado.MinPosition, temp.linked_actions_group_id "
                        + "from actions"
                        + " temp inner join (SELECT action_container_id, MIN(action_container_position) AS MinPosition FROM actions where _delete = 0 and action_completed = 0 GROUP BY action_container_id) agrupado "
                        + "ON temp.action_container_id = agrupado.action_container_id "
                                + "AND temp.action_container_position = agrupado.MinPosition"
                        + ") temporal ON actions.action_container_id = temporal.action_container_id "
                    + " LEFT OUTER JOIN actions_contexts ON " + Qualified.ACTIONS_ACTION_ID + "= " + Qualified.ACTIONS_CONTEXTS_ACTION_ID
            )
                .mapToTable("_id", "actions")
                .mapToTable("_remote_id", "actions")
                .mapToTable("action_position", "actions")
                .mapToTable("action_container_id", "actions")
                .map("action_next", Subquery.ACTION_IS_NEXT)
                .map("action_overdated", Subquery.ACTION_IS_OVERDUEDATE)
                .map("action_today", Subquery.ACTION_IS_TODAY)
                .map("action_recurring", Subquery.ACTION_IS_RECURRING)
                .map("action_has_evernote", Subquery.ACTION_HAS_EVERNOTE)
                .map("action_is_loaded_evernote", Subquery.ACTION_HAS_EVERNOTE_LOADED)
                .setDistinct(true);
    }

	/**
	 * Project list with four per-project counts of open actions computed as correlated subqueries;
	 * _id and _remote_id come from projects.
	 */
	private SelectionBuilder getExtendedContainerListSelectionBuilder(SelectionBuilder builder) {
		return builder.table("projects")
				.mapToTable("_id", "projects")
				.mapToTable("_remote_id", "projects")
				.map("actions_count", Subquery.PROJECT_ACTIONS_COUNT)
				.map("focus_count", Subquery.PROJECT_ACTIONS_FOCUS_COUNT)
				.map("duedate_count", Subquery.PROJECT_ACTIONS_DUEDATE_COUNT)
				.map("today_count", Subquery.PROJECT_ACTIONS_TODAY_COUNT);
	}

	/**
	 * Column names fully qualified with their parent table. Used when needed to work
	 * around SQL ambiguity.
	 */
	private interface Qualified {
		String PROJECTS_PROJECT_ID = "projects._id";
		String ACTIONS_PROJECT_ID = "actions.action_container_id";
        String ACTIONS_CONTAINER_POSITION = "actions.action_container_position";
		String ACTIONS_AREA_ID = "actions.action_area_id";
		String ACTIONS_DUEDATE = "actions.action_duedate";
		String ACTIONS_FOCUS = "actions.action_focus";
		String ACTIONS_COMPLETED = "actions.action_completed";
		String ACTIONS_DELETE = "actions._delete";
        String ACTIONS_UPDATEAT = "actions.action_updated_at";
		String ACTIONS_ACTION_ID = "actions._id";
		String ACTIONS_DELEGATED = "actions.action_delegate_user_id";
		String AREAS_AREA_ID = "areas._id";
        String ACTIONS_CONTEXTS_ACTION_ID = "actions_contexts.action_id";
        String ACTION_RECURRING_UNIT = "actions.action_recurring_unit";
        String ACTION_RECURRING_EVERY = "actions.action_recurring_every";
        String ACTIONS_GROUP_ID = "actions.linked_actions_group_id";
        String NOTE_GUID = "evernote_notes.note_guid";
        String NOTE_STORE_AT = "evernote_notes.note_store_at";
	}

}
