/*
 * Exercises the app's contacts account: launching MainActivity adds the account, turns on
 * automatic sync and runs a sync that mirrors long phone numbers into the account as raw contacts
 * with a custom profile data row. The tests read results back through the contacts provider and
 * the sync status, wait on lastSuccessTime to know when a sync has ended, drive the watch and
 * background services by hand, call NativeAppManager's sync methods as JS would, and check the
 * update service's sample contact. Each test starts with READ_CONTACTS granted and two phone
 * contacts.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.facebook.react.bridge.PromiseImpl;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactBackgroundService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactUpdateService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactsManager;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactWatchService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowContentResolver;

import standin.Start;

import java.util.ArrayList;
import java.util.List;

/** Jobs 12 to 14: the contacts account, the contacts sync, the sample contact. */
public class ContactsTest extends AppTest {
    /**
     * Account type shared by the account, the raw-contact query filter and the sync status
     * lookups.
     */
    static final String TYPE = "com.zaldevo.telecoms.shik";
    /**
     * Account equality compares name and type, so this matches the account the app creates.
     */
    static final Account ECT = new Account("ECT", TYPE);

    @Before
    public void phoneWithContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Ann's number has 12 digits and Bob's 7; the tests expect only Ann's to be mirrored.
        Start.addPhoneContact(app, "Ann", "324701234567");
        Start.addPhoneContact(app, "Bob", "1234567");
    }

    /** The account's raw contacts: "contact name | Voice call row". */
    List<String> mirrored() {
        List<String> rows = new ArrayList<>();
        // Filters data rows by their raw contact's account type and by the custom profile MIME
        // type; DATA2 holds the label text, e.g. "Ann | Voice call 324701234567".
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.DATA2},
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {TYPE, "vnd.android.cursor.item/com.workspace.profile"}, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " | " + c.getString(1));
        }
        return rows;
    }

    /** When the account's last sync succeeded, as the sync manager keeps it (0: never). */
    static long lastSync() {
        // lastSuccessTime stays 0 until a sync succeeds, which is why the waits check for a value
        // above 0 or above an earlier reading.
        return ContentResolver.getSyncStatus(ECT, ContactsContract.AUTHORITY).lastSuccessTime;
    }

    /** Launches the app, which adds the account and asks for its sync; waits for that sync. */
    void launchAndSync() throws InterruptedException {
        launch(new Intent(app, MainActivity.class));
        // The sync runs off the main thread, so this polls until its success time is recorded.
        waitFor("sync", () -> lastSync() > 0);
    }

    @Test
    public void launchAddsTheAccountThroughTheAuthenticatorAndMirrorsLongNumbersOnce() throws Exception {
        launchAndSync();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_SETUP_COMPLETE", false));
        assertArrayEquals(new Account[] {ECT}, AccountManager.get(app).getAccountsByType(TYPE));
        assertTrue(ContentResolver.getSyncAutomatically(ECT, ContactsContract.AUTHORITY));
        assertEquals(List.of("Ann | Voice call 324701234567"), mirrored());
        java.util.Set<Long> contacts = new java.util.HashSet<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            // Three raw contacts: Ann and Bob from the phone plus Ann's mirror in the app's
            // account.
            assertEquals(3, c.getCount());
            while (c.moveToNext()) contacts.add(c.getLong(0));
        }
        // Ann's mirror is joined to her phone contact, so three raw contacts resolve to two
        // contact ids.
        assertEquals("Ann's two raw contacts make one contact", 2, contacts.size());

        long first = lastSync();
        // A second sync over the same contacts must not add another mirror row; waiting for a
        // later success time ensures it has finished before counting.
        ContactsManager.synContactAccounts(app);
        waitFor("second sync", () -> lastSync() > first);
        assertEquals(1, mirrored().size());
        // CloseGuard records cursors that were never closed; any such report whose stack trace
        // passes through ContactsManager fails the test.
        assertTrue("cursors left open", ShadowCloseGuard.getErrors().stream()
                .noneMatch(e -> java.util.Arrays.toString(e.getStackTrace()).contains("ContactsManager")));
    }

    @Test
    public void contactChangesWhileTheAppRunsAreMirrored() throws Exception {
        launchAndSync();
        Intent watch = null;
        // Drains the queue of started services, keeping the last ContactWatchService start and
        // discarding the others started at launch.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ContactWatchService.class.getName())) watch = started;
        }
        // Robolectric only records startService calls, so the watch service is created by hand for
        // it to react to the contact added next.
        Robolectric.buildService(ContactWatchService.class, watch).create();
        Start.addPhoneContact(app, "Cy", "4915112345678");
        // Idling delivers the contact change, after which the watch service is expected to have
        // started ContactBackgroundService.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent mirror = shadowOf(app).getNextStartedService();
        assertEquals(ContactBackgroundService.class.getName(), mirror.getComponent().getClassName());
        // startCommand runs the background service's work; the result lands asynchronously, hence
        // the polling.
        Robolectric.buildService(ContactBackgroundService.class, mirror).create().startCommand(0, 1);
        waitFor("Cy mirrored", () -> mirrored().contains("Cy | Voice call 4915112345678"));
        assertTrue(mirrored().contains("Ann | Voice call 324701234567"));
    }

    @Test
    public void jsAsksForASyncAndTheSyncTimes() throws Exception {
        // Set true here and back to false before addShikContactAccount, so the account and its
        // first sync come from that JS call rather than from the launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_SETUP_COMPLETE", true).commit();
        NativeAppManager module = reactContext().getNativeModule(NativeAppManager.class);
        PromiseImpl en = new PromiseImpl();
        PromiseImpl es = new PromiseImpl();
        module.syncShikContactAccount("en", en);
        module.syncShikContactAccount("es", es);
        // en gives d/M/yyyy, h:mm with AM or PM after a comma; es gives d/M/yyyy H:mm on a 24-hour
        // clock with no comma.
        assertTrue(String.valueOf(en.value).matches("\\d{1,2}/\\d{1,2}/\\d{4}, \\d{1,2}:\\d{2} [AP]M"));
        assertTrue(String.valueOf(es.value).matches("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}"));

        // never synced: the last sync time is the epoch's, and a resync is asked for
        int requests = ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests;
        PromiseImpl check = new PromiseImpl();
        module.checkAndSynContacts(check);
        assertTrue(settled(check).resolved);
        // syncRequests counts sync requests for the account; exactly one more means
        // checkAndSynContacts asked for a resync because no sync had succeeded yet.
        assertEquals(requests + 1, ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests);

        // JS adds the account, whose sync then runs: that time, and no resync
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_SETUP_COMPLETE", false).commit();
        module.addShikContactAccount();
        waitFor("sync", () -> lastSync() > 0);
        requests = ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests;
        PromiseImpl last = new PromiseImpl();
        module.getLasySyncTime("es", last);
        // The es pattern applied to the recorded success time must equal what getLasySyncTime
        // resolves with.
        assertEquals(new java.text.SimpleDateFormat("d/M/yyyy H:mm").format(lastSync()), settled(last).value);
        PromiseImpl recheck = new PromiseImpl();
        module.checkAndSynContacts(recheck);
        // After a successful sync the request count is unchanged, so no resync was asked for.
        assertEquals(requests, ShadowContentResolver.getStatus(ECT, ContactsContract.AUTHORITY).syncRequests);

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PromiseImpl denied = new PromiseImpl();
        module.syncShikContactAccount("en", denied);
        // With READ_CONTACTS denied, the promise settles with code "0".
        assertEquals("0", denied.code);
    }

    @Test
    public void updateServiceLeavesOnlyTheSampleContact() throws Exception {
        launchAndSync();
        // Creating the update service is expected to leave one raw contact in the account: the
        // sample, with number 123456.
        Robolectric.buildService(ContactUpdateService.class).create();
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                new String[] {TYPE}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(List.of("sample sample | Voice call 123456"), mirrored());
    }
}
