package com.dalretro;

import android.app.Application;

import com.dalretro.dalrelia.additional.AdditionalSetting;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.dalrelia.road.RoadService;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.dalretro.reactModule.DalretroPackage;
import com.dalretro.updater.MyPushIntentService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.util.Arrays;
import java.util.List;

/**
 * Sets every part of the app going: settings, the car's services, images, WeChat, push and the
 * React Native host with the app's native modules.
 */
public class MainApplication extends Application implements ReactApplication {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static MainApplication instance;
    public static IWXAPI wxApi;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new DalretroPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CarConfig.getInstance().init(this);
        BluetoothService.getInstance().attachContext(this);
        RoadService.getInstance().attachContext(this);
        SoundService.getInstance().attachContext(this);
        // The car's services register with the dispatcher when created; created here, on the
        // main thread, they are all registered before a car connects.
        StatSyncService.getInstance();
        SettingService.getInstance();
        AdditionalSetting.getInstance();
        GameService.getInstance();

        // SoLoader needs the native library folder, which the Android host may leave unset.
        if (getApplicationInfo().nativeLibraryDir == null) {
            getApplicationInfo().nativeLibraryDir = getDir("lib", MODE_PRIVATE).getAbsolutePath();
        }
        Fresco.initialize(this);

        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        wxApi.registerApp(APP_ID);

        PushAgent.getInstance(this).setPushIntentServiceClass(MyPushIntentService.class);
    }
}
