/*
 * Bridges a React Native app to a native messaging service and to local chat storage.
 * startValrelix binds MQService with the connection parameters, and onServiceConnected hands this
 * module to the service as its event listener. onMqConnectState keeps isConnected current, and
 * both sendMessage overloads check that flag before sending. Incoming messages and send results
 * become JSON strings that are emitted to JS in order on a single background thread. The storage
 * methods call the DAO singletons and reply through JS callbacks with either Gson-serialized
 * results or the DAO return values.
 */
package com.dalretro.reactModule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.database.dao.FriendDao;
import com.dalretro.database.dao.GroupMsgDao;
import com.dalretro.database.dao.PrivateMsgDao;
import com.dalretro.database.dao.RoomListDao;
import com.dalretro.database.dao.SystemMsgDao;
import com.dalretro.playsound.PlaySound;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.valrelix.jni.MQService;
import com.valrelix.jni.MqEventListener;
import com.valrelix.jni.ValreLix;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance serves as both the listener given to the service and the ServiceConnection used for
 * binding, so binding state and connection state are held together here.
 */
public class ValrelixModule extends ReactContextBaseJavaModule implements MqEventListener, ServiceConnection {


    /**
     * Only onMqConnectState writes this flag, so sends return false until the service reports a
     * connection.
     */
    private boolean isConnected = false;
    private String TAG = "ValrelixModule";
    private ReactContext mReactContext;
    /**
     * Becomes true in onServiceConnected, not when bindService is called, and unbindservice acts
     * only while it is true.
     */
    public boolean isBind = false;
    private static ExecutorService mSingleThreadExecutor;
    /**
     * JS must listen for these two event names to receive incoming messages and send-state
     * changes.
     */
    String REACT_RECIVE = "REACT_RECIVE";
    String UPDATE_MESSAGE_STATE = "UPDATE_MESSAGE_STATE";

