/* Stand-in for react-native-keychain's module: the real one keeps credentials in the device's
 * keystore, which this host lacks. This one keeps them in the app's SharedPreferences file
 * "keychain": an entry per service or server name, stored under "<name>.username" and
 * "<name>.password" (the JavaScript side stores them at login; tests and runs store one the same
 * way, with KeychainModule.store). Generic passwords and internet credentials share one namespace. */
package com.oblador.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class KeychainModule extends ReactContextBaseJavaModule {
  public static final String PREFS = "keychain";

  public KeychainModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNKeychainManager";
  }

  /** Stores an entry, as the JavaScript side's setGenericPassword / setInternetCredentials do. */
  public static void store(Context context, String name, String username, String password) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(name + ".username", username)
        .putString(name + ".password", password)
        .commit();
  }

  @ReactMethod
  public void getGenericPasswordForOptions(String service, Promise promise) {
    read(service, promise);
  }

  @ReactMethod
  public void getInternetCredentialsForServer(String server, ReadableMap options, Promise promise) {
    read(server, promise);
  }

  private void read(String name, Promise promise) {
    SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String password = prefs.getString(name + ".password", null);
    if (password == null) {
      promise.reject("E_KEYCHAIN", "No entry for " + name);
      return;
    }
    WritableNativeMap result = new WritableNativeMap();
    result.putString("service", name);
    result.putString("username", prefs.getString(name + ".username", ""));
    result.putString("password", password);
    promise.resolve(result);
  }
}
