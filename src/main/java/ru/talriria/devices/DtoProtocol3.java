package ru.talriria.devices;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import ru.talriria.libdevices.IoPort;
import ru.talriria.util.Logcat;
import ru.talriria.util.Util;

/**
 * DtoProtocol3 class: the transport of the device's protocol v3.
 * A packet is STX, the data length in two 7-bit bytes (low first), an id, the data and a CRC-8
 * of id and data; after the length, STX and ESC are sent as ESC TSTX and ESC TESC.
 * The data of a request drives the device's task buffer: ADD flags tid password(2) command args,
 * ACK tid, REQ tid, ABORT. A reply has the request's id and is PENDING tid, IN_PROGRESS tid,
 * RESULT tid data, ERROR tid data, DONE or NOT_FOUND tid; a task added with the need-result flag
 * also sends ASYNC_RESULT tid data or ASYNC_ERROR tid data, with the id ASYNC_ID, when done.
 */
public class DtoProtocol3 {
	public static final int STX = 0xFE;
	public static final int ESC = 0xFD;
	public static final int TSTX = 0xEE;
	public static final int TESC = 0xED;
	public static final int MAX_ID = 0xDF;
	public static final int ASYNC_ID = 0xF0;

	public static final int ADD = 0xC1;
	public static final int ACK = 0xC2;
	public static final int REQ = 0xC3;
	public static final int ABORT = 0xC4;

	public static final int PENDING = 0xA1;
	public static final int IN_PROGRESS = 0xA2;
	public static final int RESULT = 0xA3;
	public static final int ERROR = 0xA4;
	public static final int DONE = 0xA5;
	public static final int ASYNC_RESULT = 0xA6;
	public static final int ASYNC_ERROR = 0xA7;
	public static final int NOT_FOUND = 0xB3;

	public interface ReplyCallback {
		void onGotResult(byte tid, byte[] result, boolean errorFlag) throws IOException;

		void onTaskNotFound(byte tid) throws IOException;
	}

	/** A source of bytes, as a port or a stream gives them: -1 at the end. */
	public interface ByteSource {
		int read() throws IOException;
	}

	public static class Packet {
		public final int id;
		public final byte[] data;

		Packet(int id, byte[] data) {
			this.id = id;
			this.data = data;
		}
	}

	private final Logger LOGGER;
	private volatile ReplyCallback mReplyCallback = null;
	private IoPort mPort = null;
	private int mLastId = 0;
	private final LinkedList<byte[]> mAsyncReplies = new LinkedList<byte[]>();

	public DtoProtocol3(Object owner) {
		LOGGER = Logcat.getLogger(owner);
	}

	public void setReplyCallback(ReplyCallback callback) {
		mReplyCallback = callback;
	}

	/**
	 * Sends a request and handles its reply; asynchronous replies read meanwhile are kept for
	 * receiveAsyncReply.
	 */
	public void txRxPort(IoPort port, byte[] data) throws IOException {
		mPort = port;
		mLastId = (mLastId + 1) % (MAX_ID + 1);
		port.write(encode(mLastId, data));
		while (true) {
			Packet packet = readPacket(port::read);
			if (packet.id == ASYNC_ID) {
				mAsyncReplies.add(packet.data);
			} else if (packet.id == mLastId) {
				handleReply(packet.data);
				return;
			} else {
				LOGGER.fine("Drop reply " + packet.id + ": " + Util.hexBytes(packet.data));
			}
		}
	}

	/**
	 * Handles one asynchronous reply, waiting for it up to the port's read timeout.
	 */
	public void receiveAsyncReply() throws IOException {
		byte[] reply = mAsyncReplies.poll();
		if (reply == null) {
			try {
				Packet packet = readPacket(mPort::read);
				if (packet.id != ASYNC_ID) {
					LOGGER.fine("Drop reply " + packet.id + ": " + Util.hexBytes(packet.data));
					return;
				}
				reply = packet.data;
			} catch (SocketTimeoutException e) {
				return;
			}
		}
		handleReply(reply);
	}

	private void handleReply(byte[] reply) throws IOException {
		if (reply.length == 0) {
			throw new IOException("Empty reply");
		}
		byte tid = reply.length > 1 ? reply[1] : 0;
		byte[] data = reply.length > 2 ? Arrays.copyOfRange(reply, 2, reply.length) : new byte[0];
		switch (reply[0] & 0xFF) {
			case PENDING:
			case IN_PROGRESS:
			case DONE:
				break;
			case RESULT:
			case ASYNC_RESULT:
				mReplyCallback.onGotResult(tid, data, false);
				break;
			case ERROR:
			case ASYNC_ERROR:
				mReplyCallback.onGotResult(tid, data, true);
				break;
			case NOT_FOUND:
				mReplyCallback.onTaskNotFound(tid);
				break;
			default:
				throw new IOException("Unknown reply: " + Util.hexBytes(reply));
		}
	}

	public static byte[] encode(int id, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		out.write(data.length & 0x7F);
		out.write((data.length >> 7) & 0x7F);
		writeEscaped(out, id);
		for (byte b : data) {
			writeEscaped(out, b & 0xFF);
		}
		writeEscaped(out, crc8(id, data));
		return out.toByteArray();
	}

	/** Reads the next packet, skipping what comes before its STX. */
	public static Packet readPacket(ByteSource in) throws IOException {
		int b;
		while ((b = in.read()) != STX) {
			if (b < 0) {
				throw new EOFException("Port closed");
			}
		}
		int len = readByte(in) | (readByte(in) << 7);
		int id = readEscaped(in);
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) readEscaped(in);
		}
		if (readEscaped(in) != crc8(id, data)) {
			throw new IOException("Bad CRC");
		}
		return new Packet(id, data);
	}

	private static void writeEscaped(ByteArrayOutputStream out, int b) {
		if (b == STX) {
			out.write(ESC);
			out.write(TSTX);
		} else if (b == ESC) {
			out.write(ESC);
			out.write(TESC);
		} else {
			out.write(b);
		}
	}

	private static int readByte(ByteSource in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("Port closed");
		}
		return b;
	}

	private static int readEscaped(ByteSource in) throws IOException {
		int b = readByte(in);
		if (b == ESC) {
			b = readByte(in);
			if (b == TSTX) {
				return STX;
			} else if (b == TESC) {
				return ESC;
			}
			throw new IOException("Bad escape: " + b);
		} else if (b == STX) {
			throw new IOException("Unexpected STX");
		}
		return b;
	}

	/** CRC-8, polynomial 0x31, initial value 0xFF, over the id and the data. */
	public static int crc8(int id, byte[] data) {
		int crc = crc8Byte(0xFF, id);
		for (byte b : data) {
			crc = crc8Byte(crc, b & 0xFF);
		}
		return crc;
	}

	private static int crc8Byte(int crc, int b) {
		crc ^= b;
		for (int i = 0; i < 8; i++) {
			crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x31) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}
}
