/*
 * Holds a version number, dsp text, download URL, file size and local file path, all readable
 * through getters only; the boxed types let any field be null.
 */
package com.dalretro.updater;

/**
 * The update check's answer.
 */
public class AppVersion {
    private Integer version;
    private String dsp;
    private String appUrl;
    private Long fileSize;
    private String localFile;

    public Integer getVersion() {
        return version;
    }

    public String getDsp() {
        return dsp;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getLocalFile() {
        return localFile;
    }
}
