/*
 * Defines the local SQLite store for actions, projects, areas, contexts, delegated users, captured
 * items and attached notes, and the join strings that read them back together. onCreate builds
 * each table, most with a shared set of sync columns, and then installs triggers that give a row
 * the next free position when it is written with position -1. onOpen turns on foreign keys for
 * writable connections, so the cascade rules in the column references take effect. Opening a
 * database older than version 40 resets the account's sync marker, drops every table and trigger,
 * and rebuilds through onCreate, so local data is lost.
 */
package com.fennoza.android.data;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennoza.android.account.AccountUtils;

public class FennozaDatabase extends SQLiteOpenHelper {
    private static final String TAG = "FennozaDatabase";
    /**
     * The file name is shared by the helper constructor and deleteDatabase, so both always act on
     * the same file.
     */
    private static final String DATABASE_NAME = "zendoneandroid.db";
    /**
     * Raising this number makes the next open call onUpgrade, and any old version below 40 takes
     * the destructive rebuild path there.
     */
    private static final int DATABASE_VERSION = 40;
    /**
     * Kept only so onUpgrade can reach the account and the default shared preferences.
     */
    private Context mContext;

    /*NOTE: Nombre de tablas*/
    interface Tables {
        /**
         * Table names used in every CREATE, DROP and trigger statement in this class, together
         * with prebuilt join expressions that can serve as FROM clauses. All joins are LEFT OUTER,
         * so an action with no project, area, delegate, note or context still appears, with NULL
         * in the joined columns.
         */
        String ACTIONS = "actions";
        String EVERNOTE_NOTES = "evernote_notes";
        String ITEMS = "items";
        String PROJECTS = "projects";
        String AREAS = "areas";
        String CONTEXTS = "contexts";
        String ACTIONS_CONTEXTS = "actions_contexts";
        /**
         * In the note joins, note_container_id alone is not enough, because notes of items and of
         * actions share that column. The extra match on note_container_type ('Item' or 'Action')
         * keeps an item and an action with the same _id from picking up each other's note. The
         * next-action join finds, for each container, the row at the lowest
         * action_container_position among rows with _delete = 0 and action_completed = 0. For
         * example, if a container holds open actions at positions 2 and 5 and a completed one at
         * 0, MinPosition is 2.
         */
        String DELEGATED_USERS = "delegated_users";

        /*projects join areas*/
        String PROJECTS_JOIN_AREAS =
                PROJECTS + " LEFT OUTER JOIN " + AREAS
                        + " ON " + PROJECTS + ".area_id=" + AREAS + "._id";

        /*actions join contexts*/
        String ACTIONS_CONTEXTS_JOIN_CONTEXTS =
                ACTIONS_CONTEXTS + " LEFT OUTER JOIN " + CONTEXTS
                        + " ON " + ACTIONS_CONTEXTS + ".context_id=" + CONTEXTS + "._id";

        /*actions join projects*/
        String ACTIONS_JOIN_PROJECTS =
                ACTIONS + " LEFT OUTER JOIN " + PROJECTS
                        + " ON " + ACTIONS + ".action_container_id=" + PROJECTS + "._id"
                        + " LEFT OUTER JOIN " + DELEGATED_USERS
                        + " ON " + ACTIONS + ".action_delegate_user_id=" + DELEGATED_USERS + "._id";

        /*items join evernote*/
        String ITEMS_JOIN_NOTE =
                ITEMS + " LEFT OUTER JOIN " + EVERNOTE_NOTES
                        + " ON " + ITEMS + "._id=" + EVERNOTE_NOTES + ".note_container_id"
                        + " AND 'Item' = " + EVERNOTE_NOTES + ".note_container_type";

