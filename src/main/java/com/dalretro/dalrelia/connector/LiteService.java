/*
 * Base class for components that talk to the car through the PacketDispatcher singleton.
 * Constructing a subclass registers it for connection callbacks, and registerPacketType routes one
 * packet type to its onPacket. Sending is accepted only from the service that holds the
 * dispatcher's connection lock, so lockConnection must succeed before sendBuffer can return true.
 * A private Handler carries onMessage calls and per-id timers, which are kept in a map so they can
 * be restarted or killed.
 */
package com.dalretro.dalrelia.connector;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

abstract public class LiteService {
    public abstract void onPacket(int packetType, int data0, int data1, Object ext);
    public abstract void onConnectionConnected();
    public abstract void onConnectionDisConnected();

    public LiteService() {
        // Registering here means every subclass instance gets connect and disconnect callbacks;
        // the dispatcher's set drops repeat registrations.
        PacketDispatcher.getInstance().registerLiteService(this);
    }

    /**
     * The Handler binds to the Looper of the thread that constructs the service, so onMessage and
     * onTimer run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
            super.handleMessage(msg);
        }
    };
    /**
     * 锁住连接
     * @return
     */
    public boolean lockConnection() {
        // Returns false while disconnected or while another service holds the lock.
        return PacketDispatcher.getInstance().lockConnection(this);
    }
    
    public void unlockConnection() {
        PacketDispatcher.getInstance().unlockConnection(this);
    }

    public boolean sendBuffer(byte[] buffer) {
        // Returns false unless this service currently holds the connection lock.
        return PacketDispatcher.getInstance().sendBuffer(this, buffer);
    }

    public void registerPacketType(int packetType) {
        PacketDispatcher.getInstance().registerPacketType(packetType, this);
    }

    public void unregisterPacketType(int packetType) {
    }
    
    public void onMessage(int msgType, int param0, int param1, Object obj) {
        
    }

    /**
     * A repeating node reposts itself before calling onTimer, so a killTimer inside onTimer
     * cancels the next run. A one-shot node drops its map entry first, so onTimer can restart the
     * same id with a fresh node.
     */
    private class TimerNode implements Runnable{ 
        public boolean repeat = false;
        public int timerId = -1;
        public int delay = 0;

        @Override
        public void run() {
            if (repeat) {
                mHandler.postDelayed(this, delay);
            } else {
                timers.remove(timerId);
            }
            onTimer(timerId);
        }
    }
    private HashMap<Integer, TimerNode> timers = new HashMap<Integer, TimerNode>();
    
    /**
     * Restarting an existing id cancels its pending run and reuses the node, so each id has at
     * most one run pending. For example, startTimer(3, 500, true) followed by startTimer(3, 200,
     * false) leaves a single run after 200 ms.
     */
    public void startTimer(int timerId, int ms, boolean repeat) {
        TimerNode node = timers.get(timerId);
        if (node == null) {
            node = new TimerNode();
            node.timerId = timerId;
            node.delay = ms;
            node.repeat = repeat;
            timers.put(timerId, node);
        } else {
            mHandler.removeCallbacks(node);
            node.delay = ms;
            node.repeat = repeat;
        }
        mHandler.postDelayed(node, node.delay);
    }
    
    public void killTimer(int timerId) {
        TimerNode node = timers.remove(timerId);
        if (node != null) {
            mHandler.removeCallbacks(node);
        }
    }
    
    public void sendMessage(int msgType, int param0, int param1, Object obj) {
        Message msg = mHandler.obtainMessage(msgType, param0, param1, obj);
        mHandler.sendMessage(msg);
    }
    
    public void onTimer(int timerId) {
        
    }
    
    /**
     * Each byte is logged as two uppercase hex digits and a space, so {0x0A, (byte)0xFF} becomes
     * "0A FF ". A null or empty buffer logs nothing.
     */
    public void printBytes(String TAG, byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        if (buffer == null || buffer.length <= 0) {
            return;
        }
        int len = buffer.length;
        for (int i = 0; i < len; ++i) {
            sb.append(String.format("%02X ", buffer[i]));
        }
        Log.i(TAG, sb.toString());
    }
}
