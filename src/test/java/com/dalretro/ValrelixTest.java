/*
 * Connects the app's ValrelixModule to a RelayServer on loopback through MQService, while Phone
 * plays other users over plain sockets in the relay's line format. Each test gets a fresh relay
 * loaded from an accounts file and a freshly launched app. start registers MQService's binder so
 * that the module's bind succeeds, then calls startValrelix. Results are read from the relay's
 * state, from events the module emits to JavaScript, from stored preferences and chat rows, and
 * from error logs.
 */
package com.dalretro;

import static com.dalretro.CarSide.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.playsound.PlaySound;
import com.dalretro.reactModule.ValrelixModule;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.message.PushAgent;
import com.valrelix.jni.MQService;
import com.valrelix.relay.RelayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 14-16: the message server link through the native library and the relay on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ValrelixTest {
    /**
     * Both tokens are 32 characters long, and B logs in with its token successfully.
     */
    static final String A = "10001", A_TOKEN = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    static final String B = "10002", B_TOKEN = "b2c3d4e5f60718293a4b5c6d7e8f90a1";

    RelayServer relay;
    ReactContext context;
    ValrelixModule module;

    @Before
    public void setUp() throws IOException {
        // A new relay per test, so online state and held messages never carry over; its port is
        // read back with getPort.
        relay = new RelayServer("stubs/relay/accounts.txt", 0);
        AppStart.launch();
        context = AppStart.reactContext();
        module = context.getNativeModule(ValrelixModule.class);
    }

    /** startValrelix as the UI calls it; the bind gets MQService's own binder, as Android would. */
    void start(String uid, String token) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MQService.class).putExtra("mqHost", "127.0.0.1")
                .putExtra("mqPort", relay.getPort()).putExtra("uid", uid).putExtra("token", token);
        // Without this registration, the shadow application would have no binder to hand the
        // module when it binds to MQService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQService.class),
                Robolectric.buildService(MQService.class, intent).create().get().onBind(intent));
        module.startValrelix("127.0.0.1", relay.getPort(), uid, token);
        // Runs pending main-thread work, such as the service connection callback, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startConnected() {
        start(A, A_TOKEN);
        // isConnected is private, so it is read by reflection on each poll.
        assertTrue(idleUntil(() -> ReflectionHelpers.<Boolean>getField(module, "isConnected"), 5000));
    }

    List<String> emitted(String event) {
        // Keeps JS calls with two arguments whose first is the event name, and returns the second,
        // the JSON payload.
        return context.getJSCalls().stream().filter(c -> c.args.length == 2 && event.equals(c.args[0]))
                .map(c -> (String) c.args[1]).collect(Collectors.toList());
    }

    String userId() {
        return PreferenceUtil.getInstance().getShareData(Constants.USERID);
    }

    /** Another phone on the relay, speaking its format. */
    class Phone {
        final Socket socket;
        final DataInputStream in;

        Phone(String uid, String token) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), relay.getPort());
            // A missing reply fails the test after five seconds instead of hanging it.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            say("LOGIN " + uid + " " + token + "\n");
            assertEquals("LOGIN OK", in.readLine());
        }

        void say(String s) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(s.getBytes("UTF-8"));
            out.flush();
        }

        void send(String to, long seq, boolean offline, String text) throws IOException {
            byte[] b = text.getBytes("UTF-8");
            // The header carries the recipient, 1, the sequence, the offline flag and the body
            // length in UTF-8 bytes: "second é" has 8 characters but 9 bytes.
            say("MSG " + to + " 1 " + seq + " " + (offline ? 1 : 0) + " " + b.length + "\n" + text);
        }

        /** The next line from the relay; a delivered message's body follows after " | ". */
        String read() throws IOException {
            String line = in.readLine();
            if (!line.startsWith("DELIVER")) {
                return line;
            }
            // The last field of a DELIVER line is the body's byte count, and readFully takes
            // exactly that many bytes.
            byte[] body = new byte[Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1))];
            in.readFully(body);
            return line + " | " + new String(body, "UTF-8");
        }
    }

    @Test
    public void job14_connectUpdateTokenDisconnect() throws IOException {
        startConnected();
        assertEquals(A, userId());
        assertEquals(A, MQDBHelper.uid);
        assertTrue(PushAgent.getInstance(RuntimeEnvironment.getApplication()).isStarted());
        assertTrue(relay.isOnline(A));

        String newToken = "0123456789abcdef0123456789abcdef";
        module.updateToken(newToken);
        assertTrue(idleUntil(() -> newToken.equals(relay.token(A)), 5000));

        // B logs in before the disconnect, so anything the module still sent would reach it.
        Phone b = new Phone(B, B_TOKEN);
        module.disconnectValrelix();
        assertTrue(idleUntil(() -> !relay.isOnline(A), 5000));
        assertEquals("", userId());
        assertFalse(module.sendMessage(B, 1, 7, "after disconnect"));
        // Here the read must time out; any line received fails the test.
        b.socket.setSoTimeout(500);
        try {
            fail("received " + b.read());
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void job15_sendAndLearnFate() throws IOException {
        startConnected();
        Phone b = new Phone(B, B_TOKEN);
        String[] ok = new String[1];
        // 101 is a private message, 102 a group message: both tables take the state
        for (String[] m : new String[][]{{"101", B, "true"}, {"102", "99999", "false"}}) {
            module.insertChatMsg(A, "{\"seq\":" + m[0] + ",\"roomId\":\"" + m[1] + "\",\"text\":\"hi\",\"isFromMe\":\"true\",\"timestamp\":" + m[0] + "}", Boolean.parseBoolean(m[2]), args -> ok[0] = "" + args[0]);
            assertEquals("true", ok[0]);
        }
        // A sequence that is not a number yields no delivery and no state event, so the counts
        // below stay at two.
        module.sendValrelixMsg(B, 1, "not a number", "never");
        module.sendValrelixMsg(B, 1, "101", "hi B é");
        module.sendValrelixMsg("99999", 1, "102", "to nobody");

        String got = b.read();
        // The body length is 7: "hi B é" has 6 characters, and é takes two UTF-8 bytes.
        assertTrue(got, got.matches("DELIVER 10001 10002 1 101 \\d+ 7 \\| hi B é"));
        assertTrue(idleUntil(() -> emitted("UPDATE_MESSAGE_STATE").size() == 2, 5000));
        // Message 101 reached B and gets state 3, while 102 went to a room nobody is logged into
        // and gets state 1, in send order.
        assertEquals(List.of("{\"seq\":101,\"state\":3}", "{\"seq\":102,\"state\":1}"), emitted("UPDATE_MESSAGE_STATE"));
        assertEquals("3", state(B, "true"));
        assertEquals("1", state("99999", "false"));
    }

    /**
     * Reads the state of the first row that the module's query returns for the room.
     */
    String state(String room, String isprivate) {
        String[] json = new String[1];
        module.queryChatMsg(A, room, 0, 20, isprivate, args -> json[0] = (String) args[0]);
        return JsonParser.parseString(json[0]).getAsJsonArray().get(0).getAsJsonObject().get("state").getAsString();
    }

    @Test
    public void job16_receiveWithAlertSound() throws IOException {
        // Reads PlaySound's private pool field by reflection and clears its played list, so only
        // this test's sounds count.
        ShadowSoundPool sound = shadowOf(ReflectionHelpers.<SoundPool>getField(PlaySound.getInstance(), "pool"));
        sound.clearPlayed();
        startConnected();
        // The earliest allowed receive timestamp, taken before B connects.
        long before = Instant.now().toEpochMilli();
        Phone b = new Phone(B, B_TOKEN);
        b.send(A, 201, false, "first");
        b.send(A, 202, false, "second é");
        // The relay acknowledges only the first message to its sender.
        assertEquals("OK 1 201 10001", b.read());
        assertTrue(idleUntil(() -> emitted("REACT_RECIVE").size() == 2, 5000));
        for (int i = 0; i < 2; i++) {
            JsonObject m = JsonParser.parseString(emitted("REACT_RECIVE").get(i)).getAsJsonObject();
            assertEquals(new String[]{"first", "second é"}[i], m.get("msg").getAsString());
            assertEquals(201 + i, m.get("seq").getAsLong());
            assertEquals(B, m.get("sender").getAsString());
            assertEquals(A, m.get("recver").getAsString());
            assertEquals(1, m.get("msgType").getAsInt());
            long timestamp = m.get("timestamp").getAsLong();
            assertTrue(timestamp >= before && timestamp <= Instant.now().toEpochMilli());
        }
        // One alert sound is played per received message.
        assertEquals(2, ReflectionHelpers.<List<?>>getField(sound, "playedSounds").size());
    }

    @Test
    public void credentialsCheckedBeforeAndAtLogin() {
        // A token one character short and a 13-digit uid both fail before any login, so no user id
        // is stored.
        for (String[] bad : new String[][]{{A, A_TOKEN.substring(1)}, {"1234567890123", A_TOKEN}}) {
            start(bad[0], bad[1]);
            assertEquals("", userId());
        }
        // The relay rejects these at login, and the module logs an error containing 2 for a wrong
        // token and 1 for an unknown uid.
        start(A, B_TOKEN);
        assertTrue(idleUntil(() -> loginErrors().contains("2"), 5000));
        start("99999", A_TOKEN);
        assertTrue(idleUntil(() -> loginErrors().contains("1"), 5000));
    }

    List<String> loginErrors() {
        return ShadowLog.getLogsForTag("ValrelixModule").stream().filter(l -> l.type == Log.ERROR)
                .map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void messageToOfflineUserIsHeldUntilLogin() throws IOException {
        Phone b = new Phone(B, B_TOKEN);
        // A is not connected, yet the relay acknowledges the message sent with the offline flag.
        b.send(A, 301, true, "held");
        assertEquals("OK 1 301 10001", b.read());
        startConnected();
        // Once A logs in, it receives the held message as one event.
        assertTrue(idleUntil(() -> emitted("REACT_RECIVE").size() == 1, 5000));
        assertTrue(emitted("REACT_RECIVE").get(0).contains("\"msg\":\"held\""));
    }
}
