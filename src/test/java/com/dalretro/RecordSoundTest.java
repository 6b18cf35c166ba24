package com.dalretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.dalretro.dalrelia.sound.SoundRec;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordSoundTest.Mic.class)
public class RecordSoundTest {
    /**
     * The microphone: Robolectric's AudioRecord with a minimum buffer of whole frames, as devices give
     * (the default shadow's 22050 bytes is no whole number of stereo frames); each recording gets
     * {@code bytes} bytes of 16-bit samples, sample j being j*256, at a speaking pace.
     */
    @Implements(AudioRecord.class)
    public static class Mic {
        static int bytes;
        private int pos;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 3584;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] b, int off, int size, boolean blocking) throws InterruptedException {
            int n = Math.min(Math.min(size, 4096), bytes - pos);
            for (int i = 0; i < n; i++, pos++) {
                b[off + i] = (byte) (pos % 2 == 0 ? 0 : pos / 2);
            }
            Thread.sleep(5);
            return n;
        }
    }

    /** The 8 kHz 8-bit conversion of the microphone above: every 11th sample, 0x80 moved to 0x81, 0x80 last. */
    static byte[] converted(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) ((11 * i + 128) & 0xFF);
            b[i] = b[i] == -128 ? -127 : b[i];
        }
        b[n - 1] = -128;
        return b;
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath());
    }

    static Object result(Consumer<Callback> call) {
        Object[] r = new Object[1];
        call.accept(args -> r[0] = args[0]);
        return r[0];
    }

    @Test
    public void recordStoresTheConversionAndSplitsAnEngineSound() throws Exception {
        AppStart.launch();
        BlueToothModule bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        SoundService sound = SoundService.getInstance();
        assertFalse(sound.writeRecord(3));

        // 56448 bytes at 44.1 kHz stereo are 2560 samples at 8 kHz: two and a half 1024-byte blocks
        Mic.bytes = 56448;
        assertEquals(0, sound.startRecord(0));
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 3, 5000));
        assertTrue(sound.getRecordTime() > 0);
        byte[] pcm = converted(2560);
        assertTrue(sound.writeRecord(3));
        assertTrue(sound.writeRecord(4));
        assertArrayEquals(pcm, file("sound_3"));
        assertArrayEquals(pcm, file("sound_4"));
        assertEquals(1, result(c -> bt.getSoundSyncStat(3, c)));
        assertEquals(1, result(c -> bt.getSoundSyncStat(4, c)));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        sound.startRecordWithSave(0, dir.getPath(), "take.pcm");
        assertTrue(CarSide.idleUntil(() -> new File(dir, "take.pcm").length() == 2560, 5000));
        assertArrayEquals(pcm, Files.readAllBytes(new File(dir, "take.pcm").toPath()));

        // engine sound: records 16 to 115 from whole 1024-byte blocks, the last whole block repeated
        sound.doWriteEngineSound2Car();
        assertEquals(0, result(bt::getEngineSoundPercent));
        for (int i = 16; i < 116; i++) {
            int id = i;
            assertArrayEquals(Arrays.copyOfRange(pcm, id == 16 ? 0 : 1024, id == 16 ? 1024 : 2048), file("sound_" + id));
            assertEquals(1, result(c -> bt.getSoundSyncStat(id, c)));
        }
        SoundRec[] rows = StatStorageDao.getInstance().getAllSound();
        assertEquals(102, rows.length);
        for (SoundRec row : rows) {
            assertEquals(1, row.state);
        }
    }
}
