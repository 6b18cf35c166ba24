// Stand-in for the Umeng push and analytics SDK (com.umeng): its servers are not served here, so it only keeps state and logs.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.common.UmLog;

/**
 * Keeps one agent per process, built on the application context, recording the service class and a
 * started flag that onAppStart sets and only logs.
 */
public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private Class<? extends UmengMessageService> pushIntentServiceClass;
    private boolean started;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new PushAgent(app != null ? app : context);
        }
        return instance;
    }

    public synchronized void setPushIntentServiceClass(Class<? extends UmengMessageService> cls) {
        this.pushIntentServiceClass = cls;
    }

    public synchronized Class<? extends UmengMessageService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    public synchronized void onAppStart() {
        started = true;
        UmLog.d(TAG, "push started for " + context.getPackageName()
                + ", service " + (pushIntentServiceClass == null ? null : pushIntentServiceClass.getName()));
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
