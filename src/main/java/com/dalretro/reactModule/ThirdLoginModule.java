package com.dalretro.reactModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * WeChat login: the entry screens hand WeChat's answer on to JavaScript through this module.
 */
public class ThirdLoginModule extends ReactContextBaseJavaModule {
    private static ReactContext mReactContext;

    public ThirdLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "ThirdLogin";
    }

    public static void sendTransMisson(String eventName, String params) {
        if (mReactContext == null) {
            return;
        }
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
