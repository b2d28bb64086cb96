/*
 * Builds and posts an ongoing, low-priority foreground notification on each start, from the title,
 * message, ticker, summary, notification bundle and optional JSON actions given as start-intent
 * extras. Tapping it reopens the app's launcher activity with the bundle marked as a user
 * interaction. Its single button fires a broadcast whose action is the package name joined to the
 * button title. The service cannot be bound, and the system does not recreate it after it is
 * killed.
 */
package com.solbeza.reactnativepushnotification.modules;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solbeza.reactnativepushnotification.R;

import ect.telecoms.shik.ECTLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Foreground service that shows an ongoing call notification with a single action button.
 */
public class ForegroundServiceManager extends Service {
  private NotificationCompat.Builder ongoingNotificationBuilder;
  private static final String CHANNEL_ONGOING_CALLS = "Ongoing Calls";

  public Context context;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String title = intent.getStringExtra("title");
    String message = intent.getStringExtra("message");
    String ticker = intent.getStringExtra("ticker");
    String summary = intent.getStringExtra("summary");
    Bundle notificationBundle = intent.getBundleExtra("notification");

    ongoingNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ONGOING_CALLS);
    String packageName = this.getPackageName();

    ongoingNotificationBuilder.setContentTitle(title)
            .setColor(Color.parseColor("#651FFF"))
            .setContentText(message)
            .setTicker(ticker)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOnlyAlertOnce(true)
            .setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(message)
                            .setSummaryText(summary))
            .setOngoing(true)
            .setShowWhen(false)
            .setAutoCancel(false)
            .setSmallIcon(R.drawable.ic_notification);

    // The "actions" extra is a JSON array string; a parse failure is logged and leaves actions
    // null.
    JSONArray actions = null;
    try {
      if (intent.getStringExtra("actions") != null) {
        actions = new JSONArray(intent.getStringExtra("actions"));
      }
    } catch (JSONException e) {
      ECTLogger.e("RNPushNotification", "Exception while converting actions to JSON object.", e);
    }

    // Falls back to the default title when no actions were given
    String actionTitle = "Hang up";
    // A null or empty array, including one left null by a parse failure, makes this throw, so the
    // default title stays; only index 0 is ever read.
    try {
      actionTitle = actions.getString(0);
    } catch(Exception e){
      e.printStackTrace();
    }


    // FLAG_ACTIVITY_SINGLE_TOP reuses the launcher activity when it is already on top instead of
    // stacking a new copy.
    Class intentClass = getMainActivityClass();
    Intent openIntent = new Intent(this, intentClass);
    openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    notificationBundle.putBoolean("userInteraction", true);
    openIntent.putExtra("notification", notificationBundle);
    // This id is the foreground notification id and the request code of both PendingIntents; one
    // is for an activity and the other for a broadcast, so they do not replace each other.
    int notificationID = 121;

    // FLAG_UPDATE_CURRENT keeps a matching PendingIntent but swaps in this start's extras, so a
    // tap carries the newest bundle.
    PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            notificationID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
    );

    ongoingNotificationBuilder.setContentIntent(pendingIntent);

    Intent intentHangup = new Intent();

    notificationBundle.putBoolean("userInteraction", true);
    intentHangup.putExtra("notification", notificationBundle);
    intentHangup.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // For package p and the default title the action is "p.Hang up"; a receiver must listen for
    // exactly that string, so a different button title means a different action.
    intentHangup.setAction(packageName + "." + actionTitle);

    PendingIntent pendingIntentHangUp = PendingIntent.getBroadcast(
            this,
            notificationID,
            intentHangup,
            PendingIntent.FLAG_UPDATE_CURRENT
    );

    notificationBundle.putBoolean("userInteraction", true);
    intent.putExtra("notification", notificationBundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    ongoingNotificationBuilder.addAction(0, actionTitle, pendingIntentHangUp);

    startForeground(notificationID, ongoingNotificationBuilder.build());

    // If the process is killed, the service is not recreated until a new start request arrives.
    return START_NOT_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Resolves the activity the launcher opens for this package and loads its class by name; on
   * ClassNotFoundException it prints the trace and returns null.
   */
  public Class getMainActivityClass(){
    String packageName = this.getPackageName();
    Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
    String className = launchIntent.getComponent().getClassName();
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }
}
