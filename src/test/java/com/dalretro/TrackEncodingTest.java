package com.dalretro;

import static org.junit.Assert.assertEquals;

import com.dalretro.dalrelia.road.DrawRoadActivity;
import com.dalretro.reactModule.BlueToothModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackEncodingTest {
    private BlueToothModule bt;

    /** Draws and saves a track; gives the sides its steering bytes turn to, in order: R under 62, L over. */
    private String turns(float... d) throws Exception {
        DrawRoadActivity a = DrawRoadTest.open(bt);
        DrawRoadTest.stroke(a, 200, 300, d);
        File[] f = DrawRoadTest.save(a, "t");
        byte[] b = Files.readAllBytes(f[f.length - 1].toPath());
        String s = "";
        for (int i = 9; i < 55; i += 2) {
            String t = b[i] < 62 ? "R" : b[i] > 62 ? "L" : "";
            s += s.endsWith(t) ? "" : t;
        }
        return s;
    }

    @Test
    public void turnsSteerToTheirSide() throws Exception {
        AppStart.launch();
        bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        assertEquals("R", turns(0, -200, 200, 0)); // up, then right
        assertEquals("L", turns(0, -200, -200, 0)); // up, then left: heading 0 to 270
        assertEquals("L", turns(0, 200, 200, 0)); // down, then right
        assertEquals("LR", turns(0, -100, -100, -100, 100, -100)); // up, up-left, then up-right: 315 to 45
    }
}
