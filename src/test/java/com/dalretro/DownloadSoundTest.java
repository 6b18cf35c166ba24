/*
 * Downloads sounds from a loopback HTTP server and checks how the sound service stores them and
 * what sync state the React module reports for each. The request path gives the body size, and a
 * leading "e" makes the answer a 404. bytes() builds both what the server sends and what the test
 * expects on disk. The progress listener keeps the largest byte count reported for each total
 * size, so the test can tell a download ran even when nothing was stored.
 */
package com.dalretro;

import static com.dalretro.RecordSoundTest.file;
import static com.dalretro.RecordSoundTest.result;
import static org.junit.Assert.*;

import com.dalretro.dalrelia.sound.*;
import com.dalretro.reactModule.BlueToothModule;
import com.sun.net.httpserver.HttpServer;

import io.github.lizhangqu.coreprogress.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.*;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadSoundTest {
    private BlueToothModule bt;

    /**
     * Polls the module's sync state for a sound while the main looper runs, for up to 5 s.
     */
    private boolean statIs(int id, int state) {
        return CarSide.idleUntil(() -> (int) result(c -> bt.getSoundSyncStat(id, c)) == state, 5000);
    }

    /**
     * Byte i is (from + i) * 7 cut to a byte, so a block with from = 1024 differs from one with
     * from = 0. For example, i = 128 gives 896, whose low byte is -128, and an engine block stores
     * it as -127.
     */
    private static byte[] bytes(int n, int from, boolean engine) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) ((from + i) * 7);
            b[i] = engine && b[i] == -128 ? -127 : b[i]; // an engine block keeps 0x80 for the end
        }
        return b;
    }

    @Test
    public void downloadsAreStoredAsSoundsAndEngineSounds() throws Exception {
        AppStart.launch();
        bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        SoundService sound = SoundService.getInstance();
        // Port 0 lets the system pick a free port, and the URL below uses the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath().substring(1);
            boolean err = p.startsWith("e"); // an error answer, its body of that size
            // An error body starts its pattern at 3, so each byte is 21 away from the byte a
            // successful download of that size would have.
            byte[] b = bytes(Integer.parseInt(p.substring(err ? 1 : 0)), err ? 3 : 0, false);
            x.sendResponseHeaders(err ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Map<Long, Long> got = new ConcurrentHashMap<>(); // size -> bytes reported
        ProgressListener progress = new ProgressListener() {
            @Override
            public void onProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                got.merge(totalBytes, numBytes, Math::max);
            }
        };

        sound.downloadSound(4, "horn", url + 1024, progress);
        assertTrue(statIs(4, 1));
        assertEquals(1024L, (long) got.get(1024L));
        assertArrayEquals(bytes(1024, 0, false), file("sound_4"));
        int closed;
        // Binding a socket and closing it gives a loopback port with nothing listening, so the
        // "gone" download cannot connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        sound.downloadSound(4, "missing", url + "e1100", progress); // the sound is kept
        // Runs the main looper for about 300 ms with nothing to wait for, so the failed request
        // can end before the next one on the same id.
        CarSide.idleUntil(() -> false, 300);
        sound.downloadSound(4, "gone", "http://127.0.0.1:" + closed + "/1024", progress);
        // 76800 is 300 × 256, the length the stored file is checked against.
        sound.downloadSound(5, "long", url + 80000, progress); // kept to 300 blocks
        assertTrue(statIs(5, 1));
        assertArrayEquals(bytes(76800, 0, false), file("sound_5"));
        // Neither the 404 nor the refused connection changed sound 4's bytes or its state.
        assertArrayEquals(bytes(1024, 0, false), file("sound_4"));
        assertTrue(statIs(4, 1));

        sound.downloadEngineSound("missing", url + "e2000", progress); // an error answer: ignored
        CarSide.idleUntil(() -> false, 300);
        sound.downloadEngineSound("short", url + 1000, progress); // under 1024 bytes: ignored
        // Waiting for progress on the 1000-byte body makes the missing-file check run after that
        // download was handled.
        assertTrue(CarSide.idleUntil(() -> got.containsKey(1000L), 5000));
        CarSide.idleUntil(() -> false, 300);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "snd/enginesound.pcm").exists());
        // The whole 2600 bytes become enginesound.pcm. Sound 16 gets the first 1024-byte engine
        // block, and each of sounds 17 to 115 gets the block that starts at 1024.
        sound.downloadEngineSound("engine", url + 2600, progress);
        assertTrue(statIs(115, 1));
        assertArrayEquals(bytes(2600, 0, false), file("snd/enginesound.pcm"));
        assertArrayEquals(bytes(1024, 0, true), file("sound_16"));
        for (int id = 17; id < 116; id++) {
            assertArrayEquals(bytes(1024, 1024, true), file("sound_" + id));
        }
        // The new engine sound is reported as not yet sent to any car.
        assertEquals(0, result(bt::getEngineSoundPercent));
        server.stop(0);
    }
}
