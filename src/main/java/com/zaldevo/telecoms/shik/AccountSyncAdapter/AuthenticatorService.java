package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Authenticator of the "com.zaldevo.telecoms.shik" account type to the account manager.
 */
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
