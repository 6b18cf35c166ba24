/*
 * Drives BlueToothModule as JavaScript would, using Robolectric's Bluetooth shadows and a
 * simulated car, CarSide, reached through ConnectedCar's car, bt, rc, connect and disconnect. It
 * covers discovery events, removing one bond, the link dropping, a bad address, the setting and
 * extra frames the app writes, the events the car's replies produce, and frames held while another
 * service has the link. The expected frames the tests check, and each reply the car says, end in
 * 0x55; a reply starts with its type byte, and one without the 0x55 tail is ignored.
 */
package com.dalretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.PacketDispatcher;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.reactModule.BlueToothModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Jobs 1, 2, 3, 6 and 7: finding cars, forgetting one, the link, the car's settings and extras. */
@RunWith(RobolectricTestRunner.class)
public class CarLinkTest extends ConnectedCar {
    /**
     * Builds a shadow device with the given MAC and name, already bonded, with createBond set to
     * report success.
     */
    static BluetoothDevice car(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    static void pair(BluetoothDevice... devices) {
        // the adapter the app took at its first start (each test has a new default one)
        BluetoothAdapter adapter = ReflectionHelpers.getField(BluetoothService.getInstance(), "mBluetoothAdapter");
        // Replaces the whole bonded set, so exactly these devices count as paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(devices)));
    }

    @Test
    public void startSearchEmitsPairedAndFoundCarsOnceThenOver() {
        AppStart.launch();
        rc = AppStart.reactContext();
        bt = rc.getNativeModule(BlueToothModule.class);
        pair(car("00:11:22:33:44:01", "Racer A"));
        bt.startSearch();
        // Racer B is built bonded like Racer A, yet the expected event reports isbond false, so
        // isbond depends on whether a car came from the paired list or from discovery, not on its
        // bond state.
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car("00:11:22:33:44:02", "Racer B"));
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        // The same device found twice must produce a single event.
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Waits for three calls, then idles 200 more so that any extra emit would show up in the
        // list.
        CarSide.idleUntil(() -> rc.getJSCalls().size() >= 3, 3000);
        CarSide.idleUntil(() -> false, 200);
        assertEquals("[emit(SEARCH_RESULT, {\"address\":\"00:11:22:33:44:01\",\"name\":\"Racer A\",\"isbond\":true}), "
                + "emit(SEARCH_RESULT, {\"address\":\"00:11:22:33:44:02\",\"name\":\"Racer B\",\"isbond\":false}), "
                + "emit(SEARCH_OVER, )]", rc.getJSCalls().toString());
    }

    @Test
    public void onBondForgetsOnlyThatCar() {
        AppStart.launch();
        bt = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        BluetoothDevice first = car("00:11:22:33:44:03", "Racer C");
        BluetoothDevice second = car("00:11:22:33:44:04", "Racer D");
        pair(first, second);
        // The address picks which bond is removed; the other car must stay bonded.
        bt.onBond("00:11:22:33:44:03");
        assertEquals(BluetoothDevice.BOND_NONE, first.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, second.getBondState());
    }

    /**
     * Reads one stored car setting, using -1 when it is missing.
     */
    static int cfg(String name) {
        return CarConfig.getInstance().getCfgInt(name, -1);
    }

    @Test
    public void connectReadErrorDisconnectAndBadAddress() throws Exception {
        // connect() must return the list 1, 2, and btenable then reads 1.
        assertEquals(List.of(1, 2), connect());
        assertEquals(1, cfg("btenable"));
        // The car drops the link, and the service must fall back to state 0 within the 3000 wait.
        car.drop();
        assertTrue(CarSide.idleUntil(() -> BluetoothService.getInstance().getState() == 0, 3000));
        disconnect();
        // After the disconnect, btenable is cleared to 0.
        assertEquals(0, cfg("btenable"));
        // This lowercase address counts as bad: the state stays 0 and btenable stays 0.
        bt.connect("00:11:22:aa:bb:cc", "1234");
        assertEquals(0, BluetoothService.getInstance().getState());
        assertEquals(0, cfg("btenable"));
    }

    @Test
    public void settingsAreSentStoredAndReadBack() throws Exception {
        connect();
        bt.setSelectColor("colorf", 3, args -> assertEquals(true, args[0]));
        bt.setSelectSound("sndpower", 1);
        bt.setSelectSound("sndhooter", 2);
        bt.setLevel(5);
        // Expected bytes: colour 3, sndpower 1 sent as 1 + 2, sndhooter 2 sent as 2 + 10, then
        // level 5.
        assertTrue(car.waitForSent(3, 0, 1 + 2, 2 + 10, 5, 0x55));
        // The getters answer at once from the values just set, without waiting for the car.
        bt.getSound("sndhooter", args -> assertEquals(2, args[0]));
        bt.getLevel(args -> assertEquals(5, args[0]));

        // day, time, colours 6 and 7, sounds 4+2 and 1+10, level 2, version 0x0102
        car.say(0xc8, 26, 12, 17, 10, 0, 0, 6, 7, 6, 11, 2, 2, 1, 0x55);
        // The version bytes 2, 1 are read low byte first: 0x0102 = 258. Once that value appears,
        // the whole reply has been handled.
        assertTrue(CarSide.idleUntil(() -> cfg("version") == 258, 3000));
        // The reply overrides what was set before: sound byte 6 minus 2 gives 4, 11 minus 10 gives
        // 1, and SettingService reports the stored level 2.
        assertEquals(List.of(6, 7, 4, 1, 2, 2), List.of(cfg("colorf"), cfg("colorb"), cfg("sndpower"), cfg("sndhooter"), cfg("level"),
                SettingService.getInstance().getLevel()));
    }

