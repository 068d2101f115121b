package com.mt.app.spaces.User.Account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account authenticator for the com.mt.app.spaces account type.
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
