package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.reactModule.ThirdLoginModule;
import com.dalretro.reactModule.ValrelixModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Setting dalretro.host here also makes AppStart.launch hand MainActivity a bound
     * UpdateService instead of declaring that service unbindable.
     */
    @BeforeClass
    public static void startBackend() throws IOException {
        AppStart.startBackend();
    }

    @Test
    public void appStartsFromManifestAndRegistersModules() {
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
        MainActivity activity = AppStart.launch().get();
        assertSame(activity, MainActivity.activity);

        ReactContext context = AppStart.reactContext();
        assertEquals("BlueTooth", context.getNativeModule(BlueToothModule.class).getName());
        assertEquals("Valrelix", context.getNativeModule(ValrelixModule.class).getName());
        assertEquals("ThirdLogin", context.getNativeModule(ThirdLoginModule.class).getName());
        // Asks the instance manager for every view manager of this context; the whole list is
        // FrescoImageManager, named MFresco.
        List<ViewManager> managers = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager()
                .getOrCreateViewManagers((ReactApplicationContext) context);
        assertEquals(1, managers.size());
        assertEquals("MFresco", managers.get(0).getName());

        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getLifecycle().getCurrentState() + ")");
        // Looks each module up by its JavaScript name as well as by its class, so both routes must
        // resolve.
        for (String name : new String[]{"BlueTooth", "Valrelix", "ThirdLogin"}) {
            System.out.println("native module: " + context.getNativeModule(name).getName());
        }
        System.out.println("view manager: " + managers.get(0).getName());
    }
}
