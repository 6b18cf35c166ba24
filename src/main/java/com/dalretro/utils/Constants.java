package com.dalretro.utils;

import java.util.Locale;

public class Constants {
    // Keys of the values kept with PreferenceUtil
    public static final String USERID = "userId";
    public static final String TOKEN = "token";
    public static final String CURRENTADDRESS = "currentAddress";

    // The app's backend; the setting dalretro.host points it elsewhere (runs and tests use this machine)
    public static String HOST = System.getProperty("dalretro.host", "http://service.example:3001/app/");
    public static String ENGLISHHOST = System.getProperty("dalretro.host", "http://service.example:3001/app/");

    public static String getLanguages() {
        return Locale.getDefault().getLanguage();
    }
}
