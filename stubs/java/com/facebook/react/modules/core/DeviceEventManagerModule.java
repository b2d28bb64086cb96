/* Stand-in for React Native's event module: the emitter records each event sent to JavaScript, in
 * order, so a run or a test can read them. */
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }

  /** Every event emitted to JavaScript: name and data. */
  public static final List<Map.Entry<String, Object>> SENT = new CopyOnWriteArrayList<>();

  public static final RCTDeviceEventEmitter EMITTER = (eventName, data) ->
      SENT.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
}
