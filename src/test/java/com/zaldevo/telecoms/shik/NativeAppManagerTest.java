/*
 * Calls NativeAppManager's JS-facing methods on the module taken from a live React context and
 * checks their effects on app state, the log file, the window, audio and the media store. Most
 * methods answer through a PromiseImpl whose value the test reads, sometimes after settled().
 * Static fields of NativeAppManager and MainApplication are set directly to steer the answers.
 * Tones is registered under the media store authority so that tone listing reads its two rows.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** Jobs 3 and 4: NativeAppManager's calls from JS. */
public class NativeAppManagerTest extends AppTest {
    private NativeAppManager module(ReactApplicationContext context) {
        return context.getNativeModule(NativeAppManager.class);
    }

    @Test
    public void appAndCallStateForJs() throws Exception {
        NativeAppManager module = module(reactContext());
        PromiseImpl open = new PromiseImpl();
        module.getAppStatus(open);
        // The status follows MainApplication.currentMainActivity: it is OPEN while the activity is
        // set, and KILL after the field is nulled below.
        assertEquals("OPEN", settled(open).value);

        MainApplication.currentMainActivity = null;
        PromiseImpl killed = new PromiseImpl();
        module.getAppStatus(killed);
        assertEquals("KILL", settled(killed).value);

        NativeAppManager.currentCallCancelled = true;
        PromiseImpl first = new PromiseImpl();
        PromiseImpl second = new PromiseImpl();
        // The first read answers true and the second false, so a single read consumes the
        // cancelled flag.
        module.isCurrentCallCancelled(first);
        module.isCurrentCallCancelled(second);
        assertEquals(true, first.value);
        assertEquals(false, second.value);

        NativeAppManager.appStatusAfterCall = "MINIMIZE";
        NativeAppManager.fromCall = true;
        PromiseImpl status = new PromiseImpl();
        PromiseImpl fromCall = new PromiseImpl();
        PromiseImpl initiated = new PromiseImpl();
        module.getCallStatusAfterCall(status);
        module.getFromCall(fromCall);
        module.getFromCallInitiated(initiated);
        assertEquals("MINIMIZE", status.value);
        assertEquals(true, fromCall.value);
        // getFromCallInitiated answers false while fromCall is true, so the two flags are held
        // separately.
        assertEquals(false, initiated.value);

        // The sender id is held as an Integer, so clearing it can leave null, as the assertion
        // below expects.
        module.provideCurrentSenderId(42);
        assertEquals(Integer.valueOf(42), NativeAppManager.currentSenderId);
        module.clearCurrentSenderId();
        assertNull(NativeAppManager.currentSenderId);
    }

    @Test
    public void jsLogReachesTheLogFileOnceStorageIsGranted() throws Exception {
        ReactApplicationContext context = reactContext();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = (MainActivity) MainApplication.currentMainActivity;
        // After the grant, the permission result is delivered to the activity under request code
        // 1, as the system would do after a prompt; the log write comes only after both.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        module(context).writeJSLogToFile("hello from JS");
        // The log is expected at ECTLogs/ect.log under external storage, with each JS line
        // prefixed by "JS: ".
        File log = new File(Environment.getExternalStorageDirectory(), "ECTLogs/ect.log");
        assertTrue(Files.readString(log.toPath()).contains("JS: hello from JS"));
    }

    @Test
    public void windowBackgroundColourFromJs() {
        ReactApplicationContext context = reactContext();
        module(context).setWindowBackgroundColor("#FF0000");
        // The colour is read back from the decor view's background, which must be a ColorDrawable
        // for the cast to succeed.
        ColorDrawable background = (ColorDrawable) context.getCurrentActivity().getWindow().getDecorView().getBackground();
        assertEquals(Color.RED, background.getColor());
    }

    @Test
    public void soundPlaysAsACallAndStops() {
        ReactApplicationContext context = reactContext();
        Uri sound = Uri.parse("android.resource://be.example.webphone/raw/calling");
        // The media info is registered for this exact data source, with a 5000 ms duration and no
        // preparation delay, so the shadow player can play the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speakerphone is switched on first, so the later check that playback turns it off
        // means something.
        audio.setSpeakerphoneOn(true);

        module(context).playAndroidSound("calling.mp3", false, 0.5f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The expected voice-call volume is the requested fraction of the maximum, truncated by
        // the int cast: with a maximum of 5, 0.5 × 5 = 2.5 becomes 2.
        assertEquals((int) (0.5f * max), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(NativeAppManager.mp.isPlaying());

        module(context).stopAndroidSound();
        // After stopping, the static player field is null rather than pointing at a stopped
        // player.
        assertNull(NativeAppManager.mp);
    }

    /** The device's media store, as RingtoneManager reads it: two notification tones. */
    public static class Tones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows are added only for the internal audio URI; any other URI, such as the external
         * store, gets an empty cursor with the same columns. Each row has four values, and
         * MatrixCursor.addRow rejects a row whose length differs from the projection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
                cursor.addRow(new Object[] {1, "Chime", MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), "chime"});
                cursor.addRow(new Object[] {2, "Ding", MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), "ding"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void notificationTonesByTitle() throws Exception {
        Robolectric.setupContentProvider(Tones.class, MediaStore.AUTHORITY);
        PromiseImpl promise = new PromiseImpl();
        module(reactContext()).getSystemNotificationTones(promise);
        WritableNativeMap tones = (WritableNativeMap) settled(promise).value;
        // Each title maps to a URI built from the row's URI column with its id appended, so row 1
        // yields the internal content URI followed by "/1".
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1", tones.getString("Chime"));
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2", tones.getString("Ding"));
    }
}
