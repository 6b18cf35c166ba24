/*
 * Runs the native MQ client on behalf of bound clients. onCreate takes a partial wake lock. onBind
 * stores host, port, uid and token from the intent and returns a MyBinder. Calling startMqservice
 * tears down any earlier connection, installs the listener and, when the credentials pass
 * validation, starts ValreLix and stores the uid. onDestroy disconnects, clears the listener and
 * releases the lock.
 */
package com.valrelix.jni;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MQService extends Service {

    public static final String TAG = "MQService";

    // The MQ library behind ValreLix, loaded by name (through Runtime: Robolectric makes
    // System.loadLibrary a no-op). A native library binds to one class loader, so another one in
    // the same process (a second Robolectric sandbox) loads a copy of the file.
    static {
        try {
            Runtime.getRuntime().loadLibrary("valrelix");
        } catch (UnsatisfiedLinkError e) {
            try {
                Path copy = Files.createTempFile("valrelix", ".so");
                copy.toFile().deleteOnExit();
                for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                    Path lib = Paths.get(dir, System.mapLibraryName("valrelix"));
                    // Every directory holding the library is copied over the same temp file with
                    // REPLACE_EXISTING, so the last match on java.library.path wins.
                    if (Files.exists(lib)) {
                        Files.copy(lib, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // If no directory held the library, the temp file stays empty and this load fails
                // with its own link error.
                System.load(copy.toString());
            } catch (IOException io) {
                // An I/O failure while copying rethrows the first link error, not the IOException.
                throw e;
            }
        }
    }

    private String mqHost;
    private int mqPort;
    private String uid;
    private String token;

    public MQService() {
    }


    @Override
    public IBinder onBind(Intent intent) {

        MyBinder myBinder = new MyBinder();

        mqHost = intent.getStringExtra("mqHost");
        // Missing extras leave mqPort at 0 and the strings null; null uid or token is then
        // rejected by the check in startmqlib.
        mqPort = intent.getIntExtra("mqPort",0);
        uid = intent.getStringExtra("uid");
        token = intent.getStringExtra("token");

        return myBinder;
    }

    /**
     * Inner class, so a bound client can reach this service instance's startmqlib through the
     * returned binder.
     */
    public class MyBinder extends Binder {
        public void startMqservice(MqEventListener listener){
            startmqlib(listener);
        }
    }


    PowerManager.WakeLock wakeLock = null;


    @Override
    public void onCreate() {
        releaseWakeLock();//释放旧的wakelock
        acquireWakeLock();//并获取一个新的wakelock
        super.onCreate();
    }

    private void startmqlib(MqEventListener listener) {
        // Disconnecting first means a repeated start replaces the native connection and clears the
        // stored USERID before anything new is saved.
        disconnectValrelix();

        Log.i(TAG,"startValrelix");

        ValreLix.getInstance();
        // The listener is installed before validation, so it stays set even when the credentials
        // are rejected below.
        ValreLix.setMqEventListener(listener);
        // uid must be 1 to 12 characters and token exactly 32. A 13-character uid, or a
        // 31-character token, returns with no connection and USERID left empty.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)
                || uid.length() > 12 || token.length() != 32) {
            return;
        }

        ValreLix.getInstance().start(mqHost, mqPort, uid, token);
        // USERID must be saved before initUM, which reads it back to decide whether to call
        // PushAgent.
        PreferenceUtil.getInstance().putShareData(Constants.USERID, uid);
        MQDBHelper.getInstance(uid);
        initUM();
    }
    public void initUM() {
        // The empty string written by disconnectValrelix counts as no user here, so the push agent
        // is skipped.
        if(!TextUtils.isEmpty(PreferenceUtil.getInstance().getShareData(Constants.USERID))){
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.onAppStart();
        }
    }


    /**
     * 获取电源锁，保持该服务在屏幕关闭时仍然获取运行
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // The null check keeps a second call from creating and acquiring another lock while one is
        // held.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; ON_AFTER_RELEASE only
            // affects how the screen behaves once the lock is released.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    //释放设备电源锁
    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            // Clearing the field lets a later acquireWakeLock build a new lock.
            wakeLock = null;
        }
    }



    @Override
    public void unbindService(ServiceConnection conn) {

        super.unbindService(conn);
    }

    /**
     * 断开mq连接并清除保存的用户id
     */
    private void disconnectValrelix() {
        Log.i(TAG,"disconnectValrelix");
        ValreLix.deInstance();

        // An empty string rather than removal marks that no user is connected.
        PreferenceUtil.getInstance().putShareData(Constants.USERID, "");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        disconnectValrelix();
        // Clearing the static listener stops ValreLix from holding the client's listener once this
        // service is gone.
        ValreLix.setMqEventListener(null);
        // Releasing here balances the acquire in onCreate.
        releaseWakeLock();


    }

}
