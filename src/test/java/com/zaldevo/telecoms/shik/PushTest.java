/*
 * Feeds pushes to NotificationService as intent extras, checks the notifications it posts, then
 * fires their actions the way the system would. push() turns key–value pairs into extras and runs
 * one start command. tap() takes the saved broadcast out of an action's PendingIntent, adds any
 * RemoteInput results, sends it and runs the main looper so the receiver handles it. Notifications
 * are looked up by id: message pushes use their sender id (102), the meeting uses 301 and incoming
 * calls use 123. Effects on the server are read from server.received after the test waits for them
 * to appear.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.solbeza.reactnativepushnotification.modules.ForegroundServiceManager;
import com.solbeza.reactnativepushnotification.modules.RNPushNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 7, 8 and 9: pushes become notifications, and their actions work. */
public class PushTest extends AppTest {
    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void push(String... keyValues) {
        Intent push = new Intent(app, NotificationService.class);
        // Arguments are read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException when the last key has no value.
        for (int i = 0; i < keyValues.length; i += 2) push.putExtra(keyValues[i], keyValues[i + 1]);
        // startCommand(0, 1) passes no flags and start id 1, as the first start of the service
        // would receive.
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);
    }

    private static Notification.Action action(Notification notification, String title) {
        // Actions are matched by exact title text; contentEquals compares the CharSequence by
        // content whatever its type. The result is null when no action has that title.
        return Arrays.stream(notification.actions).filter(a -> title.contentEquals(a.title)).findFirst().orElse(null);
    }

    /** Taps an action: the broadcast it carries reaches the app's receiver. */
    private void tap(Notification.Action action, Bundle remoteInput) {
        // Robolectric keeps the intent a PendingIntent wraps, so sending it directly reproduces
        // the broadcast that the action would send.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        // addResultsToIntent stores each typed value under its input's result key, so the bundle
        // key must match that key, "Reply" in the reply test.
        if (remoteInput != null) RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, remoteInput);
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void message(String activityId, String text, String... more) {
        String[] base = {"type", "MESSAGE", "senderId", "102", "title", "Alan Turing", "message", text, "activityId", activityId};
        // copyOf leaves null slots after the base pairs and arraycopy fills them with the extra
        // pairs. Because putExtra overwrites, a key repeated in more overrides its base value.
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        push(all);
    }

    private CharSequence[] lines() {
        // These are the inbox-style lines of the sender's notification, one per message in arrival
        // order.
        return notifications().getNotification(102).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void messageOffersReplyWhichSendsTheReplyAndTheReadMark() throws Exception {
        login("ada", "secret");
        message("a1", "Hi Ada");
        Notification shown = notifications().getNotification(102);
        assertEquals("MESSAGE", shown.extras.getString("type"));
        assertNotNull(action(shown, "Mark as read"));
        Bundle reply = new Bundle();
        reply.putCharSequence("Reply", "Hello Alan");
        tap(action(shown, "Reply"), reply);

        // The reply and the read mark are separate server calls; both must have arrived, in either
        // order, before they are read.
        waitFor("reply and read mark", () -> !server.received("markNotificationAsRead").isEmpty()
                && !server.received("sendTextMessage").isEmpty());
        JSONObject sent = server.received("sendTextMessage").get(0);
        assertEquals("Hello Alan", sent.getString("message"));
        assertEquals("102", sent.getString("participantId"));
        assertEquals("102", server.received("markNotificationAsRead").get(0).getString("targetUserId"));
        // Once the reply is sent, the sender's notification is removed.
        assertNull(notifications().getNotification(102));
    }

    @Test
    public void markAsReadSendsTheReadMark() throws Exception {
        login("ada", "secret");
        message("a1", "Hi Ada");
        tap(action(notifications().getNotification(102), "Mark as read"), null);
        waitFor("read mark", () -> !server.received("markNotificationAsRead").isEmpty());
        // Mark as read sends only the read mark and no text message.
        assertTrue(server.received("sendTextMessage").isEmpty());
    }

    @Test
    public void messageFromTheOpenConversationShowsNothing() {
        // With sender 102 registered as the open conversation, that sender's message posts
        // nothing.
        reactContext().getNativeModule(NativeAppManager.class).provideCurrentSenderId(102);
        message("a1", "Hi Ada");
        assertNull(notifications().getNotification(102));
    }

    @Test
    public void editedAndDeletedMessagesChangeTheirLine() {
        message("a1", "Hi Ada");
        message("a2", "Are you there?");
        // An EDITED push rewrites the line whose activityId matches, in place, and appends "
        // (edited)": a1 stays first even though a2 arrived after it.
        message("a1", "Hi Ada!", "activityStatus", "EDITED");
        assertEquals(Arrays.asList("Hi Ada! (edited)", "Are you there?"), Arrays.asList(lines()).stream().map(String::valueOf).toList());
        message("a2", "", "activityStatus", "DELETED");
        // A DELETED push keeps the line in its place, second here, and replaces its text.
        assertEquals("This message was deleted", lines()[1].toString());
        message("a9", "New one", "activityStatus", "EDITED"); // not shown yet: shown as new
        assertEquals(3, lines().length);
    }

    @Test
    public void messageReadClearsThatSendersNotificationsOrAll() {
        message("a1", "Hi Ada");
        push("type", "MEETING", "senderId", "301", "meetingId", "m1", "title", "Standup", "message", "now");
        // targets is a JSON array, and only the senders it lists lose their notifications, so the
        // meeting under 301 stays.
        push("type", "MESSAGE_READ", "targets", "[{\"senderId\":\"102\"}]");
        assertNull(notifications().getNotification(102));
        assertNotNull(notifications().getNotification(301));
        // Without targets, the read push clears every notification, the meeting's included.
        push("type", "MESSAGE_READ");
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushWithoutATypeIsShownAsItComes() {
        push("title", "Welcome", "message", "Your account is ready");
        // With no type and no known id, the posted notification is found as the first of all
        // notifications, carrying the pushed title.
        assertEquals("Welcome", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pingSendsThePresenceAck() throws Exception {
        login("ada", "secret");
        // commit() writes synchronously, so both values are stored before the ping is handled.
        app.getSharedPreferences("NativeStorage", 0).edit()
                .putString("deviceUuid", "device-1").putString("pushNotificationToken", "push-1").commit();
        push("type", "PING", "seq", "7");
        waitFor("presence ack", () -> !server.received("presence/ack").isEmpty());
        JSONObject ack = server.received("presence/ack").get(0);
        assertEquals("device-1", ack.getString("deviceUuid"));
        assertEquals("push-1", ack.getString("token"));
        // The seq extra is sent as the string "7" and comes back in the ack as the integer
        // sequence 7, next to the stored device id and push token.
        assertEquals(7, ack.getInt("sequence"));
    }

    @Test
    public void incomingCallNotificationDeclinesWithThePushTokenAndAccepts() throws Exception {
        push("type", "INCOMING_CALL", "title", "Alan Turing", "roomId", "r1", "info", "i1", "token", IncomingCallTest.ADA_TOKEN);
        // The call push starts an activity of its own; clearing the queue makes the next started
        // activity the one from Accept.
        shadowOf(app).clearNextStartedActivities();
        Notification call = notifications().getNotification(123);
        tap(action(call, "Accept"), null);
        Intent accepted = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), accepted.getComponent().getClassName());
        // Accept opens IncomingCallActivity with autoAnswer set to true.
        assertTrue(accepted.getBooleanExtra("autoAnswer", false));

        // The same notification object is used after Accept, and its Decline action still carries
        // its own intent.
        tap(action(call, "Decline"), null);
        assertNull(notifications().getNotification(123));
        // Decline removes notification 123 and sends a reject naming the call's room.
        waitFor("reject", () -> !server.received("reject").isEmpty());
        assertEquals("r1", server.received("reject").get(0).getString("roomId"));
    }

    @Test
    public void anotherAppCannotDeclineTheCall() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        push("type", "INCOMING_CALL", "title", "Alan Turing", "roomId", "r1", "info", "i1", "token", IncomingCallTest.ADA_TOKEN);
        Bundle call = new Bundle();
        call.putString("roomId", "r1");
        call.putString("token", IncomingCallTest.ADA_TOKEN);
        // The Decline broadcast is sent from another package's context; it must leave notification
        // 123 in place and produce no reject.
        app.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(app.getPackageName() + ".Decline").putExtra("notification", call));
        // The checks that nothing happened run only after settle().
        settle();
        assertNotNull(notifications().getNotification(123));
        assertTrue(server.received("reject").isEmpty());
    }

    @Test
    public void cancelledCallClosesTheScreenAndTellsJs() throws Exception {
        // MainActivity is launched as if by an incoming call before the call push arrives.
        Intent byCall = new Intent(app, MainActivity.class).putExtra("launchedByIncomingCall", true);
        launch(byCall);
        push("type", "INCOMING_CALL", "title", "Alan Turing", "roomId", "r2", "info", "i2");
        // The call push started IncomingCallActivity; building it from that intent gives the
        // cancel a live screen to close.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        push("type", "CANCELLED_CALL", "roomId", "r2");
        // A CANCELLED_CALL for the same room finishes the screen, removes notification 123 and
        // sets the flag that JS reads through isCurrentCallCancelled.
        assertTrue(screen.isFinishing());
        assertNull(notifications().getNotification(123));
        assertTrue(NativeAppManager.currentCallCancelled);
    }

    @Test
    public void callCancelledAfterTheAppClosedResetsTheWakeFlag() {
        app.getSharedPreferences("NativeStorage", 0).edit().putString("awakeFromCall", "1").commit();
        push("type", "CANCELLED_CALL", "roomId", "r3");
        // With the wake flag stored as "1" and no screen open, the cancel writes it back as "0".
        assertEquals("0", app.getSharedPreferences("NativeStorage", 0).getString("awakeFromCall", null));
    }

    @Test
    public void meetingJoinOpensTheMeetingScreenAndEndedClearsIt() {
        push("type", "MEETING", "senderId", "301", "meetingId", "m1", "meetingName", "Standup",
                "title", "Standup", "message", "starting", "ia", "ConferenceStarted");
        shadowOf(app).clearNextStartedActivities();
        tap(action(notifications().getNotification(301), "Join"), null);
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals(StartMeetingActivity.class.getName(), join.getComponent().getClassName());
        // The Join intent carries the meeting id under the key "id".
        assertEquals("m1", join.getStringExtra("id"));
        push("type", "MEETING", "meetingId", "m1", "ia", "ConferenceEnded");
        assertNull(notifications().getNotification(301));
    }

    @Test
    public void ongoingCallNotificationHangsUpThroughJsAndStops() {
        ReactApplicationContext context = reactContext();
        WritableNativeMap details = new WritableNativeMap();
        details.putString("title", "Call with Alan");
        // actions is a JSON array string of button titles, and "Hang up" becomes an action on the
        // ongoing notification.
        details.putString("actions", "[\"Hang up\"]");
        context.getNativeModule(RNPushNotification.class).startForegroundCallService(details);
        // startForegroundCallService starts ForegroundServiceManager; running that service's start
        // command with the same intent produces its foreground notification.
        Intent start = shadowOf(app).getNextStartedService();
        ForegroundServiceManager service = Robolectric.buildService(ForegroundServiceManager.class, start)
                .create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call with Alan", ongoing.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertTrue(open.getBundleExtra("notification").getBoolean("userInteraction"));
        // A tap on the notification body opens the app with userInteraction set, and masking the
        // flags checks that FLAG_ACTIVITY_SINGLE_TOP is among them.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tap(action(ongoing, "Hang up"), null);
        // Hang up reaches JS as a notificationActionReceived event, read as the last event sent.
        assertEquals("notificationActionReceived", DeviceEventManagerModule.SENT.get(DeviceEventManagerModule.SENT.size() - 1).getKey());

        context.getNativeModule(NativeAppManager.class).stopForegroundCallService();
        // NativeAppManager's stop call stops the same ForegroundServiceManager service.
        assertEquals(ForegroundServiceManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloadedFileNotificationOpensTheFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        // The file holds "%PDF" so the bytes read back through the notification's URI can be
        // compared.
        Files.writeString(file.toPath(), "%PDF");
        reactContext().getNativeModule(NativeAppManager.class).createFileNotification(file.getPath());
        Notification shown = notifications().getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The view intent's data is a content URI that the app's resolver can open, and it yields
        // the file's bytes.
        assertEquals("%PDF", new String(app.getContentResolver().openInputStream(open.getData()).readAllBytes()));
        assertFalse(shown.extras.getString(Notification.EXTRA_TITLE).isEmpty());
    }
}
