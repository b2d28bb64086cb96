/* Stand-in for React Native's bridge: how a native method answers a JavaScript call. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);

  void reject(String message);

  void reject(Throwable throwable);

  void reject(String code, String message, Throwable throwable, WritableMap userInfo);

  void reject(String code, String message, WritableMap userInfo);

  void reject(String code, Throwable throwable, WritableMap userInfo);

  void reject(String code, WritableMap userInfo);

  void reject(Throwable throwable, WritableMap userInfo);
}
