package com.dalretro;

import android.app.Activity;
import android.os.Bundle;

import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.facebook.react.ReactActivity;

/**
 * The React Native host screen.
 */
public class MainActivity extends ReactActivity {
    public static Activity activity;

    @Override
    protected String getMainComponentName() {
        return "dalretro";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        BluetoothService.getInstance().attachActivity(this);
    }
}
