/* Stand-in for a React Native library package: its modules serve the JavaScript side and need the
 * real runtime, so it hands none to the bridge. */
package com.tintef.HeadphoneDetection;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RNHeadphoneDetectionPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
