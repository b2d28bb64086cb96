/* Stand-in for React Native's bridge: the Promise the bridge hands to a native method. It records
 * how it settled (the value, or the code and message), where JavaScript would receive it. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
  public volatile boolean resolved;
  public volatile boolean rejected;
  public volatile Object value;
  public volatile String code;
  public volatile String message;
  private final CountDownLatch settled = new CountDownLatch(1);

  /** Waits until the promise has settled; true when it did within the time. */
  public boolean await(long millis) throws InterruptedException {
    return settled.await(millis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void resolve(@Nullable Object value) {
    if (resolved || rejected) return;
    this.value = value;
    resolved = true;
    settled.countDown();
  }

  private void fail(String code, String message) {
    if (resolved || rejected) return;
    this.code = code;
    this.message = message;
    rejected = true;
    settled.countDown();
  }

  @Override public void reject(String code, String message) { fail(code, message); }
  @Override public void reject(String code, Throwable throwable) { fail(code, throwable.getMessage()); }
  @Override public void reject(String code, String message, Throwable throwable) { fail(code, message); }
  @Override public void reject(String message) { fail(null, message); }
  @Override public void reject(Throwable throwable) { fail(null, throwable.getMessage()); }
  @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { fail(code, message); }
  @Override public void reject(String code, String message, WritableMap userInfo) { fail(code, message); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { fail(code, throwable.getMessage()); }
  @Override public void reject(String code, WritableMap userInfo) { fail(code, null); }
  @Override public void reject(Throwable throwable, WritableMap userInfo) { fail(null, throwable.getMessage()); }
}
