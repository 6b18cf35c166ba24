package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalretro.backend.BackendServer;
import com.dalretro.dalrelia.connector.HttpConnector;
import com.dalretro.http.OkhttpHelper;
import com.loopj.android.http.BlackholeHttpResponseHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.HashMap;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private static BackendServer backend;

    /**
     * One backend serves every test in the class.
     */
    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @Test
    public void okhttpHelperSendsBodiesAndHeadersAndKeepsCookiesPerHost() throws Exception {
        AppStart.launch();
        OkhttpHelper http = OkhttpHelper.getInstance(RuntimeEnvironment.getApplication());
        HashMap<String, String> header = new HashMap<>();
        header.put("X-App", "dalretro");
        String base = backend.baseUrl();
        int before = backend.requests.size();

        // Sent as JSON with the given header. No cookie exists before the first answer.
        http.post(base + "location/upload", "{\"lat\":1.5}", header).execute().close();
        BackendServer.Request post = backend.requests.get(before);
        assertEquals("{\"lat\":1.5}", post.body);
        assertEquals("application/json; charset=utf-8", post.headers.getFirst("Content-Type"));
        assertEquals("dalretro", post.headers.getFirst("X-App"));
        assertNull(post.headers.getFirst("Cookie"));

        HashMap<String, String> form = new HashMap<>();
        form.put("name", "anna");
        http.postForm(base + "location/upload", form, header).execute().close();
        assertEquals("name=anna", backend.requests.get(before + 1).body);
        // The second request carries the cookie that the first answer set.
        assertEquals("session=backend", backend.requests.get(before + 1).headers.getFirst("Cookie"));
        try {
            // A null form fails while the call is built, so no request reaches the backend.
            http.postForm(base + "location/upload", null, header);
            fail();
        } catch (Exception expected) {
        }

        try (Response response = http.get(base + "game/rank/7", header).execute()) {
            assertTrue(response.body().string().contains("\"achievement\": 5375"));
        }
        assertEquals("dalretro", backend.requests.get(before + 2).headers.getFirst("X-App"));
        http.get(base.replace("127.0.0.1", "localhost") + "game/rank/7", null).execute().close();
        assertNull(backend.requests.get(before + 3).headers.getFirst("Cookie"));
        // Exactly four requests arrived, which confirms the null form sent none.
        assertEquals(before + 4, backend.requests.size());
    }

    @Test
    public void onlyTheTokenClientSendsTheTokenHeader() {
        AppStart.launch();
        HttpConnector connector = HttpConnector.getInstance();
        connector.updateToken("tok-http");
        // Both clients send asynchronously and report to handlers, so the test polls the backend's
        // log until each uri has arrived.
        connector.getHttpTokenClient().get(backend.baseUrl() + "game/rank/7?client=token", new BlackholeHttpResponseHandler());
        connector.getHttpClient().get(backend.baseUrl() + "game/rank/7?client=plain", new BlackholeHttpResponseHandler());
        // The recorded uris start with /app, the path part of baseUrl.
        assertTrue(CarSide.idleUntil(() -> header("/app/game/rank/7?client=token") != null && header("/app/game/rank/7?client=plain") != null, 5000));
        assertEquals("tok-http", header("/app/game/rank/7?client=token").getFirst("Token"));
        assertFalse(header("/app/game/rank/7?client=plain").containsKey("Token"));
    }

    @Test
    public void okhttpHelperReportsAFailedConnection() throws Exception {
        AppStart.launch();
        OkhttpHelper http = OkhttpHelper.getInstance(RuntimeEnvironment.getApplication());
        int closed;
        // Binding port 0 and closing the socket gives a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            // execute() runs synchronously and throws the ConnectException itself.
            http.get("http://127.0.0.1:" + closed + "/app/friend/list", null).execute();
            fail();
        } catch (ConnectException expected) {
        }
    }

    private static com.sun.net.httpserver.Headers header(String uri) {
        return backend.requests.stream().filter(r -> r.uri.equals(uri)).map(r -> r.headers).findFirst().orElse(null);
    }
}
