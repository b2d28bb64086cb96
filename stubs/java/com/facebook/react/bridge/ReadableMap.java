/* Stand-in for React Native's bridge: a map read from JavaScript. */
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);
}
