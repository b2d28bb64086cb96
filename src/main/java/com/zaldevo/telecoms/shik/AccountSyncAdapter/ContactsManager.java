/*
 * Writes raw contacts for the app's account type into the Android contacts provider and links them
 * to existing people. addContact wipes every raw contact of the type and inserts one full contact.
 * fetchContacts walks every phone row from getContactCursor and, through
 * fetchAndupdateRawConactsFromContact, calls addContactToContacts for each contact that has no raw
 * contact of the type yet; joinIntoExistingContact then ties the new raw contact to that contact.
 * addNewAccount and synContactAccounts share the PREF_SETUP_COMPLETE preference: the first creates
 * the account once and sets the flag, and the second requests a sync only after the flag is set.
 */
package com.zaldevo.telecoms.shik.AccountSyncAdapter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.zaldevo.telecoms.shik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors device contacts into raw contacts of account "ECT" and type "com.zaldevo.telecoms.shik".
 * Each raw contact carries an extra data row of the custom MIMETYPE.
 */
public class ContactsManager {

    /**
     * Custom data kind written as one extra row per raw contact. addContact stores a fixed number
     * and a "Voice call " prefix plus the phone in DATA1 to DATA3, while addContactToContacts
     * stores the phone in DATA1 and the caller's type prefix plus the phone in DATA2 and DATA3.
     */
    private static String MIMETYPE = "vnd.android.cursor.item/com.workspace.profile";

