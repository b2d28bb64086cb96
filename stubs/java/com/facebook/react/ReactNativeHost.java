/* Stand-in for React Native's host: holds the application's packages and its one instance manager. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }
}
