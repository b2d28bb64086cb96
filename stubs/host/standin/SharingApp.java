/* Stand-in for another app on the phone that shares its files through its own provider, as
 * FileProvider does with a root path: content://<authority>/<name>/<absolute path> is the file at
 * that path, its file name the display name, and there is no _data column. The start registers it
 * for a shared content:// link whose authority no provider on the device serves; tests register it
 * as the other app: Robolectric.setupContentProvider(SharingApp.class, authority). */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class SharingApp extends ContentProvider {
  private static File file(Uri uri) {
    List<String> segments = uri.getPathSegments();
    return new File("/" + String.join("/", segments.subList(1, segments.size())));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    boolean name = Arrays.asList(projection).contains(OpenableColumns.DISPLAY_NAME);
    MatrixCursor cursor = new MatrixCursor(name ? new String[] {OpenableColumns.DISPLAY_NAME} : new String[0]);
    cursor.addRow(name ? new Object[] {file(uri).getName()} : new Object[0]);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
