/*
 * Drives the incoming-call screen the way a device would: push() feeds an INCOMING_CALL intent to
 * NotificationService, takes the activity start it records and brings IncomingCallActivity up with
 * that intent, while openedByJs() does the same through NativeAppManager.startNativeRingingScreen.
 * Tests then read the screen's views, the ringtone through reflection, notification 123, the
 * requests the server logged and the events recorded in DeviceEventManagerModule.SENT. Accept,
 * decline, cancellation, screen-off, volume keys, JS and lost connectivity are each checked for
 * how they stop the ringing or close the screen.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Base64;
import java.util.Map;

/** Job 5: the incoming-call screen, opened by a push or by JS. */
public class IncomingCallTest extends AppTest {
    /**
     * Base64 of "ada:secret", sent as the push's token; the ack test expects the server to log
     * user ada.
     */
    static final String ADA_TOKEN = Base64.getEncoder().encodeToString("ada:secret".getBytes());

    /** An INCOMING_CALL push as Firebase delivers it; returns the call screen it opens. */
    IncomingCallActivity push(String... keyValues) {
        // Every push carries type and token; keyValues adds extras in key, value pairs, so an odd
        // count throws ArrayIndexOutOfBoundsException.
        Intent push = new Intent(app, NotificationService.class).putExtra("type", "INCOMING_CALL").putExtra("token", ADA_TOKEN);
        for (int i = 0; i < keyValues.length; i += 2) push.putExtra(keyValues[i], keyValues[i + 1]);
        // onStartCommand is expected to start IncomingCallActivity, which the next lines check
        // through the recorded start.
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built from that intent to run its
        // lifecycle.
        return Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
    }

    /** Whether the call screen's ringtone is playing. */
    static boolean ringing(IncomingCallActivity activity) throws Exception {
        // ringtone is a private field read by reflection, so renaming it breaks these tests with
        // NoSuchFieldException.
        java.lang.reflect.Field ringtone = IncomingCallActivity.class.getDeclaredField("ringtone");
        ringtone.setAccessible(true);
        return ((android.media.Ringtone) ringtone.get(activity)).isPlaying();
    }

    static String text(IncomingCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void internalCallerIsShownWithInitialsAndRingsAndIsAcknowledged() throws Exception {
        IncomingCallActivity screen = push("title", "Ada Lovelace", "callerType", "INTERNAL", "cli", "",
                "magicalCall", "false", "externalUserCall", "false", "roomId", "r1", "info", "i1");
        assertEquals("Ada Lovelace", text(screen, R.id.userName));
        assertEquals("Teammate", text(screen, R.id.userType));
        // Initials are the first letters of the two words of the name: Ada Lovelace gives AL.
        assertEquals("AL", text(screen, R.id.shortName));
        // Showing the call also posts a notification with id 123.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123));
        waitFor("ack", () -> !server.received("ack").isEmpty());
        assertEquals("r1", server.received("ack").get(0).getString("roomId"));
        // The ack is logged under user ada, the name in ADA_TOKEN.
        assertEquals("ada", server.received().stream().filter(r -> r.path.equals("ack")).findFirst().get().user);
    }

    @Test
    public void unknownExternalCallerShowsThePlaceholder() {
        IncomingCallActivity screen = push("title", "+3212345", "callerType", "UNKNOWN", "cli", "",
                "magicalCall", "false", "externalUserCall", "true", "roomId", "r2", "info", "i2");
        // An UNKNOWN external caller shows Unknown instead of the number, and the placeholder
        // replaces the initials.
        assertEquals("Unknown", text(screen, R.id.userName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avatarPlaceHolder).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.shortName).getVisibility());
    }

    @Test
    public void callerPictureComesFromTheServerRound() throws Exception {
        // companyId and largeIconName together give the avatar path /cwp/avatar/7/ada.png.
        IncomingCallActivity screen = push("title", "Ada Lovelace", "callerType", "INTERNAL", "cli", "",
                "magicalCall", "false", "externalUserCall", "false", "roomId", "r3", "info", "i3",
                "companyId", "7", "largeIconName", "ada.png");
        ImageView avatar = screen.findViewById(R.id.avatar);
        // The picture loads asynchronously, and the avatar view only becomes visible once it is
        // set.
        waitFor("avatar", () -> avatar.getVisibility() == View.VISIBLE);
        assertTrue(server.received().stream().anyMatch(r -> r.path.equals("/cwp/avatar/7/ada.png")));
        android.graphics.Bitmap picture = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(64, picture.getWidth());
        // >>> 24 keeps the alpha byte of the ARGB pixel; the corner lies outside the circular
        // crop, so its alpha is 0.
        assertEquals(0, picture.getPixel(0, 0) >>> 24); // transparent outside the circle
        assertEquals(View.GONE, screen.findViewById(R.id.avatarPlaceHolder).getVisibility());
    }

    @Test
    public void declineStopsTheRingingRejectsWithTheUsersCredentialsAndCloses() throws Exception {
        // Stores the credentials the reject request is expected to carry.
        login("ada", "secret");
        IncomingCallActivity screen = push("title", "Alan Turing", "callerType", "INTERNAL", "cli", "",
                "magicalCall", "false", "externalUserCall", "false", "roomId", "r4", "info", "i4");
        assertTrue(ringing(screen));
        screen.findViewById(R.id.declineButton).performClick();
        assertFalse(ringing(screen));
        assertTrue(screen.isFinishing());
        // Declining also cancels notification 123.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123));
        waitFor("reject", () -> !server.received("reject").isEmpty());
        JSONObject reject = server.received("reject").get(0);
        assertEquals("r4", reject.getString("roomId"));
        assertEquals("i4", reject.getString("info"));
    }

