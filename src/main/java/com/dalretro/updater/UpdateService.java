/*
 * Runs the in-app update cycle as a state machine: it queries a version URL, compares the reported
 * version with the running one, asks the notifier for confirmation, downloads the file to local
 * storage, checks its size and reports the downloaded path. Requests arrive as ServiceBase
 * messages from the launcher. A failed query, a rejected version, missing storage or a bad
 * download returns the service to the idle state and arms a one-shot timer that queries again ten
 * minutes later.
 */
package com.dalretro.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class UpdateService extends ServiceBase {
    /**
     * The state gates the messages: a start request is acted on only in IDLE, and a confirmation
     * only in ASKING.
     */
    private enum UPDATE_STATE {
        UPDATESTATE_IDLE,
        UPDATESTATE_QUERYING,
        UPDATESTATE_ASKING,
        UPDATESTATE_DOWNLOADING,
        UPDATESTATE_DOWNLOADED
    }

    private IBinder binder = null;
    /**
     * Local binder, through which clients in the same process cast the IBinder back and call the
     * service directly.
     */
    public class UpdateBinder extends Binder {
        UpdateService  getService() {
            return UpdateService.this;
        }
    }

    private static final String TAG = "UpdateService";
    private static final int RETRY_TIMERID = 1;

    public static final int MSG_STARTUPDATE     = 1001;
    public static final int MSG_UPDATECONFIRM   = 1002;

    private AsyncHttpClient asyncHttpClient = null;
    private int thisVersion;
    private String queryUpdateUrl;
    private UpdateNotifier updateNotifier;
    private AppVersion appVersion;
    private String apkPath;

    private UPDATE_STATE updatState;
    /**
     * Counts failed download attempts since the last scheduleNext, which resets it.
     */
    private int dlRetryTime=0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new UpdateBinder();
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(15 * 1000);
        asyncHttpClient.setMaxConnections(5);
        updatState = UPDATE_STATE.UPDATESTATE_IDLE;

        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessage(int msgType, int param1, int param2, Object obj) {
        switch (msgType) {
            case MSG_STARTUPDATE: {
                Log.i(TAG, "start update");
                if (updatState == UPDATE_STATE.UPDATESTATE_IDLE) {
                    // The message object must be an UpdateParam, which supplies the URL, the
                    // running version and the notifier for this and later cycles.
                    UpdateParam param = (UpdateParam)obj;
                    queryUpdateUrl = param.queryUpdateUrl;
                    thisVersion = param.thisVersion;
                    updateNotifier = param.updateNotifier;
                    doQueryUpdate();
                }
                break;
            }
            case MSG_UPDATECONFIRM: {
                if (updatState == UPDATE_STATE.UPDATESTATE_ASKING) {
                    updatState = UPDATE_STATE.UPDATESTATE_DOWNLOADING;
                    startDownloadFile();
                }
                break;
            }
        }
    }

    @Override
    public void onTimer(int timerId) {
        switch (timerId) {
            case RETRY_TIMERID: {
                doQueryUpdate();
                break;
            }
        }
    }

    private void doQueryUpdate() {
        Log.i("TAG","query update");
        updatState = UPDATE_STATE.UPDATESTATE_QUERYING;
        asyncHttpClient.get(queryUpdateUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Gson gson = new Gson();
                    String response = new String(responseBody, "UTF-8");
                    // Any exception from decoding or JSON parsing, including one thrown inside
                    // onCheckUpdateInfo, falls back to a retry in ten minutes.
                    AppVersion appVersion = gson.fromJson(response, new TypeToken<AppVersion>(){}.getType());
                    onCheckUpdateInfo(appVersion);
                } catch (Exception e) {
                    scheduleNext();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                scheduleNext();
            }
        });
    }

    private void scheduleNext() {
        dlRetryTime=0;
        updatState = UPDATE_STATE.UPDATESTATE_IDLE;
        // 600 * 1000 ms is ten minutes; the timer is one-shot, and startTimer replaces any pending
        // retry with the same id.
        startTimer(RETRY_TIMERID, 600 * 1000, false);
    }

    private void onCheckUpdateInfo(AppVersion appVersion) {
        // The update is offered only when a newer version, a URL and a positive size are all
        // present; with thisVersion 12, a reported version of 12 or a file size of 0 leads
        // straight to the next retry.
        if (appVersion.getVersion() == null ||
            appVersion.getVersion() <= thisVersion ||
            appVersion.getAppUrl() == null ||
            appVersion.getFileSize() == null ||
            appVersion.getFileSize() < 1) {
            scheduleNext();
            return;
        }

        this.appVersion = appVersion;
        updatState = UPDATE_STATE.UPDATESTATE_ASKING;
        UpdaterNt updateNt = new UpdaterNt();
        updateNt.version = appVersion.getVersion();
        updateNt.dsp = appVersion.getDsp();
        updateNt.apkPath = apkPath;
        // The state is now ASKING, so the cycle waits here until a MSG_UPDATECONFIRM message
        // arrives.
        updateNotifier.onNewUpdateVersion(updateNt);
    }

    /**
     * Returns the update subfolder of the given directory, creating it if needed, or null when it
     * cannot be made or an exception occurs.
     */
    private String checkPath(File pfile) {
        try {
            StringBuilder sb = new StringBuilder(pfile.getAbsolutePath());
            sb.append("/update");
            File file = new File(sb.toString());
            if (file.exists() && file.isDirectory())
                return sb.toString();

            if (file.mkdirs())
                return sb.toString();
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Tries the external files, external cache, app directory and internal cache in that order and
     * returns the first one whose update subfolder is usable, or null.
     */
    private String getStoragePath() {
        try {
            File file;
            String path;

            file = getExternalFilesDir(null);
            if (file != null) {
                path = checkPath(file);
                if (path != null)
                    return path;
            }

            file = getExternalCacheDir();
            if (file != null) {
                path = checkPath(file);
                if (path != null)
                    return path;
            }

            file = getDir(null, Context.MODE_WORLD_READABLE);
            if (file != null) {
                path = checkPath(file);
                if (path != null)
                    return path;
            }

            file = getCacheDir();
            if (file != null) {
                path = checkPath(file);
                if (path != null)
                    return path;
            }
        } catch (Exception e) {}

        return null;
    }

    private boolean deleteUpdateFile(String path) {
        try {
            File file = new File(path);
            file.delete();
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    private void startDownloadFile() {
        String basePath = getStoragePath();
        if (basePath == null) {
            scheduleNext();
            return;
        }

        Log.i(TAG, basePath);
        StringBuilder sb = new StringBuilder(basePath);
        sb.append("/");
        sb.append(appVersion.getLocalFile());
        apkPath = sb.toString();
        // Any file left at this path from an earlier attempt is removed before the new download
        // writes to it.
        deleteUpdateFile(apkPath);

        File file = new File(apkPath);
        asyncHttpClient.get(appVersion.getAppUrl(), new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                onFileDownloaded(file);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Failed attempts are retried at once; on the fifth failure counted since the last
                // scheduleNext, the cycle falls back to the ten-minute retry, which resets the
                // count.
                dlRetryTime++;
                if (dlRetryTime == 5)
                    scheduleNext();
                else
                    startDownloadFile();
            }
        });
    }

    private void onFileDownloaded(File file) {
        long fileSize = file.length();
        // The downloaded length must equal the size the server reported, so for a declared 1048576
        // bytes a 1048575-byte file is rejected and the next retry is scheduled.
        if (fileSize != appVersion.getFileSize()) {
            scheduleNext();
            return;
        }

        updatState = UPDATE_STATE.UPDATESTATE_DOWNLOADED;
        if (updateNotifier != null) {
            UpdaterNt updateNt = new UpdaterNt();
            updateNt.version = appVersion.getVersion();
            updateNt.dsp = appVersion.getDsp();
            updateNt.apkPath = apkPath;
            updateNotifier.onNewUpdateFile(updateNt);
        }
    }
}
