/* Stand-in for Firebase Cloud Messaging's service (not served from the registries): a push arrives
 * as an Intent whose string extras are the message's data, and is handed to onMessageReceived, as
 * Firebase delivers it. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getExtras() != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
