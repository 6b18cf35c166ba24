package com.dalretro.updater;

public interface UpdateNotifier {
    /**
     * A newer version is on the server; confirmUpdate downloads it.
     */
    void onNewUpdateVersion(UpdaterNt updaterNt);

    /**
     * The new version's file is downloaded to updaterNt.apkPath.
     */
    void onNewUpdateFile(UpdaterNt updaterNt);
}
