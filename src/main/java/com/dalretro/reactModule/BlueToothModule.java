/*
 * React Native module registered as "BlueTooth" that forwards JavaScript calls to singleton
 * services for Bluetooth connection, stat sync, sound, lights, roads, car settings and config.
 * Results go back through Callback.invoke. Each new instance stores its React context in the
 * static mReactContext and replaces the static single-thread executor, shutting the previous one
 * down, so sendTransMisson posts onto the newest executor. Events are emitted through
 * DeviceEventManagerModule's RCTDeviceEventEmitter with a string payload. Arguments are passed to
 * the services without checks here.
 */
package com.dalretro.reactModule;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.dalretro.MainActivity;
import com.dalretro.dalrelia.UploadLocationService;
import com.dalretro.dalrelia.additional.AdditionalSetting;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.dalrelia.road.DrawRoadActivity;
import com.dalretro.dalrelia.road.RoadService;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueToothModule extends ReactContextBaseJavaModule {
    /**
     * Static so that sendTransMisson and other classes can reach the bridge context; it is
     * overwritten by each new module instance.
     */
    public static ReactContext mReactContext;
    /**
     * A single worker thread keeps emitted events in the order they were submitted.
     */
    private static ExecutorService mSingleThreadExecutor;
    public static String SEARCH_RESULT = "SEARCH_RESULT";
    public static String SEARCH_OVER = "SEARCH_OVER";
    private boolean isConnected=false;
    private String TAG = "BlueToothModule";

    /**
     * shutdown lets events already queued on the old executor finish but accepts no new ones.
     * Later sends go to the executor created next.
     */
    public BlueToothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.shutdown();
        }
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.BlueTooth.
        return "BlueTooth";
    }

    @ReactMethod
    public void startSearch() {
        BluetoothService.getInstance().unBond();
        BluetoothService.getInstance().startScan();
    }

    @ReactMethod
    public void onBond(String macstr) {
        BluetoothService.getInstance().unCarBond(macstr);
    }

    @ReactMethod
    private void goToSettingGps(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen's result comes back to MainActivity.activity's onActivityResult
        // under request code 20.
        MainActivity.activity.startActivityForResult(intent, 20);
    }

    @ReactMethod
    public void isVision(Callback callback){
        // Reports true on API 23 (M) and later, the levels where Android uses runtime permissions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            callback.invoke(true);
        }else{
            callback.invoke(false);
        }

    }

    @ReactMethod
    public void isGpsEnable(Callback callback){
        final LocationManager locationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider counts, so a device with only network location on
        // still reports true.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(gps || network){
            callback.invoke(true);
        }else{
            callback.invoke(false);
        }
    }


    @ReactMethod
    public void connect(String macstring, String pin) {
        BluetoothService.getInstance().connect(macstring, pin);
    }

    @ReactMethod
    public void getBlutoothState(Callback callback) {
        callback.invoke(BluetoothService.getInstance().getState());
    }

    @ReactMethod
    public void isTodaySynced(Callback callback) {
        // This and the getters below hand StatSyncService's current value straight to the
        // callback; nothing here waits for a sync to finish.
        callback.invoke(StatSyncService.getInstance().isTodaySynced());
    }

    @ReactMethod
    public void getPowerPercent(Callback callback) {
        callback.invoke(StatSyncService.getInstance().getPowerPercent());
    }

    @ReactMethod
    public void getRunKm(Callback callback) {
        callback.invoke(StatSyncService.getInstance().getRunKm());
    }

    @ReactMethod
    public void getMaxSpeed(Callback callback) {
        callback.invoke(StatSyncService.getInstance().getMaxSpeed());
    }

    @ReactMethod
    public void getPlayTime(Callback callback) {
        callback.invoke(StatSyncService.getInstance().getPlayTime());
    }

    @ReactMethod
    public void getAvgSpeed(Callback callback) {
        callback.invoke(StatSyncService.getInstance().getAvgSpeed());
    }

    @ReactMethod
    public void sendSpeedUp(String speedmode,int hour,int min,int sec,Callback callback) {
        boolean issendsuccess = AdditionalSetting.getInstance().sendSpeedUp(speedmode,hour,min,sec);
        callback.invoke(issendsuccess);
    }

    @ReactMethod
    public void disconnect() {
        BluetoothService.getInstance().disconnect();
    }

    @ReactMethod
    public void setSelectSound(String isOn, int idx) {
        SettingService.getInstance().setSound(isOn, idx);
    }

    @ReactMethod
    public void getSoundSyncStat(int idx, Callback callback) {
        callback.invoke(SoundService.getInstance().getSoundSyncStat(idx));
    }

    @ReactMethod
    public void playSound(int idx, Callback callback) {
        callback.invoke(SoundService.getInstance().tryPlaySound(idx));
    }

    @ReactMethod
    public void getWriteRecPercent(Callback callback) {
        callback.invoke(SoundService.getInstance().getWriteRecPercent());
    }

    @ReactMethod
    public void getEngineSoundPercent(Callback callback) {
        callback.invoke(SoundService.getInstance().getEngineSoundPercent());
    }

    @ReactMethod
    public void startDateSync() {
        StatSyncService.getInstance().startDateSync();
    }

    @ReactMethod
    public void getSound(String roadKey, Callback callback) {
        callback.invoke(SettingService.getInstance().getSound(roadKey));
    }



    @ReactMethod
    public void setSelectColor(String theLight, int theColor, Callback callback) {
        boolean isSuccess = SettingService.getInstance().setColor(theLight, theColor);
        callback.invoke(isSuccess);
    }


    @ReactMethod
    public void getRoadList(Callback callback) {
        callback.invoke(RoadService.getInstance().getDrawRoads());
    }


    @ReactMethod
    public void addRoad() {
        Intent intent = new Intent(mReactContext, DrawRoadActivity.class);
        // NEW_TASK is required because the activity is started from the application-level React
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mReactContext.startActivity(intent);
    }


    @ReactMethod
    public void updateRoadName(int roadid, String roadName, Callback callback) {
        boolean result = RoadService.getInstance().updateRoadName(roadid, roadName);
        callback.invoke(result);
    }


    @ReactMethod
    public void deleteRoad(int roadid, Callback callback) {
        boolean result = RoadService.getInstance().deleteRoad(roadid);
        callback.invoke(result);
    }


    @ReactMethod
    public void sendRoad(int id, int dif, int mapIdx, Callback callback) {
        boolean result = RoadService.getInstance().sendRoad(id, dif, mapIdx);
        callback.invoke(result);
    }


    @ReactMethod
    public void setCarName(String rename) {
        AdditionalSetting.getInstance().sendRenameCarCommond(rename);
    }


    @ReactMethod
    public void setOffline(int offlinetime, Callback callback) {
        boolean issendsuccess = AdditionalSetting.getInstance().sendoffline(offlinetime);
        callback.invoke(issendsuccess);
    }


    @ReactMethod
    public void setOnline(int onlinetime, int onlinereminde, Callback callback) {
        boolean issendsuccess = AdditionalSetting.getInstance().sendonline(onlinetime,onlinereminde);
        callback.invoke(issendsuccess);
    }


    @ReactMethod
    public void setLevel(int score) {
        SettingService.getInstance().setLevel(score);
    }


    @ReactMethod
    public void setVolume(int level) {
        AdditionalSetting.getInstance().setVolume(level);
    }


    @ReactMethod
    public void sendVolume() {
        AdditionalSetting.getInstance().sendVolume();
    }

    @ReactMethod
    public void sendpeedUp() {
        AdditionalSetting.getInstance().sendpeedUp();
    }


    @ReactMethod
    public void getSpeedUp(Callback callback) {
        // The second argument is the default passed to CarConfig. Speed-up is read as a String,
        // while volume and level are read as ints with default 0.
        String speedup = CarConfig.getInstance().getCfg("speed_up","0");
        callback.invoke(speedup);
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        int volume = CarConfig.getInstance().getCfgInt("volume",0);
        callback.invoke(volume);
    }

    @ReactMethod
    public void getLevel(Callback callback) {
        int score = CarConfig.getInstance().getCfgInt("level",0);
        callback.invoke(score);
    }


    @ReactMethod
    public void getVersion(Callback callback) {
        String verCategory = CarConfig.getInstance().getCfg("version_category","");
        String verIdx = CarConfig.getInstance().getCfg("version_number","");
        int curVersion = CarConfig.getInstance().getCfgInt("version",0);
        // The callback gets three positional arguments: category and number (both defaulting to
        // empty) and the int version (default 0).
        callback.invoke(verCategory, verIdx, curVersion);
    }

    @ReactMethod
    public void getGameData() {
        GameService.getInstance().sendGameDataCommond();
    }


    @ReactMethod
    public void getOfflineData() {
        AdditionalSetting.getInstance().queryOffline();
    }


    @ReactMethod
    public void getOnlineData() {
        AdditionalSetting.getInstance().queryOnline();
    }


    @ReactMethod
    public void uploadRecently(String accesstoken) {
        UploadLocationService.startActionBaz(mReactContext,accesstoken);
    }

    @ReactMethod
    public void cleanMaxSpeed() {
        AdditionalSetting.getInstance().cleanMaxSpeed();
    }

    /**
     * Emits on the executor thread, not the caller's, using the reactContext passed in rather than
     * mReactContext. If no module has been created yet, the event is dropped. Because the executor
     * has one thread, events arrive in the order they were sent.
     */
    public static void sendTransMisson(final ReactContext reactContext, final String eventName, final String params) {
            if(mSingleThreadExecutor ==null){return;}
            mSingleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, params);
                }
            });
    }

}