        /*actions join evernote, projects and areas*/
        String ACTIONS_JOIN_PROJECTS_AREAS_USER_NOTE =
                ACTIONS + " LEFT OUTER JOIN " + PROJECTS
                        + " ON " + ACTIONS + ".action_container_id=" + PROJECTS + "._id"
                        + " LEFT OUTER JOIN " + AREAS
                        + " ON " + ACTIONS + ".action_area_id=" + AREAS + "._id"
                        + " LEFT OUTER JOIN " + DELEGATED_USERS
                        + " ON " + ACTIONS + ".action_delegate_user_id=" + DELEGATED_USERS + "._id"
                        + " LEFT OUTER JOIN " + EVERNOTE_NOTES
                        + " ON " + ACTIONS + "._id=" + EVERNOTE_NOTES + ".note_container_id"
                        + " AND 'Action' = " + EVERNOTE_NOTES + ".note_container_type";

        /*actions join evernote, projects, areas, the first pending action of each container and contexts*/
        String ACTIONS_JOIN_PROJECTS_AREAS_USER_NOTE_FOR_NEXT_JOIN_CONTEXTS =
                ACTIONS_JOIN_PROJECTS_AREAS_USER_NOTE
                        + " LEFT OUTER JOIN (select temp.action_container_id, agrupado.MinPosition, temp.linked_actions_group_id "
                        + "from actions temp "
                        + "inner join (SELECT action_container_id, MIN(action_container_position) AS MinPosition "
                        + "FROM actions "
                        + "where _delete = 0 and action_completed = 0 "
                        + "GROUP BY action_container_id) agrupado "
                        + "ON temp.action_container_id = agrupado.action_container_id "
                        + "AND temp.action_container_position = agrupado.MinPosition) temporal ON "
                        + ACTIONS + ".action_container_id = "
                        + "temporal.action_container_id "
                        + " LEFT OUTER JOIN " + ACTIONS_CONTEXTS
                        + " ON " + ACTIONS + "._id= " + ACTIONS_CONTEXTS + ".action_id";

        /*actions join evernote, projects, areas and contexts*/
        String ACTIONS_JOIN_PROJECTS_AREAS_USER_NOTE_JOIN_CONTEXTS =
                ACTIONS_JOIN_PROJECTS_AREAS_USER_NOTE
                        + " LEFT OUTER JOIN " + ACTIONS_CONTEXTS
                        + " ON " + ACTIONS + "._id= " + ACTIONS_CONTEXTS + ".action_id";
    }

    /**
     * These references are enforced only on connections where onOpen has set foreign_keys on.
     * Deleting an area cascades to its projects and actions, and deleting an action or a context
     * removes its rows in actions_contexts. Deleting a project uses SET DEFAULT, which moves its
     * actions to action_container_id 1, the column default. That requires a project with _id 1 to
     * exist, or the delete fails the constraint.
     */
    private interface References {
        String ACTION_ID = "REFERENCES " + Tables.ACTIONS + "(_id) ON UPDATE CASCADE ON DELETE CASCADE";
        String PROJECTS_ID = "REFERENCES " + Tables.PROJECTS + "(_id) ON UPDATE CASCADE ON DELETE SET DEFAULT";
        String AREA_ID = "REFERENCES " + Tables.AREAS + "(_id)  ON UPDATE CASCADE ON DELETE CASCADE";
        String CONTEXT_ID = "REFERENCES " + Tables.CONTEXTS + "(_id) ON UPDATE CASCADE ON DELETE CASCADE";
        String DELEGATED_USER_ID = "REFERENCES " + Tables.DELEGATED_USERS + "(_id) ON DELETE CASCADE ON UPDATE CASCADE";
    }

    /*NOTE: Triggers de versiones anteriores, se borran en onUpgrade*/
    private interface TriggersToDelete {
        /**
         * Triggers from earlier schemas. Nothing in this class creates them;
         * dropOldVersionsTriggers removes them during an upgrade.
         */
        String ON_ACTION_CREATE_ID = "on_action_create_id";
        String ON_PROJECT_CREATE_ID = "on_project_create_id";
        String ON_AREA_CREATE_ID = "on_area_create_id";
        String ON_CONTEXTS_CREATE_ID = "on_context_create_id";
        String ON_USERS_CREATE_ID = "on_user_create_id";

