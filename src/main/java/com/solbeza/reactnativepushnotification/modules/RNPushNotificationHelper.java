/*
 * Turns push data bundles into notifications on one high-importance channel, and removes them
 * again. sendToNotificationCentre chooses the layout from the push's type. Messages pile up in the
 * static messagesComponent list and are redrawn as one inbox notification per space or sender.
 * Calls and meetings get Accept, Decline or Join actions, and missed calls are tagged with the
 * caller's name. The clear methods find shown notifications by the extras that builder copies onto
 * each one. The static maps and list outlive every instance, because the listener service builds a
 * new helper for each push.
 */
package com.solbeza.reactnativepushnotification.modules;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;

import com.solbeza.reactnativepushnotification.R;
import com.solbeza.reactnativepushnotification.helpers.ApplicationBadgeHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows pushes as notifications and clears them. Each notification's extras carry the push's type,
 * senderId, spaceId and meetingId. Each action is a broadcast "<package>.<Action>" with the push's
 * data as the "notification" bundle (holding "notificationID") and "notificationID" as an extra.
 */
public class RNPushNotificationHelper {
    /**
     * Fixed id, so a new incoming call replaces the one shown, and both its actions carry this id.
     */
    public static final int INCOMING_CALL_ID = 123;
    /**
     * Every notification posted here, file downloads included, uses this one channel.
     */
    private static final String CHANNEL_ID = "rn-push-notification-channel";
    /**
     * builder copies these keys into each notification's extras, and clearWhere matches against
     * them.
     */
    private static final String[] EXTRA_KEYS = {"type", "senderId", "spaceId", "meetingId"};

    /** The name a missed call is shown under, by the caller's sender id and space id. */
    public static final Map<String, String> namesForSenderId = new ConcurrentHashMap<>();
    public static final Map<String, String> namesForSpaceId = new ConcurrentHashMap<>();
    /** The lines of the message notification: the messages not read yet. */
    public static final List<MessageComponent> messagesComponent = new CopyOnWriteArrayList<>();

    private final Application context;
    private final NotificationManager notificationManager;

    public RNPushNotificationHelper(Application context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        // Runs on each construction; recreating an existing channel id does not make a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void sendToNotificationCentre(Bundle data) {
        // A push without a type gets "" and falls to the default branch.
        String type = data.getString("type", "");
        switch (type) {
            case "MESSAGE":
                // The message is added before the redraw so it becomes the last line and the
                // content text; its activityId lets later edits and deletes find it.
                messagesComponent.add(new MessageComponent(data.getString("activityId"), data.getString("message")));
                notifyMessage(data);
                break;
            case "INCOMING_CALL": {
                NotificationCompat.Builder builder = builder(data)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .addAction(0, context.getString(R.string.accept), action("Accept", data, INCOMING_CALL_ID))
                        .addAction(0, context.getString(R.string.decline), action("Decline", data, INCOMING_CALL_ID));
                // Posting with an id that is already shown replaces that notification.
                notificationManager.notify(INCOMING_CALL_ID, builder.build());
                break;
            }
            case "MEETING": {
                // The meeting id is the numeric senderId. A missing or non-numeric value throws
                // NumberFormatException, and nothing is shown.
                int id = Integer.parseInt(data.getString("senderId"));
                NotificationCompat.Builder builder = builder(data)
                        .addAction(0, context.getString(R.string.join), action("JoinMeeting", data, id));
                notificationManager.notify(id, builder.build());
                break;
            }
            case "MISSED_CALL": {
                // The title is both the remembered display name and the notification tag, so one
                // missed-call notification shows per name; clearMissedCallNotification cancels it
                // by that tag.
                String name = data.getString("title", "");
                if (data.getString("senderId") != null) namesForSenderId.put(data.getString("senderId"), name);
                if (data.getString("spaceId") != null) namesForSpaceId.put(data.getString("spaceId"), name);
                notificationManager.notify(name, 0, builder(data).build());
                break;
            }
            default:
                // The clock's low 32 bits usually give a fresh id, so these pushes do not replace
                // one another.
                notificationManager.notify((int) System.currentTimeMillis(), builder(data).build());
        }
    }

    public void clearNotification(int notificationID) {
        notificationManager.cancel(notificationID);
    }

    public void clearNotificationsWithSpaceId(String spaceId) {
        // A null id clears nothing.
        clearWhere("spaceId", spaceId, null);
    }

    public void clearNotificationsWithMeetingId(String meetingId) {
        clearWhere("meetingId", meetingId, null);
    }

    public void clearMessageNotification(String senderId, int badge) {
        // Only MESSAGE notifications whose extras hold this senderId are cancelled. Then every
        // pending line is dropped, so the next message starts a fresh inbox.
        clearWhere("senderId", senderId, "MESSAGE");
        messagesComponent.clear();
        // A negative badge leaves the launcher count as it is; 0 removes it.
        setBadge(badge);
    }

    public void clearMissedCallNotification(String name, int badge) {
        // The tag and id must match the notify(name, 0, ...) call in the MISSED_CALL branch.
        notificationManager.cancel(name, 0);
        setBadge(badge);
    }

    /** Marks the shown message deleted. */
    public void handleMessageDeleted(Integer senderId, int groupId, String activityId, RemoteMessage message, int spaceId) {
        // Only messages still in messagesComponent can be marked; after clearMessageNotification
        // nothing is found and the call does nothing.
        MessageComponent component = find(activityId);
        if (component == null) return;
        component.isDeleted = true;
        // Redraws using the deleting push's data, whose spaceId or senderId decides which
        // notification id is replaced.
        notifyMessage(toBundle(message));
    }

