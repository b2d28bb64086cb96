/* Stand-in for React Native's host: creates the ReactApplicationContext and the packages' native
 * modules when the app's root view starts, as the bridge does; before that there is no context. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  /** Called by ReactRootView.startReactApplication. */
  public synchronized void createReactContextInBackground() {
    if (mCurrentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        context.addNativeModule(module);
      }
    }
    mCurrentReactContext = context;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void onHostResume(Activity activity) {
    if (mCurrentReactContext != null) mCurrentReactContext.setCurrentActivity(activity);
  }

  public void onHostDestroy() {
    if (mCurrentReactContext != null) mCurrentReactContext.setCurrentActivity(null);
  }
}
