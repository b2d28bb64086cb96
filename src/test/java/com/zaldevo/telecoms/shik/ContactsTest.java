package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.facebook.react.bridge.PromiseImpl;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.AuthenticatorActivity;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.AuthenticatorService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactBackgroundService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactUpdateService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactWatchService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import standin.SystemSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 12 to 14: the contacts account, the contacts sync, the sample contact. */
public class ContactsTest extends AppTest {
    static final String TYPE = "com.zaldevo.telecoms.shik";
    static final Account ECT = new Account("ECT", TYPE);

    @Before
    public void phoneWithContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        addPhoneContact("Ann", "324701234567");
        addPhoneContact("Bob", "1234567");
    }

    /** A contact as the phone's own contacts app saves it. */
    void addPhoneContact(String name, String number) {
        ContentResolver resolver = app.getContentResolver();
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.GIVEN_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
    }

    /** The account's raw contacts: "contact name | Voice call row". */
    List<String> mirrored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.DATA2},
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {TYPE, "vnd.android.cursor.item/com.workspace.profile"}, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " | " + c.getString(1));
        }
        return rows;
    }

    /** Runs the account's sync as the sync manager does: binds the sync service and starts it. */
    long runSync() throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.countDown(); }
        }, ContactsContract.AUTHORITY, ECT, new Bundle());
        assertTrue("sync finished", finished.await(10, TimeUnit.SECONDS));
        ShadowBinder.reset();
        long now = System.currentTimeMillis();
        SystemSyncManager.syncSucceeded(ECT, ContactsContract.AUTHORITY, now);
        return now;
    }

    @Test
    public void launchAddsTheAccountThroughTheAuthenticatorAndRequestsASync() throws Exception {
        launch(new Intent(app, MainActivity.class));
        waitFor("setup", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_SETUP_COMPLETE", false));
        assertTrue(ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests > 0);

        // the account manager's side: the authenticator's service, then the activity it asks for
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(
                AuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answer[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int errorCode, String errorMessage) { }
        };
        authenticator.addAccount(response, TYPE, "Full access", null, new Bundle());
        Intent ask = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(AuthenticatorActivity.class, ask).setup();

        assertEquals(ECT, AccountManager.get(app).getAccountsByType(TYPE)[0]);
        assertTrue(ContentResolver.getSyncAutomatically(ECT, ContactsContract.AUTHORITY));
        assertEquals("ECT", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void syncMirrorsLongNumbersOnceKeptWithTheirContact() throws Exception {
        runSync();
        assertEquals(List.of("Ann | Voice call 324701234567"), mirrored());
        java.util.Set<Long> contacts = new java.util.HashSet<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            assertEquals(3, c.getCount());
            while (c.moveToNext()) contacts.add(c.getLong(0));
        }
        assertEquals("Ann's two raw contacts make one contact", 2, contacts.size());
        runSync();
        assertEquals(1, mirrored().size());
    }

    @Test
    public void contactChangesWhileTheAppRunsAreMirrored() throws Exception {
        launch(new Intent(app, MainActivity.class));
        Intent watch = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ContactWatchService.class.getName())) watch = started;
        }
        Robolectric.buildService(ContactWatchService.class, watch).create();
        addPhoneContact("Cy", "4915112345678");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent mirror = shadowOf(app).getNextStartedService();
        assertEquals(ContactBackgroundService.class.getName(), mirror.getComponent().getClassName());
        Robolectric.buildService(ContactBackgroundService.class, mirror).create().startCommand(0, 1);
        waitFor("Cy mirrored", () -> mirrored().contains("Cy | Voice call 4915112345678"));
        assertTrue(mirrored().contains("Ann | Voice call 324701234567"));
    }

    @Test
    public void jsAsksForASyncAndTheSyncTimes() throws Exception {
        NativeAppManager module = reactContext().getNativeModule(NativeAppManager.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_SETUP_COMPLETE", true).commit();
        PromiseImpl en = new PromiseImpl();
        PromiseImpl es = new PromiseImpl();
        module.syncShikContactAccount("en", en);
        module.syncShikContactAccount("es", es);
        assertTrue(String.valueOf(en.value).matches("\\d{1,2}/\\d{1,2}/\\d{4}, \\d{1,2}:\\d{2} [AP]M"));
        assertTrue(String.valueOf(es.value).matches("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}"));

        // never synced: the last sync time is the epoch's, and a resync is asked for
        int requests = ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests;
        PromiseImpl check = new PromiseImpl();
        module.checkAndSynContacts(check);
        assertTrue(settled(check).resolved);
        assertEquals(requests + 1, ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests);

        // synced just now: that time, and no resync
        long synced = runSync();
        PromiseImpl last = new PromiseImpl();
        module.getLasySyncTime("es", last);
        assertEquals(new java.text.SimpleDateFormat("d/M/yyyy H:mm").format(synced), settled(last).value);
        PromiseImpl recheck = new PromiseImpl();
        module.checkAndSynContacts(recheck);
        assertEquals(requests + 1, ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests);

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PromiseImpl denied = new PromiseImpl();
        module.syncShikContactAccount("en", denied);
        assertEquals("0", denied.code);
    }

    @Test
    public void updateServiceLeavesOnlyTheSampleContact() throws Exception {
        runSync();
        Robolectric.buildService(ContactUpdateService.class).create();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                new String[] {TYPE}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(List.of("sample sample | Voice call 123456"), mirrored());
    }
}
