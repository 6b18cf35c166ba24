/*
 * Gives subclasses one-shot and repeating timers identified by integer ids, plus a message queue,
 * all delivered through one Handler on the creating thread, which must have a Looper. Timers live
 * in a map by id, and startTimer reuses an existing entry. Results arrive in onTimer and
 * onMessage, which do nothing unless overridden.
 */
package com.dalretro.dalrelia.common;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public abstract class EventLooper {
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            onMessage(msg.what,msg.arg1,msg.arg2,msg.obj);
            super.handleMessage(msg);
        }
    };
    private class TimerNode implements Runnable {
        public boolean repeat = false;
        public int timerId = -1;
        public int delay = 0;
        public void run() {
            // A repeating timer reposts before calling onTimer, so killTimer inside onTimer still
            // cancels it; a one-shot timer leaves the map first, so onTimer may restart the same
            // id.
            if(true == repeat) {
                mHandler.postDelayed(this,delay);
            }
            else {
                timers.remove(this.timerId);
            }
            onTimer(this.timerId);
        }
    }
    private HashMap<Integer,TimerNode> timers = new HashMap<Integer,TimerNode>();
    public void startTimer(int timerId,int delay,boolean repeat) {
        TimerNode timer = timers.get(timerId);
        if(null == timer) {
            timer = new TimerNode();
            timer.timerId = timerId;
            timer.delay = delay;
            timer.repeat = repeat;
            timers.put(timerId,timer);
        }
        else {
            mHandler.removeCallbacks(timer);
            timer.delay = delay;
            timer.repeat = repeat;
        }
        mHandler.postDelayed(timer, timer.delay);
    }
    public void killTimer(int timerId) {
        TimerNode timer = timers.remove(timerId);
        // An id never started, or a one-shot timer that already fired, is absent from the map, so
        // nothing happens.
        if (timer != null) {
            mHandler.removeCallbacks(timer);
        }
    }
    public void sendMessage(int what,int arg1,int arg2,Object obj)
    {
        Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
        mHandler.sendMessage(msg);
    }
    public void onMessage(int what,int arg1,int arg2,Object obj) {

    }
    public void onTimer(int timerId) {

    }
}
