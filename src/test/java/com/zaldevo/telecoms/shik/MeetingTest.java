/*
 * Drives the JoinMeeting broadcast through the app's receiver into StartMeetingActivity, then
 * checks where the meeting goes next. join() builds the notification bundle and broadcasts it,
 * runs the main looper so the receiver fires, and builds the activity from the intent the receiver
 * started. With a React context the screen finishes and JS gets an event carrying the meeting as
 * JSON. Without one, or while the app is still starting, the screen restarts MainActivity with
 * that JSON in an extra.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the JoinMeeting action hands the meeting to JS, or restarts the app with it. */
public class MeetingTest extends AppTest {
    private StartMeetingActivity join() {
        Bundle notification = new Bundle();
        notification.putString("meetingId", "m1");
        notification.putString("meetingName", "Standup");
        app.sendBroadcast(new Intent(app.getPackageName() + ".JoinMeeting").putExtra("notification", notification));
        // The broadcast is delivered only when the main looper runs, so without idle() no activity
        // would have been started yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(StartMeetingActivity.class, started).setup().get();
    }

    @Test
    public void withTheAppOpenJsJoins() {
        // The React context is created before the join; the next test leaves this call out and
        // gets a restart instead of a JS event.
        reactContext();
        StartMeetingActivity screen = join();
        assertTrue(screen.isFinishing());
        assertEquals("onJoinmeeting", DeviceEventManagerModule.SENT.get(0).getKey());
        assertTrue(DeviceEventManagerModule.SENT.get(0).getValue().toString().contains("\"id\":\"m1\""));
    }

    @Test
    public void withTheAppClosedItRestartsWithTheMeeting() {
        StartMeetingActivity screen = join();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getStringExtra("launchedByJoinMeeting").contains("\"name\":\"Standup\""));
    }

    @Test
    public void whileTheAppStartsBeforeJsIsUpItRestartsWithTheMeeting() {
        StartMeetingActivity[] screen = new StartMeetingActivity[1];
        // A one-slot array lets the lambda hand the screen back, since a lambda can only capture
        // effectively final locals.
        launchRunningFirst(() -> screen[0] = join());
        Intent restart = shadowOf(screen[0]).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("appWasRunning", false));
        assertTrue(restart.getStringExtra("launchedByJoinMeeting").contains("\"id\":\"m1\""));
    }
}
