/*
 * Registers the app's native pieces with React Native: each call builds three new native modules
 * that share the given context, plus one image view manager.
 */
package com.dalretro.reactModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and views, as React Native's JavaScript reaches them.
 */
public class DalretroPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // All three modules get the same context, and JavaScript reaches each one by the name its
        // getName returns, for example ThirdLogin.
        return Arrays.<NativeModule>asList(
                new BlueToothModule(reactContext),
                new ValrelixModule(reactContext),
                new ThirdLoginModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This is the only view manager, and the tests find it under the name MFresco.
        return Arrays.<ViewManager>asList(new FrescoImageManager());
    }
}