        String ON_AREA_DELETE_TRIGGER_PROJECTS = "on_delete_area_delete_projects";
        String ON_AREA_DELETE_TRIGGER_SINGLEACTIONS = "on_delete_area_delete_singleactions";
        String ON_PROJECT_DELETE_TRIGGER_ACTIONS = "on_delete_projects_delete_actions";
        String ON_CONTEXT_DELETE_TRIGGER_LINK_ACTIONS = "on_delete_context_delete_link_actions";

        String ON_ACTION_DELETE_TRIGGER_LINK_CONTEXTS = "on_delete_action_delete_link_contexts";
        String ON_CONTEXT_DELETE_REMOTE_TRIGGER_LINK_ACTIONS = "on_delete_context_remote_delete_link_actions";
        String ON_ACTION_REMOTE_DELETE_TRIGGER_LINK_CONTEXTS = "on_delete_action_remote_delete_link_contexts";
    }

    /**
     * Each name here is created in createUpdatePositionsTriggers and dropped in
     * dropUpdatePositionsTriggers, so a new trigger must be added to both or an upgrade will fail
     * trying to create it again.
     */
    private interface Triggers {
        String ON_ACTION_UPDATE_UPDATE_CONTAINER_POSITION = "on_actions_update_update_area_position";
        String ON_ACTION_CREATE_UPDATE_CONTAINER_POSITION = "on_actions_create_update_container_position";
        String ON_ACTION_CREATE_UPDATE_AREA_POSITION = "on_actions_create_update_area_position";
        String ON_PROJECT_INSERT_UPDATE_POSITION = "on_project_update_position";
        String ON_AREA_INSERT_UPDATE_POSITION = "on_area_update_position";
        String ON_CONTEXT_INSERT_UPDATE_POSITION = "on_context_update_position";
        String ON_USER_INSERT_UPDATE_POSITION = "on_user_update_position";
    }

    public FennozaDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = ctx;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys =ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Referenced tables (contexts, delegated users, areas) are created before the tables whose
        // columns point at them.
        db.execSQL(createContextsTableSql());
        db.execSQL(createDelegatedUsersTableSql());
        db.execSQL(createAreasTableSql());
        db.execSQL(createProjectsTableSql());
        db.execSQL(createActionsTableSql());
        db.execSQL(createActionsContextsTableSql());
        db.execSQL(createItemsTableSql());
        db.execSQL(createEvernoteNotesTableSql());

