/*
 * Java side of the native MQ client. A lazily created singleton carries the native calls: start,
 * stop, send, token update and console logging. Static on* methods pass connection, login, message
 * and send-result events to one static MqEventListener, doing nothing when it is null.
 */
package com.valrelix.jni;

import com.orhanobut.logger.Logger;

public class ValreLix {

    private static final String TAG = "valrelix";
    private static ValreLix instance = null;

    private static MqEventListener mqEventListener = null;

    public static ValreLix getInstance() {
        // The first call also turns on native console logging; later calls return the same object
        // until deInstance.
        if (null == instance) {
            instance = new ValreLix();
            instance.enableLogConsole();
        }
        return instance;
    }

    public static void deInstance() {
        if (null != instance) {
            // stop runs on the old instance before the reference is dropped, so the next
            // getInstance builds a fresh one.
            instance.stop();
            instance = null;
            Logger.e("ValreLix","stop");
        }
    }

    public static void setMqEventListener(MqEventListener listener) {
        // Static rather than per instance, so the listener survives deInstance; passing null makes
        // every callback below a no-op.
        mqEventListener = listener;
    }

    public static void onMqConnectState(boolean state) {
        if (null != mqEventListener) {
            mqEventListener.onMqConnectState(state);
        }
    }

    public static void onMqLoginErr(int errorCode) {
        if (null != mqEventListener) {
            mqEventListener.onMqLoginErr(errorCode);
        }
    }

    /**
     * Passes the raw payload bytes through unchanged, along with their sequence number, timestamp,
     * sender and receiver.
     */
    public static void onMqMessage(int msgType, long seq, long timestamp,
                                   String sender, String recver, byte[] msg) {
        if (null != mqEventListener) {
            mqEventListener.onMqMessage(msgType, seq, timestamp, sender,
                    recver, msg);
        }
    }

    public static void onMqMessageErr(int msgType, long seq, String recver) {
        if (null != mqEventListener) {
            mqEventListener.onMqMessageErr(msgType, seq, recver);
        }
    }

    public static void onMqMessageSendOk(int msgType, long seq, String recver) {
        if (null != mqEventListener) {
            mqEventListener.onMqMessageSendOk(msgType, seq, recver);
        }
    }

    /**
     * 连接mqserver
     *
     * @param mqHost
     * @param mqPort
     * @param userName
     * @param authToken
     */
    public native void start(String mqHost, int mqPort, String userName,
                             String authToken);

    /**
     * 停止mqserver
     */
    public native void stop();

    public native boolean sendMessage(String recver, int msgType, long seq,
                                      boolean flag, byte[] msg, int msgLen);

    /**
     * Pushes a new auth token to the running native client without restarting it through start.
     */
    public native void updateToken(String token);

    public native void enableLogConsole();

}
