/*
 * Bundles the update query URL, a version number and the UpdateNotifier callback.
 */
package com.dalretro.updater;

public class UpdateParam {
    public String queryUpdateUrl;
    public int thisVersion;
    public UpdateNotifier updateNotifier;
}