        // Triggers come last because CREATE TRIGGER fails if its table does not exist yet.
        createUpdatePositionsTriggers(db);

    }

    /**
     * The string ends with a comma so callers can append their own columns directly after it. _usn
     * starts at -1, and _dirty and _delete start at 0. The next-action subquery filters on
     * _delete.
     */
    private String createDefaultSyncColumns() {
        return "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_remote_id TEXT," +
                "_usn INTEGER NOT NULL DEFAULT -1," +
                "_dirty INTEGER NOT NULL DEFAULT 0," +
                "_delete INTEGER NOT NULL DEFAULT 0,";
    }

    /**
     * Rows are tied to an item or an action through note_container_type and note_container_id,
     * with no foreign key, so deleting the owner does not remove its note. UNIQUE(_remote_id) ON
     * CONFLICT REPLACE makes an insert with an existing remote id delete the old row first. Rows
     * whose _remote_id is NULL never conflict, because SQLite treats NULLs as distinct.
     */
    private String createEvernoteNotesTableSql() {
        return "CREATE TABLE " + Tables.EVERNOTE_NOTES + " ("
                + createDefaultSyncColumns()
                + "note_title TEXT,"
                + "note_store_at TEXT,"
                + "note_source_url TEXT,"
                + "note_read_only INTEGER NOT NULL DEFAULT 0,"
                + "note_guid TEXT,"
                + "note_evernote_source_url TEXT,"
                + "note_content TEXT,"
                + "note_container_type TEXT NOT NULL,"
                + "note_container_id INTEGER NOT NULL,"
                + "note_archive_notebook_guid TEXT,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    /**
     * Like the other synced tables, items use ON CONFLICT REPLACE on _remote_id, so writing a row
     * whose remote id is already stored replaces the existing row instead of raising an error.
     */
    private String createItemsTableSql() {
        return "CREATE TABLE " + Tables.ITEMS + " ("
                + createDefaultSyncColumns()
                + "item_title TEXT NOT NULL,"
                + "item_comments TEXT,"
                + "item_collected_at DATETIME NOT NULL,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    /**
     * area_position defaults to -1, which fires the insert trigger that assigns the next position.
     */
    private String createAreasTableSql() {
        return "CREATE TABLE " + Tables.AREAS + " ("
                + createDefaultSyncColumns()
                + "area_name TEXT NOT NULL,"
                + "area_position INTEGER NOT NULL DEFAULT -1,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    private String createProjectsTableSql() {
        return "CREATE TABLE " + Tables.PROJECTS + " ("
                + createDefaultSyncColumns()
                + "project_name TEXT NOT NULL,"
                + "project_position INTEGER NOT NULL DEFAULT -1,"
                + "area_id INTEGER " + References.AREA_ID + ","
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    private String createContextsTableSql() {
        return "CREATE TABLE " + Tables.CONTEXTS + " ("
                + createDefaultSyncColumns()
                + "context_name TEXT NOT NULL,"
                + "context_position INTEGER NOT NULL DEFAULT -1,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    /**
     * action_area_id is NOT NULL, so every action needs an area. action_container_id falls back to
     * 1 when omitted. Both position columns default to -1 and are then filled by triggers, each
     * counted separately.
     */
    private String createActionsTableSql() {
        return "CREATE TABLE " + Tables.ACTIONS + " ("
                + createDefaultSyncColumns()
                + "action_title TEXT NOT NULL,"
                + "action_focus INTEGER NOT NULL DEFAULT 0,"
                + "action_comments TEXT,"
                + "action_has_comments INTEGER NOT NULL DEFAULT 0,"
                + "action_completed INTEGER NOT NULL DEFAULT 0,"
                + "action_position INTEGER NOT NULL DEFAULT -1,"
                + "action_duedate DATETIME,"
                + "action_updated_at DATETIME,"
                + "action_area_id INTEGER NOT NULL " + References.AREA_ID + ","
                + "action_container_id INTEGER NOT NULL DEFAULT 1 " + References.PROJECTS_ID + ","
                + "action_container_position INTEGER NOT NULL DEFAULT -1,"
                + "action_delegate_user_id INTEGER " + References.DELEGATED_USER_ID + ","
                + "linked_actions_group_id INTEGER,"
                + "no_load_note INTEGER NOT NULL DEFAULT 0,"
                + "action_recurring_unit INTEGER NOT NULL DEFAULT 0,"
                + "action_recurring_every TEXT,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    /**
     * This link table has no sync columns. Its UNIQUE pair with ON CONFLICT IGNORE silently skips
     * a repeated action/context link, and updateReferences relies on that.
     */
    private String createActionsContextsTableSql() {
        return "CREATE TABLE " + Tables.ACTIONS_CONTEXTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "action_id INTEGER NOT NULL " + References.ACTION_ID + ","
                + "context_id INTEGER NOT NULL " + References.CONTEXT_ID + ","
                + "UNIQUE (action_id,context_id) ON CONFLICT IGNORE)";
    }

    private String createDelegatedUsersTableSql() {
        return "CREATE TABLE " + Tables.DELEGATED_USERS + " ("
                + createDefaultSyncColumns()
                + "user_name TEXT NOT NULL,"
                + "user_position INTEGER NOT NULL DEFAULT -1,"
                + "UNIQUE (_remote_id) ON CONFLICT REPLACE)";
    }

    /**
     * Insert triggers fire only when the new row's position is -1, and set it to the current
     * maximum plus one. For actions, action_container_position is counted within the same
     * container, while action_position is counted across the whole table. The inserted row already
     * holds -1 when max() runs, so a first row gets -1+1 = 0, and rows at 0, 1 and 2 give the next
     * one 3. The update trigger fires when an action moves to another container with
     * action_position set to -1. Its new action_position is the maximum within the new container
     * plus one: with 3 and 7 there, it gets 8.
     */
    private void createUpdatePositionsTriggers(SQLiteDatabase db) {
        createTriggerOnInsertPosition(db, Triggers.ON_ACTION_CREATE_UPDATE_CONTAINER_POSITION, Tables.ACTIONS, "action_container_position", "action_container_id=new.action_container_id");
        createTriggerOnInsertPosition(db, Triggers.ON_ACTION_CREATE_UPDATE_AREA_POSITION, Tables.ACTIONS, "action_position", null);
        createTriggerOnUpdatePosition(db, Triggers.ON_ACTION_UPDATE_UPDATE_CONTAINER_POSITION, Tables.ACTIONS, "action_position", "action_container_id=new.action_container_id", "old.action_container_id!=new.action_container_id");
        createTriggerOnInsertPosition(db, Triggers.ON_PROJECT_INSERT_UPDATE_POSITION, Tables.PROJECTS, "project_position", null);
        createTriggerOnInsertPosition(db, Triggers.ON_AREA_INSERT_UPDATE_POSITION, Tables.AREAS, "area_position", null);
        createTriggerOnInsertPosition(db, Triggers.ON_CONTEXT_INSERT_UPDATE_POSITION, Tables.CONTEXTS, "context_position", null);
        createTriggerOnInsertPosition(db, Triggers.ON_USER_INSERT_UPDATE_POSITION, Tables.DELEGATED_USERS, "user_position", null);
    }

    private void dropUpdatePositionsTriggers(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_ACTION_CREATE_UPDATE_CONTAINER_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_ACTION_CREATE_UPDATE_AREA_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_ACTION_UPDATE_UPDATE_CONTAINER_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_PROJECT_INSERT_UPDATE_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_AREA_INSERT_UPDATE_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_CONTEXT_INSERT_UPDATE_POSITION);
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ON_USER_INSERT_UPDATE_POSITION);
    }

    private void dropOldVersionsTriggers(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_ACTION_CREATE_ID);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_PROJECT_CREATE_ID);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_AREA_CREATE_ID);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_CONTEXTS_CREATE_ID);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_USERS_CREATE_ID);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_AREA_DELETE_TRIGGER_PROJECTS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_AREA_DELETE_TRIGGER_SINGLEACTIONS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_PROJECT_DELETE_TRIGGER_ACTIONS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_ACTION_DELETE_TRIGGER_LINK_CONTEXTS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_CONTEXT_DELETE_TRIGGER_LINK_ACTIONS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_CONTEXT_DELETE_REMOTE_TRIGGER_LINK_ACTIONS);
        db.execSQL("DROP TRIGGER IF EXISTS " + TriggersToDelete.ON_ACTION_REMOTE_DELETE_TRIGGER_LINK_CONTEXTS);
    }

    /**
     * A null whereCondition makes max() scan the whole table. Otherwise the condition narrows it,
     * and may refer to new.* because the subquery runs inside the trigger body. The UPDATE targets
     * new._id, so only the inserted row changes.
     */
    private void createTriggerOnInsertPosition(SQLiteDatabase db, String trigger, String table, String operationalColumnPosition, String whereCondition) {
        String join = "";
        if (whereCondition != null)
            join = table + " WHERE " + whereCondition;
        else
            join = table;
        db.execSQL("CREATE TRIGGER " + trigger + " AFTER INSERT ON " +
                table + " FOR EACH ROW WHEN -1 =new." + operationalColumnPosition + " " +
                "BEGIN UPDATE " + table +
                " SET " + operationalColumnPosition + "= (SELECT max(" + operationalColumnPosition + ") FROM " + join
                + "  )+1  WHERE _id = new._id; END;");
    }

    /**
     * Works like the insert variant, but targets old._id and adds extraWhenCondition to the WHEN
     * clause with AND. An update that keeps action_position at -1 without changing container
     * therefore leaves the row at -1.
     */
    private void createTriggerOnUpdatePosition(SQLiteDatabase db, String trigger, String table, String operationalColumnPosition, String whereCondition, String extraWhenCondition) {
        String join = "";
        if (whereCondition != null)
            join = table + " WHERE " + whereCondition;
        else
            join = table;
        String when = "WHEN -1 =new." + operationalColumnPosition;

        if (extraWhenCondition != null)
            when += " AND " + extraWhenCondition;
        db.execSQL("CREATE TRIGGER " + trigger + " AFTER UPDATE ON " +
                table + " FOR EACH ROW " + when + " " +
                "BEGIN UPDATE " + table +
                " SET " + operationalColumnPosition + "= (SELECT max(" + operationalColumnPosition + ") FROM " + join
                + " )+1  WHERE _id = old._id; END;");
    }

    /**
     * Runs on the writable connection, and binds both ids as arguments rather than building them
     * into the SQL. Both ids must exist in actions when foreign keys are on, or the insert fails
     * its reference.
     */
    protected void updateReferences(int newActionId, int sourceActionId) {
        SQLiteDatabase db = getWritableDatabase();


        // Copies every context link of sourceActionId onto newActionId. A source with no links inserts
        // nothing, and links newActionId already has are skipped by the table's ON CONFLICT IGNORE.
        db.execSQL("INSERT INTO " + Tables.ACTIONS_CONTEXTS + " ( action_id, context_id)" +
                        " SELECT ?,context_id FROM " + Tables.ACTIONS_CONTEXTS + " WHERE action_id = ?",
                new Object[]{newActionId, sourceActionId});


    }

    /**
     * newVersion is only logged. Every path from below 40 ends in a full rebuild, and a database
     * already at 40 is never changed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        int version = oldVersion;
        Log.d(TAG, "after upgrade logic, at version " + version);

        if (version < 40) {
            // Resetting the sync marker and removing chosen_area happen only when a default
            // account is found. The tables are dropped in either case. commit() writes the
            // preference synchronously before the drop begins.
            Account currentAccount = AccountUtils.getDafultAccount(mContext);
            if (currentAccount != null)
            {
                AccountUtils.setServerSyncMarker(mContext, currentAccount, -1);

                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit()
                        .remove("chosen_area")
                        .commit();

            }

            Log.w(TAG, "Destroying old data during upgrade");

            // Every drop uses IF EXISTS, so a database that never had a given trigger or table
            // does not abort the upgrade.
            dropUpdatePositionsTriggers(db);
            dropOldVersionsTriggers(db);
            /*Se borran las tablas y onCreate las regenera junto con los triggers actuales*/
            db.execSQL("DROP TABLE IF EXISTS " + Tables.EVERNOTE_NOTES);
            // Together with the notes drop just before it, tables are removed from those holding
            // references to those being referenced, ending with contexts.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTIONS_CONTEXTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.PROJECTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.AREAS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.DELEGATED_USERS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTEXTS);

            // onCreate rebuilds all tables and the current position triggers on the same
            // connection.
            onCreate(db);
        }
    }

    /**
     * Removes the database file by name. The next helper to open it gets a fresh file, and
     * onCreate runs again.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
