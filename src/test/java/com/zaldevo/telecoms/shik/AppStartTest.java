/*
 * Launches MainActivity through the AppTest helpers and checks what the launch does: which intent
 * extras reach React as launch options, the window background after the startup delay, the stored
 * language becoming the locale, how back and configuration changes are handled, and how
 * MainApplication.currentMainActivity follows the live activity. Each test starts from the state
 * AppTest.setUpHost resets, so currentMainActivity begins null.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.oblador.keychain.KeychainModule;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 1: the app starts from the launcher. */
public class AppStartTest extends AppTest {
    /**
     * Reads the props handed to the React root; the ReactRootView is taken to be the first child
     * of the content view, so the cast fails if anything else is placed there first.
     */
    private static Bundle launchOptions(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ReactRootView) content.getChildAt(0)).getAppProperties();
    }

    @Test
    public void launcherOpensMainActivityWithItsExtrasAsLaunchOptionsAndTurnsWhite() {
        // The launcher intent is the one the package manager resolves for the package, so this
        // also checks that the manifest declares a launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Two extras are added but only incomingCallMessage is expected among the launch options,
        // so profile shows that extras are not copied across wholesale.
        intent.putExtra("incomingCallMessage", "{}").putExtra("profile", "secret");
        MainActivity activity = launch(intent).get();

        assertSame(activity, MainApplication.currentMainActivity);
        Bundle options = launchOptions(activity);
        assertEquals("{}", options.getString("incomingCallMessage"));
        assertFalse(options.containsKey("profile"));

        // Advances the main looper's clock by 1.6 s so that delayed work posted during launch has
        // run before the background colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals(Color.WHITE, background.getColor());
    }

    @Test
    public void storedLanguageBecomesTheLocale() {
        // Written before launch because the locale is expected to be set from the keychain while
        // the app starts.
        KeychainModule.store(app, "language", "es", "");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void backSendsTheTaskBackAndConfigurationChangesAreBroadcast() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        MainActivity activity = controller.get();
        // Back is expected to move the task to the back instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change, the broadcast with action onConfigurationChanged is
        // looked up and its newConfig extra must carry the landscape orientation.
        controller.configurationChange(config);
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "onConfigurationChanged".equals(i.getAction())).findFirst().orElse(null);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
    }

    @Test
    public void destroyingMainActivityForgetsIt() {
        ActivityController<MainActivity> older = launch(new Intent(app, MainActivity.class));
        ActivityController<MainActivity> newer = launch(new Intent(app, MainActivity.class));
        // The older activity is destroyed first: currentMainActivity must stay on the newer one,
        // and only destroying that one leaves it null.
        older.pause().stop().destroy();
        assertSame(newer.get(), MainApplication.currentMainActivity);
        newer.pause().stop().destroy();
        assertNull(MainApplication.currentMainActivity);
    }
}