    @Test
    public void extrasAreSentAndTheCarsRepliesEmitted() throws Exception {
        connect();
        bt.setCarName("Blitz");
        // The name frame is command 8, length 5, the five letters, then a 0.
        assertTrue(car.waitForSent(0xAA, 8, 5, 'B', 'l', 'i', 't', 'z', 0));
        // Reply 0x18 with 0x01 is emitted as RENAME_CAR true; with 0x00 it is emitted as false.
        car.say(0x18, 0x01, 0x55);
        assertEquals(true, emitted("RENAME_CAR"));

        bt.setVolume(7);
        bt.sendVolume();
        // Together the two calls send a volume frame 9 carrying 7 and a bare 0x0A frame.
        assertTrue(car.waitForSent(0xAA, 9, 7, 0x55, 0xAA, 0x0A, 0x55));
        car.say(0x1a, 7, 2, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0x55);
        assertEquals(true, emitted("GET_VOLUME"));
        // From reply 0x1a, the getters report volume 7 and the version values "2", "05" and 0.
        bt.getVolume(args -> assertEquals(7, args[0]));
        bt.getVersion(args -> assertArrayEquals(new Object[]{"2", "05", 0}, args));

        bt.sendSpeedUp("无限加速", 1, 2, 3, args -> assertEquals(true, args[0]));
        bt.sendpeedUp();
        // Two 0x0C frames go out: one starting with 1 that carries 1, 2, 3 followed by zeros, and
        // one starting with 2 followed by seven zeros.
        assertTrue(car.waitForSent(0xAA, 0x0C, 1, 1, 2, 3, 0, 0, 0, 0, 0x55, 0xAA, 0x0C, 2, 0, 0, 0, 0, 0, 0, 0, 0x55));
        car.say(0x1c, 1, 2, 3, 4, 0, 0, 0, 0, 0x55);
        assertEquals(true, emitted("SPEED_UP"));
        // The four bytes of reply 0x1c come back joined as "1,2,3,4".
        bt.getSpeedUp(args -> assertEquals("1,2,3,4", args[0]));

        bt.cleanMaxSpeed();
        // Clearing the max speed is a bare 0x0B frame, and the car's bare 0x1b reply is emitted.
        assertTrue(car.waitForSent(0xAA, 0x0B, 0x55));
        car.say(0x1b, 0x55);
        assertEquals(true, emitted("CLEAN_MAX_SPEED"));

        List<Object> results = new ArrayList<>();
        bt.setOffline(0x01020304, args -> results.add(args[0]));
        bt.setOnline(5, 12345, args -> results.add(args[0]));
        // The offline value 0x01020304 goes out low byte first, as 4, 3, 2, 1.
        assertTrue(car.waitForSent(0xAA, 6, 4, 3, 2, 1, 0, 0x55, 0xAA, 7, 5, 0, 0, 0, 0, 0x59, 1, 12, 0, 0x55));
        disconnect();
        bt.setOffline(1, args -> results.add(args[0]));
        bt.setOnline(1, 1, args -> results.add(args[0]));
        // Without a link, both calls report false instead of sending.
        assertEquals(List.of(true, true, false, false), results);
    }

    @Test
    public void badBytesAndBadTailsAreSkippedUntilTheNextGoodFrame() throws Exception {
        connect();
        // an unknown byte, a name reply whose tail is not 0x55, then good ones
        car.say(0x77, 0x18, 0x00, 0x00, 0x18, 0x01, 0x55);
        assertEquals(true, emitted("RENAME_CAR"));
        // Reply 0x18 with 0x00 is the false result.
        car.say(0x18, 0x00, 0x55);
        // Exactly two emits are expected: the unknown byte and the frame with the bad tail
        // produced none.
        CarSide.idleUntil(() -> rc.getJSCalls().size() == 2, 3000);
        assertEquals("[emit(RENAME_CAR, true), emit(RENAME_CAR, false)]", rc.getJSCalls().toString());
    }

    @Test
    public void whileAnotherServiceHoldsTheLinkFramesFailOrWaitForTheirTimer() throws Exception {
        connect();
        // GameService takes the link, so frames from the module and from SettingService are either
        // refused or held back.
        assertTrue(PacketDispatcher.getInstance().lockConnection(GameService.getInstance()));
        car.clearSent();
        // setOffline fails at once with false rather than waiting.
        bt.setOffline(9, args -> assertEquals(false, args[0]));
        bt.setLevel(6);
        SettingService.getInstance().getState();
        CarSide.idleUntil(() -> false, 200);
        // Nothing reaches the car while the link is locked.
        assertEquals(0, car.sent().length);

        PacketDispatcher.getInstance().unlockConnection(GameService.getInstance());
        // After unlocking, advancing 1900 lets the held frames' timers fire: level 6 goes out,
        // followed by the 0x13 frame from getState.
        CarSide.advance(1900);
        assertTrue(car.waitForSent(2, 10, 6, 0x55));
        assertTrue(car.waitForSent(0xAA, 0x13, 0x55));
        // With the link free again, setOffline succeeds.
        bt.setOffline(9, args -> assertEquals(true, args[0]));
    }
}
