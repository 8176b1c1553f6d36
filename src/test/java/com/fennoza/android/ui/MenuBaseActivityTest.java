/*
 * Drives the launcher activity through Robolectric against the app's content provider and checks
 * what its screens list and start. Each test stores a signed-in account with signIn, and most also
 * fill the provider with seed's fixed rows. It then builds the activity with start or an
 * ActivityController and reads views back through pages, row, counters and projectRows. Loaders
 * and query handlers work on background threads, so every interaction is followed by idle; reading
 * views before it would see stale or empty adapters. Assertions such as navigation index 2, the
 * project Uri id 3 and areaId 2 depend on the row ids seed's insertion order produces.
 */
package com.fennoza.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoza.android.account.AuthenticatorActivity;
import com.fennoza.android.account.FennozaAccountManager;
import com.fennoza.android.account.SignInTest;
import com.fennoza.android.api.remote.FennozaAPI;
import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.model.RemoteAction;
import com.fennoza.android.api.remote.model.RemoteArea;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.syncadapter.FennozaSyncStatusInfo;
import com.fennoza.android.syncadapter.SyncService;
import com.fennoza.android.ui.fragments.ProjectsListFragment;
import com.fennoza.android.ui.phone.ConfigSettingsActivity;
import com.fennoza.android.utils.DateParseUtils;
import com.fennoza.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver.Status;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The launcher (MenuBaseActivity) as Android starts it: sign-in, the Do section's pages, the area
 * and context filters, ticking actions, the side menu with Review and Config, the sync footer and
 * the help pages. A wide screen keeps the "ifRoom" menu items in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1024dp")
public class MenuBaseActivityTest {

    /**
     * Serves both as the account name and as the stored chosen_account preference; the settings
     * test imports it statically.
     */
    public static final String EMAIL = "ana@example.com";
    /**
     * Built with the app's account type so the AccountManager shadow and ShadowContentResolver's
     * per-account sync status match the account the activity uses.
     */
    public static final Account ACCOUNT = new Account(EMAIL, FennozaAccountManager.ACCOUNT_TYPE);
    /**
     * The only password the stub server is started to accept, and the one typed into the sign-in
     * form.
     */
    private static final String PASSWORD = "right horse";

