/* Stand-in for React Native's bridge: a WritableMap that holds its values. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  /**
   * Holds only strings, unlike React Native's map, which also takes numbers, booleans and nested
   * values.
   */
  private final Map<String, String> mValues = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
  @Override public String getString(String name) { return mValues.get(name); }
  @Override public void putString(String key, String value) { mValues.put(key, value); }

  public Map<String, String> toHashMap() {
    return new LinkedHashMap<>(mValues);
  }
}
