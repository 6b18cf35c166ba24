// Stand-in for the Umeng push and analytics SDK (com.umeng): its servers are not served here, so it only keeps state and logs.
package com.umeng.message.common;

import android.util.Log;

public class UmLog {
    private UmLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
