// Stand-in for the message server that the native MQ client (com.valrelix.jni.ValreLix, stubs/native/valrelix.c)
// talks to: relays chat messages between logged-in users over plain TCP; wire format in valrelix.c.
package com.valrelix.relay;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts (uid and token, one a line) come from a data file. A login with an unknown uid is
 * refused with code 1, with a wrong token with code 2. A message goes to its logged-in receiver;
 * for a receiver that is offline it is held when the offline flag is set and delivered at that
 * receiver's login; the sender gets OK, or ERR when the receiver is unknown or offline without
 * the flag. TOKEN replaces the logged-in user's token.
 */
public class RelayServer {
    private final ServerSocket server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, OutputStream> online = new HashMap<>();
    private final Map<String, List<byte[]>> held = new HashMap<>();

    public RelayServer(String accountsFile, int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !line.startsWith("#")) {
                tokens.put(f[0], f[1]);
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized String token(String uid) {
        return tokens.get(uid);
    }

    public synchronized boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    private void serve(Socket socket) {
        String uid = null;
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(" ");
                if (f[0].equals("LOGIN")) {
                    synchronized (this) {
                        int code = !tokens.containsKey(f[1]) ? 1 : !tokens.get(f[1]).equals(f[2]) ? 2 : 0;
                        if (code != 0) {
                            write(out, ("LOGIN ERR " + code + "\n").getBytes());
                            return;
                        }
                        uid = f[1];
                        write(out, "LOGIN OK\n".getBytes());
                        online.put(uid, out);
                        for (byte[] m : held.getOrDefault(uid, List.of())) {
                            write(out, m);
                        }
                        held.remove(uid);
                    }
                } else if (uid == null) {
                    return;
                } else if (f[0].equals("TOKEN")) {
                    synchronized (this) {
                        tokens.put(uid, f[1]);
                    }
                } else if (f[0].equals("MSG")) {
                    byte[] body = new byte[Integer.parseInt(f[5])];
                    in.readFully(body);
                    byte[] head = ("DELIVER " + uid + " " + f[1] + " " + f[2] + " " + f[3] + " "
                            + Instant.now().toEpochMilli() + " " + body.length + "\n").getBytes();
                    byte[] msg = Arrays.copyOf(head, head.length + body.length);
                    System.arraycopy(body, 0, msg, head.length, body.length);
                    synchronized (this) {
                        boolean ok = tokens.containsKey(f[1]);
                        if (ok && online.containsKey(f[1])) {
                            ok = write(online.get(f[1]), msg);
                        } else if (ok && f[4].equals("1")) {
                            held.computeIfAbsent(f[1], k -> new ArrayList<>()).add(msg);
                        } else {
                            ok = false;
                        }
                        write(out, ((ok ? "OK " : "ERR ") + f[2] + " " + f[3] + " " + f[1] + "\n").getBytes());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the link ended or spoke out of format
        } finally {
            synchronized (this) {
                if (uid != null && online.get(uid) == out) {
                    online.remove(uid);
                }
            }
        }
    }

    /** Writes to one user's link; false when that link is gone. Callers hold this object's lock. */
    private static boolean write(OutputStream out, byte[] b) {
        try {
            out.write(b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the relay by itself: accounts file (default stubs/relay/accounts.txt) and port (default 7070). */
    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer(args.length > 0 ? args[0] : "stubs/relay/accounts.txt",
                args.length > 1 ? Integer.parseInt(args[1]) : 7070);
        System.out.println("relay listening on 127.0.0.1:" + relay.getPort());
        Thread.currentThread().join();
    }
}
