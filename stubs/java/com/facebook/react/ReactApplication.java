/* Stand-in for React Native's host (the real one runs the JavaScript engine in native code, which
 * cannot load in this JVM). Only the members this project calls. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
