/*
 * Wraps the react-native-keychain KeychainModule so plain Android code can read stored credentials
 * through a callback. Each read passes a CallbackPromise, which turns resolve into onSuccess and
 * every reject overload into onError with a single string. The module runs on a
 * ReactApplicationContext built around the given context.
 */
package com.zaldevo.telecoms.shik.keyChain;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.oblador.keychain.KeychainModule;

/**
 * Reads the keychain that the app's JS side writes, from outside React Native (the share screens):
 * the same entries TokenManager reads, so both make the same token.
 */
public class ShareKeychainModule {
    public interface KeychainCallback {
        void onSuccess(WritableMap credentials);

        void onError(String error);
    }

    /**
     * Created once per wrapper, and every read goes through it.
     */
    private final KeychainModule keychain;

    public ShareKeychainModule(Context context) {
        keychain = new KeychainModule(new ReactApplicationContext(context));
    }

    public void getGenericPasswordForOptions(String service, KeychainCallback callback) {
        keychain.getGenericPasswordForOptions(service, new CallbackPromise(callback));
    }

    public void getInternetCredentialsForServer(String server, KeychainCallback callback) {
        keychain.getInternetCredentialsForServer(server, null, new CallbackPromise(callback));
    }

    /** Hands the keychain's answer to the callback: the credentials map, or the error's text. */
    private static class CallbackPromise implements Promise {
        private final KeychainCallback callback;

        CallbackPromise(KeychainCallback callback) {
            this.callback = callback;
        }

        /**
         * The resolved value is cast to WritableMap. A value of any other type throws
         * ClassCastException here, and null is passed to onSuccess as null.
         */
        @Override public void resolve(Object value) { callback.onSuccess((WritableMap) value); }
        @Override public void reject(String code, String message) { callback.onError(message); }
        /**
         * Without a message, the throwable's toString (class name plus message) is passed on.
         */
        @Override public void reject(String code, Throwable throwable) { callback.onError(throwable.toString()); }
        /**
         * When both a message and a throwable are given, only the message is passed on.
         */
        @Override public void reject(String code, String message, Throwable throwable) { callback.onError(message); }
        @Override public void reject(String message) { callback.onError(message); }
        @Override public void reject(Throwable throwable) { callback.onError(throwable.toString()); }
        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { callback.onError(message); }
        @Override public void reject(String code, String message, WritableMap userInfo) { callback.onError(message); }
        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { callback.onError(throwable.toString()); }
        /**
         * With neither a message nor a throwable, the code is the only text passed on.
         */
        @Override public void reject(String code, WritableMap userInfo) { callback.onError(code); }
        @Override public void reject(Throwable throwable, WritableMap userInfo) { callback.onError(throwable.toString()); }
    }
}
