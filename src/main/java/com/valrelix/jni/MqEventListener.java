/*
 * Callbacks for an MQ link: its connection state, login error codes, each incoming message with
 * its sequence and timestamp, and the success or failure of each sent message.
 */
package com.valrelix.jni;

/**
 * Receives what the MQ library reports through ValreLix.
 */
public interface MqEventListener {
    void onMqConnectState(boolean connected);

    void onMqLoginErr(int code);

    void onMqMessage(int msgType, long seq, long timestamp, String sender, String recver, byte[] msg);

    void onMqMessageErr(int msgType, long seq, String recver);

    void onMqMessageSendOk(int msgType, long seq, String recver);
}