    public ValrelixModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // The executor is static, so every new module instance replaces the one that all instances
        // share, and shuts the old one down.
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.shutdown();
        }
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public String getName() {
        // JS reaches this module under the name "Valrelix".
        return "Valrelix";
    }

    @Override
    public Map<String, Object> getConstants() {

        final Map<String, Object> constants = new HashMap<>();

        // The map stays empty, so no constants are exported to JS.
        return constants;
    }

    @ReactMethod
    public void startValrelix(String mqHost, int mqPort, String uid, String token) {
        // Dropping any earlier binding first means that calling this again leaves one binding to
        // the service.
        unbindservice();
        Intent intent = new Intent(mReactContext, MQService.class);
        intent.putExtra("mqHost", mqHost);
        intent.putExtra("mqPort", mqPort);
        intent.putExtra("uid", uid);
        intent.putExtra("token", token);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BIND_AUTO_CREATE starts the service if it is not running, and the parameters travel as
        // intent extras under the keys mqHost, mqPort, uid and token.
        mReactContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @ReactMethod
    public void updateToken(String token) {
        ValreLix.getInstance().updateToken(token);
    }

    @ReactMethod
    public void disconnectValrelix() {
        Log.i(TAG, "disconnectValrelix");
        // The native instance is torn down first, and only then are the stored user id cleared and
        // the service unbound.
        ValreLix.deInstance();
        PreferenceUtil.getInstance().putShareData(Constants.USERID, "");
        unbindservice();
    }

    public void unbindservice() {
        if (isBind) {
            mReactContext.unbindService(this);
            isBind = false;
        }
    }

    @ReactMethod
    public void playSound() {
        Logger.i(TAG, "playSound");
        PlaySound.getInstance().play();
    }

    @ReactMethod
    public void getPlaySound(Callback callback) {
        // When nothing has been stored yet, the setting reads as true.
        boolean playSound = PreferenceUtil.getInstance().getBooleanShareData("playSound", true);
        callback.invoke(playSound);
    }

    @ReactMethod
    public void setPlaySound(Callback callback) {
        boolean playSound = PreferenceUtil.getInstance().getBooleanShareData("playSound", true);
        if (playSound) {
            PreferenceUtil.getInstance().putBooleanShareData("playSound", false);
            callback.invoke(false);
            Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.Message_alert_closed, Toast.LENGTH_SHORT).show();
        } else {
            PreferenceUtil.getInstance().putBooleanShareData("playSound", true);
            callback.invoke(true);
            Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.Message_alert_open, Toast.LENGTH_SHORT).show();
        }

    }

    @ReactMethod
    public void sendValrelixMsg(String destId, int msgType, String seq, String msg) {
        try {
            // JS passes seq as a string. A value that does not parse, such as "abc", throws an
            // exception that is printed, and nothing is sent. JS gets no success flag either way.
            sendMessage(destId, msgType, Long.parseLong(seq), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTransMisson(final ReactContext reactContext, final String eventName, final String params) {
        // Because the executor is single-threaded, events are emitted off the caller's thread in
        // the order they were submitted.
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        });
    }

    @ReactMethod
    public void getChatList(String uid, Callback callback) {
        Gson gson = new Gson();
        callback.invoke(gson.toJson(RoomListDao.getInstance().queryAll(uid)));
    }

    @ReactMethod
    public void updateOrInsertChatRoom(String uid, String targetId, String content, Callback callback) {
        boolean success = RoomListDao.getInstance().updateOrInsertRoom(uid, targetId, content);
        callback.invoke(success);
    }

    @ReactMethod
    public void deleteChat(String uid, String targetId, boolean isprivate, Callback callback) {
        // The room row is deleted first, then every message in either the private or the group
        // table, depending on isprivate. The callback reports only the room deletion result.
        boolean success = RoomListDao.getInstance().deleteChat(uid, targetId);
        if (isprivate) {
            PrivateMsgDao.getInstance().deleteAllMsg(uid, targetId);
        } else {
            GroupMsgDao.getInstance().deleteAllMsg(uid, targetId);
        }
        callback.invoke(success);
    }

    @ReactMethod
    public void queryChatMsg(String uid, String roomId, int num, int pageSize, String isprivate, Callback callback) {
        Gson gson = new Gson();
        // Here isprivate is a string. Any value other than "true", including null, selects the
        // group table.
        if ("true".equals(isprivate)) {
            callback.invoke(gson.toJson(PrivateMsgDao.getInstance().queryByLimit(uid, roomId, num, pageSize)));
        } else {
            callback.invoke(gson.toJson(GroupMsgDao.getInstance().queryByLimit(uid, roomId, num, pageSize)));
        }
    }

    @ReactMethod
    public void insertChatMsg(String uid, String content, boolean isprivate, Callback callback) {
        if (isprivate) {
            callback.invoke(PrivateMsgDao.getInstance().insertSingleMsg(content, uid));
        } else {
            callback.invoke(GroupMsgDao.getInstance().insertSingleMsg(content, uid));
        }
    }

    @ReactMethod
    public void querySystemMsg(String uid, int num, int pageSize, Callback callback) {
        Gson gson = new Gson();
        callback.invoke(gson.toJson(SystemMsgDao.getInstance().queryByLimit(uid, num, pageSize)));
    }

    @ReactMethod
    public void insertSystemMsg(String uid, String content, Callback callback) {
        callback.invoke(SystemMsgDao.getInstance().insertSingleMsg(content, uid));
    }

    @ReactMethod
    public void insertFriend(String uid, String content, Callback callback) {
        callback.invoke(FriendDao.getInstance().insertFriend(content, uid));
    }

    @ReactMethod
    public void queryFriends(String uid, int num, int pageSize, Callback callback) {
        Gson gson = new Gson();
        callback.invoke(gson.toJson(FriendDao.getInstance().queryFriend(uid, num, pageSize)));
    }

    @ReactMethod
    public void queryFriendsSingle(String uid, String targetId, Callback callback) {
        Gson gson = new Gson();
        callback.invoke(gson.toJson(FriendDao.getInstance().queryFriendSingle(uid, targetId)));
    }

    @ReactMethod
    public void deleteFriend(String uid, String targetId) {
        FriendDao.getInstance().deleteFriend(uid, targetId);
    }


    /**
     * Gson turns these public fields into the JSON keys of the REACT_RECIVE payload.
     */
    public class MqMessage {
        public int msgType;
        public long seq;
        public long timestamp;
        public String sender;
        public String recver;
        public String msg;
    }

    @Override
    public void onMqConnectState(boolean connected) {
        isConnected = connected;
    }

    @Override
    public void onMqLoginErr(int code) {
        Log.e(TAG, "" + code);
    }

    /**
     * Called by the service as the listener callback. It is also exposed to JS as a bridge method.
     */
    @ReactMethod
    @Override
    public void onMqMessage(int msgType, long seq, long timestamp, String sender,
                            String recver, byte[] msg) {
        Gson gson = new Gson();
        MqMessage message = new MqMessage();
        message.msgType = msgType;
        message.seq = seq;
        message.sender = sender;
        message.recver = recver;
        message.timestamp = timestamp;

        try {
            // The bytes are decoded as UTF-8. If decoding throws, msg stays null, and Gson by
            // default leaves null fields out of the JSON.
            message.msg = new String(msg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, e.getMessage());
        }
        Log.i(TAG, "recive msg:" + recver + ":" + msg);
        // Plays the sound and then queues the event. The emit runs later on the executor thread,
        // not within this callback.
        playSound();
        sendTransMisson(mReactContext, REACT_RECIVE, gson.toJson(message));
    }

    @Override
    public void onMqMessageErr(int msgType, long seq, String recver) {
        // The callback does not say which table holds seq, so the state is written to both the
        // private and the group tables for the stored user id.
        String uid = PreferenceUtil.getInstance().getShareData(Constants.USERID);
        PrivateMsgDao.getInstance().updateMessageState(seq, "1", uid);
        GroupMsgDao.getInstance().updateMessageState(seq, "1", uid);
        // The JSON is built by hand. For example, seq 42 produces {"seq":42,"state":1}.
        sendTransMisson(mReactContext, UPDATE_MESSAGE_STATE, "{\"seq\":" + seq + ",\"state\":1}");
    }

    @Override
    public void onMqMessageSendOk(int msgType, long seq, String recver) {
        String uid = PreferenceUtil.getInstance().getShareData(Constants.USERID);
        // Success is stored as state "3", and the emitted event carries the same state.
        PrivateMsgDao.getInstance().updateMessageState(seq, "3", uid);
        GroupMsgDao.getInstance().updateMessageState(seq, "3", uid);
        sendTransMisson(mReactContext, UPDATE_MESSAGE_STATE, "{\"seq\":" + seq + ",\"state\":3}");
    }

    /**
     * Raw-bytes overload. The caller chooses the offline flag and the length.
     */
    public boolean sendMessage(String dstId, int msgType, long seq,
                               boolean offline, byte[] msg, int msgLen) {
        boolean ret = false;
        if (!isConnected) {
            ret = false;
        } else {
            ret = ValreLix.getInstance().sendMessage(dstId, msgType, seq, offline, msg, msgLen);
        }
        return ret;
    }

    public boolean sendMessage(String dstId, int msgType, long seq, String msg) {
        boolean ret = false;
        if (!isConnected) {
            ret = false;
        } else {
            Log.i(TAG, "send msg:" + dstId + ":" + msg);
            // The offline flag is always true here. The string is encoded with the platform
            // default charset, and the length is a byte count, so "é" yields 2 bytes under UTF-8.
            ret = ValreLix.getInstance().sendMessage(dstId, msgType, seq, true,
                    msg.getBytes(), msg.getBytes().length);
        }
        return ret;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        isBind = true;
        // The cast requires the binder to be MQService.MyBinder. startMqservice receives this
        // module as its listener.
        MQService.MyBinder binder = (MQService.MyBinder) service;
        binder.startMqservice(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binding flag is reset. isConnected keeps its last value until onMqConnectState
        // runs again.
        isBind = false;
    }
}
