/*
 * Robolectric tests drive the detail screens end to end, with no real device. Each test first
 * seeds the app's content provider through sync-adapter inserts, so the seeded rows start clean.
 * It then opens screens by resolving intents through the package manager, clicks, touches and
 * picks on their views, and reads rows back through the ContentResolver as bracketed lists to
 * check what was saved. The helpers share only the Robolectric application and its provider.
 * click, touch, pick, create, open and titles call idle() so loaders and posted work finish before
 * the next assertion. seed() has to run before open(), because each screen loads what the provider
 * holds when it starts.
 */
package com.fennoza.android.ui.phone;

import static com.fennoza.android.ui.MenuBaseActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fennoza.android.account.FennozaAccountManager;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.ui.SinglePaneBaseActivity;
import com.fennoza.android.ui.custom.widget.RecurrencePicker;
import com.fennoza.android.ui.fragments.ActionsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The detail screens opened by the intents the app sends (resolved through the manifest):
 * project detail, action detail with its pickers, new action and comments. A wide screen keeps
 * the menu items in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1024dp")
public class DetailScreensTest {

    @Test
    public void projectDetailListsItsActionsAndAddsToIt() {
        seed();
        // Project 2 is Garden, which the seed data puts in area Home.
        Intent view = new Intent(Intent.ACTION_VIEW, FennozaContract.Projects.buildUri("2")).putExtra("areaId", 0);
        SherlockFragmentActivity activity = open(view);
        assertEquals("Garden", activity.getSupportActionBar().getTitle());
        assertEquals("[Home]", activity.getSupportActionBar().getSubtitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 0 lists Garden's open action and page 1 its completed one, so the seeded Buy seeds
        // with action_completed 1 appears only on the second page.
        assertEquals("[Mow lawn]", titles(pager, 0));
        assertEquals("[Buy seeds]", titles(pager, 1));
        pager.setCurrentItem(0, false);
        ListView current = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        // A click on row 0 with a null view starts the action's detail screen. The started intent
        // is then opened as the system would open it.
        current.performItemClick(null, 0, 0);
        ActionDetailActivity detail = open(shadowOf(activity).getNextStartedActivity());
        assertEquals("Mow lawn", text(detail, R.id.action_detail_content));

        // menu_add is looked up in the decor view, because on this wide configuration it sits in
        // the action bar rather than in the activity's content.
        click(activity, R.id.menu_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        InsertActionActivity insert = open(add);
        // The new-action screen opened from the project comes prefilled with the project's area
        // and the project itself.
        assertEquals("Home", text(insert, R.id.action_detail_area));
        assertEquals("Garden", text(insert, R.id.action_detail_project));
    }

    @Test
    public void actionDetailSavesThePickersEditsOnDone() {
        seed();
        ActionDetailActivity activity = open(new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri("1")));
        assertEquals("Mow lawn", text(activity, R.id.action_detail_content));
        assertEquals("Home", text(activity, R.id.action_detail_area));
        assertEquals("Garden", text(activity, R.id.action_detail_project));
        // The context grid shows Phone, the one context the seed links to action 1.
        assertEquals("Phone", ((GridView) activity.findViewById(R.id.action_detail_context_list)).getAdapter().getItem(0).toString());

        pick(activity, R.id.action_detail_area, "fragment_edit_area", R.id.listareas, 1); // Work
        pick(activity, R.id.action_detail_project, "fragment_edit_project", R.id.listprojects, 1); // Report
        pick(activity, R.id.action_detail_delegate, "fragment_edit_users", R.id.listusers, 1); // Bob
        Dialog contexts = pick(activity, R.id.action_detail_context, "fragment_edit_contexts", R.id.listcontexts, 0); // Phone off
        ((ListView) contexts.findViewById(R.id.listcontexts)).performItemClick(null, 1, 0); // Office on
        // The contexts picker's choice is confirmed with OK. The area, project and delegate picks
        // above are saved from the item click alone, as the row checked at the end shows.
        contexts.findViewById(R.id.ok_btn).performClick();

        click(activity, R.id.action_detail_duedate);
        Dialog due = dialog(activity, "datePicker");
        ((DatePicker) due.findViewById(R.id.datePicker1)).updateDate(2030, 4, 17);
        // touch() sends a bare ACTION_UP to the recurring label before the recurrence picker
        // inside the dialog is set.
        touch(due.findViewById(R.id.recurringTextView));
        ((RecurrencePicker) due.findViewById(R.id.compatibilityRecurrencePicker1)).init("w", 2);
        due.findViewById(R.id.ok_btn).performClick();
        idle();
        // The due date field shows the date followed by the recurrence text.
        assertEquals("May 17 2030  (every 2 weeks)", text(activity, R.id.action_detail_duedate));

        ((EditText) activity.findViewById(R.id.action_detail_content)).setText("Mow the lawn");
        // Clicking the focus view switches action_focus from the seeded 0 to 1.
        activity.findViewById(R.id.action_detail_focus).performClick();
        click(activity, R.id.actionbar_done);
        assertTrue(activity.isFinishing());
        // Expected values: area 2 is Work, container 3 is Report and delegate 1 is Bob. Focus is 1
        // from the click above and completed stays 0. _dirty is 1 because the screen writes
        // without the sync-adapter parameter.
        assertEquals("[Mow the lawn, 2, 3, 1, 1, 0, w, 2, 1]", row(FennozaContract.Actions.buildUri("1"), "action_title",
                "action_area_id", "action_container_id", "action_delegate_user_id", "action_focus", "action_completed",
                "action_recurring_every", "action_recurring_unit", "actions._dirty"));
        // Only the start of the stored due date is checked, so whatever follows the seconds is not
        // pinned down.
        assertTrue(row(FennozaContract.Actions.buildUri("1"), "action_duedate").startsWith("[2030-05-17T00:00:00"));
        // After Phone is toggled off and Office on, only Office stays linked to action 1.
        assertEquals("[Office]", row(FennozaContract.Actions.buildContextsDirUri("1"), "context_name"));
    }

    @Test
    public void actionDetailSavesATitleOnlyEditOnDone() {
        seed();
        ActionDetailActivity activity = open(new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri("1")));
        ((EditText) activity.findViewById(R.id.action_detail_content)).setText("Mow the lawn");
        click(activity, R.id.actionbar_done);
        assertTrue(activity.isFinishing());
        // Changing only the title is still enough to mark the row dirty.
        assertEquals("[Mow the lawn, 1]", row(FennozaContract.Actions.buildUri("1"), "action_title", "actions._dirty"));
    }

