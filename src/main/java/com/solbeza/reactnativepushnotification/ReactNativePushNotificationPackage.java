/*
 * Gives React Native this package's single native module, an RNPushNotification built on the app's
 * React context each time createNativeModules runs.
 */
package com.solbeza.reactnativepushnotification;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solbeza.reactnativepushnotification.modules.RNPushNotification;

import java.util.Collections;
import java.util.List;

/**
 * Registers the push module, which JS reaches as "ReactNativePushNotification".
 */
public class ReactNativePushNotificationPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list is immutable and holds one module.
        return Collections.<NativeModule>singletonList(new RNPushNotification(reactContext));
    }
}
