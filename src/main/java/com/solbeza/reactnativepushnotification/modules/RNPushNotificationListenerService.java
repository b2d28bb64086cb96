/*
 * Firebase messaging service that copies each push's data map into a Bundle. It hands the Bundle
 * to a new RNPushNotificationHelper, which chooses the notification from the "type" key.
 */
package com.solbeza.reactnativepushnotification.modules;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes Firebase delivers and, by default, shows each as a notification.
 */
public class RNPushNotificationListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // Fields of the push's notification payload are not read; only the data map counts.
        new RNPushNotificationHelper(getApplication()).sendToNotificationCentre(data);
    }
}