    /**
     * Replaces rather than adds: the delete below removes every raw contact with this account
     * type, whatever its account name, before one new contact is inserted. Calling it twice
     * therefore leaves only the second contact.
     */
    public static void addContact(Context context,MyContact myContact){
        ContentResolver resolver = context.getContentResolver();
        //Select and delete contacts from our Account type
        resolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_TYPE +" = ?",
                new String[]{"com.zaldevo.telecoms.shik"});
        // The raw contact insert must stay first, because every data row below takes its
        // RAW_CONTACT_ID from operation 0 by back reference. For example, if that insert returns
        // raw_contacts/57, the name, phone, email and custom rows all get 57.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "ECT")
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zaldevo.telecoms.shik")
                .build());
        // Sets UNGROUPED_VISIBLE to 1 for account "ECT", marking contacts of this account that
        // belong to no group as visible.
        operations.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Settings.CONTENT_URI, true))
                .withValue(ContactsContract.Settings.ACCOUNT_NAME, "ECT")
                .withValue(ContactsContract.Settings.ACCOUNT_TYPE, "com.zaldevo.telecoms.shik")
                .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                .build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,myContact.name)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, myContact.lastName)
                .build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, myContact.phone).build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, myContact.email).build());
        // attach profile
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE)
                .withValue(ContactsContract.Data.DATA1,12345)
                .withValue(ContactsContract.Data.DATA2,"Voice call "+myContact.phone)
                .withValue(ContactsContract.Data.DATA3,"Voice call "+myContact.phone)
                .build());
        //Apply all our inserts in one transaction!
        try{
            // The delete above ran as a separate call, so if this batch throws, the account is
            // left with no raw contacts; the exception is only printed and the caller is not told.
            resolver.applyBatch(ContactsContract.AUTHORITY,operations);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Adds one raw contact for account "ECT" without deleting others. It stores the given name, an
     * empty family name, the phone and a custom row; myContact.email is not written. DATA2 and
     * DATA3 are the type joined to the phone with no separator, so type "Call " and phone 5551234
     * give "Call 5551234", which is why callers add a trailing space.
     */
    public static void addContactToContacts(Context context, MyContact myContact,String contactID, String type){
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "ECT")
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zaldevo.telecoms.shik")
                .build());
        operations.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Settings.CONTENT_URI, true))
                .withValue(ContactsContract.Settings.ACCOUNT_NAME, "ECT")
                .withValue(ContactsContract.Settings.ACCOUNT_TYPE, "com.zaldevo.telecoms.shik")
                .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                .build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,myContact.name)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
                .build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, myContact.phone).build());
        operations.add(ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE)
                .withValue(ContactsContract.Data.DATA1,myContact.phone)
                .withValue(ContactsContract.Data.DATA2,type+myContact.phone)
                .withValue(ContactsContract.Data.DATA3,type+myContact.phone)
                .build());
        //Apply all our inserts in one transaction!
        try{
            // A contactID of "0" skips the join and leaves the new raw contact to the provider's
            // own aggregation. A null contactID throws at the equals check below, after the
            // inserts have been applied, and is caught and printed.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY,operations);
            //Link the inserted raw contact to the existing contact
            if(!contactID.equals("0")){
                // joinIntoExistingContact matches on CONTACT_ID. An unparseable contactID leaves
                // it 0.
                int baseContactId = 0;
                try {
                    baseContactId = Integer.parseInt(contactID);
                } catch (NumberFormatException e) {
                    System.out.println("Could not parse " + e);
                }
                // results[0] belongs to the raw contact insert, so the last segment of its URI is
                // the new raw contact id; for example, .../raw_contacts/57 gives 57. A non-numeric
                // segment throws into the outer catch.
                Integer rawContactId = Integer.parseInt(results[0].uri.getLastPathSegment());
                joinIntoExistingContact(context,baseContactId,rawContactId);

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Every call in this class passes true. The caller_is_syncadapter=true query parameter tells
     * the contacts provider that the write comes from the account's sync adapter, so the rows are
     * not marked dirty for upload. With false, the URI is returned unchanged.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }
        return uri;
    }

    /**
     * An empty filter makes getContactCursor return every phone row sorted by display name, so a
     * contact with several numbers is visited once per number. Each visit re-reads the contact's
     * data rows, so once a raw contact of this account type has been joined into the contact, its
     * later numbers are skipped.
     */
    public static void fetchContacts(Context context){
        Cursor phones = getContactCursor(context.getContentResolver(),"");
        if(phones.moveToFirst()){
            do{
                // Indexes follow getContactCursor's projection: 0 is the contact id, 1 the display
                // name and 2 the phone number.
                String contactID = phones.getString(0);
                String name = phones.getString(1);
                String phone_number = phones.getString(2);
                fetchAndupdateRawConactsFromContact(context,contactID,name,phone_number);
            }while(phones.moveToNext());
        }
        phones.close();
    }
    /**
     * Reads all data rows of the contact by CONTACT_ID. rawContactID only records whether any row
     * came back and ends as the last row's raw contact id. existNumber turns true if any row
     * belongs to a raw contact of this account type.
     */
    public static void fetchAndupdateRawConactsFromContact(Context context,String contactID,String name,String phone_number){
        ContentResolver resolver = context.getContentResolver();
        Cursor contactRows = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.Data.DATA1,
                        ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER
                },
                ContactsContract.Data.CONTACT_ID+"= ?" ,
                new String[] {
                        contactID
                },
                null);
        int rawContactID = -1;
        Boolean existNumber = false;
        if(contactRows != null && contactRows.moveToFirst()){
            do{
                rawContactID = contactRows.getInt(0);
                if(contactRows.getString(2)!= null && contactRows.getString(2).equals("com.zaldevo.telecoms.shik")) existNumber = true;
            }while(contactRows.moveToNext());
        }
        if (contactRows != null) contactRows.close();
        // Adds a raw contact only when the contact has rows, none of them from this account type,
        // and the number string is longer than 7 characters, counting spaces and punctuation. For
        // example, "555 1234" (8 characters) passes and "5551234" (7) does not.
        if(!existNumber && rawContactID!=-1 && phone_number!=null && phone_number.length()>7 ){
            // The type passed is the voice_call string plus a space, which becomes the prefix of
            // DATA2 and DATA3; the "test" email is not stored.
            addContactToContacts(context,new MyContact(name,"",phone_number,"test"),contactID,context.getString(R.string.voice_call)+" ");
        }


    }
    /**
     * Same check as fetchAndupdateRawConactsFromContact, but it finds rows whose DATA1 equals
     * phone_number exactly, in any data kind, so a number stored with different spacing is not
     * matched. The given contactID is still used for the join.
     */
    public static void fetchAndupdateRawConactsFromContactByPhone(Context context,String contactID,String name,String phone_number){
        ContentResolver resolver = context.getContentResolver();
        Cursor contactRows = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.Data.DATA1
                },
                ContactsContract.Data.DATA1+"= ?" ,
                new String[] {
                        phone_number
                },
                null);
        int rawContactID = -1;
        Boolean existNumber = false;
        if(contactRows != null && contactRows.moveToFirst()){
            do{
                rawContactID = contactRows.getInt(0);
                if(contactRows.getString(2)!= null && contactRows.getString(2).equals("com.zaldevo.telecoms.shik")) existNumber = true;
            }while(contactRows.moveToNext());
        }
        if (contactRows != null) contactRows.close();
        if(!existNumber && rawContactID!=-1){
            // Logs before the length test, so the message appears even when nothing is added. The
            // add needs more than 9 characters; for example, "0123456789" (10) passes.
            Log.i("added to contact linked"+name);
            if(phone_number.length()>9) addContactToContacts(context,new MyContact(name,"",phone_number,"test"),contactID,context.getString(R.string.voice_call)+" ");
        }


    }
    /**
     * Collects every raw contact currently in existingContactId and writes one KEEP_TOGETHER
     * aggregation exception pairing each with the new raw contact, so the provider keeps them in
     * one contact. AggregationExceptions accepts only updates, and each update sets the rule for
     * one pair. If no raw contact has that CONTACT_ID, as with the 0 left by an unparseable id,
     * the batch is empty and nothing is joined.
     */
    public static void joinIntoExistingContact(Context context, long existingContactId, long newRawContactId) {
        List<Long> rawContactIds = new ArrayList<Long>();
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=" + existingContactId, null, null);
        while (c.moveToNext()) {
            rawContactIds.add(c.getLong(0));
        }
        c.close();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long id : rawContactIds) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
            builder.withValue(ContactsContract.AggregationExceptions.TYPE,
                    ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
            builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                    newRawContactId);
            builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, id);
            ops.add(builder.build());
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty filter is a prefix match on display_name; for example, "Jo" matches "John" and
     * "Joan", and % or _ in the filter act as LIKE wildcards. A null or empty filter returns all
     * phone rows. Rows are sorted by display name and the cursor is already on its first row. If
     * the query throws or returns null, the error is printed and null is returned.
     */
    public static Cursor getContactCursor(ContentResolver cr,String filter){
        String[] projection    = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,

        };

        Cursor pCur = null;
        try{
            if(filter != null && !filter.equals("")){
                String selectionClause = "display_name like ?";
                pCur =  cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selectionClause, new String[]{filter + "%"},ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            }else{
                pCur =  cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            }

            pCur.moveToFirst();
        }catch( Exception e){e.printStackTrace();}

        return pCur;
    }


    /**
     * Does nothing once PREF_SETUP_COMPLETE is true. Otherwise AccountManager asks
     * Authenticator.addAccount and, because an activity is given, starts the returned
     * AuthenticatorActivity intent itself. With a null handler, the callback runs on the main
     * thread.
     */
    public static void addNewAccount(Context context,Activity activity,String accountType,
                                     String authTokenType) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SETUP_COMPLETE",false)) return;
        AccountManager.get(context).addAccount(
                        accountType,
                        authTokenType,
                        null,
                        null,
                        activity,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    // Throws if the request was cancelled or failed, which skips
                                    // both the flag and the sync. The flag is committed
                                    // synchronously first because synContactAccounts returns early
                                    // until it is set.
                                    future.getResult();
                                    PreferenceManager.getDefaultSharedPreferences(context)
                                            .edit()
                                            .putBoolean(
                                                    "PREF_SETUP_COMPLETE", true)
                                            .commit();
                                    synContactAccounts(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        , null);
    }
    /**
     * Does nothing unless setup is flagged complete and READ_CONTACTS is granted. It uses the
     * first account of the type, or "ECT" with the type when none exists; the rebuilt Account
     * equals that account because Account equality uses only name and type.
     */
    public static void synContactAccounts(Context context){
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SETUP_COMPLETE",false)) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Account[] acct = AccountManager.get(context).getAccountsByType("com.zaldevo.telecoms.shik");
            String accName = "ECT";
            String accType= "com.zaldevo.telecoms.shik";
            if(acct.length > 0){
                Account account = acct[0];
                accName = account.name;
                accType = account.type;
            }
            Account account = new Account( accName, accType);
            Bundle settingsBundle = new Bundle();
            // SYNC_EXTRAS_MANUAL makes the framework run the sync even when automatic sync is off
            // and ignore backoff; SYNC_EXTRAS_EXPEDITED puts it ahead of queued syncs.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, settingsBundle);
        }
    }


    public static List<MyContact> getMyContacts(){
        return null;
    }
}
