/* Stand-in for the device and its launcher (the README's start): brings up the stand-in server and
 * the contacts provider, boots the app under Robolectric as the launcher does (MainApplication, then
 * MainActivity), saves a screenshot as start-output/screen.png and prints what the app did: the
 * launch options, whether a screen's ringtone plays, the events sent to JS, the notifications, the
 * dialog, what the server received.
 * Given an intent in -Dstart.args ("<Component> [action=...] [mime=...] [key=value ...]", string
 * extras; a value "file:..." or "content:..." under android.intent.extra.STREAM is a Uri, a
 * content:// one that no provider serves another app's, SharingApp) it
 * delivers that one instead: to an activity, or to a service as the system would. -Dstart.login=
 * name:password stores the keychain entries the JS side stores at login. -Dstart.grant= grants the
 * given permissions (comma-separated) before the launch; with READ_CONTACTS the phone holds the
 * contacts of stubs/data/phone-contacts.txt, and the report adds the app's accounts and the raw
 * contacts it mirrored. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.oblador.keychain.KeychainModule;
import com.squareup.picasso.PicassoProvider;
import com.zaldevo.telecoms.shik.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemAccountManager.class, SystemSyncManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  private static final String ACCOUNT_TYPE = "com.zaldevo.telecoms.shik";

  @Test
  public void start() throws Exception {
    Path data = Path.of(System.getProperty("stub.data", "stubs/data"));
    WebphoneServer server = new WebphoneServer(data).start(443, 80);
    try {
      Application app = RuntimeEnvironment.getApplication();
      device(app);
      String grant = System.getProperty("start.grant", "");
      if (!grant.isEmpty()) shadowOf(app).grantPermissions(grant.split(","));
      if (grant.contains(android.Manifest.permission.READ_CONTACTS)) {
        for (String line : Files.readAllLines(data.resolve("phone-contacts.txt"))) {
          if (line.startsWith("#") || line.isBlank()) continue;
          String[] contact = line.split(";", -1);
          addPhoneContact(app, contact[0], contact[1]);
        }
      }
      String login = System.getProperty("start.login", "");
      if (login.contains(":")) {
        String name = login.substring(0, login.indexOf(':'));
        login(RuntimeEnvironment.getApplication(), name, login.substring(name.length() + 1));
      }
      String[] args = System.getProperty("start.args", "").trim().split("\\s+");
      Activity shown = args[0].isEmpty() ? launch() : deliver(args);
      for (int i = 0; i < 30; i++) { // let the server's answers come back and the timers run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
      }
      report(shown, server);
    } finally {
      server.stop();
    }
  }

  /** What the device has before the app runs: the contacts provider, Picasso's provider (declared
   * in the manifest, which Robolectric does not create by itself), a playable default ringtone and
   * the ringer's volume, which a phone has above 0 out of the box. */
  public static void device(Context context) {
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    Robolectric.setupContentProvider(PicassoProvider.class, "be.example.webphone.com.squareup.picasso");
    Uri tone = Uri.parse("content://media/internal/audio/media/1");
    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, tone);
    context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    for (Uri uri : new Uri[] {tone, Settings.System.DEFAULT_RINGTONE_URI}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }
  }

  /** A contact as the phone's own contacts app saves it: a raw contact with a name, and a number
   * unless it is empty. */
  public static void addPhoneContact(Context context, String name, String number) {
    ContentResolver resolver = context.getContentResolver();
    Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
    long id = Long.parseLong(raw.getLastPathSegment());
    ContentValues nameRow = new ContentValues();
    nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
    nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    nameRow.put(StructuredName.GIVEN_NAME, name);
    resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
    if (number.isEmpty()) return;
    ContentValues phoneRow = new ContentValues();
    phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
    phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    phoneRow.put(Phone.NUMBER, number);
    resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
  }

  /** Stores the keychain entries the JS side stores at login. */
  public static void login(Context context, String name, String password) {
    KeychainModule.store(context, "proximusLive", name, name);
    KeychainModule.store(context, "auth", name, password);
  }

  private static Activity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @SuppressWarnings("unchecked")
  private static Activity deliver(String[] args) throws Exception {
    String name = args[0].contains(".") ? args[0] : "com.zaldevo.telecoms.shik." + args[0];
    Class<?> component = Class.forName(name);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), component);
    String type = null;
    for (int i = 1; i < args.length; i++) {
      String key = args[i].substring(0, args[i].indexOf('='));
      String value = args[i].substring(key.length() + 1);
      if (key.equals("action")) intent.setAction(value);
      else if (key.equals("mime")) type = value;
      else if (key.equals(Intent.EXTRA_STREAM)) intent.putExtra(key, shared(Uri.parse(value)));
      else intent.putExtra(key, value);
    }
    if (type != null) intent.setType(type);
    if (Service.class.isAssignableFrom(component)) {
      Robolectric.buildService((Class<? extends Service>) component, intent).create().startCommand(0, 1);
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (started == null) return null;
      component = Class.forName(started.getComponent().getClassName());
      intent = started;
    }
    return Robolectric.buildActivity((Class<? extends Activity>) component, intent).setup().get();
  }

  /** A shared link: a content:// one that no provider on the device serves is another app's (SharingApp). */
  private static Uri shared(Uri uri) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return uri;
    try (ContentProviderClient served = resolver.acquireContentProviderClient(uri)) {
      if (served == null) Robolectric.setupContentProvider(SharingApp.class, uri.getAuthority());
    }
    return uri;
  }

  private static void report(Activity shown, WebphoneServer server) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    if (shown != null) {
      System.out.println("activity: " + shown.getClass().getName() + (shown.isFinishing() ? " (finished)" : ""));
      View root = shown.getWindow().getDecorView();
      View content = ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
      if (content instanceof ReactRootView) {
        System.out.println("launch options: " + ((ReactRootView) content).getAppProperties());
      }
      Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File out = new File(System.getProperty("start.out", "start-output"), "screen.png");
      out.getParentFile().mkdirs();
      try (FileOutputStream stream = new FileOutputStream(out)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("screenshot: " + out.getAbsolutePath());
      for (Field field : shown.getClass().getDeclaredFields()) {
        if (field.getType() != Ringtone.class) continue;
        field.setAccessible(true);
        Ringtone ringtone = (Ringtone) field.get(shown);
        System.out.println("ringtone: " + (ringtone != null && ringtone.isPlaying() ? "playing" : "silent"));
      }
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle());
    }
    for (Map.Entry<String, Object> event : DeviceEventManagerModule.SENT) {
      System.out.println("event to JS: " + event.getKey() + " " + event.getValue());
    }
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    for (Notification n : shadowOf(notifications).getAllNotifications()) {
      System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (Account account : AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)) {
      System.out.println("account: " + account.name + " (" + account.type + ")");
    }
    if (app.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
      try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
          new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY, Phone.NUMBER},
          ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
          new String[] {ACCOUNT_TYPE, Phone.CONTENT_ITEM_TYPE}, null)) {
        while (c.moveToNext()) {
          System.out.println("mirrored contact: raw " + c.getLong(0) + " " + c.getString(1) + " " + c.getString(2));
        }
      }
    }
    for (WebphoneServer.Received received : server.received()) {
      System.out.println("server received: " + received);
    }
  }
}
