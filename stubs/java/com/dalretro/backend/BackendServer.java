// Stand-in for the app's backend (friends, game rank, location upload, update check and download):
// the real service can't be had here. A plain HTTP server on loopback serving the data files in stubs/backend.
package com.dalretro.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /app/PATH answers with the file PATH.json of the data folder (with ${base} set to this
 * server's address) or the file PATH; no such file gives 404. Every POST (the location upload) is
 * accepted with {}. Every answer sets a session cookie. What arrives is kept in requests and printed.
 */
public class BackendServer {
    public static class Request {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final File dataDir;
    private final HttpServer server;

    public BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.uri = exchange.getRequestURI().toString();
        request.headers = exchange.getRequestHeaders();
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(request);
        System.out.println("backend: " + request.method + " " + request.uri + " " + request.body);

        String path = exchange.getRequestURI().getPath().substring("/app/".length());
        File json = new File(dataDir, path + ".json");
        File file = new File(dataDir, path);
        byte[] reply = null;
        if (request.method.equals("POST")) {
            reply = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (json.isFile()) {
            reply = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)
                    .replace("${base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            reply = Files.readAllBytes(file.toPath());
        }
        exchange.getResponseHeaders().add("Set-Cookie", "session=backend");
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves stubs/backend on the port given (default 3001) until stopped. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(new File("stubs/backend"), args.length > 0 ? Integer.parseInt(args[0]) : 3001);
        System.out.println("backend stand-in at " + backend.baseUrl());
    }
}
