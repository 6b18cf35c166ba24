/*
 * Gives process-wide access to a private preferences file holding named strings and ints, such as
 * the saved Bluetooth address and name. init must run before any getter or setter, because the
 * reader and editor are created there. Each setter and clearCfg commits synchronously before
 * returning.
 */
package com.dalretro.dalrelia.config;

import android.content.Context;
import android.content.SharedPreferences;

public class CarConfig {
    private SharedPreferences settingReader;
    private SharedPreferences.Editor settingWirter;
    private static CarConfig instance = null;
    private final static String CONFIG_FILE_PATH = "toyscfg";
    // The app's backend; the setting dalretro.host points it, and the update check, elsewhere (runs and tests use this machine)
    public final static String appBaseUrl = System.getProperty("dalretro.host", "http://service.example:3001/app/");
    /**
     * Built once when the class loads, so appBaseUrl must end with a slash for the path to join
     * correctly.
     */
    public final static String updateCheckUrl = appBaseUrl + "update/check";
    public final static int VERSION = 100;
    public static CarConfig getInstance(){
        if (instance == null){
            instance = new CarConfig();
        }
        return instance;
    }
    public void init(Context context) {
        settingReader = context.getSharedPreferences(CONFIG_FILE_PATH,Context.MODE_PRIVATE);
        settingWirter = settingReader.edit();
    }
    public int getCfgInt(String name,int defVal) {
        return settingReader.getInt(name,defVal);
    }
    public String getCfg(String name,String defVal) {
        return settingReader.getString(name,defVal);
    }
    public void setCfgInt(String name,int value) {
        settingWirter.putInt(name,value);
        settingWirter.commit();
    }
    public void setCfg(String name,String val) {
        settingWirter.putString(name,val);
        settingWirter.commit();
    }
    public void clearCfg(String name) {
        settingWirter.remove(name);
        settingWirter.commit();
    }
}