    /** Replaces the shown message's text; true when a shown message changed. */
    public boolean handleMessageEdited(Integer senderId, int groupId, String activityId, RemoteMessage message, int spaceId) {
        MessageComponent component = find(activityId);
        if (component == null) return false;
        // The text comes from the push's "message" field, and is null when that field is absent.
        component.message = message.getData().get("message");
        component.isEdited = true;
        notifyMessage(toBundle(message));
        return true;
    }

    /** Shows the notification again without its Mark as read action. */
    public void removeMarkAsReadAction(int notificationID, Bundle bundle) {
        String markAsRead = context.getString(R.string.mark_as_read);
        // Each shown notification with this id and any actions is reposted under its own tag,
        // keeping only the actions whose title is not Mark as read.
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            if (sbn.getId() != notificationID || sbn.getNotification().actions == null) continue;
            Notification notification = sbn.getNotification();
            List<Notification.Action> kept = new ArrayList<>();
            for (Notification.Action action : notification.actions) {
                // contentEquals compares the text, because action titles are CharSequences that
                // may be styled.
                if (!markAsRead.contentEquals(action.title)) kept.add(action);
            }
            notification.actions = kept.toArray(new Notification.Action[0]);
            // Reposting with the same tag and id replaces the notification in place.
            notificationManager.notify(sbn.getTag(), notificationID, notification);
        }
    }

    /** A notification that opens the downloaded file. */
    public void createFileDownloadedNotification(String filePath) {
        File file = new File(filePath);
        // The authority must match a FileProvider declared as "<package>.fileprovider"; otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime != null ? mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.download_complete))
                .setContentText(file.getName())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, filePath.hashCode(), view, PendingIntent.FLAG_UPDATE_CURRENT));
        // The path's hash is both the request code and the id, so the same path downloaded again
        // replaces its own notification and intent.
        notificationManager.notify(filePath.hashCode(), builder.build());
    }

    public void stopService() {
        // Stops the ongoing-call service that RNPushNotification starts.
        context.stopService(new Intent(context, ForegroundServiceManager.class));
    }

    private void notifyMessage(Bundle data) {
        String spaceId = data.getString("spaceId");
        // The id is spaceId when it is present and non-empty, otherwise senderId. For example,
        // spaceId "42" gives id 42; a missing senderId then throws NumberFormatException.
        int id = Integer.parseInt(spaceId != null && !spaceId.isEmpty() ? spaceId : data.getString("senderId"));
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String last = null;
        // Each pending message becomes one line, in order. The last line also becomes the
        // collapsed content text, which is null when the list is empty.
        for (MessageComponent component : messagesComponent) {
            last = component.isDeleted ? context.getString(R.string.message_deleted)
                    : component.isEdited ? context.getString(R.string.message_edited, component.message) : component.message;
            style.addLine(last);
        }
        // The typed reply arrives in the action's broadcast under the key "Reply".
        RemoteInput reply = new RemoteInput.Builder("Reply").setLabel(context.getString(R.string.reply)).build();
        NotificationCompat.Builder builder = builder(data)
                .setContentText(last)
                .setStyle(style)
                .addAction(new NotificationCompat.Action.Builder(0, context.getString(R.string.reply), action("Reply", data, id))
                        .addRemoteInput(reply).build())
                .addAction(0, context.getString(R.string.mark_as_read), action("MarkAsRead", data, id));
        // Reposting with the same id redraws the whole inbox instead of adding another
        // notification.
        notificationManager.notify(id, builder.build());
    }

    private NotificationCompat.Builder builder(Bundle data) {
        Bundle extras = new Bundle();
        // Absent keys are stored as null strings.
        for (String key : EXTRA_KEYS) extras.putString(key, data.getString(key));
        // The app's launch intent opens the app on tap; without one, the notification has no tap
        // action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("message"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .addExtras(extras);
        if (open != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share this one
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder;
    }

    private PendingIntent action(String name, Bundle data, int notificationID) {
        // Works on a copy of the push data, so adding notificationID leaves the caller's bundle
        // unchanged.
        Bundle notification = new Bundle(data);
        notification.putInt("notificationID", notificationID);
        // The action name is "<package>.<name>", for example "com.app.Accept", and delivery is
        // limited to this package.
        Intent intent = new Intent(context.getPackageName() + "." + name)
                .setPackage(context.getPackageName())
                .putExtra("notification", notification)
                .putExtra("notificationID", notificationID);
        // The request code is the hash of id plus name; for example, 123 and "Accept" hash
        // "123Accept". Each action of each notification therefore keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT does not overwrite another action's extras.
        return PendingIntent.getBroadcast(context, (notificationID + name).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void clearWhere(String key, String value, String type) {
        if (value == null) return;
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            Bundle extras = sbn.getNotification().extras;
            // A null type matches any type, and value.equals returns false when the extra is
            // missing.
            if (value.equals(extras.getString(key)) && (type == null || type.equals(extras.getString("type")))) {
                // Cancels by tag and id, because missed-call notifications are tagged.
                notificationManager.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }

    private void setBadge(int badge) {
        if (badge >= 0) ApplicationBadgeHelper.INSTANCE.setApplicationIconBadgeNumber(context, badge);
    }

    private static MessageComponent find(String activityId) {
        for (MessageComponent component : messagesComponent) {
            // The first match wins; a null activityId on either side never matches.
            if (component.activityId != null && component.activityId.equals(activityId)) return component;
        }
        return null;
    }

    private static Bundle toBundle(RemoteMessage message) {
        Bundle bundle = new Bundle();
        // Only the push's data map is copied, with every value as a string.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) bundle.putString(entry.getKey(), entry.getValue());
        return bundle;
    }
}
