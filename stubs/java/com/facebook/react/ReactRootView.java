/* Stand-in for React Native's host: the view the JavaScript UI would draw in. Starting it starts the
 * bridge and keeps the launch options, where a run can read them. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private Bundle mLaunchOptions;
  private String mModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle launchOptions) {
    mModuleName = moduleName;
    mLaunchOptions = launchOptions;
    manager.createReactContextInBackground();
  }

  public Bundle getAppProperties() {
    return mLaunchOptions;
  }

  public String getJSModuleName() {
    return mModuleName;
  }
}
