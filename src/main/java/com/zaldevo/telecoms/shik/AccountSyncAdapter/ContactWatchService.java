/*
 * Service that, while it runs, observes the contacts provider and starts ContactBackgroundService
 * on every reported change. The observer is registered in onCreate and removed in onDestroy.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

/**
 * Watches the phone's contacts while it runs; on a change, ContactBackgroundService mirrors them.
 */
public class ContactWatchService extends Service {
    /**
     * The main-looper handler makes onChange run on the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            startService(new Intent(ContactWatchService.this, ContactBackgroundService.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true also reports changes to uris below CONTENT_URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
