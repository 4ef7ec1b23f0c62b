/*
 * Serves two paths from a JDK HttpServer on a free local port: /page returns UTF-8 text with 200,
 * and /fail returns a body with 500. The tests check that HTTPLoader.get returns the decoded body
 * and that an unknown path raises an IOException whose message starts with Code 404. They also
 * check that readAll on a POST connection to /fail throws.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPLoaderTest {

    private HttpServer mServer;
    private String mBase;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build mBase.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/page", exchange -> {
            // Cyrillic text checks that the body is decoded as UTF-8. The length header counts
            // bytes, not characters.
            byte[] body = "касса ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.createContext("/fail", exchange -> {
            byte[] body = "server error".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, with no delay for open exchanges.
        mServer.stop(0);
    }

    @Test
    public void getReturnsBody() throws IOException {
        assertEquals("касса ok", HTTPLoader.get(mBase + "/page"));
    }

    @Test
    public void notFoundThrowsWithCode() {
        IOException e = assertThrows(IOException.class, () -> HTTPLoader.get(mBase + "/missing"));
        // The message is passed as the assertion text, so a failure shows what was thrown.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Code 404 "));
        // a request that GET's check doesn't cover: the error body is no data
        assertThrows(IOException.class, () -> HTTPLoader.readAll(HTTPLoader.makeConnection(mBase + "/fail", "POST")));
    }
}
