/*
 * Keeps the signed-in user's state: the chosen account name and a log user id live in default
 * shared preferences, while a sync marker and an externals flag live in the system
 * AccountManager's per-account user data. Sign-in either calls the remote client on a worker
 * thread and posts the token back through a Handler to AuthenticatorActivity, or asks
 * AccountManager for a token through a callback. Both paths record the chosen name only once a
 * token arrives. Sign-out, refresh and restore rebuild the default Account from that stored name,
 * which yields null when no name is stored. Sign-out and restore reset the marker to -1 and delete
 * all local content before their remaining steps.
 */
package com.fennoza.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.data.FennozaContract;

import java.io.IOException;

public class AccountUtils {

    /**
     * Preference key whose non-empty value marks the user as signed in; it is written only after a
     * successful authentication.
     */
    private static final String PREF_CHOSEN_ACCOUNT = "chosen_account";
    private static final String LOG_USER_ID = "log_user_id";

    public static boolean isAuthenticated(Context ctx) {
        // Null and the empty string both count as signed out.
        return !TextUtils.isEmpty(getChosenAccountName(ctx));
    }

    public static String getChosenAccountName(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString(PREF_CHOSEN_ACCOUNT, null);
    }

    private static void setChosenAccountName(Context ctx, String accountName) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit() writes synchronously, so the name is stored before the caller continues, e.g.
        // before sendResult posts the token.
        sp.edit().putString(PREF_CHOSEN_ACCOUNT, accountName).commit();
    }

    public static int getLogUserId(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns 0 when no id has been stored.
        return sp.getInt(LOG_USER_ID, 0);
    }

    public static void setLogUserId(Context ctx, int logUserId) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        sp.edit().putInt(LOG_USER_ID, logUserId).commit();
    }

    public static Account getDafultAccount(Context context) {
        final String chosenAccountName = getChosenAccountName(context);
        // Builds an Account of the app's account type from the stored name, or returns null when
        // the name is null or empty.
        return TextUtils.isEmpty(chosenAccountName) ? null :
                new Account(chosenAccountName, FennozaAccountManager.ACCOUNT_TYPE);
    }

    /**
     * Returns the sync marker stored in the account's user data, or -1 if none is stored.
     */
    public static int getServerSyncMarker(Context ctx, Account account) {
        AccountManager accountManager = AccountManager.get(ctx);
        String markerString = accountManager.getUserData(account, FennozaAccountManager.SYNC_MARKER_KEY);
        if (!TextUtils.isEmpty(markerString)) {
            // The marker is kept as a decimal string, so "42" gives 42; a non-numeric value would
            // throw NumberFormatException.
            return Integer.parseInt(markerString);
        }
        return -1;
    }

    public static void setServerSyncMarker(Context ctx, Account account, int newSyncMarker) {
        AccountManager accountManager = AccountManager.get(ctx);
        // Account user data holds strings, so the int is stored as text; writing -1 makes
        // getServerSyncMarker report the same value as having no marker.
        accountManager.setUserData(account, FennozaAccountManager.SYNC_MARKER_KEY, Integer.toString(newSyncMarker));
    }

    public static void setExternalsSyncMarker(Context ctx, Account account) {
        AccountManager accountManager = AccountManager.get(ctx);
        // Stores "true" under the same key that triggerRefresh also puts into the sync extras.
        accountManager.setUserData(account, FennozaAccountManager.SYNC_EXTRAS_EXTERNALS, Boolean.toString(true));
    }

    /**
     * Authenticates against the server on a background thread. On success the email is stored as
     * the chosen account name; the auth token (or null on failure) is posted through the handler
     * to the {@link AuthenticatorActivity}.
     *
     * @param email    which account to use for authentication.
     * @param password it's password.
     * @param handler  handler used to post the result.
     * @param context  the {@link AuthenticatorActivity} receiving the result.
     */
    public static Thread attemptAuth(final String email, final String password, final Handler handler, final Context context) {
        // Runs off the caller's thread; the name is saved only after authenticate returns, so a
        // failed login leaves the previous choice in place.
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    final String authToken = FennozaClient.getInstance().authenticate(email, password)
                            .getSingle_access_token();
                    setChosenAccountName(context, email);
                    sendResult(authToken, handler, context);
                } catch (IOException e) {
                    // On IOException a null token is posted, so the activity still receives a
                    // result.
                    sendResult(null, handler, context);
                    Log.e("ZEN", e.getMessage(), e);
                }
            }
        };
        return performOnBackgroundThread(runnable);
    }

    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // The thread is started at once and returned, so callers may join or interrupt it.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    private static void sendResult(final String authToken, final Handler handler, final Context context) {
        // With no handler or context there is no one to notify, so the result is dropped.
        if (handler == null || context == null) {
            return;
        }
        // The posted runnable runs on the handler's thread; the context must be an
        // AuthenticatorActivity, or the cast throws ClassCastException.
        handler.post(new Runnable() {
            public void run() {
                ((AuthenticatorActivity) context).onAuthenticationResult(authToken);
            }
        });
    }

    public static void startAuthenticationFlow(Context ctx, Intent finishIntent) {
        Intent i = new Intent(ctx, AuthenticatorActivity.class);
        // NEW_TASK lets a non-Activity context start the activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The finish intent travels as an extra under this key for the authenticator activity to
        // read.
        i.putExtra("com.fennoza.android.extra.FINISH_INTENT", finishIntent);
        ctx.startActivity(i);
    }

    /**
     * Perform logout
     *
     * @param context The Context for Authenticating with
     */
    public static void signOut(Context context) {
        // Resets the marker to -1, the value reported for an account with no marker, then deletes
        // all rows under the contract's base URI.
        setServerSyncMarker(context, getDafultAccount(context), -1);
        context.getContentResolver().delete(FennozaContract.BASE_CONTENT_URI, null, null);

        Account account = getDafultAccount(context);
        // Turns off sync for this authority before the token is dropped and the preferences are
        // cleared.
        ContentResolver.setIsSyncable(account, "com.fennoza.android.data", 0);
        invalidateAuthToken(context, account, FennozaAccountManager.AUTHTOKEN_TYPE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Clears every default preference, including the chosen account name and the log user id,
        // so isAuthenticated returns false afterwards.
        sp.edit().clear().commit();
    }

    public static void invalidateAuthToken(final Context context,
                                           final Account account,
                                           final String authTokenType) {
        final AccountManager accountManager = AccountManager.get(context);
        // No callback or handler is given, so the result is read below by a blocking getResult
        // call on a separate thread.
        final AccountManagerFuture<Bundle> future = accountManager
                .getAuthToken(account, authTokenType, true, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getResult blocks until AccountManager answers, which is why this runs on its
                    // own thread; any failure is only logged.
                    Bundle bundle = future.getResult();
                    String authtoken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // Removes the cached token, so the next getAuthToken call has to obtain a new
                    // one.
                    accountManager.invalidateAuthToken(account.type, authtoken);
                    ContentResolver.setIsSyncable(account, "com.fennoza.android.data", 0);
                } catch (Exception e) {
                    Log.e("ZEN", e.getMessage(), e);
                }
            }
        }).start();
    }

    public static void triggerRefresh(Context context) {
        Bundle b = new Bundle();
        // The manual and expedited extras ask the sync framework to run this sync right away.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(FennozaAccountManager.SYNC_EXTRAS_EXTERNALS, true);
        Account account = AccountUtils.getDafultAccount(context);
        // The externals flag is set both in the account user data and in the sync extras.
        setExternalsSyncMarker(context, account);
        ContentResolver.requestSync(account, "com.fennoza.android.data", b);
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, while a connection still being set up counts as
        // online.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    public static void restoreData(Context context) {
        // Same reset as sign-out, but the account stays signed in and a fresh sync is requested to
        // refill the emptied content.
        setServerSyncMarker(context, getDafultAccount(context), -1);
        context.getContentResolver().delete(FennozaContract.BASE_CONTENT_URI, null, null);
        triggerRefresh(context);
    }

    /**
     * Attempts to get authentication token from system. On success the account is stored as the
     * chosen account and the token is passed to the callback.
     *
     * @param context  Context to be used for {@link android.accounts.AccountManager}
     * @param callback Callback to check if authentication should be cancelled.
     * @param account  Account to be used to get auth token.
     */
    public static void tryAuthenticateWithErrorNotification(Context context, AuthenticateCallback callback, Account account) {
        // No activity is passed and the request code is 0, so an intent returned by AccountManager
        // is never launched and only a ready token reaches the caller.
        AccountManager.get(context).getAuthToken(
                account, FennozaAccountManager.AUTHTOKEN_TYPE, true,
                getAccountManagerCallback(callback, account, context, null, 0),
                null);
    }

    private static AccountManagerCallback<Bundle> getAccountManagerCallback(
            final AuthenticateCallback callback, final Account account, final Context context,
            final Activity activity, final int activityRequestCode) {
        return new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // Checked before getResult, so a cancelled caller gets no token and the chosen
                // name stays unchanged.
                if (callback != null && callback.shouldCancelAuthentication()) {
                    return;
                }

                Bundle bundle;
                try {
                    bundle = future.getResult();
                    // A credentials screen can be launched for a result only when an activity is
                    // given; otherwise a bundle holding only KEY_INTENT is ignored.
                    if (activity != null && bundle.containsKey(AccountManager.KEY_INTENT)) {
                        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                        // Clears new task flag (only needed if context is not an Activity)
                        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivityForResult(intent, activityRequestCode);
                    } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        // The account becomes the chosen account only when a token actually
                        // arrives.
                        setChosenAccountName(context, account.name);
                        if (callback != null) {
                            callback.onAuthTokenAvailable(token);
                        }
                    }
                } catch (Exception e) {
                    // Any failure from getResult, such as cancellation or an I/O error, is only
                    // logged, and the callback is not told.
                    Log.e("ACOUNT", "Authentication error", e);
                }
            }
        };
    }

    /**
     * An interface for authentication callback used by
     * {@link #tryAuthenticateWithErrorNotification(Context, AuthenticateCallback, Account)}.
     */
    public interface AuthenticateCallback {
        /**
         * Asked first on each callback run; returning true stops the result from being processed.
         */
        public boolean shouldCancelAuthentication();

        /**
         * Receives the token after the account has already been stored as the chosen account.
         */
        void onAuthTokenAvailable(String authToken);
    }
}
