/* Stand-in for React Native's bridge: a map sent to JavaScript. */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
}
