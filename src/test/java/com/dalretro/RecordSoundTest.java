/*
 * Records through the app's sound service from the Mic shadow and checks the stored sound files,
 * their sync state and the database rows. Each take's length is set through Mic.bytes before
 * startRecord. One 56448-byte take is followed through plain storage, save-to-file and the engine
 * sound split. A take too short for a single block comes last.
 */
package com.dalretro;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import com.dalretro.dalrelia.sound.SoundRec;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordSoundTest.Mic.class)
public class RecordSoundTest {
    /**
     * The microphone: Robolectric's AudioRecord with a minimum buffer of whole stereo frames, as
     * devices give; a recording gets {@code bytes} bytes of 16-bit samples, sample j being j*256.
     */
    @Implements(AudioRecord.class)
    public static class Mic {
        /**
         * Static, so the test can set a take's length before the service creates its AudioRecord;
         * pos counts per shadow instance.
         */
        static int bytes;
        private int pos;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // 3584 bytes is 896 frames of two 16-bit channels.
            return 3584;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] b, int off, int size, boolean blocking) throws InterruptedException {
            // Returns at most 4096 bytes per read and never reads past bytes, so a read returns 0
            // once pos reaches bytes.
            int n = Math.min(Math.min(size, 4096), bytes - pos);
            for (int i = 0; i < n; i++, pos++) {
                // Writes little-endian samples: byte 2j is 0 and byte 2j+1 is j cut to a byte, so
                // sample 5 reads as 0x0500.
                b[off + i] = (byte) (pos % 2 == 0 ? 0 : pos / 2);
            }
            Thread.sleep(5);
            return n;
        }
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath());
    }

    /**
     * Keeps the first callback argument. It returns null unless the bridge method calls back
     * before returning.
     */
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
        // Nothing has been recorded yet, so this write fails.
        assertFalse(sound.writeRecord(3));

        // 56448 bytes at 44.1 kHz stereo: 2560 samples at 8 kHz, two and a half 1024-byte blocks
        Mic.bytes = 56448;
        assertEquals(0, sound.startRecord(0));
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 2, 5000));
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 3, 5000));
        assertTrue(sound.getRecordTime() > 0);
        // every 11th sample, high byte + 0x80; 0x80 (the end marker) moved to 0x81, and put last
        byte[] pcm = new byte[2560];
        for (int i = 0; i < pcm.length; i++) {
            // Trace for i = 1: sample 11 has high byte 11, plus 128 gives 139. When 11i is a
            // multiple of 256, as for i = 0, the sum is 0x80 and becomes 0x81.
            pcm[i] = (byte) (i == 2559 ? 0x80 : (11 * i) % 256 == 0 ? 0x81 : 11 * i + 128);
        }
        assertTrue(sound.writeRecord(3) && sound.writeRecord(4));
        assertArrayEquals(pcm, file("sound_4"));
        assertEquals(1, result(c -> bt.getSoundSyncStat(4, c)));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        sound.startRecordWithSave(0, dir.getPath(), "take.pcm");
        assertTrue(CarSide.idleUntil(() -> new File(dir, "take.pcm").length() == 2560, 5000));
        assertArrayEquals(pcm, file("rec/take.pcm"));
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 3, 5000));

        // records 16 to 115 from whole blocks, the last whole block repeated
        sound.doWriteEngineSound2Car();
        assertEquals(0, result(bt::getEngineSoundPercent));
        for (int i = 16; i < 116; i++) {
            int id = i;
            // 2560 bytes hold two whole 1024-byte blocks. Id 16 gets bytes 0 to 1023, ids 17 to
            // 115 get bytes 1024 to 2047, and the last 512 bytes are not used.
            assertArrayEquals(Arrays.copyOfRange(pcm, id == 16 ? 0 : 1024, id == 16 ? 1024 : 2048), file("sound_" + id));
            assertEquals(1, result(c -> bt.getSoundSyncStat(id, c)));
        }
        SoundRec[] rows = StatStorageDao.getInstance().getAllSound();
        // 102 matches the 100 engine ids plus ids 3 and 4 from writeRecord.
        assertEquals(102, rows.length);
        assertTrue(Arrays.stream(rows).allMatch(r -> r.state == 1));

        // a take under 5645 bytes makes no 256-sample block: nothing is stored
        Mic.bytes = 4000;
        assertEquals(0, sound.startRecord(0));
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 3, 5000));
        assertTrue(sound.writeRecord(6));
        // writeRecord(6) still reports true, but no sound_6 file appears in the files directory.
        assertFalse(new File(dir.getParent(), "sound_6").exists());
    }
}
