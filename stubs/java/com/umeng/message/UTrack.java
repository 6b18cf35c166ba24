// Stand-in for the Umeng push and analytics SDK (com.umeng): its servers are not served here, so it only keeps state and logs.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

/** Logs message clicks and dismissals: this stand-in has no statistics server. */
public class UTrack {
    private static final String TAG = "UTrack";
    private static UTrack instance;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        UmLog.d(TAG, "message clicked: " + (message == null ? null : message.msg_id));
    }

    public void trackMsgDismissed(UMessage message) {
        UmLog.d(TAG, "message dismissed: " + (message == null ? null : message.msg_id));
    }
}
