/*
 * Runs the app's sync adapter end to end under Robolectric. Each test seeds the StubServer through
 * FennozaAPI, stores the account with a valid token, and calls sync(). sync() finds the service
 * from the manifest, checks its sync-adapter metadata, binds it and waits for onFinished. Results
 * are read back from the provider and the SyncResult, from the stored sync marker and status, and
 * from server.requests and server.clientErrors, the server's record of calls. The fields hold the
 * server's ids for the seeded rows, and local() turns each one into the local _id the sync
 * assigned.
 */
package com.fennoza.android.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.account.FennozaAccountManager;
import com.fennoza.android.account.SignInTest;
import com.fennoza.android.api.remote.FennozaAPI;
import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.model.RemoteAction;
import com.fennoza.android.api.remote.model.RemoteArea;
import com.fennoza.android.api.remote.model.RemoteContext;
import com.fennoza.android.api.remote.model.RemoteDelegatedUser;
import com.fennoza.android.api.remote.model.RemoteEvernoteNote;
import com.fennoza.android.api.remote.model.RemoteItem;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteProject;
import com.fennoza.android.api.remote.model.RemoteUserChanges;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.android.data.FennozaContract.Actions;
import com.fennoza.android.data.FennozaContract.Areas;
import com.fennoza.android.data.FennozaContract.Contexts;
import com.fennoza.android.data.FennozaContract.DelegatedUsers;
import com.fennoza.android.data.FennozaContract.EvernoteNotes;
import com.fennoza.android.data.FennozaContract.Items;
import com.fennoza.android.data.FennozaContract.Projects;
import com.fennoza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Syncs run as Android runs them, through the adapter binder of the service the manifest declares
 * for the sync adapter intent, against the server
 * stand-in. Another client's calls (FennozaClient) fill and change the server's side.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "right horse";
    private static final String AUTHORITY = FennozaContract.CONTENT_AUTHORITY;
    /**
     * XML namespace of the android: attributes read from the sync-adapter metadata.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private StubServer server;
    private Application app;
    /**
     * The account the adapter is asked to sync; setUp adds it to AccountManager.
     */
    private Account account = new Account(EMAIL, FennozaAccountManager.ACCOUNT_TYPE);
    private FennozaAPI api;
    private String token;
    /**
     * Server-side ids of the seeded rows, filled in setUp and matched against _remote_id locally.
     */
    private String phone, bob, work, launch, call, stamps, idea;

    @Before
    public void seedServerAndSignIn() throws Exception {
        // Starts the server with this user able to sign in. The token is the single-access token
        // the API calls below need.
        server = SignInTest.startServerFor(EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        api = FennozaClient.getInstance();
        token = api.authenticate(EMAIL, PASSWORD).getSingle_access_token();

        RemoteContext context = new RemoteContext();
        context.setName("Phone");
        phone = insert("contexts", context);
        RemoteDelegatedUser user = new RemoteDelegatedUser();
        user.setName("Bob");
        bob = insert("delegated_users", user);
        RemoteArea area = new RemoteArea();
        area.setName("Work");
        // Order matters: the area's id goes into the project, the project's into an action, and
        // that action's into the note.
        work = insert("areas", area);
        RemoteProject project = new RemoteProject();
        project.setName("Launch");
        project.setArea_id(work);
        launch = insert("projects", project);
        RemoteAction action = new RemoteAction();
        action.setTitle("Call Bob");
        action.setArea_id(work);
        action.setContainer_id(launch);
        action.setDelegated_user_id(bob);
        action.setComments("<p>dates</p>");
        // The context is reused with its server id, so the action refers to the existing Phone
        // context.
        context.setId(phone);
        action.setContexts(Collections.singletonList(context));
        call = insert("actions", action);
        action = new RemoteAction();
        action.setTitle("Buy stamps");
        action.setArea_id(work);
        // No container is set, and after the first sync this action sits in local container 1.
        stamps = insert("actions", action);
        RemoteItem item = new RemoteItem();
        item.setTitle("Idea");
        item.setCollected_at("2026-12-01T10:00:00+00:00");
        idea = insert("items", item);
        RemoteEvernoteNote note = new RemoteEvernoteNote();
        note.setTitle("Minutes");
        note.setContainer_type("Action");
        note.setContainer_id(call);
        insert("evernote_notes", note);

        // As sign-in leaves it.
        AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
        // A cached token under AUTHTOKEN_TYPE lets the adapter reach the server without a fresh
        // sign-in. The last test replaces it to force an auth failure.
        AccountManager.get(app).setAuthToken(account, FennozaAccountManager.AUTHTOKEN_TYPE, token);
    }

    @After
    public void stopServer() {
        // Stops the server that setUp started for this test.
        server.stop();
    }

    private String insert(String kind, RemoteModel model) throws Exception {
        return api.insert(kind, token, model).getId();
    }

    /**
     * Follows the system's path to the adapter: resolve the service that answers the sync-adapter
     * intent, read its metadata XML, bind it, and call startSync on the binder. get(0) takes the
     * first matching service. The method returns once onFinished hands over a SyncResult, and
     * fails if that takes more than 30 seconds.
     */
    private SyncResult sync(Bundle extras) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
        // Skips to the first start tag, the root element that carries contentAuthority and
        // accountType.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals(AUTHORITY, xml.getAttributeValue(ANDROID, "contentAuthority"));
        assertEquals(account.type, xml.getAttributeValue(ANDROID, "accountType"));
        // setupService creates the service class named in the manifest, and onBind returns the
        // binder the system would receive.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(
                Class.forName(info.serviceInfo.name).asSubclass(Service.class)).onBind(intent));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        // Makes the binder call appear to come from the system process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {}
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, AUTHORITY, account, extras);
        // The latch opens only when onFinished runs, so the test never reads state mid-sync.
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        // Runs work posted to the main looper during the sync before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Returns the first row's value of one column, or null when no row matches.
     */
    private String value(Uri uri, String column, String selection, String... args) {
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int count(Uri uri, String selection, String... args) {
        // A null projection is enough, since only the row count is used.
        Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Maps a server id to its local _id, or null if no local row carries it.
     */
    private String local(Uri uri, String remoteId) {
        return value(uri, "_id", "_remote_id=?", remoteId);
    }

    private void assertSyncedWithoutError(SyncResult result) throws Exception {
        assertFalse(result.hasError());
        // A clean sync leaves the stored marker equal to the server's current usn, the state
        // finished, and a message starting with Last sync.
        assertEquals(api.getAllChanges(token, true).getUsn(), AccountUtils.getServerSyncMarker(app, account));
        assertEquals(FennozaSyncStatusInfo.SYNC_FINISHED_WITHOUT_ERROR, FennozaSyncStatusInfo.getSyncState(app));
        assertTrue(FennozaSyncStatusInfo.getLastSyncMessage(app).startsWith("Last sync: "));
    }

    @Test
    public void firstSyncFillsLocalTables() throws Exception {
        // No sync has run yet, so the message is the nosyncyet string.
        assertEquals(app.getString(R.string.nosyncyet), FennozaSyncStatusInfo.getLastSyncMessage(app));
        assertSyncedWithoutError(sync(new Bundle()));

        assertEquals(1, AccountUtils.getLogUserId(app));
        assertEquals("Phone", value(Contexts.CONTENT_URI, "context_name", "_remote_id=?", phone));
        assertEquals("Bob", value(DelegatedUsers.CONTENT_URI, "user_name", "_remote_id=?", bob));
        assertEquals("Idea", value(Items.CONTENT_URI, "item_title", "_remote_id=?", idea));
        // The server's single-action container maps to local id 1.
        String singleContainer = api.getAllChanges(token, true).getSingle_action_container().getId();
        assertEquals("1", local(Projects.CONTENT_URI, singleContainer));
        // References arrive as server ids and are stored as local ids: the project's area_id is
        // the local id of the Work area.
        assertEquals(local(Areas.CONTENT_URI, work), value(Projects.CONTENT_URI, "area_id", "_remote_id=?", launch));

        String callId = local(Actions.CONTENT_URI, call);
        assertEquals(local(Projects.CONTENT_URI, launch), value(Actions.CONTENT_URI, "action_container_id", "_id=?", callId));
        assertEquals(local(DelegatedUsers.CONTENT_URI, bob), value(Actions.CONTENT_URI, "action_delegate_user_id", "_id=?", callId));
        // Context links arrive inside the action and show up in its contexts subdirectory.
        assertEquals("Phone", value(Actions.buildContextsDirUri(callId), "context_name", null));
        assertEquals("<p>dates</p>", value(Actions.CONTENT_URI, "action_comments", "_id=?", callId));
        // Non-empty comments also set action_has_comments to 1.
        assertEquals("1", value(Actions.CONTENT_URI, "action_has_comments", "_id=?", callId));
        assertEquals(callId, value(EvernoteNotes.CONTENT_URI, "note_container_id", "note_title=?", "Minutes"));
        // stamps came with no container and was put in container 1.
        assertEquals("1", value(Actions.CONTENT_URI, "action_container_id", "_remote_id=?", stamps));
        // Comments must be fetched after the full changes fetch. indexOf finds the first time each
        // request line appears, and a missing comments request gives -1, which fails the check.
        assertTrue(server.requests.indexOf("GET /actions/comments_for") > server.requests.indexOf("GET /changes/full.json"));
    }

    @Test
    public void localInsertsEditsAndDeletesGoUpAndComeBackClean() throws Exception {
        // The first sync gives every seeded row a local copy, so the edits below refer to known
        // rows.
        sync(new Bundle());
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("context_name", "Errands");
        // The last path segment of the returned URI is the new local id.
        String errands = resolver.insert(Contexts.CONTENT_URI, values).getLastPathSegment();
        values = new ContentValues();
        values.put("action_title", "Post letter");
        values.put("action_area_id", local(Areas.CONTENT_URI, work));
        String letter = resolver.insert(Actions.CONTENT_URI, values).getLastPathSegment();
        values = new ContentValues();
        values.put("context_id", errands);
        // The link goes in through a sync URI, while the action itself is dirty from its plain
        // insert.
        resolver.insert(FennozaContract.addCallerIsSyncAdapterParameter(Actions.buildContextsDirUri(letter)), values);
        values = new ContentValues();
        values.put("action_title", "Buy stamps and envelopes");
        resolver.update(Actions.buildUri(local(Actions.CONTENT_URI, stamps)), values, null, null);
        values = new ContentValues();
        values.put("_delete", 1);
        // Deletion is a _delete flag set by a plain update, since plain-URI deletes are refused.
        resolver.update(Actions.buildUri(local(Actions.CONTENT_URI, call)), values, null, null);
        assertEquals(FennozaSyncStatusInfo.PENDING_SYNC_CHANGES, FennozaSyncStatusInfo.getSyncState(app));

        // This sync sends the edits. The server ends up with the renamed stamps and the new
        // letter, without call. The letter's context holds the server id Errands received, so the
        // context had an id before the action referring to it was sent.
        assertFalse(sync(new Bundle()).hasError());
        RemoteUserChanges onServer = api.getAllChanges(token, true);
        assertEquals(2, onServer.getActions().size());
        for (RemoteAction action : onServer.getActions()) {
            assertTrue(Arrays.asList("Buy stamps and envelopes", "Post letter").contains(action.getTitle()));
            if (action.getTitle().equals("Post letter")) {
                assertEquals(value(Contexts.CONTENT_URI, "_remote_id", "_id=?", errands), action.getContexts().get(0).getId());
            }
        }
        // The letter keeps the server id it was given.
        assertNotNull(value(Actions.CONTENT_URI, "_remote_id", "_id=?", letter));

        // A third sync must finish clean with the marker at the server's usn. Afterwards no row is
        // dirty or flagged, call is gone locally as well, and the letter's context link survives.
        assertSyncedWithoutError(sync(new Bundle()));
        assertEquals(0, count(Actions.CONTENT_URI, "_dirty=1 OR _delete=1"));
        assertEquals(0, count(Contexts.CONTENT_URI, "_dirty=1"));
        assertEquals(2, count(Actions.CONTENT_URI, null));
        assertEquals("Errands", value(Actions.buildContextsDirUri(letter), "context_name", null));
    }

    @Test
    public void serverDeleteGoesAwayLocallyAndNothingNewKeepsTheMarker() throws Exception {
        sync(new Bundle());
        // Changes made as another client: idea is deleted, and stamps is renamed and moved into
        // Launch.
        api.delete("items", idea, token);
        RemoteAction renamed = new RemoteAction();
        renamed.setTitle("Buy ten stamps");
        renamed.setArea_id(work);
        renamed.setContainer_id(launch);
        api.update("actions", stamps, token, renamed);
        assertSyncedWithoutError(sync(new Bundle()));
        assertEquals(0, count(Items.CONTENT_URI, null));
        assertEquals(1, count(Actions.CONTENT_URI, "_remote_id=?", call));
        // The container move arrives as Launch's local id.
        assertEquals(local(Projects.CONTENT_URI, launch), value(Actions.CONTENT_URI, "action_container_id", "action_title=?", "Buy ten stamps"));

        // With nothing new on the server, a further sync makes a single GET /changes request and
        // leaves the marker as it was.
        int marker = AccountUtils.getServerSyncMarker(app, account);
        int before = server.requests.size();
        SyncResult result = sync(new Bundle());
        assertEquals(Collections.singletonList("GET /changes"), server.requests.subList(before, server.requests.size()));
        assertSyncedWithoutError(result);
        assertEquals(marker, AccountUtils.getServerSyncMarker(app, account));
    }

    @Test
    public void refreshChecksExternalSystemsBeforeTheSync() throws Exception {
        // Authenticates the account with no activity, then lets the main looper run whatever that
        // posted.
        AccountUtils.tryAuthenticateWithErrorNotification(app, null, account);
        shadowOf(Looper.getMainLooper()).idle();
        // triggerRefresh requests a sync, and the shadow records its extras, which are then passed
        // to the adapter the way the system would pass them.
        AccountUtils.triggerRefresh(app);
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;

        assertSyncedWithoutError(sync(extras));
        // Right after check_external come exactly two external_systems_synchronized polls and then
        // the full fetch, so check + 1 through check + 3 are those three requests.
        int check = server.requests.indexOf("GET /changes/check_external");
        assertEquals(Arrays.asList("GET /changes/external_systems_synchronized",
                "GET /changes/external_systems_synchronized", "GET /changes/full.json"),
                server.requests.subList(check + 1, check + 4));
    }

    @Test
    public void serverErrorsAreReportedAndARefusedTokenEndsInAuthError() throws Exception {
        // Two local items are queued before the sync, and the second already carries a remote id.
        ContentValues values = new ContentValues();
        values.put("item_title", "Sent before the error");
        values.put("item_collected_at", "2026-12-02T09:00:00+00:00");
        app.getContentResolver().insert(Items.CONTENT_URI, values);
        values = new ContentValues();
        values.put("_remote_id", "999");
        values.put("item_title", "Gone elsewhere");
        values.put("item_collected_at", "2026-12-02T10:00:00+00:00");
        app.getContentResolver().insert(Items.CONTENT_URI, values);
        // The sync ends with one I/O exception counted, a soft-error state, and one client error
        // record sent to the server. That record carries user_id 1 and the error code checked
        // below.
        SyncResult result = sync(new Bundle());
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(FennozaSyncStatusInfo.SYNC_FINISHED_WITH_SOFT_ERROR, FennozaSyncStatusInfo.getSyncState(app));
        assertEquals("8300000", server.clientErrors.get(0).get("error_code"));
        assertEquals("1", server.clientErrors.get(0).get("user_id"));
        // The item the server took before the error keeps its remote id, so it is not sent again.
        assertNotNull(value(Items.CONTENT_URI, "_remote_id", "item_title=? AND _dirty=0", "Sent before the error"));

        // With a token the server never issued, the sync counts one auth exception and keeps the
        // soft-error state and the marker. It adds no client error record, and the message stays
        // at nosyncyet because no sync has succeeded in this test.
        AccountManager.get(app).setAuthToken(account, FennozaAccountManager.AUTHTOKEN_TYPE, "never issued");
        int marker = AccountUtils.getServerSyncMarker(app, account);
        result = sync(new Bundle());
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals(FennozaSyncStatusInfo.SYNC_FINISHED_WITH_SOFT_ERROR, FennozaSyncStatusInfo.getSyncState(app));
        assertEquals(app.getString(R.string.nosyncyet), FennozaSyncStatusInfo.getLastSyncMessage(app));
        assertEquals(marker, AccountUtils.getServerSyncMarker(app, account));
        assertEquals(1, server.clientErrors.size());
    }
}
