package com.dalretro;

import static com.dalretro.RecordSoundTest.file;
import static com.dalretro.RecordSoundTest.result;
import static org.junit.Assert.*;

import com.dalretro.dalrelia.sound.*;
import com.dalretro.reactModule.BlueToothModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordSoundTest.Mic.class)
public class CarSoundTest {
    private BlueToothModule bt;
    private CarSide car;

    private int stat(int id) {
        return (int) result(c -> bt.getSoundSyncStat(id, c));
    }

    private boolean percentIs(int percent) {
        return CarSide.idleUntil(() -> (int) result(bt::getWriteRecPercent) == percent, 5000);
    }

    /** The car takes a 1024-byte sound: header; erase, erase ok: a chunk; write: a chunk, the rest each 40 ms; exit. */
    private void take(int id) throws Exception {
        byte[] data = file("sound_" + id);
        assertTrue(car.waitForSent(0xAA, 4, id, 4, 0, 0, 0, 0x55));
        assertEquals(2, stat(id));
        assertEquals(false, result(c -> bt.playSound(3, c)));
        car.say(2, 47);
        assertTrue(percentIs(25));
        car.say(30);
        assertTrue(percentIs(50));
        CarSide.advance(120);
        assertTrue(percentIs(100));
        assertTrue(car.waitForSent(IntStream.range(0, data.length).map(i -> data[i]).toArray()));
        car.say(31);
        assertTrue(CarSide.idleUntil(() -> stat(id) == 3, 5000));
    }

    @Test
    public void storedSoundsGoToTheCarAndKeepTheirStateAcrossARestart() throws Exception {
        AppStart.launch();
        bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        SoundService sound = SoundService.getInstance();
        RecordSoundTest.Mic.bytes = 22580; // 1024 bytes at 8 kHz
        sound.startRecord(0);
        assertTrue(CarSide.idleUntil(() -> sound.queryRecordState() == 3, 5000));
        assertTrue(sound.writeRecord(1) && sound.writeRecord(2));
        sound.doWriteEngineSound2Car();
        assertEquals(0, result(bt::getEngineSoundPercent));

        car = new CarSide("00:11:22:33:44:55");
        bt.connect("00:11:22:33:44:55", "1234");
        car.say(0xC6, 80, 0x55, 47); // the battery, then an erase ok before any erase: ignored
        take(1);
        take(2);
        take(16);
        assertEquals(1, result(bt::getEngineSoundPercent));

        // no answer to sound 17: after 8 s it waits again and the link is free
        assertTrue(car.waitForSent(0xAA, 4, 17, 4, 0, 0, 0, 0x55));
        CarSide.advance(8100);
        assertEquals(1, stat(17));
        assertEquals(101, result(bt::getWriteRecPercent));
        assertEquals(true, result(c -> bt.playSound(5, c)));
        assertTrue(car.waitForSent(0xAA, 16, 16, 3, 5, 6, 0, 0, 0, 0x55));

        // the 5 s check starts sound 18; the link drops mid-way
        CarSide.advance(2000);
        assertTrue(car.waitForSent(0xAA, 4, 18, 4, 0, 0, 0, 0x55));
        car.say(2, 47);
        assertTrue(percentIs(25));
        car.drop();
        assertTrue(CarSide.idleUntil(() -> stat(18) == 1, 5000));
        assertEquals(101, result(bt::getWriteRecPercent));

        // a restart makes the service again and gives it the app, as MainApplication does
        Field instance = SoundService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SoundService.getInstance().attachContext(RuntimeEnvironment.getApplication());
        for (int[] s : new int[][]{{1, 3}, {2, 3}, {16, 3}, {17, 1}, {18, 1}, {115, 1}}) {
            assertEquals("sound " + s[0], s[1], stat(s[0]));
        }
        assertEquals(1, result(bt::getEngineSoundPercent));
    }
}
