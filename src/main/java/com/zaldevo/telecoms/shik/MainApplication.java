/*
 * Starts the React Native app process and records which main screen is alive. A single
 * ReactNativeHost is built once with a fixed list of native module packages and handed to React
 * Native through getReactNativeHost. onCreate loads native libraries, prepares TokenManager,
 * registers the notification-action receiver (API 26 and up) and the screen-off receiver, then
 * installs activity lifecycle callbacks. Those callbacks keep the static currentMainActivity
 * pointing at the latest MainActivity, which NativeAppManager reads to work out the app status and
 * to finish or background the app. When a MainActivity is launched with the launchedByIncomingCall
 * extra, its window is set to light the screen and show over the lock screen.
 */
package com.zaldevo.telecoms.shik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import cl.json.RNSharePackage;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.apsl.versionnumber.RNVersionNumberPackage;
import com.solbeza.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.imagepicker.ImagePickerPackage;
import com.kevinresol.react_native_default_preference.RNDefaultPreferencePackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.levelasquez.androidopensettings.AndroidOpenSettingsPackage;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.ninty.system.setting.SystemSettingPackage;
import com.oblador.keychain.KeychainPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.oney.WebRTCModule.WebRTCModulePackage;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.viewpager.RNCViewPagerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativerestart.RestartPackage;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.tintef.HeadphoneDetection.RNHeadphoneDetectionPackage;
import com.vinzscam.reactnativefileviewer.RNFileViewerPackage;
import com.zmxv.RNSound.RNSoundPackage;
import com.zoontek.rnlocalize.RNLocalizePackage;
import com.zoontek.rnpermissions.RNPermissionsPackage;
import com.zxcpoiu.incallmanager.InCallManagerPackage;

import io.github.elyx0.reactnativedocumentpicker.DocumentPickerPackage;

import java.util.Arrays;
import java.util.List;

import org.wonday.orientation.OrientationPackage;

/**
 * Serves as the process-wide Application object, so its fields and registered receivers last as
 * long as the process.
 */
public class MainApplication extends Application implements ReactApplication {
  /**
   * Set when any MainActivity is created, started or resumed, and cleared when that one is
   * destroyed. NativeAppManager treats null as "no UI alive", and reports that as KILL.
   */
  public static Activity currentMainActivity = null;
  private static final String LOG_TAG = "MainApplication";

  
  /**
   * Created once with the Application and reused by every getReactNativeHost call, so all React
   * code in the process shares one host and one package list.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the dev menu and dev server tooling are disabled, so the app
      // runs from the JavaScript bundle shipped inside it.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // A native module reaches JavaScript only if its package is listed here.
      // SettingsManagerPackage and NativeAppManagerPackage are from this app's own package; the
      // others come from libraries. Arrays.asList gives a fixed-size list, so entries cannot be
      // added to it later.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new OrientationPackage(),
          new RNHeadphoneDetectionPackage(),
          new AndroidOpenSettingsPackage(),
          new RNFetchBlobPackage(),
          new RNGestureHandlerPackage(),
          new SystemSettingPackage(),
          new RNDefaultPreferencePackage(),
          new RNCViewPagerPackage(),
          new NetInfoPackage(),
          new RNDeviceInfo(),
          new ReactNativeContacts(),
          new PickerPackage(),
          new RNFileViewerPackage(),
          new ImagePickerPackage(),
          new ReactNativeExceptionHandlerPackage(),
          new RNSoundPackage(),
          new SettingsManagerPackage(),
          new ReactNativePushNotificationPackage(),
          new KeychainPackage(),
          new VectorIconsPackage(),
          new RNI18nPackage(),
          new WebRTCModulePackage(),
          new InCallManagerPackage(),
          new RNVersionNumberPackage(),
          new NativeAppManagerPackage(),
          new RNSharePackage(),
          new LinearGradientPackage(),
          new DocumentPickerPackage(),
          new RestartPackage(),
          new RNLocalizePackage(),
          new ReanimatedPackage(),
          new AsyncStoragePackage(),
          new RNPermissionsPackage(),
          new CameraRollPackage(),
          new RNDateTimePickerPackage(),
          new RNCWebViewPackage()
      );
    }
  };

  /**
   * React Native asks the Application for its host through this method; it always returns the same
   * instance built above.
   */
  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /**
   * Receives the notification action intents. Each action string must match exactly the action set
   * on the intent that is broadcast, or that intent is never delivered here. Only a sender holding
   * the app's own signature permission, that is the app and its notifications, reaches it.
   */
  private void registerNotificationBroadcastReceiver(){
    NotificationBroadcastReceiver receiver = new NotificationBroadcastReceiver();
    IntentFilter filter = new IntentFilter();
    // Prefixing each action with the package name keeps the action names distinct from those of
    // other apps. The receiver stays registered for the life of the process, because it is tied to
    // the Application context and never unregistered here.
    filter.addAction(getPackageName() + ".MarkAsRead");
    filter.addAction(getPackageName() + ".JoinMeeting");
    filter.addAction(getPackageName() + ".Reply");
    filter.addAction(getPackageName() + ".Decline");
    filter.addAction(getPackageName() + ".Accept");
    filter.addAction(getPackageName() + ".Dismiss");
    registerReceiver(receiver ,filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
  }

  /**
   * ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so it has to be
   * registered from code like this rather than in the manifest.
   */
  private void registerScreenStateReceiver(){
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    ScreenStateReceiver receiver = new ScreenStateReceiver();
    registerReceiver(receiver ,filter);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any React Native native code is loaded. The false argument means the native
    // libraries are not loaded through exopackage.
    SoLoader.init(this, /* native exopackage */ false);
    // Every process start, a push or a notification action included, can read the keychain.
    TokenManager.init(new ReactApplicationContext(this));
    
    // On API levels below 26, this method does not register the notification-action receiver.
    if (Build.VERSION.SDK_INT >= 26) {
      registerNotificationBroadcastReceiver();
    }
    registerScreenStateReceiver();
    // Registered in onCreate, before any activity exists, so the first MainActivity is already
    // seen by onActivityCreated.
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity instanceof MainActivity) {
                currentMainActivity = activity;

                // getExtras returns null when the launch intent has no extras, which is why the
                // check below comes first. A missing launchedByIncomingCall key reads as false, so
                // an ordinary launch adds no window flags.
                Bundle extras = activity.getIntent().getExtras();
                if (extras != null) {
                    boolean launchedByIncomingCall = extras.getBoolean("launchedByIncomingCall");
                    if(launchedByIncomingCall) {
                      // Together these flags turn the screen on, keep it on, dismiss a non-secure
                      // keyguard and show the activity above the lock screen, so an incoming call
                      // can be answered without unlocking first.
                      activity.getWindow().addFlags(
                          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                      );
                    }
                }

            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof MainActivity) {
                // Set again on start and on resume, so that when a second MainActivity instance
                // appears, the field points to whichever one became visible last.
                currentMainActivity = activity;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MainActivity) {
                currentMainActivity = activity;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked MainActivity clears the field; an older one that is destroyed
            // later leaves the newer one in place.
            if (activity == currentMainActivity) {
                currentMainActivity = null;
            }
        }
    });
  }
}
