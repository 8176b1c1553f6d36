/*
 * Drives FennozaProvider through the application's ContentResolver under Robolectric, with no sync
 * running. setUp inserts, in order, a single-actions container through a sync-adapter URI, then
 * two areas and one project. Each test adds actions through the insert and action helpers, which
 * send every value as a string and read the new id back from the returned URI. Plain URIs stand
 * for the UI's writes and sync() URIs for the sync adapter's. The tests compare what each kind of
 * write leaves in _dirty and in the sync state kept in default shared preferences, and what the
 * list and counter URIs return.
 */
package com.fennoza.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fennoza.android.syncadapter.FennozaSyncStatusInfo;
import com.fennoza.android.utils.DateParseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * FennozaProvider as the manifest registers it, driven through the app's ContentResolver: the
 * action lists and counters the UI reads, dirty marking, recurring completion and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class FennozaProviderTest {

    /** ActionsCursorAdapter.ActionQuery.PROJECTION, as the Do section and project lists read it. */
    private static final String[] ACTION_QUERY = {"_id", "action_title", "action_completed",
            "action_focus", "action_container_id", "project_name", "action_overdated", "action_today",
            "action_duedate", "action_position", "action_recurring", "action_recurring_every",
            "action_recurring_unit", "action_has_comments", "action_has_evernote",
            "action_is_loaded_evernote", "user_name", "action_next"};
    /**
     * Projection for counter rows. assertCounts reads these five columns by position, so this
     * order matches its arguments: id, open actions, focused, overdue (duedate_count) and today.
     */
    private static final String[] COUNTS = {"_id", "actions_count", "focus_count", "duedate_count",
            "today_count"};

    /**
     * Shared by every helper; it reaches whichever provider is registered for the contract's
     * authority.
     */
    private ContentResolver resolver;
    /**
     * Local ids created in setUp. The project belongs to areaA, and areaB only ever holds single
     * actions.
     */
    private long areaA, areaB, project;

    @Before
    public void setUp() {
        // The check on the next line fails unless the projects table is empty when each test
        // starts.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The server's single-actions container arrives first and becomes container 1.
        assertEquals(1, insert(sync(FennozaContract.Projects.CONTENT_URI), "project_name", "single actions"));
        // Areas go in through plain URIs, so they count as local writes.
        areaA = insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Home");
        areaB = insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Work");
        // Garden is the one real project, and its actions feed the project counter row.
        project = insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Garden", "area_id", areaA);
    }

    @Test
    public void actionListsAndCounters() {
        // action() sends plain inserts. The titles are what the list assertions below compare, and
        // container 1 rows are single actions.
        long single = action("single", areaA, 1);
        long c1 = insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "@home");
        long c2 = insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "@phone");
        // Context links go in through sync URIs. Giving one action two contexts lets the IN filter
        // below check that the join returns it once, not twice.
        insert(sync(FennozaContract.Actions.buildContextsDirUri(String.valueOf(single))), "context_id", c1);
        insert(sync(FennozaContract.Actions.buildContextsDirUri(String.valueOf(single))), "context_id", c2);
        action("tomorrow", areaA, 1, "action_duedate", due(1));
        action("done", areaA, 1, "action_completed", 1);
        action("other area", areaB, 1);
        long user = insert(FennozaContract.DelegatedUsers.CONTENT_URI, "user_name", "Ann");
        action("delegated", areaB, 1, "action_delegate_user_id", user);
        // first and linked share linked_actions_group_id 7 and second has none. The next list
        // below holds first and linked but not second.
        action("first", areaA, project, "linked_actions_group_id", 7);
        action("second", areaA, project);
        action("linked", areaA, project, "linked_actions_group_id", 7);
        action("focused", areaA, project, "action_focus", 1);
        action("overdue", areaA, project, "action_duedate", due(-1));
        action("today", areaA, project, "action_duedate", due(0));
        action("later", areaA, project, "action_duedate", due(10));
        // A _delete flag of 1 marks the row without removing it, and the row must then appear in
        // no list and no counter.
        action("deleted", areaA, project, "_delete", 1);
        // Inserted through a sync URI so that action_updated_at keeps its value from ten days
        // back. It is completed but missing from the recently completed list, while done, given no
        // action_updated_at, is listed there.
        insert(sync(FennozaContract.Actions.CONTENT_URI), "action_title", "old done", "action_area_id", areaA,
                "action_container_id", project, "action_completed", 1, "action_updated_at", due(-10));

        // Focus holds the focused action plus the open ones due today or earlier. later, due in
        // ten days, is left out.
        assertTitles(FennozaContract.Actions.buildFocusActionsUri(), "focused", "overdue", "today");
        // Next leaves out tomorrow, delegated, second, later, done and deleted.
        assertTitles(FennozaContract.Actions.buildNextActionsUri(), "focused", "overdue", "today", "single", "other area",
                "first", "linked");
        assertTitles(FennozaContract.Actions.buildIncomingActionsUri(), "tomorrow");
        // Current is every open, undeleted action: of 14 rows, only done, old done and deleted are
        // missing.
        assertTitles(FennozaContract.Actions.buildCurrentActionsUri(), "single", "tomorrow", "other area",
                "delegated", "first", "second", "linked", "focused", "overdue", "today", "later");
        assertTitles(FennozaContract.Actions.buildCompletedActionsUri(), "done", "old done");
        assertTitles(FennozaContract.Actions.buildRecentlyCompleteActionsUri(), "done");
        // The filters ActionsListFragment adds: contexts, area, and the project of job 6.
        assertTitlesWhere(FennozaContract.Actions.buildNextActionsUri(),
                "context_id IN (?,?) AND actions.action_area_id=?", new String[]{"" + c1, "" + c2, "" + areaA}, "single");
        // Filtered by project, only old done remains, since done sits in container 1.
        assertTitlesWhere(FennozaContract.Actions.buildCompletedActionsUri(), "actions.action_container_id=?",
                new String[]{"" + project}, "old done");

        // Projects list leaves out container 1; each row counts open, undeleted actions.
        assertCounts(FennozaContract.Projects.buildContainersProjectsUri(), project, 7, 1, 1, 1);
        // The Garden row above counts first, second, linked, focused, overdue, today and later as
        // 7. It counts focused as the 1 focus, overdue as the 1 duedate_count and today as 1, and
        // leaves deleted out. Container 1 is the only row this URI returns, counting single,
        // tomorrow, other area and delegated as 4, without done.
        assertCounts(FennozaContract.Projects.buildSingleContainersProjectsUri(), 1, 4, 0, 0, 0);
        // Per-area single-container rows. areaA counts single and tomorrow and areaB counts other
        // area and delegated, so each is 2; done in areaA is not counted.
        assertCounts(FennozaContract.Areas.buildSingleContainerUri(String.valueOf(areaA)), areaA, 2, 0, 0, 0);
        assertCounts(FennozaContract.Areas.buildSingleContainerUri(String.valueOf(areaB)), areaB, 2, 0, 0, 0);
    }

    @Test
    public void localWritesAreDirtyAndPendingSyncAdapterWritesAreNot() {
        // Start from a finished state, so that any switch to PENDING_SYNC_CHANGES comes from the
        // next write.
        resetSyncState();
        long local = action("local", areaA, project);
        assertEquals(1, dirty(local));
        assertEquals(FennozaSyncStatusInfo.PENDING_SYNC_CHANGES, syncState());

        resetSyncState();
        // A sync-adapter insert and update leave _dirty at 0 and the stored state untouched.
        long remote = insert(sync(FennozaContract.Actions.CONTENT_URI), "action_title", "remote",
                "action_area_id", areaA);
        Uri uri = FennozaContract.Actions.buildUri(String.valueOf(remote));
        focus(sync(uri));
        assertEquals(0, dirty(remote));
        assertEquals(FennozaSyncStatusInfo.SYNC_FINISHED_WITHOUT_ERROR, syncState());
        // The same update through the plain URI marks the row dirty and moves the state to
        // pending.
        focus(uri);
        assertEquals(1, dirty(remote));
        assertEquals(FennozaSyncStatusInfo.PENDING_SYNC_CHANGES, syncState());
    }

    @Test
    public void completingRecurringActionAddsNextOccurrence() {
        // A fixed due date makes the next occurrence exact. With every w and unit 2, the check
        // below expects it 14 days later, computed from this same Calendar.
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.JANUARY, 5, 9, 30, 0);
        long id = action("water plants", areaA, project, "action_duedate",
                DateParseUtils.formatToPersistence(cal.getTime()), "action_recurring_every", "w",
                "action_recurring_unit", 2, "action_comments", "see note", "action_has_comments", 1);
        long c1 = insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "@garden");
        long c2 = insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "@home");
        insert(sync(FennozaContract.Actions.buildContextsDirUri(String.valueOf(id))), "context_id", c1);
        insert(sync(FennozaContract.Actions.buildContextsDirUri(String.valueOf(id))), "context_id", c2);
        // note_container_type Action and the action's id tie this single note to the row about to
        // be completed.
        insert(sync(FennozaContract.EvernoteNotes.CONTENT_URI), "note_guid", "g1",
                "note_container_type", "Action", "note_container_id", id);

        // What ActionsHelper.setActionCompleted writes when the checkbox is ticked.
        ContentValues done = new ContentValues();
        done.put("action_completed", 1);
        // Exactly one row is reported updated, even though completing it also produces a second
        // row.
        assertEquals(1, resolver.update(FennozaContract.Actions.buildUri(String.valueOf(id)), done, null, null));

        String[] cols = {"_id", "action_completed", "action_recurring_every", "action_recurring_unit",
                "action_duedate", "action_title"};
        // Sorted by _id, so the completed original comes first and the new occurrence, with the
        // higher id, comes second.
        Cursor c = resolver.query(FennozaContract.Actions.CONTENT_URI, cols, "action_title=?",
                new String[]{"water plants"}, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(id, c.getLong(0));
        assertEquals(1, c.getInt(1));
        // The completed original loses its recurrence: every becomes null and unit becomes 0.
        assertNull(c.getString(2));
        assertEquals(0, c.getInt(3));
        c.moveToNext();
        long next = c.getLong(0);
        // The new row is open and keeps w and 2.
        assertEquals(0, c.getInt(1));
        assertEquals("w", c.getString(2));
        assertEquals(2, c.getInt(3));
        // 2 units of w gave the original due date plus 14 days, at the same time of day.
        cal.add(Calendar.DAY_OF_MONTH, 14);
        assertEquals(DateParseUtils.formatToPersistence(cal.getTime()), c.getString(4));
        c.close();

        // Both contexts are copied onto the new occurrence.
        assertEquals(new HashSet<String>(Arrays.asList("@garden", "@home")),
                column(FennozaContract.Actions.buildContextsDirUri(String.valueOf(next)), "context_name"));
        // The set of every note's container id holds only the new id, so the single note now
        // points at the next occurrence and not the completed one.
        assertEquals(new HashSet<String>(Arrays.asList(String.valueOf(next))), column(
                FennozaContract.EvernoteNotes.CONTENT_URI, "note_container_id"));
        // Only the open occurrence is current, and its action_recurring column reads 1.
        assertTitles(FennozaContract.Actions.buildCurrentActionsUri(), "water plants");
        assertEquals(new HashSet<String>(Arrays.asList("1")),
                column(FennozaContract.Actions.buildCurrentActionsUri(), "action_recurring"));
    }

    @Test
    public void onlySyncAdapterDeletesRowsAndTheBaseUriWipesAll() {
        long id = action("keep", areaA, project);
        Uri uri = FennozaContract.Actions.buildUri(String.valueOf(id));
        // A delete through the plain URI must throw IllegalArgumentException and leave the row in
        // place.
        try {
            resolver.delete(uri, null, null);
            fail("local delete accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertTitles(FennozaContract.Actions.buildCurrentActionsUri(), "keep");
        // Through the sync URI the row goes, and the actions table, which held only this row, ends
        // up empty.
        assertEquals(1, resolver.delete(sync(uri), null, null));
        assertEquals(new HashSet<String>(), column(FennozaContract.Actions.CONTENT_URI, "action_title"));
        // As sign-out asks for it, whatever Uri object carries the base uri.
        assertEquals(1, resolver.delete(Uri.parse(FennozaContract.BASE_CONTENT_URI.toString()), null, null));
        // The base-URI delete reports a count of 1, yet the areas table, which held two rows, is
        // empty afterwards.
        assertEquals(new HashSet<String>(), column(FennozaContract.Areas.CONTENT_URI, "area_name"));
    }

    /**
     * Marks a URI as the sync adapter's, which changes how the provider handles dirty marking and
     * deletes.
     */
    private static Uri sync(Uri uri) {
        return FennozaContract.addCallerIsSyncAdapterParameter(uri);
    }

    /**
     * Takes key/value pairs and stores each value as its String.valueOf, so numbers arrive as
     * text; an odd count throws ArrayIndexOutOfBoundsException. The id is the second path segment
     * of the returned URI, so actions/5 gives 5.
     */
    private long insert(Uri uri, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return Long.parseLong(resolver.insert(uri, values).getPathSegments().get(1));
    }

    /**
     * Puts title, area and container ahead of the extra pairs. copyOf pads the array to 6 plus
     * more.length with nulls, and arraycopy then fills those slots.
     */
    private long action(String title, long area, long container, Object... more) {
        Object[] kv = Arrays.copyOf(new Object[]{"action_title", title, "action_area_id", area,
                "action_container_id", container}, 6 + more.length);
        System.arraycopy(more, 0, kv, 6, more.length);
        return insert(FennozaContract.Actions.CONTENT_URI, kv);
    }

    /** Midnight, local time, the given number of days from today, in the stored format. */
    private static String due(int days) {
        // Negative days give past dates: due(-1) is yesterday's midnight and due(0) is today's.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return DateParseUtils.formatToPersistence(cal.getTime());
    }

    /**
     * Collects the distinct values of one column, so duplicate rows collapse and an empty set
     * means no rows.
     */
    private Set<String> column(Uri uri, String name) {
        Set<String> values = new HashSet<String>();
        Cursor c = resolver.query(uri, new String[]{name}, null, null, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private void assertTitles(Uri uri, String... titles) {
        assertTitlesWhere(uri, null, null, titles);
    }

    /**
     * Queries with the full list projection, so each list URI must supply all of those columns.
     * The set comparison ignores order, and the count check catches duplicate rows the set would
     * hide, such as a join over two contexts.
     */
    private void assertTitlesWhere(Uri uri, String selection, String[] args, String... titles) {
        Cursor c = resolver.query(uri, ACTION_QUERY, selection, args, "action_position ASC");
        Set<String> found = new HashSet<String>();
        while (c.moveToNext()) {
            found.add(c.getString(c.getColumnIndex("action_title")));
        }
        assertEquals(uri.toString(), new HashSet<String>(Arrays.asList(titles)), found);
        assertEquals(uri + " repeats rows", titles.length, c.getCount());
        c.close();
    }

    /**
     * Expects exactly one row and compares its five columns as longs, in COUNTS order.
     */
    private void assertCounts(Uri uri, long id, int actions, int focus, int overdue, int today) {
        Cursor c = resolver.query(uri, COUNTS, null, null, null);
        assertEquals(uri.toString(), 1, c.getCount());
        c.moveToFirst();
        assertEquals(uri.toString(), Arrays.asList(id, (long) actions, (long) focus, (long) overdue, (long) today),
                Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)));
        c.close();
    }

    /**
     * Reads _dirty for one action and assumes the row exists; with no row, getInt fails.
     */
    private int dirty(long id) {
        Cursor c = resolver.query(FennozaContract.Actions.CONTENT_URI, new String[]{"_dirty"}, "_id=?",
                new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        int dirty = c.getInt(0);
        c.close();
        return dirty;
    }

    /**
     * commit writes synchronously, so the provider sees the reset value at its next write.
     */
    private void resetSyncState() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(FennozaSyncStatusInfo.STATE_CODE_PREFERENCE, FennozaSyncStatusInfo.SYNC_FINISHED_WITHOUT_ERROR)
                .commit();
    }

    private int syncState() {
        return FennozaSyncStatusInfo.getSyncState(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets action_focus to 1 and requires exactly one row to change.
     */
    private void focus(Uri uri) {
        ContentValues values = new ContentValues();
        values.put("action_focus", 1);
        assertEquals(1, resolver.update(uri, values, null, null));
    }
}
