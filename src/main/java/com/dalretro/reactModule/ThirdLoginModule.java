/*
 * Bridges WeChat login to JavaScript. wechatLogin sends an authorization request with the
 * snsapi_userinfo scope through the application's shared WeChat API object. sendTransMisson emits
 * a named event with a string payload through React Native's device event emitter. The context
 * lives in a static field that the constructor sets, so the static sender only reaches JavaScript
 * after React Native has built this module.
 */
package com.dalretro.reactModule;

import com.dalretro.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * WeChat login: the entry screens hand WeChat's answer on to JavaScript through this module.
 */
public class ThirdLoginModule extends ReactContextBaseJavaModule {
    /**
     * Static so that the static sendTransMisson can use it; each newly built module replaces the
     * context kept by the one before.
     */
    private static ReactContext mReactContext;

    public ThirdLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "ThirdLogin";
    }

    @ReactMethod
    public void wechatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Each WXEntryActivity passes the code on only for this state.
        req.state = getReactApplicationContext().getPackageName() + ".wechat";
        MainApplication.wxApi.sendReq(req);
    }

    public static void sendTransMisson(String eventName, String params) {
        // If no module has been built yet there is no JavaScript to reach, so the event is dropped
        // silently.
        if (mReactContext == null) {
            return;
        }
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
