// Stand-in for the Umeng push and analytics SDK (com.umeng): its servers are not served here, so it only keeps state and logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/** Logs page starts and ends: this stand-in has no statistics server. */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + (context == null ? null : context.getClass().getName()));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + (context == null ? null : context.getClass().getName()));
    }
}
