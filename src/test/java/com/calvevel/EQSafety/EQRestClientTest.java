/*
 * Starts an HTTP server on a free loopback port before each test. The server records every request
 * as one line and answers each with the fixed BODY. Tests build clients from EQRestClient against
 * that base URL and run calls synchronously with execute(). Comparing the recorded lines covers
 * method, path and query, the If-None-Match header, content type and body.
 */
package com.calvevel.EQSafety;

import com.calvevel.EQSafety.Models.ReadReceivedNotification;
import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Response;

import static org.junit.Assert.assertEquals;

/**
 * EQRestClient against a local HTTP server that records each request and answers with a fixed
 * text body.
 */
@RunWith(RobolectricTestRunner.class)
public class EQRestClientTest {

    /**
     * Looks like JSON but must come back unchanged as the String response body.
     */
    private static final String BODY = "{ \"title\" : \"raw text, kept as sent\" }";

    private HttpServer server;
    private String base;
    // "METHOD path?query | header | content type | body" per request
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole request body is read before replying. A request with no body leaves an
            // empty string at the end of its recorded line.
            while ((n = in.read(buffer)) > 0) {
                received.write(buffer, 0, n);
            }
            // getFirst returns null for a missing header, which appears as "null" in the line.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " | " + exchange.getRequestHeaders().getFirst("If-None-Match")
                    + " | " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " | " + received.toString("UTF-8"));
            byte[] out = BODY.getBytes(StandardCharsets.UTF_8);
            // The content length is set to the exact byte count before the body is written.
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void scheduleIsFetchedFromTheScheduleAddressWithTheHeaderOnEveryRequest() throws Exception {
        // The header is given once when the client is built and must appear on both requests.
        EQApiMethods api = EQRestClient.getClientWithHeader(base + "/sprint15/schedule_lulou", "If-None-Match", "\"7-x\"");

        Response<String> response = api.getScheduleData().execute();
        api.getEvents("3").execute();

        assertEquals(200, response.code());
        assertEquals(BODY, response.body());
        // A GET sends no body, so content type is null and the body part is empty.
        assertEquals("GET /sprint15/schedule_lulou | \"7-x\" | null | ", requests.get(0));
        // rooted paths land on the host root, whatever the base path
        assertEquals("GET /api/GetEvents?_rev=3 | \"7-x\" | null | ", requests.get(1));
    }

    @Test
    public void bodiesGoOutAsJson() throws Exception {
        ReadReceivedNotification read = new ReadReceivedNotification();
        read.setReadTime("12");

        // Base URLs with and without a trailing slash must both produce the same rooted paths.
        Response<String> response = EQRestClient.getClient(base + "/").updateUserNotification(read).execute();
        EQRestClient.getClient(base).updateDestinationIntent("{\"lat\":41.5}", "dev1").execute();

        assertEquals(BODY, response.body());
        // The object is serialized as JSON and only readTime appears, because it is the only field
        // set.
        assertEquals("POST /api/Communication/UpdateReadReceivedNotification | null | application/json; charset=UTF-8 | {\"readTime\":\"12\"}", requests.get(0));
        // The string argument goes out unchanged as the body, and dev1 is placed in the path.
        assertEquals("PUT /driver/dev1/destination | null | application/json; charset=UTF-8 | {\"lat\":41.5}", requests.get(1));
    }
}
