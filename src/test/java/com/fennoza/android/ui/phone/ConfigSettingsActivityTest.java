/*
 * Drives the settings activity through Robolectric, using the launcher test's account, seed and
 * idle helpers. Its one test walks the screen's actions in order on the same data. Refresh
 * requests a sync and swaps the refresh item to a progress view. Restore data empties the actions,
 * resets the server sync marker to -1 and requests another sync while staying signed in. Sign out
 * drops the auth token off the main thread, clears the data, makes the account unsyncable and
 * finishes. count reads how many rows a provider Uri returns.
 */
package com.fennoza.android.ui.phone;

import static com.fennoza.android.ui.MenuBaseActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoza.android.account.AccountUtils;
import com.fennoza.android.account.FennozaAccountManager;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The settings screen opened from the side menu: refresh with its progress, restore data and sign
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSettingsActivityTest {

    @Test
    public void refreshRestoreDataAndSignOut() {
        Application app = RuntimeEnvironment.getApplication();
        signIn();
        seed();
        ActivityController<ConfigSettingsActivity> controller = Robolectric.buildActivity(ConfigSettingsActivity.class).setup();
        ConfigSettingsActivity activity = controller.get();
        idle();
        // The screen shows the signed-in account's name.
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.config_account)).getText().toString());

        View decor = activity.getWindow().getDecorView();
        decor.findViewById(R.id.menu_refresh).performClick();
        // The refresh click's request is the first recorded one, so opening this screen did not
        // request a sync.
        assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, FennozaContract.CONTENT_AUTHORITY).syncRequests);
        idle();
        // While the requested sync runs, the refresh item is the progress action view.
        assertTrue(((ViewGroup) decor.findViewById(R.id.menu_refresh)).getChildAt(0) instanceof ProgressBar);

        activity.findViewById(R.id.config_restore_data).performClick();
        idle();
        assertEquals(0, count(FennozaContract.Actions.CONTENT_URI));
        assertEquals(-1, AccountUtils.getServerSyncMarker(app, ACCOUNT));
        // Restore's own sync request makes the second recorded one.
        assertEquals(2, ShadowContentResolver.getStatus(ACCOUNT, FennozaContract.CONTENT_AUTHORITY).syncRequests);
        assertTrue(AccountUtils.isAuthenticated(app));

        // Seeding again gives sign out data to remove, so the area count of 0 below means
        // something.
        seed();
        // A token is stored so that sign out's clearing of it can be checked.
        AccountManager.get(app).setAuthToken(ACCOUNT, FennozaAccountManager.AUTHTOKEN_TYPE, "tok123");
        activity.findViewById(R.id.config_sign_out).performClick();
        idle();
        // Polls up to 50 times at 100 ms until the token is gone.
        for (int i = 0; i < 50 && AccountManager.get(app).peekAuthToken(ACCOUNT, FennozaAccountManager.AUTHTOKEN_TYPE) != null; i++) {
            SystemClock.sleep(100); // the token is dropped off the main thread
            idle();
        }
        assertNull(AccountManager.get(app).peekAuthToken(ACCOUNT, FennozaAccountManager.AUTHTOKEN_TYPE));
        assertFalse(AccountUtils.isAuthenticated(app));
        assertEquals(0, count(FennozaContract.Areas.CONTENT_URI));
        // 0 marks the account as not syncable for the app's authority.
        assertEquals(0, android.content.ContentResolver.getIsSyncable(ACCOUNT, FennozaContract.CONTENT_AUTHORITY));
        assertTrue(activity.isFinishing());
    }

    static int count(android.net.Uri uri) {
        // A null projection and selection return every row of the Uri; the cursor is closed after
        // counting.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