    @Test
    public void actionDetailDeleteMarksItDeletedAndDiscardLeavesItUnchanged() {
        seed();
        Intent view = new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri("1"));
        ActionDetailActivity activity = open(view);
        ((EditText) activity.findViewById(R.id.action_detail_content)).setText("Mow the lawn");
        activity.findViewById(R.id.action_detail_focus).performClick();
        // menu_delete finishes the screen without saving. The edited title and focus are dropped,
        // and _delete stays 0.
        click(activity, R.id.menu_delete);
        assertTrue(activity.isFinishing());
        assertEquals("[Mow lawn, 0, 0]", row(view.getData(), "action_title", "action_focus", "actions._delete"));

        // Reopening the same intent loads the row exactly as the seed left it.
        activity = open(view);
        // The action_detail_delete view is what sets the row's _delete flag. idle() lets that work
        // finish before the check.
        activity.findViewById(R.id.action_detail_delete).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("[Mow lawn, 1]", row(view.getData(), "action_title", "actions._delete"));
    }

    @Test
    public void newActionSavesOnlyWithATitleAndAnArea() {
        seed();
        Intent insert = new Intent(Intent.ACTION_INSERT, FennozaContract.Actions.CONTENT_URI).putExtra("areaId", 2);
        InsertActionActivity activity = open(insert);
        assertEquals("Work", text(activity, R.id.action_detail_area));
        // Done with an empty title finishes without inserting anything, so only the three seeded
        // titles remain.
        click(activity, R.id.actionbar_done);
        assertTrue(activity.isFinishing());
        assertEquals("[Mow lawn, Buy seeds, Write report]", row(FennozaContract.Actions.CONTENT_URI, "action_title"));

        activity = open(insert);
        ((EditText) activity.findViewById(R.id.action_detail_content)).setText("Call Bob");
        activity.findViewById(R.id.action_detail_focus).performClick();
        // Pressing back saves the new action as well, as the row read back afterwards shows.
        activity.onBackPressed();
        // The new row gets id 4, after the three seeded actions. It has container 1 (Single
        // actions), since no project was chosen, and area 2 from the areaId extra.
        assertEquals("[Call Bob, 2, 1, 1, 1]", row(FennozaContract.Actions.buildUri("4"), "action_title", "action_area_id",
                "action_container_id", "action_focus", "actions._dirty"));
    }

    @Test
    public void newActionFromSingleActionsKeepsTheChosenArea() {
        seed();
        // Project 1 is the seeded Single actions container. The areaId extra of 2 picks Work.
        SherlockFragmentActivity project = open(new Intent(Intent.ACTION_VIEW, FennozaContract.Projects.buildUri("1")).putExtra("areaId", 2));
        click(project, R.id.menu_add);
        InsertActionActivity activity = open(shadowOf(project).getNextStartedActivity());
        assertEquals("Work", text(activity, R.id.action_detail_area));
        ((EditText) activity.findViewById(R.id.action_detail_content)).setText("Call Bob");
        click(activity, R.id.actionbar_done);
        // Area 2 chosen on the project screen carries through to the saved action, with container
        // 1.
        assertEquals("[Call Bob, 2, 1]", row(FennozaContract.Actions.buildUri("4"), "action_title", "action_area_id",
                "action_container_id"));
    }

    @Test
    public void pickersCreateDirtyRows() {
        seed();
        InsertActionActivity activity = open(new Intent(Intent.ACTION_INSERT, FennozaContract.Actions.CONTENT_URI).putExtra("areaId", 2));
        // Each create() call opens a picker, adds a new entry through the picker's own editor and
        // confirms it.
        create(activity, R.id.action_detail_area, "fragment_edit_area", R.id.new_area_button, R.id.edit_new_area, "Garage");
        create(activity, R.id.action_detail_project, "fragment_edit_project", R.id.new_project_button, R.id.edit_new_project, "Shed");
        create(activity, R.id.action_detail_delegate, "fragment_edit_users", R.id.new_user_button, R.id.edit_new_user, "Ann");
        Dialog contexts = create(activity, R.id.action_detail_context, "fragment_edit_contexts", R.id.new_context_button,
                R.id.edit_new_context, "Errands");
        contexts.findViewById(R.id.ok_btn).performClick();
        idle();
        // Seeded rows came in through sync inserts, so they have _dirty 0. Garage, created in the
        // picker, has _dirty 1.
        assertEquals("[Home, 0, Work, 0, Garage, 1]", row(FennozaContract.Areas.CONTENT_URI, "area_name", "_dirty"));
        // Four values per project row. Single actions has no area (null), Garden is in area 1,
        // Report in area 2, and the new Shed is dirty with area_id 2.
        assertEquals("[Single actions, 0, null, Garden, 0, 1, Report, 0, 2, Shed, 1, 2]",
                row(FennozaContract.Projects.CONTENT_URI, "project_name", "_dirty", "area_id"));
        assertEquals("[Bob, 0, Ann, 1]", row(FennozaContract.DelegatedUsers.CONTENT_URI, "user_name", "_dirty"));
        assertEquals("[Phone, 0, Office, 0, Errands, 1]", row(FennozaContract.Contexts.CONTENT_URI, "context_name", "_dirty"));
        // A new action starts with no contexts, so the created Errands is the grid's first item.
        assertEquals("Errands", ((GridView) activity.findViewById(R.id.action_detail_context_list)).getAdapter().getItem(0).toString());
    }

    @Test
    public void commentsShowWithTheTokenAndOfferEvernotesStore() {
        seed();
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("ana@example.com", FennozaAccountManager.ACCOUNT_TYPE);
        // The chosen_account preference, the registered account and its auth token together give
        // the comments screen tok123 for the chosen account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chosen_account", account.name).commit();
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, FennozaAccountManager.AUTHTOKEN_TYPE, "tok123");
        ContentValues comments = new ContentValues();
        comments.put("action_has_comments", 1);
        comments.put("action_comments", "<p>See <a href=\"https://www.tasks.example/files/7\" >plan</a></p>");
        // The update goes through the sync uri, so adding comments does not dirty action 1.
        app.getContentResolver().update(sync(FennozaContract.Actions.buildUri("1")), comments, null, null);
        // An Evernote note row is attached to action 1 as its container.
        insert(FennozaContract.EvernoteNotes.CONTENT_URI, "note_guid", "g1", "note_container_type", "Action", "note_container_id", 1);

        ActionDetailActivity detail = open(new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri("1")));
        assertEquals("View comments...", text(detail, R.id.action_detail_comments));
        detail.findViewById(R.id.action_detail_comments).performClick();
        CommentsDetailActivity activity = open(shadowOf(detail).getNextStartedActivity());
        assertEquals("Mow lawn", activity.getSupportActionBar().getTitle());
        WebView web = (WebView) activity.findViewById(R.id.action_detail_web_comments);
        // The loaded HTML is the stored comments with user_credentials=tok123 added as a query
        // parameter to the link.
        assertEquals("<p>See <a href=\"https://www.tasks.example/files/7?user_credentials=tok123\" >plan</a></p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        shadowOf(app).checkActivities(true); // a link no installed app opens stays unopened
        // A return of true means the WebView does not load the notes: link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "notes://plan/7"));
        idle(); // the action bar shows the item shown after the load
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.menu_evernote).isShown());
        click(activity, R.id.menu_evernote);
        // The market dialog is looked up in the detail fragment's child fragment manager, the same
        // place the picker dialogs are found.
        assertNotNull(activity.getFragment().getChildFragmentManager().findFragmentByTag("OpenInMarketDialogFragment"));
    }

    @Test
    public void actionListsShowFocusOnARecycledRowAndReloadWithNewArguments() {
        seed();
        SherlockFragmentActivity activity = open(new Intent(Intent.ACTION_VIEW, FennozaContract.Projects.buildUri("2")).putExtra("areaId", 0));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("[Buy seeds]", titles(pager, 1));
        ListView current = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        ListView completed = (ListView) pager.getChildAt(1).findViewById(android.R.id.list);
        // This builds the completed row first and passes it to the current list's adapter as the
        // row to recycle. The focus box hidden on that row must be shown again for the open
        // action.
        View row = completed.getAdapter().getView(0, null, completed); // Buy seeds, completed: no focus box
        assertEquals(View.VISIBLE, current.getAdapter().getView(0, row, current).findViewById(R.id.focus_ck).getVisibility());

        ActionsListFragment list = ActionsListFragment.newInstance(FennozaContract.Actions.buildCurrentActionsUri(), "", 0, 2, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        idle();
        // Reloading the list with the arguments of a completed-actions instance should make it
        // list completed actions instead.
        list.reloadFromArguments(ActionsListFragment.newInstance(FennozaContract.Actions.buildCompletedActionsUri(), "", 0, 2, null).getArguments());
        idle();
        // Column 1 of the list's cursor holds the action title, the same column titles() reads.
        assertEquals("Buy seeds", ((Cursor) list.getListAdapter().getItem(0)).getString(1));
    }

    @Test
    public void pickersKeepTheUsersChoicesAndLetGoOfTheirCursors() {
        seed();
        // The controller is kept here, rather than calling open(), so the activity can be
        // recreated below.
        ActivityController<ActionDetailActivity> controller = Robolectric.buildActivity(ActionDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, FennozaContract.Actions.buildUri("1"))).setup();
        idle();
        pick(controller.get(), R.id.action_detail_context, "fragment_edit_contexts", R.id.listcontexts, 1); // Office on
        controller.recreate(); // as on rotation
        idle();
        ActionDetailActivity activity = controller.get();
        Dialog contexts = dialog(activity, "fragment_edit_contexts");
        ListView list = (ListView) contexts.findViewById(R.id.listcontexts);
        // Office, checked before the recreation, is still checked in the restored picker, so the
        // pending choice survives it.
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.picker_selector_ck)).isChecked());
        contexts.findViewById(R.id.cancel_btn).performClick();
        idle();

        Dialog areas = pick(activity, R.id.action_detail_area, "fragment_edit_area", R.id.listareas, 1);
        // After an item click the area picker's adapter holds no cursor, so the picker no longer
        // keeps its cursor.
        assertNull(((CursorAdapter) ((ListView) areas.findViewById(R.id.listareas)).getAdapter()).getCursor());

        click(activity, R.id.action_detail_duedate);
        Dialog due = dialog(activity, "datePicker");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        String before = time.format(new Date());
        touch(due.findViewById(R.id.timeTextView)); // no time set yet: starts at the current time
        String shown = ((TextView) due.findViewById(R.id.timeTextView)).getText().toString();
        // Either of two readings of the clock is accepted, in case the minute changes between the
        // first reading and the touch.
        assertTrue(shown, shown.equals(before) || shown.equals(time.format(new Date())));
    }

    /**
     * Areas Home (1) and Work (2); single actions (1), projects Garden (2, Home) and Report (3, Work);
     * user Bob; contexts Phone (1) and Office (2); actions Mow lawn (1, Garden, Phone), Buy seeds
     * (completed, Garden) and Write report (single, Work).
     */
    static void seed() {
        // Ids follow insert order, and the tests depend on them. Areas are 1 and 2, projects 1 to
        // 3, and actions 1 to 3, which gives uris such as buildUri("1") and the area ids in the
        // expected rows.
        insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Home");
        insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Work");
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Single actions");
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Garden", "area_id", 1);
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Report", "area_id", 2);
        insert(FennozaContract.DelegatedUsers.CONTENT_URI, "user_name", "Bob");
        insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "Phone");
        insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "Office");
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Mow lawn", "action_area_id", 1, "action_container_id", 2);
        // Row 1 in the contexts directory of action 1 links Phone to Mow lawn.
        insert(FennozaContract.Actions.buildContextsDirUri("1"), "context_id", 1);
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Buy seeds", "action_area_id", 1, "action_container_id", 2,
                "action_completed", 1);
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Write report", "action_area_id", 2);
    }

    /** Inserts a row as the sync adapter does, so it is not dirty. */
    static void insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // pairs alternates column name and value. Each value is stored as its String.valueOf text,
        // so the number 1 goes in as "1". An odd count of arguments throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // The sync-adapter parameter makes the provider treat the insert as coming from sync,
        // which leaves _dirty at 0.
        RuntimeEnvironment.getApplication().getContentResolver().insert(sync(uri), v);
    }

    static Uri sync(Uri uri) {
        return FennozaContract.addCallerIsSyncAdapterParameter(uri);
    }

    /** Starts the activity the manifest resolves the intent to (by the provider's type of its uri), as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        // A copy is made so the activity still receives the intent exactly as the caller built it.
        Intent typed = new Intent(intent);
        // The type comes from the provider's answer for the uri, so intent filters that match on a
        // MIME type can resolve. setDataAndType is used because setType alone would clear the
        // data.
        if (intent.getData() != null) typed.setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication()));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(typed, 0);
        assertNotNull("no activity for " + intent, info);
        try {
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            // setup() takes the activity through create, start and resume with the original
            // intent. idle() then lets its loaders deliver.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class named in the manifest that cannot be loaded fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Opens a picker from the detail screen and clicks a row of its list; returns the dialog. */
    static Dialog pick(Activity activity, int field, String tag, int list, int position) {
        // click() opens the picker and idles, so its dialog fragment already exists when it is
        // looked up.
        click(activity, field);
        Dialog dialog = dialog(activity, tag);
        ((ListView) dialog.findViewById(list)).performItemClick(null, position, 0);
        idle();
        return dialog;
    }

    /** Opens a picker from the editor and creates a row named so through its editor; returns the dialog. */
    static Dialog create(Activity activity, int field, String tag, int newButton, int edit, String name) {
        click(activity, field);
        Dialog dialog = dialog(activity, tag);
        dialog.findViewById(newButton).performClick();
        ((EditText) dialog.findViewById(edit)).setText(name);
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
        return dialog;
    }

    static Dialog dialog(Activity activity, String tag) {
        // Dialogs are found in the single pane fragment's child fragment manager. A tag shown
        // anywhere else gives null, and the cast chain then fails.
        Fragment pane = ((SinglePaneBaseActivity) activity).getFragment();
        return ((DialogFragment) pane.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void touch(View view) {
        // MotionEvent.obtain(downTime 0, eventTime 0, ACTION_UP, x 0, y 0, metaState 0) gives a
        // single up event at the view's origin, with no down event before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The values of the given columns of the rows at the uri. */
    static String row(Uri uri, String... columns) {
        // The projection is exactly the requested columns, so index i of the cursor is columns[i].
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, null);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) for (int i = 0; i < columns.length; i++) values.add(c.getString(i));
        c.close();
        return values.toString();
    }

    /** Clicks a view of the activity's window, such as a menu item in the action bar. */
    static void click(Activity activity, int id) {
        // Searching the decor view rather than the content reaches action bar items too. The
        // assertion turns a missing id into a clear failure instead of a NullPointerException.
        View view = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        // Returns the text the view shows now, which after the idle() calls in the other helpers
        // reflects loaded data.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action titles listed on a pager page. */
    static String titles(ViewPager pager, int page) {
        // Jumps to the page without animation, then idles so the page's list has loaded before it
        // is read.
        pager.setCurrentItem(page, false);
        idle();
        // Reads the pager child at the same index as the page number.
        View view = pager.getChildAt(page);
        ListAdapter adapter = ((ListView) view.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // Each list item is read as a cursor positioned on its row, and column 1 is the title.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((Cursor) adapter.getItem(i)).getString(1));
        return titles.toString();
    }
}
