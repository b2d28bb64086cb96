/* Stand-in for React Native's host: builds the root view with createRootView() and starts it with
 * getLaunchOptions(). */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactRootView mReactRootView;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected @Nullable Bundle getLaunchOptions() {
    return null;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  /**
   * Always starts the root view, even with a null main component name; React Native's own delegate
   * loads the app only when that name is non-null.
   */
  protected void onCreate(Bundle savedInstanceState) {
    mReactRootView = createRootView();
    mReactRootView.startReactApplication(getReactInstanceManager(), mMainComponentName, getLaunchOptions());
    mActivity.setContentView(mReactRootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(mActivity);
  }

  public ReactRootView getReactRootView() {
    return mReactRootView;
  }
}
