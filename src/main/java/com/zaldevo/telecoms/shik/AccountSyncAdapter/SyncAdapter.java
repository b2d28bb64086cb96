/*
 * Sync adapter whose every sync, whatever the account, authority or extras, calls
 * ContactsManager.fetchContacts with the adapter's context.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Syncs the contacts of the "com.zaldevo.telecoms.shik" account: mirrors the phone's contacts.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Runs on the sync manager's worker thread. Nothing is recorded in syncResult, so the sync
        // manager sees no errors.
        ContactsManager.fetchContacts(getContext());
    }
}
