package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to the sync manager; one adapter serves every bind.
 */
public class SyncService extends Service {
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SyncService.class) {
            if (syncAdapter == null) syncAdapter = new SyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
