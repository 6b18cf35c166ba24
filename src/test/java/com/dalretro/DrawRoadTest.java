/*
 * Drives the track-drawing screen with made-up touches, saves tracks through its name dialog, and
 * checks the saved files, the JSON list, renaming, sending to a car and deleting, all through the
 * React module. open() starts the screen from the intent that addRoad fires and calls the
 * SurfaceView's callbacks by hand. stroke() and save() then act on that activity. A car link is
 * made with CarSide only after the first send is refused.
 */
package com.dalretro;

import static com.dalretro.RecordSoundTest.result;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.*;
import android.widget.EditText;

import com.dalretro.dalrelia.road.DrawRoadActivity;
import com.dalretro.dalrelia.road.RoadService;
import com.dalretro.reactModule.BlueToothModule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class DrawRoadTest {
    /** addRoad's screen, its surface created as Android creates it. */
    static DrawRoadActivity open(BlueToothModule bt) {
        bt.addRoad();
        // Builds the activity from the very intent addRoad started, so it gets whatever extras
        // addRoad put there.
        DrawRoadActivity a = Robolectric.buildActivity(DrawRoadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        SurfaceView sf = a.findViewById(R.id.canvas_sf);
        // Each registered callback gets surfaceCreated and then surfaceChanged with the view's
        // size.
        for (SurfaceHolder.Callback cb : shadowOf(sf).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sf.getHolder());
            cb.surfaceChanged(sf.getHolder(), 1, sf.getWidth(), sf.getHeight());
        }
        return a;
    }

    /** A finger put down at x, y, moved by each dx, dy in 5 steps, lifted. */
    static void stroke(DrawRoadActivity a, float x, float y, float... d) {
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // d holds dx, dy pairs, and each pair gives 5 moves of a fifth of it. For example, {0,
        // -350} gives 5 moves of -70 px in y.
        for (int i = 0; i < d.length * 5 / 2; i++) {
            x += d[i / 5 * 2] / 5;
            y += d[i / 5 * 2 + 1] / 5;
            a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps yes, types the name and saves; gives the track files, oldest first. */
    static File[] save(DrawRoadActivity a, String name) {
        a.findViewById(R.id.btn_yes).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] f = a.getFilesDir().listFiles((dir, n) -> n.startsWith("dr_"));
        Arrays.sort(f);
        return f;
    }

    private static JSONArray list(BlueToothModule bt) throws Exception {
        return new JSONArray((String) result(bt::getRoadList));
    }

    @Test
    public void drawnTracksAreSavedListedSentAndDeleted() throws Exception {
        AppStart.launch();
        BlueToothModule bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        RoadService roads = RoadService.getInstance();
        DrawRoadActivity a = open(bt);
        View yes = a.findViewById(R.id.btn_yes), no = a.findViewById(R.id.btn_no);
        // Tapping no hides both buttons, and this stroke is never saved: the next stroke becomes
        // the first file.
        stroke(a, 100, 400, 0, -350);
        assertTrue(yes.isShown() && no.isShown());
        no.performClick();
        assertFalse(yes.isShown() || no.isShown());
        // straight up, 350 px: 23 steps of 15 px, each 62 (straight) and 5*15/320 screen widths*10 = 2
        stroke(a, 100, 400, 0, -350);
        // The expected frame is 56 bytes: 9 header bytes, then 23 pairs of 62 and 2 at indexes 9
        // to 54, then 0x55 at index 55.
        byte[] frame = Files.readAllBytes(save(a, "Oval")[0].toPath()), want = new byte[56];
        for (int i = 0; i < 56; i++) {
            want[i] = (byte) (i < 9 ? new int[]{0xAA, 5, 0, 0x33, 40, 62, 6, 62, 4}[i] : i == 55 ? 0x55 : i % 2 == 1 ? 62 : 2);
        }
        assertArrayEquals(want, frame);
        stroke(a = open(bt), 100, 400, 0, -200, 200, 0);
        File[] saved = save(a, "");
        // A bare tap makes no track, so the file count stays at 2.
        stroke(a = open(bt), 100, 400); // a tap: too short to save
        assertEquals(2, save(a, "tiny").length);

        JSONArray list = list(bt);
        assertEquals(2, list.length());
        int oval = list.getJSONObject(0).getInt("id"), other = list.getJSONObject(1).getInt("id");
        // The track saved with an empty name is listed under a date-and-time name instead.
        assertTrue(list.getJSONObject(1).getString("name").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(true, result(c -> bt.updateRoadName(oval, "Ring", c)));
        assertEquals("Ring", list(bt).getJSONObject(0).getString("name"));
        // The flag is true once after the rename, and reading it clears it.
        assertTrue(roads.getNeedRefreshRoad());
        assertFalse(roads.getNeedRefreshRoad());

        // With no car connected, sendRoad answers false and sends nothing.
        assertEquals(false, result(c -> bt.sendRoad(oval, 2, 1, c))); // no car yet
        CarSide car = new CarSide("00:11:22:33:44:66");
        bt.connect("00:11:22:33:44:66", "1234");
        assertTrue(car.waitForSent(0xAA, 0x13, 0x55));
        assertEquals(true, result(c -> bt.sendRoad(oval, 2, 1, c)));
        // The frame sent matches the stored one except at bytes 2 and 4. The file on disk is
        // checked below to be left as saved.
        want[2] = 2;
        want[4] = 30;
        assertTrue(car.waitForSent(IntStream.range(0, 56).map(i -> want[i]).toArray()));
        assertArrayEquals(frame, Files.readAllBytes(saved[0].toPath()));

        // getRoadDir gives bytes 5 to 55 of the frame as a bracketed, comma-separated list with no
        // spaces.
        assertEquals(Arrays.toString(Arrays.copyOfRange(frame, 5, 56)).replace(" ", ""), roads.getRoadDir(oval));
        // getimage returns base64 text, and iVBORw0KGgo is the base64 form of the PNG file
        // signature.
        assertTrue(roads.getimage(oval).startsWith("iVBORw0KGgo")); // a PNG
        assertEquals(true, result(c -> bt.deleteRoad(other, c)));
        // Deleting removes both the track file and its image file, whose name is "image" followed
        // by the track's file name.
        assertFalse(saved[1].exists() || new File(a.getFilesDir(), "image" + saved[1].getName()).exists());
        assertEquals(false, result(c -> bt.deleteRoad(999, c)));
        assertEquals(1, list(bt).length());

        float[] d = new float[840]; // 2100 moves of 0.2 px each way, more than the 2048 slots first held
        Arrays.fill(d, 1);
        stroke(a = open(bt), 100, 100, d);
        // Even with more moves than 2048, the long stroke is saved as a second track.
        assertEquals(2, save(a, "Long").length);
    }
}
