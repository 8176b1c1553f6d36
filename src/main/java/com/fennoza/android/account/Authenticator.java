/*
 * Answers AccountManager's requests for this account type with one of two bundles. The first
 * carries a token the server just issued for the stored password. The second carries the intent to
 * the sign-in screen, built by signInIntent. getAuthToken signs in anew on each call and sends the
 * token back to AccountManager without storing it itself. A refused password falls through to the
 * sign-in intent, while any other IOException is rethrown as NetworkErrorException, so
 * AccountManager reports an error instead of prompting. The context given at construction serves
 * both to reach AccountManager and to address the intent.
 */
package com.fennoza.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fennoza.android.api.remote.FennozaClient;
import com.fennoza.android.api.remote.exception.APIAuthenticationException;

import java.io.IOException;

/**
 * The authenticator of the com.fennoza.android account type. A token is asked for when
 * AccountManager holds none: the stored password signs in again through
 * {@link FennozaClient}; without a password, or when the server refuses it, the answer is the
 * intent to {@link AuthenticatorActivity}.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The type, features and options are not read. Adding the account is left to
        // AuthenticatorActivity, which does it only after the server accepts the credentials.
        return signInIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // This is the password AuthenticatorActivity stored with addAccountExplicitly or
        // setPassword; it is null when the account has none.
        final String password = AccountManager.get(mContext).getPassword(account);
        if (password != null) {
            try {
                // authTokenType and options are not read: every call asks the server again,
                // whatever kind of token was requested.
                final String authToken = FennozaClient.getInstance().authenticate(account.name, password)
                        .getSingle_access_token();
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return result;
            } catch (APIAuthenticationException e) {
                // The password is no longer valid: the user signs in again.
            } catch (IOException e) {
                // APIAuthenticationException is itself an IOException, so it must be caught above;
                // any other IOException, APINetworkException included, ends here and asks the user
                // for nothing.
                throw new NetworkErrorException(e);
            }
        }
        // Reached with no stored password or after the server refused it.
        return signInIntent(response);
    }

    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // The activity hands its final bundle to this response, which completes the pending
        // AccountManager request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT tells AccountManager that the request finishes only after
        // this activity runs.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Any account and any list of features gets false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
