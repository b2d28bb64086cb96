/* Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which is the device's and
 * which Robolectric lacks: a small working replacement on SQLite that answers just the queries,
 * inserts, deletes and batches ContactsManager makes. Each raw contact gets a contact of its own;
 * a KEEP_TOGETHER aggregation exception joins the first raw contact to the second's contact. A
 * contact's display name is its first structured name. Tests and runs register it as the system
 * would: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY). */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
            + " data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id, mimetype,"
            + " data1, data2, data3, account_name, account_type, contacts.display_name AS display_name,"
            + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
            + " WHERE r.contact_id = raw_contacts.contact_id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
            + " AS has_phone_number"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
            + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    }.getWritableDatabase();
    return true;
  }

  private static String path(Uri uri) {
    return uri.getPath();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    switch (path(uri)) {
      case "/data/phones":
        String phones = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        return db.query("view_data", projection, selection == null ? phones : phones + " AND (" + selection + ")",
            selectionArgs, null, null, sortOrder);
      case "/data":
        return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
      case "/raw_contacts":
        return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
      default:
        throw new IllegalArgumentException("stand-in contacts provider does not answer " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri inserted;
    switch (path(uri)) {
      case "/raw_contacts": {
        ContentValues contact = new ContentValues();
        contact.putNull("display_name");
        values.put("contact_id", db.insert("contacts", null, contact));
        inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
        break;
      }
      case "/data": {
        long id = db.insert("data", null, values);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
          String name = (values.getAsString("data2") + " " + (values.getAsString("data3") == null ? "" : values.getAsString("data3"))).trim();
          db.execSQL("UPDATE contacts SET display_name = ? WHERE display_name IS NULL AND _id ="
              + " (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] {name, values.getAsLong("raw_contact_id")});
        }
        inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        break;
      }
      case "/settings":
        db.insert("settings", null, values);
        inserted = ContactsContract.Settings.CONTENT_URI;
        break;
      default:
        throw new IllegalArgumentException("stand-in contacts provider does not insert into " + uri);
    }
    changed(uri);
    return inserted;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    if (!path(uri).equals("/raw_contacts")) {
      throw new IllegalArgumentException("stand-in contacts provider does not delete from " + uri);
    }
    String rows = "raw_contact_id IN (SELECT _id FROM raw_contacts" + (selection == null ? ")" : " WHERE " + selection + ")");
    db.delete("data", rows, selectionArgs);
    // Raw contacts are removed outright here, together with their data rows and any contact left
    // empty; the phone's provider instead sets DELETED to 1 and keeps the row unless the caller
    // passes caller_is_syncadapter.
    int count = db.delete("raw_contacts", selection, selectionArgs);
    db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
    changed(uri);
    return count;
  }

  /** Only aggregation exceptions: KEEP_TOGETHER joins raw contact 1 to raw contact 2's contact. */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if (!path(uri).equals("/aggregation_exceptions")) {
      throw new IllegalArgumentException("stand-in contacts provider does not update " + uri);
    }
    if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE)
        != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
      // Any other exception type, such as KEEP_SEPARATE or AUTOMATIC, is ignored and reports 0
      // rows, whereas the phone's provider records it and aggregates again.
      return 0;
    }
    db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
        new Object[] {values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2),
            values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1)});
    db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
    changed(uri);
    return 1;
  }

  /** A change to raw contacts or data changes the contacts they make up. */
  private void changed(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null, false);
    getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
  }

  @Override
  public String getType(Uri uri) {
    // This stub gives no MIME type for any URI, unlike the phone's provider, which returns the
    // directory or item type of each URI it serves.
    return null;
  }
}
