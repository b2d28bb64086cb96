/*
 * Unbound service that, when created, replaces all raw contacts of the app's account type with one
 * sample contact through ContactsManager.addContact.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactUpdateService extends Service {

    public ContactUpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContactsManager.addContact(this,new MyContact("sample","sample","123456",""));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
