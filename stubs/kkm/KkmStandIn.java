/*
 * All device state lives in the fields of one instance. A new instance therefore starts with no
 * open session, no bills, no sums and the default tables, whereas a real fiscal register keeps its
 * session, counters and documents across restarts.
 */
package kkm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.talriria.devices.DtoProtocol3;
import ru.talriria.util.Util;

/**
 * Stand-in for the fiscal register that AtolKKM drives: a TCP server on 127.0.0.1 that speaks
 * the module's protocol v3 (DtoProtocol3's packets and task buffer) and the device's commands.
 * It keeps the device's state (mode, session, open bill, cashbox, the session's sums and counts,
 * serial and storage numbers, model, paper widths, tax table, table values, paper used) and shows,
 * a line each, what it was made to print and to register. Text comes in the code page cp866.
 * On its own: java -cp target/classes kkm.KkmStandIn [port]
 *
 * Registers (GET_REGISTER register, param1, param2): 3 payments of a bill type by payment type,
 * 6 bill count of a bill type, 10 cashbox, 11 earnings, 18 session, 19 open bill, 22 serial,
 * 24 paper widths, 44-46 OFD status, first unsent date and unsent count, 47 storage number,
 * 54 storage expiration, 55 paper motor steps, 56 paper used in cm.
 * Table 2 row 1 fields: 0x1C feed before cut (mm), 0x2D printer model, 0x62 print the close-day
 * report (1) or not (3), 0x63 print the open-day report, 0x6E OFD link, 0x70 reset command
 * allowed, 0x73 check the cashbox, 0x74 open the drawer. Table 13: taxes, rows 1-6, fields name,
 * percent (BCD, hundredths) and code. Passwords: 30.
 */
public class KkmStandIn implements Closeable {
	public static final Charset CP866 = Charset.forName("cp866");

	static final int STATUS = 0x45, GET_TABLE = 0x46, SET_TABLE = 0x50, ENTER_MODE = 0x56,
			EXIT_MODE = 0x48, CLOSE_DAY = 0x5A, OPEN_DAY = 0x9A, OPEN_BILL = 0x92, PRINT_LOGO = 0x8D,
			ADD_PAYMENT = 0x99, CLOSE_BILL = 0x4A, VOID_BILL = 0x59, PRINT_STYLED = 0x87,
			LAST_BILL = 0x95, IMAGE_LINE = 0x8E, KFA_IMAGE_LINE = 0x7E, KFA_IMAGE = 0x7F, QRCODE = 0xC1,
			CASH_IN = 0x49, CASH_OUT = 0x4F, CUT = 0x75, OPEN_ITEM = 0xEA, CLOSE_ITEM = 0xEB,
			DATE_TIME = 0xED, PROPERTY = 0xE8, DEV_TYPE = 0xA5, GET_REGISTER = 0x91, RESET = 0xCE;

	static final int E_UNKNOWN = 0x01, E_PARAM = 0x02, E_MODE = 0x66, E_PASSWORD = 0x67,
			E_CASH = 0x6A, E_PAID = 0x6B, E_NO_BILL = 0x9A, E_BILL_OPEN = 0x9B,
			E_SESSION_OPENED = 0x9C, E_SESSION_CLOSED = 0x9D;

	static final String[] BILL_NAMES = {"", "income", "income_return", "", "outcome", "outcome_return",
			"", "income_correction", "", "outcome_correction"};
	static final String[] PAY_NAMES = {"", "cash", "card", "prepaid", "credit", "other"};
	static final String[] ALIGN_NAMES = {"", "left", "center", "right"};

	static class DeviceError extends Exception {
		final int code;

		DeviceError(int code) {
			super("error " + code);
			this.code = code;
		}
	}

	private final ServerSocket mServer;
	private final Thread mAcceptThread;
	private Socket mClient = null;
	private Thread mClientThread = null;
	private int mConnections = 0;
	private volatile boolean mAnswering = true;
	private volatile int mPrinterStatus = 0;

	/**
	 * Model, serial number, storage number and paper widths are fixed here, so every instance
	 * reports the same device, while each real register reports its own serial and storage
	 * numbers.
	 */
	private final int mModelId = 87;
	private final String mModelName = "ATOL 30F";
	private final int mChars = 48;
	private final int mPixels = 576;
	private final String mSerial = "00106700012345";
	private final String mStorageNo = "9999078900012345";

