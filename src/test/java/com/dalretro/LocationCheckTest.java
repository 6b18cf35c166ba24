/*
 * Calls the module's location methods directly and collects each callback answer in order. First
 * comes isVision at the real SDK level and then at 22. Then comes isGpsEnable with GPS only,
 * network only and neither; the expected list shows true when either provider is on. Last, the
 * test invokes the private goToSettingGps by reflection and checks the activity it starts for a
 * result.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.dalretro.reactModule.BlueToothModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckTest {
    @Test
    public void answersBySdkLevelAndProvidersAndOpensLocationSettings() throws Exception {
        AppStart.launch();
        BlueToothModule module = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        List<Object> answers = new ArrayList<>();

        module.isVision(args -> answers.add(args[0]));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field set through ReflectionHelpers, and it is put back right
        // after so the rest of the test sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        module.isVision(args -> answers.add(args[0]));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        ShadowLocationManager location = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        boolean[][] gpsNetwork = {{true, false}, {false, true}, {false, false}};
        for (boolean[] on : gpsNetwork) {
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, on[0]);
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on[1]);
            module.isGpsEnable(args -> answers.add(args[0]));
        }
        // isVision answers true at the test's own level and false at level 22.
        assertEquals("[true, false, true, true, false]", answers.toString());

        // React Native calls @ReactMethod methods by reflection, private ones too.
        Method goToSettingGps = BlueToothModule.class.getDeclaredMethod("goToSettingGps");
        goToSettingGps.setAccessible(true);
        goToSettingGps.invoke(module);
        // The location settings screen is started from MainActivity.activity with request code 20.
        ShadowActivity.IntentForResult settings = shadowOf(MainActivity.activity).getNextStartedActivityForResult();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.intent.getAction());
        assertEquals(20, settings.requestCode);
    }
}
