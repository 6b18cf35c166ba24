package com.dalretro.utils;

import com.dalretro.dalrelia.config.CarConfig;

import java.util.Locale;

public class Constants {
    // Keys of the values kept with PreferenceUtil
    public static final String USERID = "userId";
    public static final String TOKEN = "token";
    public static final String CURRENTADDRESS = "currentAddress";

    // The app's backend (CarConfig.appBaseUrl, which the setting dalretro.host points elsewhere)
    public static String HOST = CarConfig.appBaseUrl;
    public static String ENGLISHHOST = CarConfig.appBaseUrl;

    public static String getLanguages() {
        return Locale.getDefault().getLanguage();
    }
}
