/*
 * Process-wide singleton that binds to UpdateService and forwards start and confirm requests to it
 * as service messages. A start request made before the binding completes is held and sent once
 * onServiceConnected supplies the service. deInstance unbinds and drops the singleton, so the next
 * getInstance binds again.
 */
package com.dalretro.updater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UpdateServiceLauncher {
    public UpdateService updateService = null;
    private Context context;
    private UpdateParam pendingUpdcate = null;
    private ServiceConnection serviceConnection = null;
    public static UpdateServiceLauncher instance = null;
    /**
     * Only the first call's context is kept and used for binding; later calls return the existing
     * instance and ignore their argument.
     */
    public static UpdateServiceLauncher getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateServiceLauncher();
            instance.context = context;
            instance.startService();
        }

        return instance;
    }

    public static void deInstance() {
        if (instance != null) {
            instance.stopService();
            instance = null;
        }
    }

    public void startUpdate(int thisVersion, String queryUpdateUrl, UpdateNotifier updateNotifier) {
        UpdateParam param = new UpdateParam();
        param.queryUpdateUrl = queryUpdateUrl;
        param.thisVersion = thisVersion;
        param.updateNotifier = updateNotifier;
        // Only one start request is held while unbound, and a second call before connection
        // replaces the first.
        if (updateService == null)
            pendingUpdcate = param;
        else
            updateService.sendMessage(UpdateService.MSG_STARTUPDATE, 0, 0, param);
    }

    public void confirmUpdate() {
        // A confirmation made while unbound is dropped rather than queued.
        if (updateService != null)
            updateService.sendMessage(UpdateService.MSG_UPDATECONFIRM, 0, 0, null);
    }

    private void startService() {
        Intent intent = new Intent(context, UpdateService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is the service's local UpdateBinder, which hands back the service
                // object itself.
                updateService = ( (UpdateService.UpdateBinder)binder ).getService();
                if (pendingUpdcate != null) {
                    updateService.sendMessage(UpdateService.MSG_STARTUPDATE, 0, 0, pendingUpdcate);
                    pendingUpdcate = null;
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                updateService = null;
            }

        };
        // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
        // starts it.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopService() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
    }
}
