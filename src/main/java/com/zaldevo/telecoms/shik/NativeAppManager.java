/*
 * Bridges JavaScript to Android through a React Native module registered as "NativeAppManager". It
 * reports app state by combining the keyguard state, MainApplication.currentMainActivity and
 * process importance. It starts and removes the incoming-call screen, syncs the contacts account
 * and reads its last sync time through reflection, lists notification tones, plays sounds through
 * one static MediaPlayer, and forwards requests to the push notification helper. Its static flags
 * are shared with other classes in the app. callInitiated is set when the ringing screen starts
 * and cleared by finishActivities or finishCallActivities, and currentCallCancelled is reset each
 * time it is read.
 */
package com.zaldevo.telecoms.shik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solbeza.reactnativepushnotification.modules.RNPushNotificationHelper;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactsManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import ect.telecoms.shik.ECTLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NativeAppManager extends ReactContextBaseJavaModule{
    /**
     * Holds the same React context passed to the constructor; the methods below fetch the context
     * again through getReactApplicationContext instead of using this field.
     */
    public Context nativeContext;
    /**
     * Set and cleared from JavaScript; null means no sender is currently set.
     */
    public static Integer currentSenderId;
    /**
     * A one-shot flag: isCurrentCallCancelled reports it and then resets it to false.
     */
    public static Boolean currentCallCancelled = false;
    /**
     * This class only reads this field and appState; both start as "OPEN".
     */
    public static String appStatusAfterCall = "OPEN";
    public static String appState = "OPEN";
    public static boolean fromCall = false;
    /**
     * True from startNativeRingingScreen until finishActivities or finishCallActivities runs;
     * getFromCallInitiated reports it.
     */
    public static boolean callInitiated = false;

    public NativeAppManager(ReactApplicationContext reactContext){
        super(reactContext);
        this.nativeContext = reactContext;
    }

    /**
     * Resolves one of "LOCKED", "KILL", "MINIMIZE" or "OPEN". For example, locked with a live
     * MainActivity gives LOCKED; unlocked with a live MainActivity whose process is not foreground
     * gives MINIMIZE; no live MainActivity gives KILL whether locked or not. Any exception rejects
     * with code "101".
     */
    @ReactMethod
    public void getAppStatus(Promise promise) {
        String status = "OPEN";
        try{
            boolean activeActivity = MainApplication.currentMainActivity != null;
            boolean locked = isScreenLocked(getReactApplicationContext());
            boolean mainActivityForeground = isAppOnForeground(getReactApplicationContext());
            if(locked) {
                if(activeActivity) {
                    status = "LOCKED";
                } else {
                    status = "KILL";
                }
            } else {
                if(activeActivity) {
                    if(mainActivityForeground) {
                        status = "OPEN";
                    } else {
                        status = "MINIMIZE";
                    }
                } else {
                    status = "KILL";
                }
            }
            promise.resolve(status);
        } catch(Exception error) {
            promise.reject("101","failed");
        }
    }

    /**
     * Returns true only when a process named exactly after the package has foreground importance,
     * so a component running in a separately named process does not count. A null process list
     * counts as not foreground.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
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

    private boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @ReactMethod
    public void provideCurrentSenderId(Integer senderId) {
        currentSenderId = senderId;
    }

    @ReactMethod
    public void clearCurrentSenderId() {
        currentSenderId = null;
    }

    /**
     * The value is resolved before the reset, so one cancellation is reported once. If the flag
     * was set, the first call gets true and the next call gets false.
     */
    @ReactMethod
    public void isCurrentCallCancelled(Promise promise) {
        promise.resolve(currentCallCancelled);
        currentCallCancelled = false;
    }

    @ReactMethod
    public void getCallStatusAfterCall(Promise promise) {
        promise.resolve(appStatusAfterCall);
    }

    @ReactMethod
    public void getAppState(Promise promise) {
        promise.resolve(appState);
    }

    @ReactMethod
    public void writeJSLogToFile(String message) {
        ECTLogger.logJS(message);
    }

    /**
     * Resolves a map from tone title to a URI built from the URI column plus "/" plus the row id,
     * for example a base URI ending in /media and id 12 become .../media/12. When two tones share
     * a title, the later row overwrites the earlier one.
     */
    @ReactMethod
    public void getSystemNotificationTones(Promise promise) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        RingtoneManager manager = new RingtoneManager(reactContext);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        WritableMap tones = new WritableNativeMap();

        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String notificationUris = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String uriId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            String finalRingtone = notificationUris + "/" + uriId;

            tones.putString(notificationTitle, finalRingtone);
        }
        cursor.close();

        promise.resolve(tones);
    }

    /**
     * The flag is set before the screen starts, so getFromCallInitiated already reads true while
     * the activity is opening.
     */
    @ReactMethod
    public void startNativeRingingScreen(String incomingCallMessage) {
        NativeAppManager.callInitiated = true;
        Application context = (Application) getReactApplicationContext().getApplicationContext();
        Intent callIntent = new Intent(context, IncomingCallActivity.class);
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity. CLEAR_TOP with SINGLE_TOP makes an IncomingCallActivity already on top receive
        // the new intent instead of a second copy being stacked.
        callIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        callIntent.putExtra("incomingCallMessage", incomingCallMessage);
        callIntent.putExtra("startedByReact", true);
        context.startActivity(callIntent);
    }

    /**
     * Does nothing if no IncomingCallActivity instance is tracked.
     */
    @ReactMethod
    public void removeNativeRingingScreen() {
        if(IncomingCallActivity.currentActiviy != null) {
            IncomingCallActivity.currentActiviy.onCallCancel();
        }
    }

    @ReactMethod
    public void addShikContactAccount(){
        // The same type string is used by getLasySyncTime and checkAndSynContacts to find this
        // account. getCurrentActivity may be null when no activity is attached.
        String accountType = "com.zaldevo.telecoms.shik";
        String accountName = "Full access";
        ContactsManager.addNewAccount(getReactApplicationContext(), getCurrentActivity(), accountType, accountName);
    }

    /**
     * Works only when the PREF_SETUP_COMPLETE preference is true and READ_CONTACTS is granted;
     * otherwise it rejects with code "0". The resolved string is the current time at this call,
     * not the completion time of the sync. "es", in any case, selects a day-first, 24-hour
     * pattern; every other code selects month-first with a 12-hour clock and AM/PM. A null
     * langCode throws.
     */
    @ReactMethod
    public void syncShikContactAccount(String langCode, Promise promise){
        Context context = getReactApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSetupComplete = sharedPref.getBoolean("PREF_SETUP_COMPLETE", false);
        boolean contactPermissionChecked = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
        if (contactPermissionChecked && isSetupComplete) {
            ContactsManager.synContactAccounts(getCurrentActivity());
            String pattern = "M/d/yyyy, h:mm a";
            if (langCode.equalsIgnoreCase("es")) {
                pattern = "d/M/yyyy H:mm";
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String lastSync = simpleDateFormat.format(Calendar.getInstance().getTime());
            promise.resolve(lastSync);
        }else{
            promise.reject("0", "error");
        }
    }

    /**
     * finishApp true removes the main task and then ends the whole process with System.exit(0).
     * false only sends the main task to the back. If no MainActivity is tracked, only the call
     * screen is affected.
     */
    @ReactMethod
    public void finishActivities(boolean finishApp){
        ECTLogger.logJS("calling finishActivities");
        NativeAppManager.callInitiated = false;
        if(IncomingCallActivity.currentActiviy != null) {
            IncomingCallActivity.currentActiviy.finishAndRemoveTask();
        }
        if(MainApplication.currentMainActivity != null) {
            if(finishApp) {
                MainApplication.currentMainActivity.finishAndRemoveTask();
                System.exit(0);
            } else {
                MainApplication.currentMainActivity.moveTaskToBack(true);
            }
        }
    }

    /**
     * Like finishActivities, except that the main activity is left as it is.
     */
    @ReactMethod
    public void finishCallActivities() {
        NativeAppManager.callInitiated = false;
        ECTLogger.logJS("calling finishActivities");
        if(IncomingCallActivity.currentActiviy != null) {
            IncomingCallActivity.currentActiviy.finishAndRemoveTask();
        }
    }

    /**
     * Requires the same setup preference and contacts permission as syncShikContactAccount. It
     * uses the first account of the app's type, or else builds an Account named "ECT" with that
     * type. It then formats the last successful contacts sync time with the same language rule.
     */
    @ReactMethod
    public void getLasySyncTime(String langCode, Promise promise) {
        Context context = getReactApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSetupComplete = sharedPref.getBoolean("PREF_SETUP_COMPLETE", false);
        boolean contactPermissionChecked = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
        long lastSuccessTime = 0;
        if (contactPermissionChecked && isSetupComplete) {
            AccountManager accountManager = AccountManager.get(getReactApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("com.zaldevo.telecoms.shik");

            String accountName = "ECT";
            String accountType = "com.zaldevo.telecoms.shik";

            if(accounts.length > 0) {
                Account account = accounts[0];
                accountName = account.name;
                accountType = account.type;
            }
            Account account = new Account(accountName, accountType);

            try {
                // Sync status is read through hidden framework API
                String providerName = "com.android.contacts";
                Class<?> contentResolverClass = ContentResolver.class;
                Method method = contentResolverClass.getMethod("getSyncStatus", Account.class, String.class);
                // The null target works because getSyncStatus is a static method.
                Object status = method.invoke(null, account, providerName);
                Class<?> statusClass = Class.forName("android.content.SyncStatusInfo");
                // isInstance is false for a null status, for example when no sync record exists.
                // lastSuccessTime then stays 0, which formats as the Unix epoch in the device time
                // zone.
                if (statusClass.isInstance(status)) {
                    Field successTimeField = statusClass.getField("lastSuccessTime");
                    lastSuccessTime = successTimeField.getLong(status);
                }
            }catch(NoSuchMethodException error) {
                promise.reject("0", "error");
                return;
            } catch (IllegalAccessException error) {
                promise.reject("0", "error");
                return;
            } catch (InvocationTargetException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            } catch (IllegalArgumentException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }catch( ClassNotFoundException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            } catch (NoSuchFieldException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }catch (NullPointerException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }

            String pattern = "M/d/yyyy, h:mm a";
            if (langCode.equalsIgnoreCase("es")) {
                pattern = "d/M/yyyy H:mm";
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String lastSync = simpleDateFormat.format(new Date(lastSuccessTime));
            promise.resolve(lastSync);
        }else{
            promise.reject("0", "error");
        }
    }

    /**
     * Resolves the last successful contacts sync time in a fixed day-first, 12-hour format,
     * whatever the language. When that time is more than six whole days old, it starts a new sync
     * first. It rejects with code "0" when setup or permission is missing, or when the sync status
     * cannot be read.
     */
    @ReactMethod
    public void checkAndSynContacts(Promise promise) {
        Context context = getReactApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSetupComplete = sharedPref.getBoolean("PREF_SETUP_COMPLETE", false);
        boolean contactPermissionChecked = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
        long lastSuccessTime = 0;
        if (contactPermissionChecked && isSetupComplete) {
            AccountManager accountManager = AccountManager.get(getReactApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("com.zaldevo.telecoms.shik");

            String accountName = "ECT";
            String accountType = "com.zaldevo.telecoms.shik";

            if(accounts.length > 0) {
                Account account = accounts[0];
                accountName = account.name;
                accountType = account.type;
            }
            Account account = new Account(accountName, accountType);

            try {
                // Sync status is read through hidden framework API
                String providerName = "com.android.contacts";
                Class<?> contentResolverClass = ContentResolver.class;
                Method method = contentResolverClass.getMethod("getSyncStatus", Account.class, String.class);
                Object status = method.invoke(null, account, providerName);
                Class<?> statusClass = Class.forName("android.content.SyncStatusInfo");
                if (statusClass.isInstance(status)) {
                    Field successTimeField = statusClass.getField("lastSuccessTime");
                    lastSuccessTime = successTimeField.getLong(status);
                }
            }catch(NoSuchMethodException error) {
                promise.reject("0", "error");
                return;
            } catch (IllegalAccessException error) {
                promise.reject("0", "error");
                return;
            } catch (InvocationTargetException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            } catch (IllegalArgumentException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }catch( ClassNotFoundException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            } catch (NoSuchFieldException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }catch (NullPointerException error) {
                Log.d("NativeAppManager", error.toString());
                promise.reject("0", "error");
                return;
            }

            // Both times are formatted and parsed back with the same minute-precision pattern in
            // the default time zone, which drops seconds and milliseconds before they are
            // compared.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            String lastSync = simpleDateFormat.format(new Date(lastSuccessTime));
            String currentTime = simpleDateFormat.format(Calendar.getInstance().getTime());
            try {
                Date lastSuccessDate = simpleDateFormat.parse(lastSync);
                Date curretTimeDate = simpleDateFormat.parse(currentTime);
                long differenceDates = curretTimeDate.getTime() - lastSuccessDate.getTime();
                // 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int, so the multiplication
                // does not overflow before widening.
                long dayInMillis = 1000 * 60 * 60 * 24;
                // Integer division keeps whole days only. A gap of 7.5 days gives 7 and triggers a
                // sync; 6.9 days gives 6 and does not. A lastSuccessTime of 0 always gives far
                // more than 6.
                long elapsedDays = differenceDates / dayInMillis;
                // Resync when the last successful sync is older than six days
                if(elapsedDays > 6) {
                    ContactsManager.synContactAccounts(getCurrentActivity());
                }
            }catch(Exception ignored){
            }
            promise.resolve(lastSync);
        }else{
            promise.reject("0", "error");
        }
    }

  public String soundPath;
  /**
   * Static, so every module instance shares one player; playAndroidSound and stopAndroidSound both
   * act on whichever player was created last.
   */
  public static MediaPlayer mp;
  @ReactMethod
  public void playAndroidSound(String soundPath, Boolean gid, float sound_level){
    this.soundPath = soundPath;
    Log.d("NativeAppManagerSound ",soundPath);
    String[] name = soundPath.split("\\.");

    ReactApplicationContext reactContext = getReactApplicationContext();
    String packageName = reactContext.getApplicationContext().getPackageName();
    Uri mediaPath = Uri.parse("android.resource://" + packageName + "/raw/" + name[0]);

    try {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .build();
      // A player left from an earlier sound is released before it is replaced.
      if (mp != null) mp.release();
      // If create cannot build a player it returns null. mp.start then throws, the catch below
      // logs the error, and mp stays null.
      mp = MediaPlayer.create(reactContext, mediaPath, null, audioAttributes, 1);
      AudioManager mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);

      // sound_level is a fraction of the voice-call stream maximum, truncated to an int. For
      // example, 0.5 with a maximum of 5 gives volume 2.
      int volume = (int) (sound_level * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
      mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,volume,0);

      // In-call mode with the speakerphone off routes the sound to the earpiece, like a phone
      // call.
      mAudioManager.setMode(AudioManager.MODE_IN_CALL);
      mAudioManager.setSpeakerphoneOn(false);

      mp.start();

    } catch(Exception e){
      Log.d("NativeAppManager", e.toString());
    }
  }

  @ReactMethod
  public void stopAndroidSound() {
    try {
      // Releases the player, playing or already finished; mp is then nulled so a repeated call
      // does nothing.
      if(mp!=null){
        if(mp.isPlaying()) {
          mp.pause();
        }
        // The player is reset before release, and the field is set to null afterwards, so later
        // calls skip it.
        mp.reset();
        mp.release();
        mp = null;
      }
    }catch (Exception ex){
      Log.d("NativeAppManagerSoundStop",ex.toString());
    }

  }

  @ReactMethod
  public void setWindowBackgroundColor(final String backgroundColor) {
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    // The color change is posted to the UI thread because views may only be changed there, while
    // React methods are called on a separate thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View view = activity.getWindow().getDecorView();
        // Accepts forms such as "#RRGGBB", "#AARRGGBB" or a supported color name. An unparseable
        // string throws IllegalArgumentException inside this Runnable, on the UI thread.
        int color = Color.parseColor(backgroundColor);
        view.getRootView().setBackgroundColor(color);
      }
    });
  }

  @ReactMethod
  public void getFromCallInitiated(Promise promise){
    promise.resolve(NativeAppManager.callInitiated);
  }

  @ReactMethod
  public void getFromCall(Promise promise){
    promise.resolve(NativeAppManager.fromCall);
  }

  @ReactMethod
  public void stopForegroundCallService() {
    Application context = (Application) getReactApplicationContext().getApplicationContext();
    // A new helper is built from the application context on each call; it stops the foreground
    // service through that helper.
    RNPushNotificationHelper pushNotificationHelper = new RNPushNotificationHelper(context);
    pushNotificationHelper.stopService();
  }

    /**
     * Has no promise, so a failure is only printed to the log and JavaScript is never told about
     * it.
     */
    @ReactMethod
  public void createFileNotification(String filePath) {
      try {
          Application context = (Application) getReactApplicationContext().getApplicationContext();
          RNPushNotificationHelper pushNotificationHelper = new RNPushNotificationHelper(context);
          pushNotificationHelper.createFileDownloadedNotification(filePath);
      }catch (Exception e){
          e.printStackTrace();
      }
  }

    /**
     * JavaScript reaches this module under this name through NativeModules.
     */
    @Override
    public String getName() {
        return "NativeAppManager";
    }
}
