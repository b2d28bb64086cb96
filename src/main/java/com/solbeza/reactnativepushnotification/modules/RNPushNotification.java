/*
 * React Native module whose startForegroundCallService does four things in order: creates a
 * low-importance ongoing-call channel, copies the JS details into an intent for
 * ForegroundServiceManager, registers a receiver for the notification's action, then starts the
 * service. Each received broadcast is re-emitted to JS with the package prefix stripped.
 * registeredActions lives as long as the module and keeps a second receiver from being added for
 * an action already handled.
 */
package com.solbeza.reactnativepushnotification.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets JS start the ongoing-call notification (ForegroundServiceManager) and hands its action
 * ("<package>.Hang up" by default) back to JS as the event "notificationActionReceived".
 */
public class RNPushNotification extends ReactContextBaseJavaModule {
    private static final String CHANNEL_ONGOING_CALLS = "Ongoing Calls";
    /**
     * Only these keys are copied, and each is read as a string, so actions must arrive as a JSON
     * string rather than an array.
     */
    private static final String[] DETAILS = {"title", "message", "ticker", "summary", "actions"};
    /**
     * Holds the action names that already have a receiver; listenFor uses the result of add to
     * tell whether a name is new.
     */
    private final Set<String> registeredActions = new HashSet<>();

    public RNPushNotification(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactNativePushNotification";
    }

    /** details: title, message, ticker, summary and actions (a JSON array of titles). */
    @ReactMethod
    public void startForegroundCallService(ReadableMap details) {
        Context context = getReactApplicationContext();
        // Channels exist only from Android O; creating one again with the same id does not make a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ONGOING_CALLS, CHANNEL_ONGOING_CALLS, NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, ForegroundServiceManager.class);
        Bundle notification = new Bundle();
        for (String key : DETAILS) {
            if (details.hasKey(key)) {
                intent.putExtra(key, details.getString(key));
                notification.putString(key, details.getString(key));
            }
        }
        // The same details travel both as flat extras and nested under "notification".
        intent.putExtra("notification", notification);
        // The receiver is registered before the service starts, so it is already in place when the
        // action can first be pressed.
        listenFor(context.getPackageName() + "." + actionTitle(details));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O, a service started this way must call startForeground soon after it starts.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private static String actionTitle(ReadableMap details) {
        try {
            // For example, actions "[\"End\"]" yields "End", so the broadcast name is
            // "<package>.End".
            return new JSONArray(details.getString("actions")).getString(0);
        } catch (JSONException | NullPointerException e) {
            // Unparsable JSON or an empty array falls back to this title.
            return "Hang up";
        }
    }

    private void listenFor(final String action) {
        // A repeated action returns early, so each action has at most one receiver and JS gets one
        // event per press.
        if (!registeredActions.add(action)) return;
        // Only senders holding the package's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION reach this
        // receiver; the null scheduler makes onReceive run on the main thread.
        getReactApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WritableNativeMap event = new WritableNativeMap();
                // Strips "<package>." so JS gets the bare title: "com.app.Hang up" becomes "Hang
                // up".
                event.putString("action", action.substring(context.getPackageName().length() + 1));
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("notificationActionReceived", event);
            }
        }, new IntentFilter(action), getReactApplicationContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
}
