/*
 * Builds and reads HTTP(S) requests with fixed timeouts. makeConnection configures a connection
 * and, for GET and HEAD, connects at once and rejects any status outside 200–299. readToStream and
 * readAll then copy the body under an idle-time limit and disconnect afterwards, and get chains
 * both steps for a URL. A factory set through setSSLSocketFactory is shared by every later HTTPS
 * connection.
 */
package ru.talriria.util;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTPLoader {

    /**
     * Socket timeout used for HTTP requests.
     */
    private static final int HTTP_TIMEOUT = 10000;

    /**
     * Null means HTTPS connections keep the platform's default socket factory.
     */
    private static SSLSocketFactory sSSLSocketFactory = null;

    public static void setSSLSocketFactory(SSLSocketFactory factory) {
        sSSLSocketFactory = factory;
    }

    public static HttpURLConnection makeConnection(String url) throws IOException {
        return makeConnection(url, "GET");
    }

    /**
     * Other methods such as POST come back unconnected, so the caller can still set headers and
     * write a body before reading the response.
     */
    public static HttpURLConnection makeConnection(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(HTTP_TIMEOUT);
        c.setReadTimeout(HTTP_TIMEOUT);
        c.setUseCaches(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        /**
         * HTTPS: check the host name and use the custom SSL socket factory when one is set.
         */
        if (c instanceof HttpsURLConnection) {
            HttpsURLConnection cs = (HttpsURLConnection) c;
            cs.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            if (sSSLSocketFactory != null)
                cs.setSSLSocketFactory(sSSLSocketFactory);
        }
        // Only GET and HEAD are checked here; a 404, for example, fails the range test, so the
        // connection is dropped and the IOException reads "Code 404" followed by the URL.
        if ("GET".equals(method) || "HEAD".equals(method)) {
            c.connect();
            int response = c.getResponseCode();
            if (response < 200 || response > 299) {
                c.disconnect();
                throw new IOException("Code " + response + " " + c.getURL().toString());
            }
        }
        return c;
    }

    /**
     * The connection's read timeout is set to the same value before the body is opened.
     * Disconnecting in finally releases the connection whether the copy succeeds or throws.
     */
    public static void readToStream(HttpURLConnection c, OutputStream os, int timeout) throws IOException {
        c.setReadTimeout(timeout);
        try {
            timedPipeStreams(getInputStream(c), os, timeout);
        } finally {
            c.disconnect();
        }
    }

    public static void readToStream(HttpURLConnection c, OutputStream os) throws IOException {
        readToStream(c, os, HTTP_TIMEOUT);
    }

    public static String readAll(HttpURLConnection c, int timeout) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        readToStream(c, os, timeout);
        // The body bytes are decoded as UTF-8 whatever charset the server declares.
        return os.toString("UTF-8");
    }

    public static String readAll(HttpURLConnection c) throws IOException {
        return readAll(c, HTTP_TIMEOUT);
    }

    public static String get(String url, int timeout) throws IOException {
        return readAll(makeConnection(url), timeout);
    }

    public static String get(String url) throws IOException {
        return get(url, HTTP_TIMEOUT);
    }

    private static InputStream getInputStream(HttpURLConnection c) throws IOException {
        try {
            return c.getInputStream();
        } catch (IOException e) {
            // the error body is no data: release it and report the failure
            Util.close(c.getErrorStream());
            throw e;
        }
    }

    private static void timedPipeStreams(InputStream is, OutputStream os, int timeout) throws IOException {
        byte[] data = new byte[65536];
        // The deadline measures idle time, not total time: with timeout 10000 and a chunk arriving
        // at uptime 3000, expire moves to 13000.
        long expire = SystemClock.uptimeMillis() + timeout;
        while (true) {
            // Try to read something. If it doesn't arrive in time, throw an exception.
            int bytes = is.read(data);
            if (bytes == -1) {
                break;
            }
            os.write(data, 0, bytes);
            long now = SystemClock.uptimeMillis();
            if (bytes > 0) {
                expire = now + timeout;
            } else if (now > expire) {
                throw new IOException("Timed out HTTP read");
            }
        }
        // Both streams, including the caller's output stream, are closed only after end of input;
        // on an exception they are left as they are.
        is.close();
        os.close();
    }
}
