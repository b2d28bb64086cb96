/*
 * Checks the dialog MainActivity shows after fetching the bootstrap JSON at launch. Each test
 * writes the bootstrap file with AppTest.bootstrap, launches MainActivity, waits until the server
 * has logged a request for that file and lets the answer arrive with settle. It then inspects the
 * latest dialog that is showing: a blocking message with Retry, a forced update that opens the
 * store or finishes the activity, or no dialog at all.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the bootstrap check MainActivity makes at launch. */
public class ForceUpdateTest extends AppTest {
    private MainActivity launchAndWaitForBootstrap() throws InterruptedException {
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        // The request log only shows that the fetch was sent; settle then gives the answer time to
        // come back and the dialog time to show.
        waitFor("bootstrap fetched", () -> !server.received("/cwp/javascripts/public/app-bootstrap-android.json").isEmpty());
        settle();
        return activity;
    }

    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts; the cast
        // expects an AppCompat AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void messageThatForbidsTheAppOffersRetryWhichFetchesAgain() throws Exception {
        bootstrap("{\"messages\":[{\"messageTitle\":{\"en\":\"Maintenance\"},"
                + "\"messageText\":{\"en\":\"Back soon\"},\"canUseApp\":false}]}");
        launchAndWaitForBootstrap();
        AlertDialog dialog = shownDialog();
        assertEquals("Back soon", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Counting requests before the click lets the wait tell a fresh fetch apart from the one
        // made at launch.
        int fetched = server.received("/cwp/javascripts/public/app-bootstrap-android.json").size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("bootstrap fetched again",
                () -> server.received("/cwp/javascripts/public/app-bootstrap-android.json").size() > fetched);
    }

    @Test
    public void newerRequiredVersionAsksForTheUpdate() throws Exception {
        bootstrap("{\"forceUpdate\":{\"lessThanVersion\":\"1000003\"}}");
        MainActivity activity = launchAndWaitForBootstrap();
        AlertDialog dialog = shownDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The positive button opens the market details URI for the app's package id.
        assertEquals("market://details?id=be.example.webphone", store.getDataString());

        bootstrap("{\"forceUpdate\":{\"lessThanVersion\":\"1000003\"}}");
        // A second launch with the same bootstrap creates a new MainActivity, and
        // currentMainActivity points at it, so its dialog is the one whose negative button is
        // pressed.
        launchAndWaitForBootstrap();
        MainActivity second = (MainActivity) MainApplication.currentMainActivity;
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(second.isFinishing());
        // Only the activity whose dialog was declined finishes; the first one stays.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void currentVersionShowsNothing() throws Exception {
        bootstrap("{\"forceUpdate\":{\"lessThanVersion\":\"1000002\"}}");
        launchAndWaitForBootstrap();
        // Same bootstrap shape as the update test, with only the threshold changed: at 1000002 no
        // dialog shows.
        assertNull(shownDialog());
    }
}
