/*
 * Base activity that reports each resume and pause to MobclickAgent and lets subclasses receive
 * messages queued by sendMessage by overriding onMessage, which does nothing by default.
 */
package com.dalretro.dalrelia.common;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

public class AppCompatActivityBase extends AppCompatActivity {
    /**
     * Bound to the looper of the thread that constructs the activity, so onMessage runs there,
     * after sendMessage has returned.
     */
    protected Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            onMessage(msg.what,msg.arg1,msg.arg2,msg.obj);
            super.handleMessage(msg);
        }
    };
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    public void sendMessage(int what,int arg1,int arg2,Object obj)
    {
        Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
        mHandler.sendMessage(msg);
    }
    public void onMessage(int what,int arg1,int arg2,Object obj) {

    }
}
