/* Stand-in for React Native's bridge: the context that holds the native modules, the current
 * activity and the JavaScript modules (here only the event emitter, which records what it sends). */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    mNativeModules.put(module.getClass(), module);
  }

  /** How a JavaScript call reaches a module, as the bridge would. */
  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    return moduleInterface.cast(mNativeModules.get(moduleInterface));
  }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : mNativeModules.values()) {
      if (module.getName().equals(name)) return module;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      return (T) DeviceEventManagerModule.EMITTER;
    }
    throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName());
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }
}
