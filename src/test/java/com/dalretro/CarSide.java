package com.dalretro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The car's side of the RFCOMM link, played through Robolectric's Bluetooth: the app's socket to
 * this device is the one whose streams this reads and feeds.
 */
public class CarSide {
    public final BluetoothDevice device;
    private final OutputStream toApp;
    private final InputStream fromApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public CarSide(String mac) throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
    }

    /** What the car says: type byte, data, 0x55 tail, written as given. */
    public void say(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        toApp.write(b);
        toApp.flush();
    }

    /** The car goes away: the app's read of the link ends. */
    public void hangUp() throws IOException {
        toApp.close();
    }

    /** All bytes the app has sent so far (reads what has arrived). */
    public byte[] sent() {
        try {
            while (fromApp.available() > 0) {
                byte[] buf = new byte[fromApp.available()];
                int n = fromApp.read(buf);
                received.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the app closed its end
        }
        return received.toByteArray();
    }

    /** Forgets the bytes read so far. */
    public void clearSent() {
        sent();
        received.reset();
    }

    /** Waits until the app has sent this run of bytes, running the main looper meanwhile. */
    public boolean waitForSent(int... frame) {
        return idleUntil(() -> indexOf(sent(), frame) >= 0, 5000);
    }

    public static int indexOf(byte[] data, int... run) {
        outer:
        for (int i = 0; i + run.length <= data.length; i++) {
            for (int j = 0; j < run.length; j++) {
                if (data[i + j] != (byte) run[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Runs the main looper (where the app's services get their messages and timers) until the
     * condition holds or the time is out.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets app timers due within this time fire. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
