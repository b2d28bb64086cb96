package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.solbeza.reactnativepushnotification.modules.RNPushNotificationHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.Start;
import standin.SystemAccountManager;
import standin.SystemSyncManager;
import standin.WebphoneServer;

/**
 * The host around each test, as on a device: the stand-in server (one for the run, emptied for each
 * test, its data a copy of stubs/data), the device (Start.device), and the app's
 * process-wide state as a fresh process has it. Bitmaps are decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemAccountManager.class, SystemSyncManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected static WebphoneServer server;
    protected static Path data;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        synchronized (AppTest.class) {
            if (server == null) {
                data = Files.createTempDirectory("stub-data");
                Path source = Path.of(System.getProperty("stub.data"));
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                server = new WebphoneServer(data).start(443, 80);
            }
        }
        server.reset();
        bootstrap("{}");
        app = RuntimeEnvironment.getApplication();
        Start.device(app);
        DeviceEventManagerModule.SENT.clear();
        MainApplication.currentMainActivity = null;
        IncomingCallActivity.currentActiviy = null;
        TokenManager.token = null;
        NativeAppManager.currentSenderId = null;
        NativeAppManager.currentCallCancelled = false;
        NativeAppManager.callInitiated = false;
        NativeAppManager.fromCall = false;
        NativeAppManager.appStatusAfterCall = "OPEN";
        RNPushNotificationHelper.messagesComponent.clear();
        SystemSyncManager.forget();
    }

    protected static void bootstrap(String json) throws IOException {
        Files.writeString(data.resolve("app-bootstrap-android.json"), json);
    }

    /** Stores the keychain entries the JS side stores at login. */
    protected void login(String name, String password) {
        Start.login(app, name, password);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Lets the app's requests reach the server and their answers come back. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Launches MainActivity and, at the moment it is created and tracked but before its React
     * context exists (JS is not up yet), runs early.
     */
    protected void launchRunningFirst(Runnable early) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean ran;
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity && !ran) {
                    ran = true;
                    early.run();
                }
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        launch(new Intent(app, MainActivity.class));
    }

    /** Launches the app, which starts the bridge, and returns its context (what JS calls go through). */
    protected ReactApplicationContext reactContext() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    protected static PromiseImpl settled(PromiseImpl promise) throws InterruptedException {
        assertTrue("promise settled", promise.await(10000));
        return promise;
    }
}
