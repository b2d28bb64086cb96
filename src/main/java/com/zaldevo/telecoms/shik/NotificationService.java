/*
 * Receives Firebase data messages and routes them by their "type" field. Types it does not handle,
 * and parts of MESSAGE, INCOMING_CALL and MEETING, go on to the push-notification library's
 * listener through super.onMessageReceived. It clears notifications on read receipts and cancelled
 * calls, answers presence pings, and filters or updates message notifications. For incoming calls
 * it acknowledges the push, works out the after-call app state and launches IncomingCallActivity.
 * State is shared through static fields of NativeAppManager, IncomingCallActivity and
 * MainApplication, and through the "NativeStorage" preferences: INCOMING_CALL writes "roomId" and
 * may set "awakeFromCall", and CANCELLED_CALL removes the one and resets the other.
 */
package com.zaldevo.telecoms.shik;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.solbeza.reactnativepushnotification.helpers.ApplicationBadgeHelper;
import com.solbeza.reactnativepushnotification.modules.RNPushNotificationHelper;
import com.solbeza.reactnativepushnotification.modules.RNPushNotificationListenerService;
import com.google.firebase.messaging.RemoteMessage;

import ect.telecoms.shik.ECTLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends RNPushNotificationListenerService {

    private static final String LOG_TAG = "RNPushNotification";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A data message without "type" reads as "null" here, so it falls through to the library.
        final String type = String.valueOf(message.getData().get("type"));
        // roomId is only used by INCOMING_CALL, which saves it for later; other types may carry
        // none.
        final String roomId = message.getData().get("roomId");
        ECTLogger.v(LOG_TAG, "onMessageReceived|type:" + type + " | roomID : " + roomId + " |" + message.getData());
        // MESSAGE_READ and PING never reach the library, so no notification is posted for them.
        if (type.equals("MESSAGE_READ")) {
            handleMessageReadNotification(message);
        } else if (type.equals("PING")) {
            ECTLogger.v(LOG_TAG, "PING_PUSH NOTIFICATION RECEIVED: " + message.getData());
            handleMessagePing(message);
        } else if(type.equals("CANCELLED_CALL")) {
            // The call notification's id, the same one the receiver cancels on Decline.
            new RNPushNotificationHelper(getApplication()).clearNotification(RNPushNotificationHelper.INCOMING_CALL_ID);
            // Marks that no call is in progress and closes any open call screen.
            NativeAppManager.callInitiated = false;
            if(IncomingCallActivity.currentActiviy != null){
                IncomingCallActivity.currentActiviy.finishAndRemoveTask();
            }
            if(MainApplication.currentMainActivity != null){
                ECTLogger.v(LOG_TAG, "current call is not accepted");
                // currentCallCancelled is set only when the main activity was started with a true
                // "launchedByIncomingCall" extra; the cast expects a Boolean stored there.
                Bundle extras = MainApplication.currentMainActivity.getIntent().getExtras();
                if(extras != null){
                    Object launchedByIncomingCall = extras.get("launchedByIncomingCall");
                    if(launchedByIncomingCall != null && (boolean)launchedByIncomingCall){
                        ECTLogger.v(LOG_TAG, "launchedByIncomingCall true -> set currentCallCancelled to true");
                        NativeAppManager.currentCallCancelled = true;
                    }
                }
            }
            // Drops the roomId saved when this call arrived.
            removeValue("roomId");
            SharedPreferences pref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            // "1" means the incoming call arrived while the app was unlocked and in the
            // background. The task, if a main activity still holds it, is sent back, and the flag
            // is then reset.
            if(pref.getString("awakeFromCall","").equalsIgnoreCase("1") && MainApplication.currentMainActivity != null) {
                MainApplication.currentMainActivity.moveTaskToBack(true);
            }
            // The flag is reset to "0" whether or not the task was moved back.
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("awakeFromCall", "0");
            commit(edit);
        } else if (type.equals("MESSAGE")) {
            // senderId must be present and numeric; a missing or non-numeric value throws
            // NumberFormatException and ends handling.
            Integer senderId = Integer.parseInt(message.getData().get("senderId"));

            SharedPreferences pref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            String currentSpace = pref.getString("currentSpace", "");
            String notificationSpace = message.getData().get("spaceId");
            //Don't display hiMessage notification while on screen.
            if(notificationSpace != null && !notificationSpace.equals("") && notificationSpace.equals(currentSpace)){
                // In the current space a message is dropped here only when hasMentions parses as
                // true; an empty or absent spaceId never matches, and other messages go on to the
                // checks below.
                boolean hasMentions = Boolean.parseBoolean(message.getData().get("hasMentions"));
                if(hasMentions)return;
            }

            // getMyMemoryState fills in this process's importance; anything but
            // IMPORTANCE_FOREGROUND counts as background.
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            boolean appInBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

            // No notification when NativeAppManager.currentSenderId equals this sender and the app
            // is in the foreground.
            if (NativeAppManager.currentSenderId != null && (NativeAppManager.currentSenderId.intValue() == senderId.intValue()) && !appInBackground) {
                return;
            }
            String activityStatus = message.getData().get("activityStatus");
            String badge = message.getData().get("badge");
            RNPushNotificationHelper notifHelper = new RNPushNotificationHelper(getApplication());
            if (activityStatus != null) {
                String activityId = message.getData().get("activityId");
                // groupId and spaceId default to 0 when absent; a present but non-numeric value
                // throws.
                int groupId = 0;
                int spaceId = 0;
                if(message.getData().get("groupId") != null) {
                    groupId = Integer.parseInt(message.getData().get("groupId"));
                }
                if(message.getData().get("spaceId") != null) {
                    spaceId = Integer.parseInt(message.getData().get("spaceId"));
                }
                // DELETED is handled by the helper alone; EDITED falls back to the library when
                // the helper returns false; any other status goes straight to the library.
                switch (activityStatus) {
                    case "DELETED":
                        notifHelper.handleMessageDeleted(senderId, groupId, activityId, message, spaceId);
                        break;
                    case "EDITED":
                        boolean isEdited = notifHelper.handleMessageEdited(senderId, groupId, activityId, message, spaceId);
                        if(!isEdited){
                            super.onMessageReceived(message);
                        }
                        break;
                    default:
                        super.onMessageReceived(message);
                        break;
                }
            } else {
                super.onMessageReceived(message);
            }
        } else if (type.equals("INCOMING_CALL")) {
            SharedPreferences pref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // A new call starts with no cancellation recorded.
            NativeAppManager.currentCallCancelled = false;

            // The acknowledgment goes out with null credentials, before any state is computed or
            // the screen is launched.
            ServerCommunicator communicator = new ServerCommunicator(null);
            communicator.acknowledgeIncomingCall(message);

            boolean appWasRunning = MainApplication.currentMainActivity != null;
            boolean locked = isScreenLocked(this);
            boolean appInForeground = isAppOnForeground(this);
            String appState = "OPEN";
            // Same after-call table as the receiver. Only the unlocked, running, background case
            // also stages awakeFromCall "1", which CANCELLED_CALL reads to send the task back.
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
                    edit.putString("awakeFromCall", "1");
                }
            }
            NativeAppManager.appStatusAfterCall = appState;
            // These flags are reset by CANCELLED_CALL (callInitiated) or read elsewhere through
            // NativeAppManager.
            NativeAppManager.fromCall = true;
            NativeAppManager.callInitiated = true;
            try {
                // Every data field of the push is copied into the JSON handed to the call screen.
                JSONObject incomingCallMessage = new JSONObject(message.getData());
                incomingCallMessage.put("appStateAfterCall", appState);
                boolean restartApp = locked || !appWasRunning;
                incomingCallMessage.put("shouldRestartApp", restartApp);

                Application applicationContext = (Application)getApplicationContext();
                Intent intent = new Intent(applicationContext, IncomingCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("incomingCallMessage", incomingCallMessage.toString());

                // roomId and the staged awakeFromCall are saved only after the JSON is built, so a
                // JSONException skips both the save and the launch.
                edit.putString("roomId", roomId);
                commit(edit);

                // Starting from a service needs the NEW_TASK flag set above.
                startActivity(intent);

            } catch (JSONException e) {
                Log.d(LOG_TAG, "Failed to process incoming call");
            }
            // The library receives the message too, whether or not the call screen was launched.
            super.onMessageReceived(message);
        } else if (type.equals("MEETING")) {
            RNPushNotificationHelper notifHelper = new RNPushNotificationHelper(this.getApplication());
            String interactionAction = message.getData().get("ia");
            String meetingId = message.getData().get("meetingId");

            // ConferenceEnded only clears this meeting's notifications. Update, Cancel and Started
            // clear them and then still pass the message to the library.
            if (interactionAction != null && interactionAction.contains("ConferenceEnded")) {
                notifHelper.clearNotificationsWithMeetingId(meetingId);
            }else {
                if (interactionAction != null && (interactionAction.contains("ConferenceUpdate") || interactionAction.contains("ConferenceCancel") || interactionAction.contains("ConferenceStarted"))) {
                    notifHelper.clearNotificationsWithMeetingId(meetingId);
                }
                super.onMessageReceived(message);
            }
        } else {
            // Any other type, including one missing its "type" field, goes to the library; an
            // exception there is logged instead of propagating.
            try { super.onMessageReceived(message);
            } catch(Exception e) {
                ECTLogger.e(LOG_TAG, e.toString());
            }
        }
    }

    private void handleMessageReadNotification(RemoteMessage message){
        String targetsKey = "targets";
        String badgeKey = "badge";
        String targets = message.getData().get(targetsKey);
        // -1 stands for no badge in the push, so the badge is not set.
        int badgeNo = -1;
        if(message.getData().get(badgeKey) != null) {
            badgeNo = Integer.parseInt(message.getData().get(badgeKey));
        }
        // The icon badge is set here only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(badgeNo >= 0 ){
                ApplicationBadgeHelper.INSTANCE.setApplicationIconBadgeNumber(this, badgeNo);
            }
        }
        // Without a targets field every notification of the app is cancelled. With targets, the
        // active notifications are matched by type against the target ids.
        if (targets != null) {
            String targetSpaceId = null, targetSenderId = null;
            try {
                // Later targets overwrite earlier ones, so the last spaceId and last senderId win,
                // e.g. [{"spaceId":"3"},{"senderId":"7"}] gives space 3 and sender 7; a parse
                // error keeps what was read before it.
                JSONArray targetsArr = new JSONArray(targets);
                for (int i = 0; i < targetsArr.length(); i++) {
                    JSONObject target = targetsArr.getJSONObject(i);
                    if (target.has("spaceId")) {
                        targetSpaceId = target.getString("spaceId");
                    }
                    if (target.has("senderId")) {
                        targetSenderId = target.getString("senderId");
                    }
                }
            } catch (JSONException e){
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications  = notificationManager.getActiveNotifications();
            RNPushNotificationHelper notifHelper = new RNPushNotificationHelper(getApplication());
            // Each active notification is checked on its own, so a clear can run once per matching
            // notification.
            for(StatusBarNotification notification : activeNotifications){
                String senderId = notification.getNotification().extras.getString("senderId");
                String spaceId = notification.getNotification().extras.getString("spaceId");
                String type = notification.getNotification().extras.getString("type");
                if(type != null) {
                    if(type.equals("MISSED_CALL")){
                        // Missed-call notifications are cleared by name, looked up in the helper's
                        // static maps by target space or sender; without a known name nothing is
                        // cleared.
                        if(targetSpaceId != null){
                            String name = RNPushNotificationHelper.namesForSpaceId.get(targetSpaceId);
                            if(name != null){
                                notifHelper.clearMissedCallNotification(name, badgeNo);
                            }
                        }

                        if(targetSenderId != null) {
                            String name = RNPushNotificationHelper.namesForSenderId.get(targetSenderId);
                            if (name != null) {
                                notifHelper.clearMissedCallNotification(name, badgeNo);
                            }
                        }
                    } else if(type.equals("MESSAGE")){
                        // For messages, a sender match clears that sender's notification and a
                        // space match clears the whole space.
                        if(targetSenderId != null && senderId != null && targetSenderId.equals(senderId)){
                            notifHelper.clearMessageNotification(targetSenderId, badgeNo);
                        }
                        if(targetSpaceId != null && spaceId != null && targetSpaceId.equals(spaceId)){
                            notifHelper.clearNotificationsWithSpaceId(targetSpaceId);
                        }
                    } else if(type.equals("MEETING")){
                        if(targetSpaceId != null && spaceId != null && targetSpaceId.equals(spaceId)){
                            notifHelper.clearNotificationsWithSpaceId(targetSpaceId);
                        }
                        if(targetSenderId != null && senderId != null && targetSenderId.equals(senderId)){
                            // For meetings, a sender match clears the notification whose id is the
                            // sender id parsed as an int; a non-numeric id throws
                            // NumberFormatException.
                            notifHelper.clearNotification(Integer.parseInt(targetSenderId));
                        }
                    }
                }
            }
        } else {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    private boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Same check as the receiver's: only the process named after the package, at
     * IMPORTANCE_FOREGROUND, counts; a null list reads as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }


    private void handleMessagePing(RemoteMessage message) {
        // seq must be present and numeric. The device uuid and push token fall back to empty
        // strings when not stored.
        final int seq = Integer.parseInt(message.getData().get("seq"));

        SharedPreferences preferences = getSharedPreferences("NativeStorage", MODE_PRIVATE);
        final String deviceUuid = preferences.getString("deviceUuid", "");
        final String pushToken = preferences.getString("pushNotificationToken", "");

        // The presence ack is sent only after credentials arrive; a token error is logged and no
        // ack goes out.
        TokenManager.getAuthToken(new TokenManager.TokenReceiver() {

            @Override
            public void success(String credentials) {
                ECTLogger.v(LOG_TAG, "Credentials for PingPresenceAck  successfully fetched");
                ServerCommunicator communicator = new ServerCommunicator(credentials);
                communicator.sendPresenceAck(pushToken, deviceUuid, seq);
            }

            @Override
            public void error(String error) {
                Log.e(LOG_TAG, error);
            }
        });
    }

    @SuppressLint("NewApi")
    private static void commit(SharedPreferences.Editor e){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            e.commit();
        } else {
            e.apply();
        }
    }

    /**
     * Removes one key from the "NativeStorage" preferences.
     */
    private void removeValue(String key) {
        SharedPreferences pref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        commit(edit);
    }
}
