/*
 * Carries what UpdateNotifier receives: the version, its dsp text and the apk path.
 */
package com.dalretro.updater;

public class UpdaterNt {
    public int version;
    public String dsp;
    public String apkPath;
}
