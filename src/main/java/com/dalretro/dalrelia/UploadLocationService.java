/*
 * An IntentService runs onHandleIntent on its worker thread, one start at a time. startActionBaz
 * puts the token into the intent, and onHandleIntent reads it back for the upload.
 */
package com.dalretro.dalrelia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalretro.network.RetrofitHelper;
import com.dalretro.network.common.DefaultObserver;

import okhttp3.ResponseBody;

/**
 * Uploads the phone's last known location (GPS, else network) with the user's token; with no
 * location known nothing is sent.
 */
public class UploadLocationService extends IntentService {
    private static final String EXTRA_TOKEN = "token";

    public UploadLocationService() {
        super("UploadLocationService");
    }

    /**
     * Each call queues one upload; a null token is sent as it is.
     */
    public static void startActionBaz(Context context, String token) {
        Intent intent = new Intent(context, UploadLocationService.class);
        intent.putExtra(EXTRA_TOKEN, token);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first because it is usually more precise; network is the fallback.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            // Nothing is queued for later; the location is simply not sent.
            return;
        }
        // Runs on the service's worker thread, which waits for the answer.
        RetrofitHelper.getApi().uploadLocation(intent.getStringExtra(EXTRA_TOKEN), location.getLatitude(), location.getLongitude())
                .subscribe(new DefaultObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody response) {
                        // Closing the body releases the underlying HTTP connection.
                        response.close();
                    }
                });
    }
}
