/*
 * Runs ContactsManager.fetchContacts on the IntentService worker thread once for each started
 * intent; the intent's contents are not read.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.app.IntentService;
import android.content.Intent;

public class ContactBackgroundService extends IntentService {

    private static final String TAG = ContactBackgroundService.class.getSimpleName();

    public ContactBackgroundService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
            ContactsManager.fetchContacts(getApplicationContext());
    }
}