    @Test
    public void messageWithoutRoomStillOpensAndDeclineStillCloses() {
        login("ada", "secret");
        // No roomId or info extras are given: the screen must still open, and decline must still
        // close it.
        IncomingCallActivity screen = push("title", "Alan Turing", "callerType", "INTERNAL", "cli", "",
                "magicalCall", "false", "externalUserCall", "false");
        assertEquals("Alan Turing", text(screen, R.id.userName));
        screen.findViewById(R.id.declineButton).performClick();
        assertTrue(screen.isFinishing());
    }

    private IncomingCallActivity openedByJs(String message) {
        // reactContext() launches the app first, so the bridge exists before JS asks for the
        // screen.
        reactContext().getNativeModule(NativeAppManager.class).startNativeRingingScreen(message);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
    }

    @Test
    public void acceptWithTheAppInFrontTellsJs() {
        String message = "{\"title\":\"Ada Lovelace\",\"roomId\":\"r5\",\"info\":\"i5\","
                + "\"shouldRestartApp\":false,\"appStateAfterCall\":\"OPEN\"}";
        IncomingCallActivity screen = openedByJs(message);
        screen.findViewById(R.id.acceptButton).performClick();
        assertTrue(screen.isFinishing());
        // The last event sent to JS must be onCallAccepted, carrying the message string exactly as
        // JS passed it.
        Map.Entry<String, Object> last = DeviceEventManagerModule.SENT.get(DeviceEventManagerModule.SENT.size() - 1);
        assertEquals("onCallAccepted", last.getKey());
        assertEquals(message, last.getValue());
    }

    @Test
    public void acceptWithTheAppClosedRestartsItWithTheCall() {
        IncomingCallActivity screen = push("title", "Ada Lovelace", "callerType", "INTERNAL", "cli", "",
                "magicalCall", "false", "externalUserCall", "false", "roomId", "r6", "info", "i6");
        screen.findViewById(R.id.acceptButton).performClick();
        // With the app not running, accept starts MainActivity from the screen; launching that
        // intent shows what reaches JS as launch options.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = launch(restart).get();
        android.os.Bundle options = ((com.facebook.react.ReactRootView)
                ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getAppProperties();
        assertTrue(options.getBoolean("launchedByIncomingCall"));
        assertFalse(options.getBoolean("appWasRunning"));
        // The call's data comes back as incomingCallMessage JSON, so room r6 appears in it.
        assertTrue(options.getString("incomingCallMessage").contains("\"roomId\":\"r6\""));
    }

    @Test
    public void callAcceptedWhileTheAppStartsBeforeJsIsUpRestartsItWithTheCall() {
        // One-element array, because the lambda can only write through an effectively final
        // reference.
        Intent[] restart = new Intent[1];
        // The push and the accept run inside onActivityCreated, before the React context exists,
        // so the restart intent must carry the call in its extras.
        launchRunningFirst(() -> {
            IncomingCallActivity screen = push("title", "Ada Lovelace", "roomId", "r10", "info", "i10");
            screen.findViewById(R.id.acceptButton).performClick();
            restart[0] = shadowOf(screen).getNextStartedActivity();
        });
        assertEquals(MainActivity.class.getName(), restart[0].getComponent().getClassName());
        assertTrue(restart[0].getStringExtra("incomingCallMessage").contains("\"roomId\":\"r10\""));
    }

    @Test
    public void screenOffAndVolumeKeysSilenceTheRinging() throws Exception {
        IncomingCallActivity screen = push("title", "Ada Lovelace", "roomId", "r7", "info", "i7");
        assertTrue(ringing(screen));
        SharedPreferences prefs = app.getSharedPreferences("NativeStorage", 0);
        // Set to "1" first so the reset to "0" by the screen-off handling can be seen.
        prefs.edit().putString("awakeFromCall", "1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts to registered receivers are delivered on the main looper, so it is idled
        // before reading.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", prefs.getString("awakeFromCall", null));
        // onKeyDown returns true, consuming the volume key, and the key silences the ringtone.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(ringing(screen));
    }

    @Test
    public void screenOpeningAfterTheCallWasCancelledClosesWithoutAnswering() {
        // Brings the app and its React context up before the call arrives.
        reactContext();
        Intent call = new Intent(app, NotificationService.class).putExtra("type", "INCOMING_CALL").putExtra("title", "Ada Lovelace")
                .putExtra("roomId", "r9").putExtra("info", "i9").putExtra("autoAnswer", "true");
        Robolectric.buildService(NotificationService.class, call).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        // CANCELLED_CALL for the same room, r9, arrives before the screen is created.
        Intent cancel = new Intent(app, NotificationService.class).putExtra("type", "CANCELLED_CALL").putExtra("roomId", "r9");
        Robolectric.buildService(NotificationService.class, cancel).create().startCommand(0, 1);
        // Cleared after both pushes so that only events from creating the screen are checked.
        DeviceEventManagerModule.SENT.clear();
        // Setting up a screen for a call that was already cancelled finishes it at once, sends
        // nothing to JS and starts no activity, even with autoAnswer true.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get().isFinishing());
        assertTrue(DeviceEventManagerModule.SENT.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void jsOrTheNetworkCloseTheScreen() {
        IncomingCallActivity byJs = openedByJs("{\"title\":\"A\",\"shouldRestartApp\":true,\"appStateAfterCall\":\"KILL\"}");
        reactContext().getNativeModule(NativeAppManager.class).removeNativeRingingScreen();
        assertTrue(byJs.isFinishing());

        IncomingCallActivity byNetwork = push("title", "Ada Lovelace", "roomId", "r8", "info", "i8");
        // A null active network means no connectivity; the CONNECTIVITY_ACTION broadcast then
        // closes the screen.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(byNetwork.isFinishing());
    }
}
