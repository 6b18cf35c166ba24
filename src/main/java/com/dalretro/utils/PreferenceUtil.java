/*
 * A lazily created singleton for reading and writing strings and booleans. Each call looks up the
 * preferences file again through MainApplication's instance, so the singleton keeps no state of
 * its own.
 */
package com.dalretro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretro.MainApplication;

/**
 * The app's key-value settings, kept in the shared preferences file "dalretro" of the running
 * application.
 */
public class PreferenceUtil {
    private static final String FILE_NAME = "dalretro";
    private static PreferenceUtil instance = null;

    public static PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getShareData(String key) {
        // A missing key reads as the empty string, so callers test for "" rather than null.
        return getPreferences().getString(key, "");
    }

    public void putShareData(String key, String value) {
        // commit writes to disk synchronously before it returns, so the value has been saved by
        // the time the next line runs.
        getPreferences().edit().putString(key, value).commit();
    }

    public boolean getBooleanShareData(String key) {
        // A missing key reads as false.
        return getBooleanShareData(key, false);
    }

    public boolean getBooleanShareData(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putBooleanShareData(String key, boolean value) {
        // Like putShareData, this writes synchronously with commit.
        getPreferences().edit().putBoolean(key, value).commit();
    }
}
