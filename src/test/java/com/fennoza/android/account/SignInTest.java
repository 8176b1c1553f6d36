/*
 * Robolectric tests of sign-in, each against a StubServer started with one account and stopped
 * afterwards. signIn drives the real screen: AccountUtils opens the activity, the fields are
 * filled, the button is clicked and the main looper is run until a condition holds. The first two
 * tests check what a right and a wrong password leave behind in AccountManager, sync settings and
 * started activities. The third resolves the authenticator service from the manifest and calls
 * getAuthToken through its binder, first with the stored password and then with one the server
 * refuses.
 */
package com.fennoza.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;
import com.fennoza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Sign-in through AuthenticatorActivity and the account authenticator, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The only account the server knows; signIn always enters this email, so tests vary only the
     * password.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "right horse";

    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server and a client pointed at it.
        server = startServerFor(EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts a server stand-in with that one account and points the app's client at it. */
    public static StubServer startServerFor(String email, String password) throws Exception {
        StubServer server = new StubServer(0).addAccount(email, password).start();
        // The client reads its address from this property.
        System.setProperty("fennoza.api.url", server.url());
        // fennozaAPI is static and outlives each test, so it is cleared by reflection to keep the
        // client of an earlier server from being reused.
        Field api = FennozaClient.class.getDeclaredField("fennozaAPI");
        api.setAccessible(true);
        api.set(null, null);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the activity whether or not done became true, so each test's asserts show which
     * state was reached.
     */
    private AuthenticatorActivity signIn(String password, Predicate<AuthenticatorActivity> done) throws Exception {
        // The launcher intent is the one a successful sign-in should start afterwards, as the
        // first test checks.
        AccountUtils.startAuthenticationFlow(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The activity is built from the intent the app really started, so the extras AccountUtils
        // put there are kept.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        // The server's answer is posted to the main looper, which Robolectric runs only when
        // idled: up to 500 rounds of 10 ms, about 5 s.
        for (int i = 0; i < 500 && !done.test(activity); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void rightPasswordAddsSyncableAccountAndOpensMainScreen() throws Exception {
        // Waits until a successful result has closed the screen.
        AuthenticatorActivity activity = signIn(PASSWORD, Activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = new Account(EMAIL, FennozaAccountManager.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(app);
        assertEquals(1, am.getAccountsByType(FennozaAccountManager.ACCOUNT_TYPE).length);
        assertEquals(PASSWORD, am.getPassword(account));
        String token = am.peekAuthToken(account, FennozaAccountManager.AUTHTOKEN_TYPE);
        // A non-null answer to a server call made with it shows that the stored token is one the
        // server accepts.
        assertNotNull(FennozaClient.getInstance().getAllChanges(token, true));
        assertEquals(1, ContentResolver.getIsSyncable(account, FennozaContract.CONTENT_AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, FennozaContract.CONTENT_AUTHORITY));
        assertEquals(EMAIL, AccountUtils.getChosenAccountName(app));
        // The launcher intent passed in signIn is started as the finishing intent.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void wrongPasswordSaysSoAndStoresNothing() throws Exception {
        // Waits until the failure message appears, since the screen stays open on failure.
        final String failed = app.getString(R.string.login_activity_loginfail);
        AuthenticatorActivity activity = signIn("wrong",
                a -> failed.equals(((TextView) a.findViewById(R.id.message)).getText().toString()));

        assertEquals(failed, ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // Not even a passwordless account is left behind.
        assertEquals(0, AccountManager.get(app).getAccounts().length);
        assertNull(AccountUtils.getChosenAccountName(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Robolectric's AccountManager answers getAuthToken only from its own token cache, so the
     * authenticator is called here as AccountManager's service does: through the binder of the
     * service the manifest declares for the authenticator intent.
     */
    @Test
    public void authenticatorSignsInAgainWithStoredPasswordElseAsksTheUser() throws Exception {
        // The authenticator's binder only serves callers holding ACCOUNT_MANAGER.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Resolved by the authenticator intent, not by class name, so the manifest's declaration
        // is tested too.
        ResolveInfo info = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips to the first start tag, the account-authenticator element, whose accountType must
        // be this app's.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals(FennozaAccountManager.ACCOUNT_TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        // setupService runs the service's onCreate, which makes the Authenticator, and onBind
        // hands back the same interface AccountManager talks to.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(
                Class.forName(info.serviceInfo.name).asSubclass(Service.class)).onBind(intent));
        Account account = new Account(EMAIL, FennozaAccountManager.ACCOUNT_TYPE);
        // getAuthToken reads this stored password.
        AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
        final Bundle[] result = new Bundle[1];
        // Each onResult call overwrites result[0], so after each getAuthToken it holds that call's
        // bundle.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { result[0] = value; }
            public void onRequestContinued() {}
            public void onError(int code, String message) {}
        };

        authenticator.getAuthToken(response, account, FennozaAccountManager.AUTHTOKEN_TYPE, null);
        assertNotNull(FennozaClient.getInstance().getAllChanges(result[0].getString(AccountManager.KEY_AUTHTOKEN), true));

        // The server now refuses the stored password, so the authenticator should return the
        // sign-in intent.
        AccountManager.get(app).setPassword(account, "changed elsewhere");
        authenticator.getAuthToken(response, account, FennozaAccountManager.AUTHTOKEN_TYPE, null);
        Intent signIn = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        // The intent bundle carries no token.
        assertNull(result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
