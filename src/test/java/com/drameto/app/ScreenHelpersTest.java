/*
 * Tests ItemFetcher against a local HTTP server that acts like a SHOUTcast server, and checks
 * TimeFormatter's output. The server sends its 7.html statistics page only to User-Agents that
 * start with Mozilla. fetch runs an ItemFetcher and idles the main looper until its callback has
 * recorded something. Each test checks the parsed fields, or the error codes and the empty
 * FetchResult that follow a failure.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    /**
     * One server per test; it is stopped after each test, and also within a test before a second
     * server starts.
     */
    private HttpServer server;

    /** A SHOUTcast server: 7.html for browsers, the stream for other clients; other pages are not found. */
    private String startServer(final String sevenHtml) throws Exception {
        // Port 0 lets the system pick a free port, which the returned address reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body;
            // Any path but /7.html gets a 404, and so does every path when sevenHtml is null, so
            // that server has no statistics page.
            if (!exchange.getRequestURI().getPath().equals("/7.html") || sevenHtml == null) {
                body = "not found".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
            } else if (agent == null || !agent.startsWith("Mozilla")) {
                body = new byte[20000];
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = sevenHtml.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned address is the stream's, not 7.html, so ItemFetcher itself must reach
        // /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;stream.mp3";
    }

    @After
    public void stopServer() {
        // A test can fail before startServer runs, leaving server null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs an ItemFetcher on the uri; returns what reached the callback, in order. */
    private static List<Object> fetch(String uri) throws InterruptedException {
        final List<Object> calls = new ArrayList<>();
        // Results and errors go into one list, with errors recorded as "uri code", so a test can
        // check what arrived and in what order.
        new ItemFetcher(new ItemFetcher.FetchCallback() {
            @Override
            public void onFetched(FetchResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String failedUri, int errorCode) {
                calls.add(failedUri + " " + errorCode);
            }
        }).execute(uri);
        // The loop polls for up to 400 × 25 ms = 10 s and idles the main looper so that callbacks
        // posted to it run. It stops once anything is recorded, and calls delivered in the same
        // idle are kept: the next test reads an error and then none().
        for (int i = 0; i < 400 && calls.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    @Test
    public void itemFetcherReadsTheServersSevenHtml() throws Exception {
        String uri = startServer("<html><body>12,1,30,500,9,128,Artist - Song, live &amp; loud</body></html>");
        List<Object> calls = fetch(uri);
        assertEquals(1, calls.size());
        FetchResult result = (FetchResult) calls.get(0);
        // Fields are read by position from "12,1,30,500,9,128,...": current 12, status 1, peak 30,
        // max 500, unique 9, bitrate 128.
        assertEquals("status current unique peak max bitrate", "1 12 9 30 500 128", result.status + " "
                + result.currentListeners + " " + result.uniqueListeners + " " + result.peakListeners + " "
                + result.maxListeners + " " + result.bitrate);
        // The title is everything after the sixth comma, so its own comma is kept, and &amp;
        // becomes &.
        assertEquals("Artist - Song, live & loud", result.getSongTitle());
    }

    @Test
    public void itemFetcherReportsAServerWithoutStatisticsThenGivesNone() throws Exception {
        String uri = startServer(null);
        List<Object> calls = fetch(uri);
        // A 404 on 7.html is reported as -3, followed by the shared FetchResult.none() instance.
        assertEquals("404", uri + " -3", calls.get(0));
        assertSame(FetchResult.none(), calls.get(1));

        stopServer();
        // A page that is found but lacks the comma-separated statistics is also reported as -3.
        uri = startServer("<html><body>Icecast status page, not, a, SHOUTcast, one, at, all</body></html>");
        assertEquals("other page", uri + " -3", fetch(uri).get(0));

        // The socket is closed after its port is read, so connecting to that port is refused, and
        // the error reported is -1.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        uri = "http://127.0.0.1:" + closedPort + "/live";
        calls = fetch(uri);
        assertEquals("refused", uri + " -1", calls.get(0));
        assertSame(FetchResult.none(), calls.get(1));
        uri = "file:///sdcard/live.mp3";
        assertEquals("no web address", uri + " -1", fetch(uri).get(0));
        assertEquals("", FetchResult.none().getSongTitle());
    }

    @Test
    public void timeFormatterWritesWholeMinutesAndSeconds() {
        // Whole seconds are kept by truncation: 999 ms gives 0:00, and 65999 ms gives 65 s, shown
        // as 1:05. 4503000 ms is 4503 s, which gives 75:03 with no hours field.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("75:03", TimeFormatter.format(4503000));
    }
}
