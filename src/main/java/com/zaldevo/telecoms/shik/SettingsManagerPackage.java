/*
 * React package that exposes no native modules: createNativeModules always returns an empty list.
 */
package com.zaldevo.telecoms.shik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Listed by MainApplication; it carries no native module.
 */
public class SettingsManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The empty list is immutable and shared across calls.
        return Collections.emptyList();
    }
}
