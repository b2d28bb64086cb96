/* Stand-in for React Native's native-library loader: there are no native libraries in this JVM. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
