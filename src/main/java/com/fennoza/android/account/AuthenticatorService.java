package com.fennoza.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service AccountManager binds to reach the {@link Authenticator} of the account type.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
