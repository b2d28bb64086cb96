/*
 * Handles the action buttons of call, message and meeting notifications. It dispatches on the
 * intent action, which is the application package name plus one of the suffixes Accept, Decline,
 * MarkAsRead, Reply or JoinMeeting. Each branch reads its data from the "notification" bundle in
 * the intent extras. Accept and JoinMeeting work out how the app should be left after the call
 * (OPEN, MINIMIZE or KILL), store that in NativeAppManager.appStatusAfterCall and start a call or
 * meeting activity with a JSON copy of the bundle. MarkAsRead, Reply and a Decline with an open
 * call screen first get an auth token from TokenManager, then send their ServerCommunicator
 * request in its success callback.
 */
package com.zaldevo.telecoms.shik;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import com.solbeza.reactnativepushnotification.modules.RNPushNotificationHelper;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    
    private static final String LOG_TAG = "NotifBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each branch expects this bundle; an intent without extras throws here before any branch
        // runs.
        Bundle bundle = intent.getExtras().getBundle("notification");
        Log.d(LOG_TAG, "onReceive " + action + " | " + bundle);
        // Actions are matched on the package name plus a suffix, so the notifications that fire
        // them must build their actions the same way.
        if (action.equals(context.getApplicationContext().getPackageName() + ".Accept")) {
            
            // Each bundle entry becomes a JSON field; a put that fails skips only that key.
            JSONObject incomingCallMessage = new JSONObject();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    incomingCallMessage.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    //json exception
                }
            }
            try {
                incomingCallMessage.put("autoAnswer", true);
            } catch (JSONException e) {
            }
            // If the call screen is already showing it handles the answer itself; otherwise it is
            // launched below with autoAnswer set in both the JSON and the extras.
            if (IncomingCallActivity.currentActiviy != null) {
                IncomingCallActivity.currentActiviy.handleAcceptCall();
            } else {
                // appWasRunning, lock state and foreground state pick the after-call state: not
                // running gives KILL whether locked or not; locked and running gives MINIMIZE;
                // unlocked, running and in the background gives MINIMIZE; unlocked, running and in
                // the foreground keeps OPEN.
                boolean appWasRunning = MainApplication.currentMainActivity != null;
                boolean locked = isScreenLocked(context);
                boolean appInForeground = isAppOnForeground(context);
                String appState = "OPEN";
                if (locked) {
                  if (appWasRunning) {
                    appState = "MINIMIZE";
                  } else {
                    appState = "KILL";
                  }
                } else {
                  if (!appWasRunning) {
                    appState = "KILL";
                  } else if (appWasRunning && !appInForeground) {
                    appState = "MINIMIZE";
                  }
                }
                NativeAppManager.appStatusAfterCall = appState;
                // Restart is requested when locked or not running, e.g. unlocked and in the
                // background gives MINIMIZE with restart false.
                boolean restartApp = locked || !appWasRunning;
                try {
                    incomingCallMessage.put("appStateAfterCall", appState);
                    incomingCallMessage.put("shouldRestartApp", restartApp);

                    incomingCallMessage.put("autoAnswer", true);

                    Application applicationContext = (Application) context.getApplicationContext();
                    Intent activityIntent = new Intent(applicationContext, IncomingCallActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver's context;
                    // SINGLE_TOP with CLEAR_TOP reuses an instance already on top instead of
                    // stacking another.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("incomingCallMessage", incomingCallMessage.toString());
                    activityIntent.putExtra("autoAnswer", true);
                    context.startActivity(activityIntent);

                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to process incoming call");
                }
            }
        } else if (action.equals(context.getApplicationContext().getPackageName() + ".Decline")) {
            // The bundle's token is used only when no call screen is open; otherwise a fresh token
            // is fetched.
            String roomId = bundle.getString("roomId");
            String info = bundle.getString("info");
            String token = bundle.getString("token");
            if(IncomingCallActivity.currentActiviy != null){
                final IncomingCallActivity callScreen = IncomingCallActivity.currentActiviy;
                // The notification is cleared at once, before the token request, so it disappears
                // even if the token fetch fails.
                IncomingCallActivity.currentActiviy.clearIncomingCallNotification();
                TokenManager.getAuthToken(new TokenManager.TokenReceiver() {

                    @Override
                    public void success(String credentials) {

                        // This runs only after the token arrives, so the call screen stays open
                        // until then; the screen of this call is closed even if it was destroyed
                        // meanwhile, and the reject is still sent.
                        callScreen.finishAndRemoveTask();
                        new ServerCommunicator(credentials).sendRejectCall(roomId, info);
                    }

                    @Override
                    public void error(String error) {
                        Log.e(LOG_TAG, error);
                    }
                });
            } else {
                // With no call screen the notification is cancelled directly and the reject goes
                // out at once with the bundle's token, without waiting on TokenManager.
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same id NotificationService clears when a call is cancelled.
                notificationManager.cancel(RNPushNotificationHelper.INCOMING_CALL_ID);
                new ServerCommunicator(token).sendRejectCall(roomId, info);
            }
        } else if (action.equals(context.getApplicationContext().getPackageName() + ".MarkAsRead")) {
            Log.d(LOG_TAG, "markAsRead | Bundle:" + bundle2string(bundle));

            String senderId = bundle.getString("senderId");
            String groupId = bundle.getString("groupId");
            String spaceId = bundle.getString("spaceId");
            String meetingId = bundle.getString("meetingId");


            TokenManager.getAuthToken(new TokenManager.TokenReceiver() {

                @Override
                public void success(String credentials) {
                    // Group and meeting messages are marked read with the spaceId as well; direct
                    // ones by senderId alone. messagesComponent is cleared in both cases once the
                    // request is issued, and not at all when the token fails.
                    if (groupId != null || meetingId != null) { // group or meeting message
                        new ServerCommunicator(credentials).sendMarkAsRead(senderId, spaceId);
                        RNPushNotificationHelper.messagesComponent.clear();
                    } else {
                        new ServerCommunicator(credentials).sendMarkAsRead(senderId);
                        RNPushNotificationHelper.messagesComponent.clear();
                    }
                }

                @Override
                public void error(String error) {
                    Log.e(LOG_TAG, error);
                }
            });
        } else if (action.equals(context.getApplicationContext().getPackageName() + ".Reply")) {
            // A Reply without RemoteInput text returns before any request, so the notification is
            // left as it is.
            CharSequence message = getReplyMessageText(intent);
            if (message == null)
                return;

            String msg = message.toString();
            String activityId = bundle.getString("activityId");
            String senderId = bundle.getString("senderId");
            // The check is on the bundle's whole string form, so "groupId" appearing in any key or
            // value text makes the branch read the groupId key, which gives null if that key is
            // absent.
            String groupId = bundle2string(bundle).contains("groupId") ? bundle.getString("groupId") : null;
            String spaceId = bundle.getString("spaceId");

            Log.d(LOG_TAG, "reply | with message " + message + " | Bundle:" + bundle2string(bundle));

            TokenManager.getAuthToken(new TokenManager.TokenReceiver() {

                @Override
                public void success(String credentials) {
                    // Group replies and their mark-as-read carry the spaceId; the two requests use
                    // separate ServerCommunicator instances built from the same credentials.
                    if (groupId != null) {
                        new ServerCommunicator(credentials).sendMessageReply(msg, senderId, spaceId, activityId);
                        new ServerCommunicator(credentials).sendMarkAsRead(senderId,spaceId);
                    } else {
                        new ServerCommunicator(credentials).sendMessageReply(msg, senderId, activityId);
                        new ServerCommunicator(credentials).sendMarkAsRead(senderId);
                    }
                }

                @Override
                public void error(String error) {
                    Log.e(LOG_TAG, error);
                }
            });

            // Read from the intent extras, not the "notification" bundle; getInt gives 0 when the
            // key is absent.
            int notificationID = intent.getExtras().getInt("notificationID");

            // The cast requires the application object to be a MainApplication.
            RNPushNotificationHelper notifHelper = new RNPushNotificationHelper((MainApplication) context.getApplicationContext());

            // On API 28 and above the mark-as-read action is removed before the notification is
            // cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) notifHelper.removeMarkAsReadAction(notificationID,bundle);
            notifHelper.clearNotification(notificationID);

        } else if (action.equals(context.getApplicationContext().getPackageName() + ".JoinMeeting")) {
            Log.d(LOG_TAG, "joinMeeting | Bundle:" + bundle2string(bundle));
            // Reset before launching, so the meeting starts with no cancellation recorded.
            NativeAppManager.currentCallCancelled = false;

            String meetingName = bundle.getString("meetingName");
            String meetingId = bundle.getString("meetingId");

            // Same after-call table as Accept: not running gives KILL, running and locked or in
            // the background gives MINIMIZE, otherwise OPEN.
            boolean appWasRunning = MainApplication.currentMainActivity != null;
            boolean locked = isScreenLocked(context);
            boolean appInForeground = isAppOnForeground(context);
            String appState = "OPEN";
            if (locked) {
                if (appWasRunning) {
                    appState = "MINIMIZE";
                } else {
                    appState = "KILL";
                }
            } else {
                if (!appWasRunning) {
                    appState = "KILL";
                } else if (appWasRunning && !appInForeground) {
                    appState = "MINIMIZE";
                }
            }
            NativeAppManager.appStatusAfterCall = appState;

            try {
                JSONObject incomingCallMessage = new JSONObject();
                incomingCallMessage.put("appStateAfterCall", appState);
                boolean restartApp = locked || !appWasRunning;
                incomingCallMessage.put("shouldRestartApp", restartApp);
                incomingCallMessage.put("id", meetingId);
                incomingCallMessage.put("name", meetingName);
                incomingCallMessage.put("meetingStatus", "ONGOING");


                // Bundle entries are copied after the fixed keys, so a bundle key such as "id" or
                // "name" overwrites the value just put; the separate extras below still use the
                // meetingId and meetingName read above.
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    try {
                        incomingCallMessage.put(key, JSONObject.wrap(bundle.get(key)));
                    } catch (JSONException e) {
                        //json exception
                    }
                }

                // Unlike Reply, the id here comes from the "notification" bundle.
                int notificationID = bundle.getInt("notificationID");

                Application applicationContext = (Application) context.getApplicationContext();

                Intent activityIntent = new Intent(applicationContext, StartMeetingActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityIntent.putExtra("joinMeeting", incomingCallMessage.toString());
                activityIntent.putExtra("id", meetingId);
                activityIntent.putExtra("name", meetingName);
                activityIntent.putExtra("notificationID", notificationID);
                context.startActivity(activityIntent);


                RNPushNotificationHelper notifHelper = new RNPushNotificationHelper((Application) context.getApplicationContext());
                String interactionAction = bundle.getString("ia");
                // Only a ConferenceStarted interaction clears every notification of this meeting;
                // for other interactions they stay.
                if (interactionAction != null && interactionAction.contains("ConferenceStarted")) {
                    notifHelper.clearNotificationsWithMeetingId(meetingId);
                }

            } catch (JSONException e) {
                Log.d(LOG_TAG, "Failed to process incoming call");
            }
        }


    }

    /**
     * True while the keyguard restricts input, which the branches treat as a locked screen.
     */
    private boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Only a process whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND counts, so work in other processes of the app is ignored; a null
     * process list reads as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
				&& appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The notification's RemoteInput must use the result key "Reply"; with no RemoteInput results
     * this returns null.
     */
    private CharSequence getReplyMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("Reply");
        }
        return null;
    }

    /**
     * Formats a bundle for logs and for the groupId check, e.g. one entry senderId=5 gives "{
     * senderId : 5; }"; a null bundle gives null.
     */
    private static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "{";
        for (String key : bundle.keySet()) {
            string += " " + key + " : " + bundle.get(key) + ";";
        }
        string += " }";
        return string;
    }

}
