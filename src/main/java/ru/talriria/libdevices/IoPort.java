/*
 * A TCP link to a device named as tcp:host:port, opened lazily by ensureOpen and reopened by the
 * next ensureOpen after any close. Each successful open calls the owning printer's onPortOpened,
 * so the device is set up again on every reconnect. Fields are volatile and read into locals, so a
 * close from another thread makes the next read or write fail with "Port closed".
 */
package ru.talriria.libdevices;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import ru.talriria.util.Util;

/**
 * IoPort class: the link to a device named "tcp:host:port", opened when needed; a device is told
 * by onPortOpened() each time it opens.
 */
public class IoPort {
    private final Fz54Printer mDevice;
    private final String mName;
    private final int mConnectTimeoutSec;
    /**
     * Milliseconds; kept for sockets opened later and applied to the open one.
     */
    private volatile int mReadTimeout = 1000;
    private volatile Socket mSocket = null;
    private volatile InputStream mInput = null;
    private volatile OutputStream mOutput = null;

    protected IoPort(Fz54Printer device, String name, int connectTimeoutSec) {
        mDevice = device;
        mName = name;
        mConnectTimeoutSec = connectTimeoutSec;
    }

    public static IoPort createPort(Fz54Printer device, String name, int connectTimeoutSec) {
        return new IoPort(device, name, connectTimeoutSec);
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                // If the timeout cannot be applied the port is closed, so the next ensureOpen
                // opens a fresh socket with it.
                close();
            }
        }
    }

    public void ensureOpen() throws IOException {
        if (mSocket != null) {
            return;
        }
        String[] parts = mName.split(":");
        // A name must split into exactly tcp, host and port; a host with colons of its own gives
        // more parts and is refused.
        if (parts.length != 3 || !"tcp".equals(parts[0])) {
            throw new IOException("Unsupported port: " + mName);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(parts[1], Integer.parseInt(parts[2])), mConnectTimeoutSec * 1000);
            socket.setSoTimeout(mReadTimeout);
            socket.setTcpNoDelay(true);
            mInput = new BufferedInputStream(socket.getInputStream());
            mOutput = socket.getOutputStream();
        } catch (IOException e) {
            Util.closeSocket(socket);
            throw e;
        }
        // Set only after the streams, so an open port never has null streams, and before
        // onPortOpened, which can then use write and read.
        mSocket = socket;
        try {
            mDevice.onPortOpened();
        } catch (IOException e) {
            // A failed setup closes the port so the next ensureOpen starts over.
            close();
            throw e;
        }
    }

    public void close() {
        Socket socket = mSocket;
        // Fields are cleared before the socket is closed so other threads stop using the streams
        // at once.
        mSocket = null;
        mInput = null;
        mOutput = null;
        Util.closeSocket(socket);
    }

    public void write(byte[] data) throws IOException {
        OutputStream output = mOutput;
        if (output == null) {
            throw new IOException("Port closed: " + mName);
        }
        output.write(data);
        output.flush();
    }

    /** Reads a byte, waiting up to the read timeout; -1 at the end. */
    public int read() throws IOException {
        InputStream input = mInput;
        if (input == null) {
            throw new IOException("Port closed: " + mName);
        }
        // Past the read timeout the socket read throws SocketTimeoutException.
        return input.read();
    }
}
