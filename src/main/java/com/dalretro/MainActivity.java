/*
 * Hosts the React Native screen and, when it is created, starts three things in order: it hands
 * itself to the Bluetooth service, starts an update check whose results come back through
 * updateNotifier, and shows the guide fragment if it has never been shown. The static activity
 * field gives other code a handle on the latest instance.
 */
package com.dalretro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.dalrelia.ui.fragment.GuildFragment;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.updater.UpdateNotifier;
import com.dalretro.updater.UpdateServiceLauncher;
import com.dalretro.updater.UpdaterNt;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.ReactActivity;

import java.io.File;

/**
 * The React Native host screen.
 */
public class MainActivity extends ReactActivity {
    /**
     * Set in onCreate, so it holds the most recently created instance and is null before the first
     * one.
     */
    public static Activity activity;

    @Override
    protected String getMainComponentName() {
        // Must match the component name that the JS bundle registers, or React Native has nothing
        // to render.
        return "dalretro";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        BluetoothService.getInstance().attachActivity(this);
        // updateNotifier is an instance field, so it is already built when onCreate runs even
        // though it is declared further down.
        UpdateServiceLauncher.getInstance(this).startUpdate(CarConfig.VERSION, CarConfig.updateCheckUrl, updateNotifier);
        showGuideOnFirstStart();
    }

    /** The guide video over the React view, once: on the app's first start. */
    private void showGuideOnFirstStart() {
        if (PreferenceUtil.getInstance().getBooleanShareData("guideShown")) {
            return;
        }
        // The flag is stored before the fragment is shown, so closing the app during the guide
        // still counts as shown.
        PreferenceUtil.getInstance().putBooleanShareData("guideShown", true);
        GuildFragment guide = new GuildFragment();
        Bundle args = new Bundle();
        // The guide starts at index 0.
        args.putInt("index", 0);
        guide.setArguments(args);
        // Added over android.R.id.content and put on the back stack, so Back removes the guide and
        // shows the React view again.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, guide).addToBackStack(null).commit();
    }

    // A new version asks the user; its downloaded file goes to Android's package installer.
    private final UpdateNotifier updateNotifier = new UpdateNotifier() {
        @Override
        public void onNewUpdateVersion(UpdaterNt updaterNt) {
            // OK calls confirmUpdate; Cancel just closes the dialog.
            new AlertDialog.Builder(MainActivity.this).setMessage(updaterNt.dsp)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> UpdateServiceLauncher.getInstance(MainActivity.this).confirmUpdate())
                    .setNegativeButton(android.R.string.cancel, null).show();
        }

        @Override
        public void onNewUpdateFile(UpdaterNt updaterNt) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority, package name plus ".update", must match a FileProvider declared for
            // the app, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".update", new File(updaterNt.apkPath)),
                    "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it as its
            // own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    };
}