    /**
     * The app's start, as the README runs it: the launcher, signed out, opens sign-in against the
     * server stand-in; the main screen it then opens requests a sync, which runs once through
     * SyncService's adapter as Android's sync manager would run it; the Do section shows what came.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startSignsInSyncsOnceAndShowsTheDoSection() throws Exception {
        // The server is stopped in the finally block, so a failing assertion does not leave it
        // running for later tests.
        StubServer server = SignInTest.startServerFor(EMAIL, PASSWORD);
        try {
            FennozaAPI api = FennozaClient.getInstance();
            // A direct API sign-in gets a token for putting data on the server before the app ever
            // syncs.
            String token = api.authenticate(EMAIL, PASSWORD).getSingle_access_token();
            RemoteArea home = new RemoteArea();
            home.setName("Home");
            // The area's server id ties every remote action below to Home.
            String homeId = api.insert("areas", token, home).getId();
            String now = DateParseUtils.formatToPersistence(new Date());
            // Each pair is a title and a state: "next" sets the next flag, "completed" sets
            // completed, and "due" sets neither but gets a due date.
            for (String[] a : new String[][]{{"Call mum", "next"}, {"Pay bill", "due"}, {"Old task", "completed"}}) {
                RemoteAction action = new RemoteAction();
                action.setTitle(a[0]);
                action.setArea_id(homeId);
                action.setNext(a[1].equals("next"));
                action.setCompleted(a[1].equals("completed"));
                // All three actions carry the same update timestamp.
                action.setUpdated_at(now);
                if (a[1].equals("due")) {
                    // 86400000 ms is 24 hours, so the due date is tomorrow; the final assertion
                    // expects Pay bill under Incoming.
                    action.setDue_date(DateParseUtils.formatToPersistence(new Date(System.currentTimeMillis() + 86400000L)));
                }
                api.insert("actions", token, action);
            }

            // With no stored account the launcher starts AuthenticatorActivity and finishes
            // itself, so the test follows the intent it started instead of reading its views.
            MenuBaseActivity signedOut = Robolectric.buildActivity(MenuBaseActivity.class, launcher()).setup().get();
            Intent signInIntent = shadowOf(signedOut).getNextStartedActivity();
            assertEquals(AuthenticatorActivity.class.getName(), signInIntent.getComponent().getClassName());
            assertTrue(signedOut.isFinishing());
            // Built from the launcher's own intent so any extras it set reach the sign-in screen.
            AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class, signInIntent).setup().get();
            ((EditText) signIn.findViewById(R.id.email)).setText(EMAIL);
            ((EditText) signIn.findViewById(R.id.password)).setText(PASSWORD);
            signIn.findViewById(R.id.sign_in_button).performClick();
            // The click authenticates off the main thread; this polls at most 500 times at 10 ms
            // plus idle time until the sign-in screen finishes.
            for (int i = 0; i < 500 && !signIn.isFinishing(); i++) {
                Thread.sleep(10);
                idle();
            }
            // The intent sign-in starts on success is the main screen, built here as Android would
            // start it.
            MenuBaseActivity activity = Robolectric.buildActivity(MenuBaseActivity.class,
                    shadowOf(signIn).getNextStartedActivity()).setup().get();
            idle();

            // ShadowContentResolver records sync requests per account and authority; exactly one
            // means opening the main screen asked for a sync once.
            Status requested = ShadowContentResolver.getStatus(ACCOUNT, FennozaContract.CONTENT_AUTHORITY);
            assertEquals(1, requested.syncRequests);
            // Binding SyncService with the sync adapter action yields its binder, wrapped as the
            // ISyncAdapter interface Android's sync manager calls.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class)
                    .onBind(new Intent("android.content.SyncAdapter")));
            // The sync finishes asynchronously; onFinished counts the latch down so the test can
            // wait for it.
            final CountDownLatch finished = new CountDownLatch(1);
            // The adapter then sees the system uid as its caller, as when the sync manager calls
            // it.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            adapter.startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() {}
                public void onFinished(SyncResult result) {
                    finished.countDown();
                }
            }, FennozaContract.CONTENT_AUTHORITY, ACCOUNT, requested.syncExtras);
            // Fails if the sync has not reported finishing within 30 seconds.
            assertTrue(finished.await(30, TimeUnit.SECONDS));
            idle();

            // pages returns a TreeMap, so the titles print alphabetically whatever the pager
            // order.
            Map<String, List<String>> pages = pages(activity);
            System.out.println("Do section: " + pages);
            assertEquals("{Focus=[Call mum], Incoming=[Pay bill], Next=[Call mum], Recently completed=[Old task]}",
                    pages.toString());
            // Once a sync has finished, the footer shows the last sync time.
            assertTrue(((TextView) activity.findViewById(R.id.footerText)).getText().toString().startsWith("Last sync: "));
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
            idle();
            // NATIVE graphics mode makes drawing produce real pixels for this PNG.
            screenshot(activity, "launcher-do-section.png");
        } finally {
            server.stop();
        }
    }

    @Test
    public void areaNavigationAndContextFilterNarrowTheLists() {
        signIn();
        seed();
        ActivityController<MenuBaseActivity> first = Robolectric.buildActivity(MenuBaseActivity.class, launcher()).setup();
        MenuBaseActivity activity = first.get();
        assertEquals("[All Areas, Home, Work]", navigationNames(activity));
        // Index 2 is Work, after All Areas (0) and Home (1) in the list checked above.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        // Only Work's actions remain: Write report is open and Old task completed; both Home
        // actions drop out.
        assertEquals("{Focus=[], Incoming=[], Next=[Write report], Recently completed=[Old task]}", pages(activity).toString());
        // Driving the lifecycle to destroy shows whether the screen unregisters its content
        // observer.
        first.pause().stop().destroy();
        // The destroyed screen no longer watches the areas.
        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(FennozaContract.Areas.CONTENT_URI).size());
        activity = start(); // the next start keeps the chosen area
        assertEquals("{Focus=[], Incoming=[], Next=[Write report], Recently completed=[Old task]}", pages(activity).toString());

        // Back to All Areas first, so that only the context filter narrows the lists.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        activity.getWindow().getDecorView().findViewById(R.id.menu_filter).performClick();
        idle();
        Fragment doSection = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The context picker is a dialog fragment owned by the Do section's child fragment
        // manager, so it is looked up there by tag.
        DialogFragment picker = (DialogFragment) doSection.getChildFragmentManager().findFragmentByTag("fragment_edit_contexts");
        ListView contexts = (ListView) picker.getDialog().findViewById(R.id.listcontexts);
        assertEquals(3, contexts.getAdapter().getCount()); // All Contexts, Phone, Office
        // Position 1 is Phone, after All Contexts at 0.
        contexts.performItemClick(null, 1, 0);
        picker.getDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // After OK the picker's adapter no longer holds a cursor.
        assertNull(((CursorAdapter) contexts.getAdapter()).getCursor());
        assertEquals("Phone", ((TextView) activity.findViewById(R.id.filter_contexts)).getText().toString());
        // Only Call mum is linked to Phone (see seed), so every other page, Recently completed
        // included, empties.
        assertEquals("{Focus=[Call mum], Incoming=[], Next=[Call mum], Recently completed=[]}", pages(activity).toString());
    }

    @Test
    public void tickingFocusAndCompleteUpdatesThatAction() {
        signIn();
        seed();
        // 7 × 86400000 ms = 604800000 ms, a week ago, so the recurring action is already overdue.
        String weekAgo = DateParseUtils.formatToPersistence(new Date(System.currentTimeMillis() - 7 * 86400000L));
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Water plants", "action_area_id", 1,
                "action_duedate", weekAgo, "action_recurring_every", "w", "action_recurring_unit", 1);
        MenuBaseActivity activity = start();
        // Visits every page once so each page's list has loaded before rows are looked up.
        pages(activity);

        // row binds a fresh view through the page's adapter, so the click runs the adapter's own
        // checkbox handling.
        row(activity, "Next", "Write report").findViewById(R.id.focus_ck).performClick();
        idle();
        // column returns stored values as strings; "1" means the flag is set.
        assertEquals("1", column("Write report", "action_focus").get(0));
        // The row is fetched again after the refresh rather than reusing the view bound to the
        // earlier data.
        row(activity, "Next", "Write report").findViewById(R.id.complete_ck).performClick();
        idle();
        assertEquals("1", column("Write report", "action_completed").get(0));

        // Completing a recurring action keeps it, completed, and adds its next occurrence.
        row(activity, "Focus", "Water plants").findViewById(R.id.complete_ck).performClick();
        idle();
        // The title now matches two rows; the query has no sort order, hence the sort before
        // comparing.
        List<String> completed = column("Water plants", "action_completed");
        Collections.sort(completed);
        assertEquals("[0, 1]", completed.toString());
    }

    @Test
    public void sideMenuOpensReviewAndConfig() {
        signIn();
        seed();
        MenuBaseActivity activity = start();
        View menu = activity.findViewById(R.id.menu_frame);
        assertFalse(menu.isShown());
        // The home item toggles the side menu.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(menu.isShown());

        ListView sections = (ListView) menu.findViewById(android.R.id.list);
        sections.performItemClick(null, 1, 0); // Review
        idle();
        // Choosing a section closes the menu.
        assertFalse(menu.isShown());
        ProjectsListFragment review = (ProjectsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View single = review.getView().findViewById(R.id.singleContainerViewId);
        // Order is title, actions, focus, overdue, today; the 2 and 1 fit Home's open single
        // actions Call mum and Pay bill, one of them in focus.
        assertEquals("[single actions, 2, 1, \u00b7, \u00b7]", counters(single));
        // Garden has no actions; Report counts Write report.
        assertEquals("[[Garden, 0, 0, 0, 0], [Report, 1, 0, 0, 0]]", projectRows(review));

        activity.getSupportActionBar().setSelectedNavigationItem(2); // Work
        idle();
        // Under Work no open single action remains, since Old task is completed.
        assertEquals("[single actions, 0, \u00b7, \u00b7, \u00b7]", counters(single));
        assertEquals("[[Report, 1, 0, 0, 0]]", projectRows(review));

        // With the Work filter, row 0 is Report; its intent carries project id 3 and area id 2.
        review.getListView().performItemClick(null, 0, 0);
        Intent project = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, project.getAction());
        assertEquals(FennozaContract.Projects.buildUri("3"), project.getData());
        assertEquals(2, project.getIntExtra("areaId", 0));

        // Position 3 is Config.
        sections.performItemClick(null, 3, 0); // Config
        assertEquals(ConfigSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewKeepsTheSingleActionsCountersOnRotation() {
        signIn();
        seed();
        ActivityController<MenuBaseActivity> c = Robolectric.buildActivity(MenuBaseActivity.class, launcher()).setup();
        idle();
        ((ListView) c.get().findViewById(R.id.menu_frame).findViewById(android.R.id.list)).performItemClick(null, 1, 0); // Review
        idle();
        // recreate destroys the activity and builds a new one from its saved state.
        c.recreate(); // as on rotation
        idle();
        // Read from c.get(), because recreate replaced the activity instance.
        View single = c.get().findViewById(R.id.singleContainerViewId);
        assertEquals("[single actions, 2, 1, \u00b7, \u00b7]", counters(single));
    }

    @Test
    public void footerShowsTheSyncState() {
        signIn();
        MenuBaseActivity activity = start();
        TextView footer = (TextView) activity.findViewById(R.id.footerText);
        // Text shown before any sync status has been reported.
        assertEquals("Not synchronized yet", footer.getText().toString());

        Application app = RuntimeEnvironment.getApplication();
        // These notifications reach the activity only once idle has run the main looper.
        FennozaSyncStatusInfo.notifyStartsSync(app);
        idle();
        assertEquals("Synchronizing…", footer.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerRefresh).getVisibility());
        FennozaSyncStatusInfo.notifyFinishSync(app, "Synchronized at 10:00");
        idle();
        assertEquals("Synchronized at 10:00", footer.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.footerRefresh).getVisibility());
        // A failed sync shows as a toast, while the footer keeps the last successful text.
        FennozaSyncStatusInfo.notifyFinishSyncWithError(app, new APIException("Server not available"));
        idle();
        assertEquals("Server not available", ShadowToast.getTextOfLatestToast());
        assertEquals("Synchronized at 10:00", footer.getText().toString());

        activity.findViewById(R.id.footerImage).performClick();
        // Opening the screen requested one sync, so the footer image's click makes the second.
        assertEquals(2, ShadowContentResolver.getStatus(ACCOUNT, FennozaContract.CONTENT_AUTHORITY).syncRequests);
    }

    @Test
    public void helpAndCommunityOpenTheirPages() {
        signIn();
        MenuBaseActivity activity = start();
        // Each item starts an ACTION_VIEW intent for a web page rather than an activity of the
        // app.
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.fennoza.com/tour", help.getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_community);
        assertEquals("https://www.fennoza.com/community", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    static Intent launcher() {
        // An explicit class plus MAIN and LAUNCHER builds the activity as if it were started from
        // the home screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MenuBaseActivity.class.getName());
    }

    static MenuBaseActivity start() {
        // setup runs create, start and resume; idle then lets the loaders fill the lists.
        MenuBaseActivity activity = Robolectric.buildActivity(MenuBaseActivity.class, launcher()).setup().get();
        idle();
        return activity;
    }

    /** Signed in as the launcher sees it: the chosen account stored and known to AccountManager. */
    public static void signIn() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chosen_account", EMAIL).commit();
        // No auth token is set here; the account only has to exist.
        shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
    }

    public static long insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // Keys and values alternate; each value is stored as its string form (1 becomes "1"), and
        // an odd count runs past the array's end.
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // The new row id is the last path segment of the Uri the provider returns.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    /** Areas Home (1) and Work (2); single actions (1), projects Garden (2, Home) and Report (3, Work). */
    public static void seed() {
        insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Home");
        insert(FennozaContract.Areas.CONTENT_URI, "area_name", "Work");
        // The first project is the single-actions container, shown in Review as the "single
        // actions" row.
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "SingleActionContainer");
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Garden", "area_id", 1);
        insert(FennozaContract.Projects.CONTENT_URI, "project_name", "Report", "area_id", 2);
        // Context ids are kept for the link made below.
        long phone = insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "Phone");
        insert(FennozaContract.Contexts.CONTENT_URI, "context_name", "Office");
        long call = insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Call mum", "action_focus", 1, "action_area_id", 1);
        // Links Call mum to Phone through the action's contexts Uri, marked with the
        // caller-is-sync-adapter parameter.
        insert(FennozaContract.addCallerIsSyncAdapterParameter(FennozaContract.Actions.buildContextsDirUri(String.valueOf(call))), "context_id", phone);
        // Container 3 is the Report project.
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Write report", "action_area_id", 2, "action_container_id", 3);
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Pay bill", "action_area_id", 1,
                "action_duedate", DateParseUtils.formatToPersistence(new Date(System.currentTimeMillis() + 86400000L)));
        insert(FennozaContract.Actions.CONTENT_URI, "action_title", "Old task", "action_area_id", 2, "action_completed", 1);
    }

    /**
     * Runs the main looper until it and the loaders' and query handlers' background threads have
     * been quiet for a few rounds.
     */
    public static void idle() {
        // Stops after 12 quiet rounds in a row, or after 1000 rounds at most, so a busy thread
        // cannot hang the test.
        for (int quiet = 0, round = 0; quiet < 12 && round < 1000; round++) {
            // Checked before idle() drains the queue, or pending work would never count as busy.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Workers are recognised by name prefix; only RUNNABLE ones count, so blocked or
                // waiting threads count as quiet.
                boolean worker = t.getName().startsWith("ModernAsyncTask") || t.getName().startsWith("AsyncQueryWorker")
                        || t.getName().startsWith("AsyncTask");
                busy |= worker && t.getState() == Thread.State.RUNNABLE;
            }
            // Any busy round restarts the quiet count from zero.
            quiet = busy ? 0 : quiet + 1;
            // An interruption is rethrown unchecked so the helper stays free of checked
            // exceptions.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<String> column(String title, String column) {
        // All rows with that exact title, unordered; the list is empty if none match.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FennozaContract.Actions.CONTENT_URI,
                new String[]{column}, "action_title=?", new String[]{title}, null);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    static String navigationNames(MenuBaseActivity activity) {
        List<String> names = new ArrayList<String>();
        // Lists the entries the activity offers in the action bar's navigation list.
        for (int i = 0; i < activity.arrayAdapter.getCount(); i++) names.add(activity.arrayAdapter.getItem(i).toString());
        return names.toString();
    }

    /** Each Do page's title and the action titles it lists, swiping through the pager. */
    static Map<String, List<String>> pages(MenuBaseActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Map<String, List<String>> pages = new TreeMap<String, List<String>>();
        // Each page is selected without animation and idled so its list loads; the pager's
        // children at that moment, neighbours included, are all read.
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p, false);
            idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                String title = ((TextView) page.findViewById(R.id.header_title)).getText().toString();
                ListAdapter adapter = ((ListView) page.findViewById(android.R.id.list)).getAdapter();
                List<String> titles = new ArrayList<String>();
                // Column 1 of each row's cursor is the action title; a page with no adapter yet
                // gives an empty list.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(((Cursor) adapter.getItem(i)).getString(1));
                if (title.length() > 0) pages.put(title, titles); // pages not yet started have no title
            }
        }
        return pages;
    }

    /** A row view of the given Do page, bound by its adapter, for the action with that title. */
    static View row(MenuBaseActivity activity, String page, String action) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // An unknown page name gives -1, which ViewPager clamps to the first page; the title check
        // below then finds no match.
        pager.setCurrentItem(Arrays.asList("Focus", "Next", "Incoming", "Recently completed").indexOf(page), false);
        idle();
        for (int c = 0; c < pager.getChildCount(); c++) {
            View p = pager.getChildAt(c);
            ListView list = (ListView) p.findViewById(android.R.id.list);
            // Neighbouring pages are children too, so the page is matched by its header title.
            if (!((TextView) p.findViewById(R.id.header_title)).getText().toString().equals(page)) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build and bind a fresh view, not attached
                // to the list.
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row.findViewById(R.id.textViewActionTitle)).getText().toString().equals(action)) return row;
            }
        }
        // An AssertionError fails the test with the missing action and page named.
        throw new AssertionError(action + " not in " + page);
    }

    static String counters(View row) {
        List<String> texts = new ArrayList<String>();
        // The five text views in the order title, actions, focus, overdue and today; each text is
        // trimmed before comparing.
        for (int id : new int[]{R.id.textViewProjectTitle, R.id.textViewActionsCounter, R.id.textViewFocusCounter,
                R.id.textViewOverDueCounter, R.id.textViewTodayCounter}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString().trim());
        }
        return texts.toString();
    }

    static String projectRows(ProjectsListFragment review) {
        ListView list = review.getListView();
        List<String> rows = new ArrayList<String>();
        // Each project row is bound fresh through the adapter and read with counters.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(counters(list.getAdapter().getView(i, null, list)));
        return rows.toString();
    }

    /** Saves what the activity shows as a PNG under target/. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        FileOutputStream out = new FileOutputStream(new File("target", name));
        // PNG is lossless, so the quality value does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