	private int mMode = 0;
	private int mSession = 0;
	private int mSessionNumber = 0;
	private long mSessionOpened = 0;
	private int mBillType = 0;
	private int mBillNumber = 0;
	private long mBillTotal = 0;
	private final Map<Integer, Long> mBillPayments = new LinkedHashMap<Integer, Long>();
	private final long[] mBillTaxes = new long[7];
	private List<String> mBillLines = new ArrayList<String>();
	private List<String> mLastBill = new ArrayList<String>();
	private long mCashbox = 0;
	private long mEarnings = 0;
	private final Map<String, Long> mSums = new HashMap<String, Long>();
	private final Map<String, byte[]> mTables = new HashMap<String, byte[]>();
	private String mDateTime = "";
	private long mPaperSteps = 0;
	private int mImageWidth = 0;
	private int mImageRows = 0;
	private int mImageLeft = 0;
	private long mImageDots = 0;
	private int mKfaRows = 0;
	private final Map<Integer, byte[]> mResults = new HashMap<Integer, byte[]>();
	private final List<String> mShown = new ArrayList<String>();

	public KkmStandIn(int port) throws IOException {
		mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		int[] fields = {0x1C, 40, 0x2D, 1, 0x62, 1, 0x63, 0, 0x6E, 0, 0x70, 1, 0x73, 0, 0x74, 1};
		for (int i = 0; i < fields.length; i += 2) {
			mTables.put("2.1." + fields[i], new byte[] {(byte) fields[i + 1]});
		}
		String[] taxNames = {"20%", "10%", "0%", "БЕЗ НДС", "20/120", "10/110"};
		int[] taxPercents = {2000, 1000, 0, 0, 2000, 1000};
		for (int row = 1; row <= 6; row++) {
			mTables.put("13." + row + ".1", Arrays.copyOf(taxNames[row - 1].getBytes(CP866), 20));
			mTables.put("13." + row + ".2", Util.toBCD(taxPercents[row - 1], 4));
			mTables.put("13." + row + ".3", new byte[] {0, (byte) row});
		}
		mAcceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "KkmStandIn");
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();
	}

	public static void main(String[] args) throws Exception {
		KkmStandIn device = new KkmStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
		System.out.println("Fiscal register stand-in on tcp:127.0.0.1:" + device.getPort());
		device.mAcceptThread.join();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** What the device printed and registered, a line each. */
	public synchronized List<String> lines() {
		return new ArrayList<String>(mShown);
	}

	public synchronized int connections() {
		return mConnections;
	}

	/** Printer status bits: 1 no paper, 2 offline, 4 printer, 8 cutter, 16 overheat, 32 jam. */
	public void setPrinterStatus(int bits) {
		mPrinterStatus = bits;
	}

	/** A device that stops answering reads requests and sends nothing. */
	public void setAnswering(boolean answering) {
		mAnswering = answering;
	}

	@Override
	public void close() throws IOException {
		mServer.close();
		Thread clientThread;
		synchronized (this) {
			Util.closeSocket(mClient);
			clientThread = mClientThread;
		}
		try {
			mAcceptThread.join(2000);
			if (clientThread != null) {
				clientThread.join(2000);
			}
		} catch (InterruptedException e) {
			//noop
		}
	}

	private void acceptLoop() {
		while (!mServer.isClosed()) {
			try {
				final Socket socket = mServer.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "KkmStandIn-client");
				thread.setDaemon(true);
				synchronized (this) {
					Util.closeSocket(mClient);
					mClient = socket;
					mClientThread = thread;
					mConnections++;
				}
				thread.start();
			} catch (IOException e) {
				//closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				DtoProtocol3.Packet packet = DtoProtocol3.readPacket(in::read);
				if (mAnswering) {
					synchronized (this) {
						onRequest(out, packet.id, packet.data);
					}
				}
			}
		} catch (IOException e) {
			//closed
		} finally {
			Util.closeSocket(socket);
		}
	}

	private void onRequest(OutputStream out, int id, byte[] d) throws IOException {
		int tid = d.length > 1 ? d[1] & 0xFF : 0;
		switch (d[0] & 0xFF) {
			case DtoProtocol3.ADD:
				tid = d[2] & 0xFF;
				byte[] reply;
				try {
					reply = concat(new byte[] {(byte) DtoProtocol3.RESULT, (byte) tid},
							execute(d[5] & 0xFF, Arrays.copyOfRange(d, 6, d.length)));
				} catch (DeviceError e) {
					reply = new byte[] {(byte) DtoProtocol3.ERROR, (byte) tid, 0x55, (byte) e.code};
				}
				mResults.put(tid, reply);
				send(out, id, DtoProtocol3.PENDING, tid);
				if ((d[1] & 1) != 0) {
					byte[] async = reply.clone();
					async[0] = (byte) (reply[0] == (byte) DtoProtocol3.RESULT ? DtoProtocol3.ASYNC_RESULT : DtoProtocol3.ASYNC_ERROR);
					out.write(DtoProtocol3.encode(DtoProtocol3.ASYNC_ID, async));
				}
				break;
			case DtoProtocol3.ACK:
				if (mResults.remove(tid) != null) {
					send(out, id, DtoProtocol3.DONE);
				} else {
					send(out, id, DtoProtocol3.NOT_FOUND, tid);
				}
				break;
			case DtoProtocol3.REQ:
				byte[] result = mResults.get(tid);
				if (result != null) {
					out.write(DtoProtocol3.encode(id, result));
				} else {
					send(out, id, DtoProtocol3.NOT_FOUND, tid);
				}
				break;
			case DtoProtocol3.ABORT:
				mResults.clear();
				flushImage();
				send(out, id, DtoProtocol3.DONE);
				break;
			default:
				send(out, id, DtoProtocol3.NOT_FOUND, tid);
		}
		out.flush();
	}

	private static void send(OutputStream out, int id, int... data) throws IOException {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		out.write(DtoProtocol3.encode(id, bytes));
	}

	private void show(String line) {
		mShown.add(line);
		System.out.println("KKM: " + line);
		if (mBillType != 0) {
			mBillLines.add(line);
		}
	}

	private byte[] execute(int cmd, byte[] a) throws DeviceError {
		if (cmd != IMAGE_LINE) {
			flushImage();
		}
		switch (cmd) {
			case STATUS:
				return new byte[] {0x44, (byte) mMode, (byte) mPrinterStatus};
			case DEV_TYPE:
				return concat(new byte[] {0, 1, 1, (byte) mModelId, 0, 0, 0x01, 0x00, 0x12, 0x34, 0x56},
						mModelName.getBytes(CP866));
			case GET_REGISTER:
				need(a.length >= 3, E_PARAM);
				return register(a[0], a[1] & 0xFF, a[2] & 0xFF);
			case GET_TABLE: {
				byte[] value = mTables.get(tableKey(a));
				need(value != null, E_PARAM);
				return ok(value);
			}
			case SET_TABLE:
				need(mMode == 4, E_MODE);
				need(a.length > 4 && mTables.containsKey(tableKey(a)), E_PARAM);
				mTables.put(tableKey(a), Arrays.copyOfRange(a, 4, a.length));
				return ok();
			case ENTER_MODE:
				need(a.length == 5, E_PARAM);
				need(Util.BCDtoDecimal(Arrays.copyOfRange(a, 1, 5)) == 30, E_PASSWORD);
				need(mMode == 0 || mMode == a[0], E_MODE);
				mMode = a[0];
				return ok();
			case EXIT_MODE:
				need(mBillType == 0, E_BILL_OPEN);
				mMode = 0;
				return ok();
			case OPEN_DAY:
				need(mMode == 1, E_MODE);
				need(mSession == 0, E_SESSION_OPENED);
				mSession = 1;
				mSessionNumber++;
				mSessionOpened = System.currentTimeMillis();
				show("DAY OPEN #" + mSessionNumber);
				return ok();
			case CLOSE_DAY:
				need(mMode == 3, E_MODE);
				need(mSession != 0, E_SESSION_CLOSED);
				show("DAY CLOSE #" + mSessionNumber);
				if (mTables.get("2.1." + 0x62)[0] == 1) {
					show("REPORT Z #" + mSessionNumber + " earnings " + money(mEarnings) + " cashbox " + money(mCashbox));
					show("CUT");
				}
				mSession = 0;
				mSums.clear();
				mEarnings = 0;
				return ok();
			case OPEN_BILL:
				need(mMode == 1, E_MODE);
				need(sessionStatus() == 1, E_SESSION_CLOSED);
				need(mBillType == 0, E_BILL_OPEN);
				need(a.length == 2 && a[1] > 0 && a[1] < BILL_NAMES.length && !BILL_NAMES[a[1]].isEmpty(), E_PARAM);
				mBillType = a[1];
				mBillNumber++;
				mBillTotal = 0;
				mBillPayments.clear();
				Arrays.fill(mBillTaxes, 0);
				mBillLines = new ArrayList<String>();
				show("BILL OPEN " + BILL_NAMES[mBillType] + " #" + mBillNumber + ((a[0] & 4) != 0 ? " electronic" : ""));
				return ok();
			case OPEN_ITEM:
				need(mBillType != 0, E_NO_BILL);
				return ok();
			case CLOSE_ITEM:
				need(mBillType != 0, E_NO_BILL);
				need(a.length >= 41, E_PARAM);
				return closeItem(a);
			case ADD_PAYMENT: {
				need(mBillType != 0, E_NO_BILL);
				need(a.length == 7 && a[1] > 0 && a[1] < PAY_NAMES.length, E_PARAM);
				long sum = bcd(a, 2, 7);
				Long paid = mBillPayments.get((int) a[1]);
				mBillPayments.put((int) a[1], (paid != null ? paid : 0) + sum);
				show("PAYMENT " + PAY_NAMES[a[1]] + " " + money(sum));
				return ok();
			}
			case CLOSE_BILL:
				need(mBillType != 0, E_NO_BILL);
				need(a.length == 7 && a[1] > 0 && a[1] < PAY_NAMES.length, E_PARAM);
				return closeBill(a[1]);
			case VOID_BILL:
				need(mBillType != 0, E_NO_BILL);
				show("BILL VOID #" + mBillNumber);
				mBillType = 0;
				return ok();
			case CASH_IN:
			case CASH_OUT: {
				need(mMode == 1, E_MODE);
				need(sessionStatus() == 1, E_SESSION_CLOSED);
				need(a.length == 6, E_PARAM);
				long sum = bcd(a, 1, 6);
				need(cmd == CASH_IN || sum <= mCashbox, E_CASH);
				mCashbox += (cmd == CASH_IN) ? sum : -sum;
				show((cmd == CASH_IN ? "CASH IN " : "CASH OUT ") + money(sum));
				return ok();
			}
			case PRINT_STYLED:
				need(a.length >= 11, E_PARAM);
				show("PRINT f" + a[2] + " s" + a[3] + (a[5] == 15 ? " bold" : "") + ": " + new String(a, 11, a.length - 11, CP866));
				mPaperSteps += 32;
				return ok();
			case QRCODE:
				need(a.length > 3 && a[0] > 0 && a[0] < ALIGN_NAMES.length, E_PARAM);
				show("QR " + ALIGN_NAMES[a[0]] + " " + new String(a, 3, a.length - 3, CP866));
				mPaperSteps += 200;
				return ok();
			case PRINT_LOGO:
				need(a.length == 4, E_PARAM);
				show("LOGO " + a[1]);
				mPaperSteps += 160;
				return ok();
			case IMAGE_LINE:
				need(a.length > 5, E_PARAM);
				if (mImageRows == 0) {
					mImageWidth = (a.length - 5) * 8;
					mImageLeft = ((a[3] & 0xFF) << 8) | (a[4] & 0xFF);
				}
				mImageRows += ((a[1] & 0xFF) << 8) | (a[2] & 0xFF);
				mImageDots += dots(a, 5) * (((a[1] & 0xFF) << 8) | (a[2] & 0xFF));
				return ok();
			case KFA_IMAGE_LINE:
				need(a.length > 1, E_PARAM);
				mImageWidth = (a.length - 1) * 8;
				mKfaRows = a[0] & 0xFF;
				mImageDots += dots(a, 1);
				return ok();
			case KFA_IMAGE:
				need(a.length == 3 && a[0] > 0 && a[0] < ALIGN_NAMES.length && mKfaRows > 0, E_PARAM);
				show("IMAGE " + mImageWidth + "x" + (a[1] & 0xFF) * (a[2] & 0xFF) + " " + ALIGN_NAMES[a[0]]
						+ " dots " + mImageDots * (a[2] & 0xFF));
				mPaperSteps += (a[1] & 0xFF) * (a[2] & 0xFF);
				mKfaRows = 0;
				mImageDots = 0;
				return ok();
			case CUT:
				show("CUT");
				return ok();
			case DATE_TIME:
				need(a.length == 6, E_PARAM);
				mDateTime = Util.BCDtoString(a);
				return ok();
			case PROPERTY:
				return writeProperty(a);
			case LAST_BILL:
				need(!mLastBill.isEmpty(), E_NO_BILL);
				for (String line : mLastBill) {
					show("COPY " + line);
				}
				return ok();
			case RESET:
				mMode = 0;
				mBillType = 0;
				show("RESET");
				return ok();
			default:
				throw new DeviceError(E_UNKNOWN);
		}
	}

	private byte[] register(int reg, int p1, int p2) throws DeviceError {
		switch (reg) {
			case 3:
				return ok(Util.toBCD(sum(p1 + "." + p2), 8));
			case 6:
				return ok(Util.toBCD(sum("" + p1), 4));
			case 10:
				return ok(Util.toBCD(mCashbox, 10));
			case 11:
				return ok(new byte[] {(byte) (mEarnings < 0 ? 1 : 0)}, Util.toBCD(Math.abs(mEarnings), 8));
			case 18:
				return ok(new byte[] {(byte) sessionStatus()}, Util.toBCD(mSessionNumber, 4), new byte[4]);
			case 19:
				return ok(new byte[] {(byte) (mBillType != 0 ? 1 : 0), (byte) mBillType},
						Util.toBCD(mBillNumber, 4), Util.toBCD(mBillTotal, 8));
			case 22:
				return ok(Util.toBCD(Long.parseLong(mSerial), 14));
			case 24:
				return ok(Util.toBCD(mChars, 2), Util.toBCD(mPixels, 4), new byte[4]);
			// The OFD status, first unsent date and unsent count are constant replies, since
			// nothing here tracks documents sent to an OFD. A real register reports the documents
			// it actually still has to send.
			case 44:
				return ok(new byte[] {1, 0}, new byte[7]);
			case 45:
				return ok(Util.toBCD(0, 10));
			case 46:
				return ok(Util.toBCD(0, 6));
			case 47:
				return ok(mStorageNo.getBytes(CP866), new byte[1]);
			// The storage expiration is a fixed reply, unlike a real register, which reports the
			// date of its own storage.
			case 54:
				return ok(new byte[] {0, 0, 0x31, 0x12, 0x27});
			case 55:
				return ok(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) mPaperSteps).array());
			case 56:
				return ok(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (mPaperSteps / 80)).array());
			default:
				throw new DeviceError(E_PARAM);
		}
	}

	private byte[] closeItem(byte[] a) throws DeviceError {
		long price = bcd(a, 1, 8);
		long count = bcd(a, 8, 13);
		long total = bcd(a, 13, 20);
		int taxId = a[20];
		long discount = bcd(a, 32, 39);
		long sum = total + (a[31] == 0 ? -discount : discount);
		need(taxId >= 0 && taxId <= 6 && sum >= 0, E_PARAM);
		mBillTotal += sum;
		String taxName = "-";
		if (taxId > 0) {
			long percent = Util.BCDtoDecimal(mTables.get("13." + taxId + ".2")) / 100;
			mBillTaxes[taxId] += sum * percent / (100 + percent);
			taxName = taxName(taxId);
		}
		show("ITEM " + new String(a, 41, a.length - 41, CP866) + " " + money(price) + " x "
				+ String.format("%d.%03d", count / 1000, count % 1000) + " = " + money(sum)
				+ (discount != 0 ? " discount " + money(discount) : "") + " tax " + taxName);
		return ok();
	}

	private byte[] closeBill(int payType) throws DeviceError {
		long paid = 0;
		for (long sum : mBillPayments.values()) {
			paid += sum;
		}
		if (paid == 0) {
			mBillPayments.put(payType, mBillTotal);
			paid = mBillTotal;
			show("PAYMENT " + PAY_NAMES[payType] + " " + money(paid));
		}
		long change = paid - mBillTotal;
		Long cash = mBillPayments.get(1);
		need(change >= 0 && change <= (cash != null ? cash : 0), E_PAID);
		for (Map.Entry<Integer, Long> payment : mBillPayments.entrySet()) {
			long sum = payment.getValue() - (payment.getKey() == 1 ? change : 0);
			addSum(mBillType + "." + payment.getKey(), sum);
			if (payment.getKey() == 1) {
				boolean cashIn = mBillType == 1 || mBillType == 5 || mBillType == 7;
				mCashbox += cashIn ? sum : -sum;
			}
		}
		addSum("" + mBillType, 1);
		mEarnings += (mBillType == 1) ? mBillTotal : (mBillType == 2) ? -mBillTotal : 0;
		for (int id = 1; id <= 6; id++) {
			if (mBillTaxes[id] != 0) {
				show("TAX " + taxName(id) + " " + money(mBillTaxes[id]));
			}
		}
		show("BILL CLOSE " + BILL_NAMES[mBillType] + " #" + mBillNumber + " total " + money(mBillTotal)
				+ (change > 0 ? " change " + money(change) : ""));
		mLastBill = mBillLines;
		mBillType = 0;
		show("CUT");
		return ok();
	}

	private byte[] writeProperty(byte[] a) throws DeviceError {
		need(a.length >= 4, E_PARAM);
		ByteBuffer bb = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
		int tag = bb.getShort() & 0xFFFF;
		int len = bb.getShort() & 0xFFFF;
		need(len == a.length - 4, E_PARAM);
		StringBuilder sb = new StringBuilder("PROPERTY " + tag + " ");
		if (tag == 1173) {
			sb.append(a[4]);
		} else if (tag == 1174) {
			while (bb.remaining() >= 4) {
				int inner = bb.getShort() & 0xFFFF;
				byte[] value = new byte[bb.getShort() & 0xFFFF];
				bb.get(value);
				if (inner == 1178) {
					SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					long seconds = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
					sb.append(inner).append('=').append(format.format(new Date(seconds * 1000))).append(' ');
				} else {
					sb.append(inner).append('=').append(new String(value, CP866)).append(' ');
				}
			}
		} else {
			sb.append(new String(a, 4, len, CP866));
		}
		show(sb.toString().trim());
		return ok();
	}

	private void flushImage() {
		if (mImageRows > 0) {
			show("IMAGE " + mImageWidth + "x" + mImageRows + " left " + mImageLeft + " dots " + mImageDots);
			mPaperSteps += mImageRows;
			mImageRows = 0;
			mImageDots = 0;
		}
	}

	private static int dots(byte[] a, int from) {
		int dots = 0;
		for (int i = from; i < a.length; i++) {
			dots += Integer.bitCount(a[i] & 0xFF);
		}
		return dots;
	}

	private int sessionStatus() {
		boolean expired = mSession == 1 && System.currentTimeMillis() - mSessionOpened > 24 * 3600 * 1000L;
		return expired ? 2 : mSession;
	}

	private String taxName(int id) {
		return new String(mTables.get("13." + id + ".1"), CP866).replace("\0", "");
	}

	private long sum(String key) {
		Long value = mSums.get(key);
		return value != null ? value : 0;
	}

	private void addSum(String key, long value) {
		mSums.put(key, sum(key) + value);
	}

	private static String tableKey(byte[] a) throws DeviceError {
		need(a.length >= 4, E_PARAM);
		return a[0] + "." + (((a[1] & 0xFF) << 8) | (a[2] & 0xFF)) + "." + (a[3] & 0xFF);
	}

	private static long bcd(byte[] a, int from, int to) {
		return Util.BCDtoDecimal(Arrays.copyOfRange(a, from, to));
	}

	private static String money(long cents) {
		return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
	}

	private static void need(boolean condition, int error) throws DeviceError {
		if (!condition) {
			throw new DeviceError(error);
		}
	}

	private static byte[] ok(byte[]... parts) {
		return concat(new byte[] {0x55, 0}, concat(parts));
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
