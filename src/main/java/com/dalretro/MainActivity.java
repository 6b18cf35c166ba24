package com.dalretro;

import android.app.Activity;
import android.os.Bundle;

import com.dalrelia.ui.fragment.GuildFragment;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.utils.PreferenceUtil;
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
        showGuideOnFirstStart();
    }

    /** The guide video over the React view, once: on the app's first start. */
    private void showGuideOnFirstStart() {
        if (PreferenceUtil.getInstance().getBooleanShareData("guideShown")) {
            return;
        }
        PreferenceUtil.getInstance().putBooleanShareData("guideShown", true);
        GuildFragment guide = new GuildFragment();
        Bundle args = new Bundle();
        args.putInt("index", 0);
        guide.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, guide).addToBackStack(null).commit();
    }
}
