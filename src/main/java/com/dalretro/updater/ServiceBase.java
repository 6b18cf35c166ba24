/*
 * Base service offering id-keyed one-shot or repeating timers and a message queue, both driven by
 * one Handler so that onTimer and onMessage callbacks arrive on that handler's thread. Subclasses
 * override the two hooks, and pending timers are cancelled when the service is destroyed.
 */
package com.dalretro.updater;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceBase extends Service {
    /**
     * Built with the no-argument constructor, the handler is tied to the looper of the thread that
     * constructs the service, and every timer and message below is dispatched there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
            super.handleMessage(msg);
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        clearTimers();
        super.onDestroy();
    }

    private class TimerNode implements  Runnable {
        public boolean repeat=false;
        public int timerId=-1;
        public int delay=0;

        @Override
        public void run() {
            // A repeating node reposts itself before calling onTimer, so killTimer called from
            // inside onTimer still cancels the next run; a one-shot node leaves the map first, so
            // onTimer can restart the same id.
            if (repeat) {
                mHandler.postDelayed(this, delay);
            } else {
                timers.remove(timerId);
            }

            onTimer(timerId);
        }
    }
    private HashMap<Integer, TimerNode> timers = new HashMap<>();

    /**
     * Reusing an id cancels its pending run and reschedules it with the new delay and repeat flag,
     * so each id has at most one pending post.
     */
    public void startTimer(int timerId, int delay, boolean repeat) {
        TimerNode timerNode = timers.get(timerId);
        if (timerNode == null) {
            timerNode = new TimerNode();
            timerNode.timerId = timerId;
            timerNode.delay = delay;
            timerNode.repeat = repeat;
            timers.put(timerId, timerNode);
        } else {
            mHandler.removeCallbacks(timerNode);
            timerNode.delay = delay;
            timerNode.repeat = repeat;
        }

        mHandler.postDelayed(timerNode, timerNode.delay);
    }

    public void killTimer(int timerId) {
        TimerNode tnObj = timers.remove(timerId);
        if (tnObj != null) {
            mHandler.removeCallbacks(tnObj);
        }
    }

    private void clearTimers() {
        Iterator<Map.Entry<Integer, TimerNode>> iter = timers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, TimerNode> entry = iter.next();
            // remove through the iterator so the map is not modified behind it
            mHandler.removeCallbacks(entry.getValue());
            iter.remove();
        }
    }

    public void onTimer(int timerId) {}
    public void sendMessage(int msgType, int param1, int param2, Object obj) {
        Message message = mHandler.obtainMessage(msgType, param1, param2, obj);
        mHandler.sendMessage(message);
    }

    public void onMessage(int msgType, int param1, int param2, Object obj) {}
}
