package com.dalretro.dalrelia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class UploadLocationService extends IntentService {
    public UploadLocationService() {
        super("UploadLocationService");
    }

    public static void startActionBaz(Context context, String token) {
        throw new UnsupportedOperationException("issue 7: network jobs");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 7: network jobs");
    }
}
