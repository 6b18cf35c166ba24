package com.dalretro;

import static com.dalretro.RecordSoundTest.file;
import static com.dalretro.RecordSoundTest.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.reactModule.BlueToothModule;
import com.sun.net.httpserver.HttpServer;

import io.github.lizhangqu.coreprogress.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadSoundTest {
    private BlueToothModule bt;

    private boolean statIs(int id, int state) {
        return CarSide.idleUntil(() -> (int) result(c -> bt.getSoundSyncStat(id, c)) == state, 5000);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /** A 1024-byte engine-sound block: 0x80 is the end marker, so it becomes 0x81. */
    private static byte[] block(byte[] b, int from) {
        byte[] r = Arrays.copyOfRange(b, from, from + 1024);
        for (int i = 0; i < r.length; i++) {
            r[i] = r[i] == -128 ? -127 : r[i];
        }
        return r;
    }

    @Test
    public void downloadsAreStoredAsSoundsAndEngineSounds() throws Exception {
        AppStart.launch();
        bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        SoundService sound = SoundService.getInstance();
        Map<String, byte[]> files = Map.of("/horn", bytes(1024), "/long", bytes(80000), "/engine", bytes(2600), "/short", bytes(1000));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<Long, Long> got = new ConcurrentHashMap<>(); // total -> bytes reported so far
        ProgressListener progress = new ProgressListener() {
            @Override
            public void onProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                got.merge(totalBytes, numBytes, Math::max);
            }
        };

        sound.downloadSound(4, "horn", url + "/horn", progress);
        assertTrue(statIs(4, 1));
        assertEquals(1024L, (long) got.get(1024L));
        assertArrayEquals(files.get("/horn"), file("sound_4"));
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        sound.downloadSound(4, "gone", "http://127.0.0.1:" + closed + "/horn", progress);
        // a sound is kept to 300 blocks
        sound.downloadSound(5, "long", url + "/long", progress);
        assertTrue(statIs(5, 1));
        assertEquals(80000L, (long) got.get(80000L));
        assertArrayEquals(Arrays.copyOf(files.get("/long"), 76800), file("sound_5"));
        assertArrayEquals(files.get("/horn"), file("sound_4"));
        assertEquals(1, result(c -> bt.getSoundSyncStat(4, c)));

        // an engine sound under 1024 bytes is ignored
        sound.downloadEngineSound("short", url + "/short", progress);
        assertTrue(CarSide.idleUntil(() -> got.containsKey(1000L), 5000));
        CarSide.idleUntil(() -> false, 300);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "snd/enginesound.pcm").exists());

        sound.downloadEngineSound("engine", url + "/engine", progress);
        assertTrue(statIs(115, 1));
        byte[] engine = files.get("/engine");
        assertArrayEquals(engine, file("snd/enginesound.pcm"));
        assertArrayEquals(block(engine, 0), file("sound_16"));
        for (int id = 17; id < 116; id++) {
            assertArrayEquals(block(engine, 1024), file("sound_" + id));
        }
        assertEquals(0, result(bt::getEngineSoundPercent));
        server.stop(0);
    }
}
