/*
 * Collects an email and password and hands them to AccountUtils.attemptAuth along with a Handler,
 * and the answer comes back through onAuthenticationResult. The fields mEmail and mPassword carry
 * the submitted values from the click to that answer. On a token, the account, its password and
 * its token go into AccountManager and the account is made to sync automatically. The result is
 * then set both for AccountManager and for a caller of startActivityForResult, and the screen
 * closes. On null, it shows the failure message and stays open for another try.
 */
package com.fennoza.android.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennoza.android.app.R;
import com.fennoza.android.data.FennozaContract;

/**
 * Asks for email and password and signs in through {@link AccountUtils#attemptAuth}. On success the
 * account is added to AccountManager with its token and made syncable, and the intent given as
 * {@link #EXTRA_FINISH_INTENT} is started.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    /**
     * Holds a parcelable Intent; when it is absent the activity just finishes after a successful
     * sign-in.
     */
    public static final String EXTRA_FINISH_INTENT = "com.fennoza.android.extra.FINISH_INTENT";

    /**
     * Created with the activity on the main thread, so work posted to it by attemptAuth runs
     * there.
     */
    private final Handler mHandler = new Handler();

    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private TextView mMessage;

    /**
     * Kept from the click, so the account is made from what was submitted, even if the fields are
     * edited while waiting.
     */
    private String mEmail;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
        mEmailEdit = (EditText) findViewById(R.id.email);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mMessage = (TextView) findViewById(R.id.message);
    }

    /**
     * Called by the sign-in button.
     */
    public void handleLogin(View view) {
        // Only the email is trimmed; spaces in the password count.
        mEmail = mEmailEdit.getText().toString().trim();
        mPassword = mPasswordEdit.getText().toString();
        // Empty fields send no request.
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mPassword)) {
            mMessage.setText(R.string.login_activity_missing_fields);
            return;
        }
        mMessage.setText(R.string.login_activity_authenticating);
        AccountUtils.attemptAuth(mEmail, mPassword, mHandler, this);
    }

    /**
     * Called on the main thread with the token the server gave, or null when sign-in failed.
     */
    public void onAuthenticationResult(String authToken) {
        if (authToken == null) {
            mMessage.setText(R.string.login_activity_loginfail);
            return;
        }
        // The account's name is the email, which is also what the authenticator later signs in
        // with.
        final Account account = new Account(mEmail, FennozaAccountManager.ACCOUNT_TYPE);
        final AccountManager accountManager = AccountManager.get(this);
        // addAccountExplicitly returns false when the account already exists, such as a second
        // sign-in; then only its password is replaced.
        if (!accountManager.addAccountExplicitly(account, mPassword, null)) {
            accountManager.setPassword(account, mPassword);
        }
        // Cached under AUTHTOKEN_TYPE, so a peekAuthToken call for that type finds it without
        // asking the authenticator.
        accountManager.setAuthToken(account, FennozaAccountManager.AUTHTOKEN_TYPE, authToken);
        // 1 marks the account syncable for the content authority.
        ContentResolver.setIsSyncable(account, FennozaContract.CONTENT_AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, FennozaContract.CONTENT_AUTHORITY, true);

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, mEmail);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, FennozaAccountManager.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // Delivered to the AccountAuthenticatorResponse of the calling intent when the activity
        // finishes.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));

        final Intent finishIntent = getIntent().getParcelableExtra(EXTRA_FINISH_INTENT);
        if (finishIntent != null) {
            startActivity(finishIntent);
        }
        finish();
    }
}
