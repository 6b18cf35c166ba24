package com.dalretro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Starts the app and connects it to the car as the UI does; disconnects after each test. */
public abstract class ConnectedCar {
    static final String MAC = "00:11:22:AA:BB:CC";
    BlueToothModule bt;
    ReactContext rc;
    CarSide car;

    /** Returns the link states read while connecting (the car answers when let) and once connected. */
    List<Object> connect() throws Exception {
        AppStart.launch();
        rc = AppStart.reactContext();
        bt = rc.getNativeModule(BlueToothModule.class);
        car = new CarSide(MAC);
        shadowOf(car.device.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
        List<Object> states = new ArrayList<>();
        bt.connect(MAC, "1234");
        bt.getBlutoothState(args -> states.add(args[0]));
        shadowOf(car.device.createRfcommSocketToServiceRecord(UUID.randomUUID())).unblockConnect();
        assertTrue(CarSide.idleUntil(() -> BluetoothService.getInstance().getState() == 2, 5000));
        bt.getBlutoothState(args -> states.add(args[0]));
        // the services were told: the settings query, then the stored settings (sounds 0+2, 0+10, level 4)
        assertTrue(car.waitForSent(0xAA, 0x13, 0x55, 0xAA, 0x03));
        assertTrue(car.waitForSent(2, 10, 4, 0x55));
        return states;
    }

    @After
    public void disconnect() {
        bt.disconnect();
        CarSide.idleUntil(() -> BluetoothService.getInstance().getState() == 0, 5000);
        CarSide.idleUntil(() -> false, 100);
    }

    /** The value emitted with this event, running the main looper until it comes. */
    Object emitted(String event) {
        CarSide.idleUntil(() -> rc.waitForJSCall("emit", event, 0) != null, 3000);
        return rc.waitForJSCall("emit", event, 0).args[1];
    }
}
