/*
 * React package whose createNativeModules returns a new NativeAppManager, bound to the given React
 * context, as its only module.
 */
package com.zaldevo.telecoms.shik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers NativeAppManager, which JS reaches as "NativeAppManager".
 */
public class NativeAppManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module is built for each React context.
        return Collections.<NativeModule>singletonList(new NativeAppManager(reactContext));
    }
}
