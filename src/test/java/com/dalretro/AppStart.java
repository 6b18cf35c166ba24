package com.dalretro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dalretro.backend.BackendServer;
import com.dalretro.updater.UpdateService;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/**
 * Starts the app as Android does, from its manifest: Robolectric has created MainApplication;
 * the launcher screen is created and resumed.
 */
public class AppStart {
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Android binds MainActivity to the app's UpdateService; Robolectric gets its binder handed
        // in, when the app is pointed at the backend stand-in (else the update check stays unbound).
        ComponentName updater = new ComponentName(app, UpdateService.class);
        if (System.getProperty("dalretro.host") != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(updater,
                    Robolectric.buildService(UpdateService.class).create().get().onBind(null));
        } else {
            shadowOf(app).declareComponentUnbindable(updater);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Starts the backend stand-in on loopback and points the app at it; call before the app is created (@BeforeClass). */
    public static BackendServer startBackend() throws IOException {
        BackendServer backend = new BackendServer(new File("stubs/backend"), 0);
        System.setProperty("dalretro.host", backend.baseUrl());
        return backend;
    }

    /** The React Native context whose modules the UI calls. */
    public static ReactContext reactContext() {
        return MainApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }
}
