/*
 * Hosts the React Native component "Shik" and sets up the native side on start. It applies the
 * stored app language, runs the force-update check, and starts contact watching and adds the sync
 * account when contacts permission is already granted. JS launch options are the intent extras
 * plus a fixed key1 entry, without "profile"; this is how a restart from the incoming-call screen
 * hands its call message to JS. Back sends the task to the background, and below Android O each
 * pause refreshes the launcher badge count from the server.
 */
package com.zaldevo.telecoms.shik;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solbeza.reactnativepushnotification.helpers.ApplicationBadgeHelper;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactWatchService;
import com.zaldevo.telecoms.shik.AccountSyncAdapter.ContactsManager;
import com.zaldevo.telecoms.shik.Locale.LocaleUtils;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import ect.telecoms.shik.ECTLogger;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {
  private static final String LOG_TAG = "MainActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getApplanguage();
    new ForceUpdateManager(this).checkBootstrapAndShowMessages();
    startContactLookService();

    // The account is added only if contacts permission is already granted; any exception is
    // swallowed so startup goes on.
    if (ContextCompat.checkSelfPermission(MainActivity.this,
            Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
      try {
        ContactsManager.addNewAccount(this, MainActivity.this, "com.zaldevo.telecoms.shik", "Full access");
      } catch (Exception e) {
      }
    }

    // Fires once after 1500 ms and turns the window background white; the 1000 ms ticks do
    // nothing.
    new CountDownTimer(1500, 1000) {

      public void onTick(long millisUntilFinished) {

      }

      public void onFinish() {
        MainActivity.this.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
      }
    }.start();
  }

  public void startContactLookService() {
    try {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED) {

          Intent intent = new Intent(this, ContactWatchService.class);
          startService(intent);

      }


    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches the stored language asynchronously and passes it to setApplanguage; on error the
   * locale stays as it is.
   */
  void getApplanguage() {
    ShareTokenManager.init(this);
    ShareTokenManager.getAppLanguage(new ShareTokenManager.TokenReceiver() {
      @Override
      public void success(String token) {
        Log.e(LOG_TAG, String.valueOf(token));
        setApplanguage(token);

      }

      @Override
      public void error(String err) {
       Log.e(LOG_TAG, err);
      }
    });
  }
  /**
   * Matching ignores case, so "ES" picks Spanish; null or any other value falls back to en.
   */
  void setApplanguage(String lang) {
    if (lang != null && lang.equalsIgnoreCase("es")) {
      LocaleUtils.initialize(this,"es");
    } else if (lang != null && lang.equalsIgnoreCase("fr")) {
      LocaleUtils.initialize(this,"fr");
    } else if (lang != null && lang.equalsIgnoreCase("it")) {
      LocaleUtils.initialize(this,"it");
    } else if (lang != null && lang.equalsIgnoreCase("nl")) {
      LocaleUtils.initialize(this,"nl");
    } else if (lang != null && lang.equalsIgnoreCase("de")) {
      LocaleUtils.initialize(this,"de");
    } else {
      LocaleUtils.initialize(this,"en");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only below Android O: gets an auth token, asks the server for the badge count and sets it on
    // the launcher icon. Badge request errors are ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      TokenManager.getAuthToken(new TokenManager.TokenReceiver() {
        @Override
        public void success(String token) {
          ServerCommunicator sc = new ServerCommunicator(token);
          sc.getBadgeCount(new ServerCommunicator.JSONResultCallback() {
            @Override
            public void onSuccess(JSONObject res) {
              try {
                int badgeNumber = res.getInt("badge");

                ApplicationBadgeHelper.INSTANCE.setApplicationIconBadgeNumber(MainActivity.this, badgeNumber);
              } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
              }
            }

            @Override
            public void onError(String err) {
            }
          });
        }

        @Override
        public void error(String err) {
          Log.e(LOG_TAG, err);
        }
      });
    }
  }

  /**
   * Before API 23 permissions are granted at install time, so the logger starts right away; from
   * 23 on, it starts only when storage write permission is held.
   */
  private boolean isStoragePermissionGranted() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED) {
        ECTLogger.init();
        return true;
      } else {

        return false;
      }
    }
    ECTLogger.init();
    return true;
  }

  /**
   * Same rule as the storage check, but gated on contacts read permission.
   */
  private boolean isContactPermissionGranted() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
              == PackageManager.PERMISSION_GRANTED) {
        ECTLogger.init();
        return true;
      } else {

        return false;
      }
    }
    ECTLogger.init();
    return true;
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // grantResults is empty when the request was interrupted
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      ECTLogger.init();
    // Contacts permission may be granted by this very result, so the sync account is added here as
    // well as in onCreate.
    if (ContextCompat.checkSelfPermission(MainActivity.this,
            Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
      ContactsManager.addNewAccount(this, MainActivity.this, "com.zaldevo.telecoms.shik", "Full access");
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ((MainApplication) getApplicationContext()).getReactNativeHost().getReactInstanceManager().onHostDestroy();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Back keeps the app alive in the background instead of finishing the activity.
    moveTaskToBack(true);
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Sends the new configuration to any receiver listening for the "onConfigurationChanged"
    // action.
    Intent broadcast = new Intent("onConfigurationChanged");
    broadcast.putExtra("newConfig", newConfig);
    sendBroadcast(broadcast);
  }

  @Override
  protected String getMainComponentName() {
    return "Shik";
  }


  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Nullable
      private ReactRootView mReactRootView;


      @Override
      protected Bundle getLaunchOptions() {

        // Every launch gets key1; intent extras such as launchedByIncomingCall and
        // incomingCallMessage are copied over; "profile" is removed before the bundle goes to JS.
        Bundle extra = getIntent().getExtras();
        Bundle sendData = new Bundle();
        sendData.putString("key1", "string");
        if (extra != null) {
          sendData.putAll(extra);
          Object profile = sendData.get("profile");
          if (profile != null) {
            sendData.remove("profile");
          }
        }
        return sendData;
      }


      @Override
      protected ReactRootView createRootView() { return new RNGestureHandlerEnabledRootView(MainActivity.this); }
    };
  }


}
