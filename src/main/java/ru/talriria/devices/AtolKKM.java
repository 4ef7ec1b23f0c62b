/*
 * Drives a fiscal cash register through a task-based protocol. Each command given to addTask
 * becomes a Task, is framed by getAddCommand and sent through DtoProtocol3; commands flagged
 * NEED_RESULT block in addTask until onGotTaskResult clears mCurrentTask or the timeout expires.
 * onPortOpened runs a fixed sequence that reads device identity, paper widths, taxes and counters
 * and writes initial settings. ping then refreshes status, paper use, day-closing and open-bill
 * state every STATUS_TIMEOUT ms. Printing runs startDocument, then printSpannedLine or printImage,
 * then endDocument, which either builds a fiscal bill (open, items, payments, close) or feeds and
 * cuts the paper.
 */
package ru.talriria.devices;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talriria.libdevices.BarcodeBitmap;
import ru.talriria.libdevices.Fz54;
import ru.talriria.libdevices.Fz54Printer;
import ru.talriria.libdevices.IoPort;
import ru.talriria.util.Alignment;
import ru.talriria.util.TextTable;
import ru.talriria.util.Util;

public class AtolKKM extends Fz54Printer {
	@Override
	protected String defaultPortName() {
		return "tcp:10.10.99.4:5555";
	}

	@Override
	protected IoPort createPort(String portName) {
		return IoPort.createPort(this, portName, 2);
	}

	/**
	 * Mode codes as the device reports them in byte 1 of the status reply. mDeviceMode is also set
	 * locally when a mode is entered or left, so it can run ahead of the device until the next
	 * status request.
	 */
	public static final int DEV_NO_MODE = 0;
	public static final int DEV_MODE_REGISTER = 1;
	public static final int DEV_MODE_REPORT = 2;
	public static final int DEV_MODE_CLOSE_DAY = 3;
	public static final int DEV_MODE_PROGRAM = 4;

	/**
	 * Session states come from byte 2 of the register 18 reply read in requestStatus.
	 * SESSION_EXPIRED makes checkDayClosing start a forced day close.
	 */
	public static final int SESSION_CLOSED = 0;
	public static final int SESSION_OPENED = 1;
	public static final int SESSION_EXPIRED = 2;

	/**
	 * Compared with mDeviceTypeId, the id byte from the device type reply. A match switches image
	 * printing, paper-counter reading and the no-printer check to their alternative command sets.
	 */
	public static final int DEV_ID_KAZNACHEJ_FA = 76;
	public static final int MAX_TAX_ID = 6;

	/**
	 * A reply starting with this byte passes the length check in CheckedTaskCallback even when it
	 * is shorter than the callback's minimum.
	 */
	public static final byte RESULT_DATA_PREFIX = 0x55;

	/**
	 * Command codes from 0x80 upward are written as negative Java bytes, so -102 is 0x9A. Task
	 * masks the int back to one byte.
	 */
	public static final byte TASK_REQUEST_STATUS = 0x45;
	public static final byte TASK_GET_TABLE_VALUE = 0x46;
	public static final byte TASK_SET_TABLE_VALUE = 0x50;
	public static final byte TASK_ENTER_MODE = 0x56;
	public static final byte TASK_EXIT_MODE = 0x48;
	public static final byte TASK_CLOSE_DAY = 0x5a;
	public static final byte TASK_OPEN_DAY = -102;
	public static final byte TASK_OPEN_BILL = -110;
	public static final byte TASK_PRINT_LOGO = -115;

	public static final byte TASK_ADD_BILL_PAYMENT = -103;
	public static final byte TASK_CLOSE_BILL = 0x4a;
	public static final byte TASK_VOID_BILL = 0x59;

	public static final byte TASK_PRINT_LINE = 0x4c;
	public static final byte TASK_PRINT_STYLED_LINE = -121;
	public static final byte TASK_PRINT_LAST_BILL = -107;
	public static final byte TASK_PRINT_IMAGE_LINE_ATOL = -114;

	public static final byte TASK_ADD_IMAGE_LINE_KFA = 0x7e;
	public static final byte TASK_PRINT_IMAGE_KFA = 0x7f;
	public static final byte TASK_PRINT_QRCODE = -63;

	public static final byte TASK_CASH_DEPOSIT = 0x49;
	public static final byte TASK_CASH_WITHDRAW = 0x4f;
	public static final byte TASK_CUT_PAPER = 0x75;
	public static final byte TASK_OPEN_ITEM = -22;
	public static final byte TASK_CLOSE_ITEM = -21;
	public static final byte TASK_SET_DATE_TIME = -19;
	public static final byte TASK_WRITE_PROPERTY = -24;
	public static final byte TASK_GET_DEV_TYPE = -91;
	public static final byte TASK_REQUEST_INFO = -92;
	public static final byte TASK_GET_REGISTER = -111;
	public static final byte TASK_RESET_DEVICE = -50;

	/**
	 * All values are in milliseconds. STATUS_TIMEOUT throttles ping's full refresh, TASK_TIMEOUT
	 * bounds the wait for one reply in addTask, PING_INTERVAL is the ping rate set in onCreate,
	 * and READ_TIMEOUT is the port read timeout.
	 */
	public final static int STATUS_TIMEOUT = 10000;
	public final static int TASK_TIMEOUT = 10000;
	public final static int PING_INTERVAL = 500;
	public final static int READ_TIMEOUT = 1000;

	/**
	 * Transaction id counter, shared by every instance because it is static. Task increments it
	 * and wraps it within 1..0xDE, and abortAllTasks resets it to 0.
	 */
	private static int sLastTid = 0;
	/**
	 * Upper limit in pixel rows for printed bitmaps. Taller bitmaps are scaled down to it, and
	 * loaded-image line counts are clamped to it.
	 */
	public int MAX_IMAGE_HEIGHT = 112;
	public long mLastStatusTime = 0;

	private int mDeviceMode = DEV_NO_MODE;
	private int mSessionStatus = SESSION_CLOSED;
	private int mOpenBillType = 0;
	/**
	 * -1 means there is no baseline yet. The first paper counter reading only stores the value;
	 * later readings subtract it to get the consumption.
	 */
	private long mPaperStepCount = -1;
	private long mKfaPaperCmCount = -1;

	/**
	 * Defaults used until readPaperWidth and readFeedCut replace them from the device during
	 * onPortOpened.
	 */
	private int mPaperCharsWidth = 30;
	private int mPaperPixelsWidth = 376;
	private int mFeedCutLength = 60;

	/**
	 * Set by checkNoPrinter. When true, openFiscalBill refuses bills that have no email.
	 */
	private boolean mNoPrinterMode = false;

	private boolean mSetupDoneFlag = false;
	/**
	 * Set after any operation that changes session totals, which makes ping call
	 * getSessionCounters. It is cleared only by the final earnings callback, once the event has
	 * been sent.
	 */
	private boolean mToGetSessionCounters = false;

	/**
	 * The single task awaiting a reply. Task's constructor sets it for NEED_RESULT tasks;
	 * onGotTaskResult and abortAllTasks clear it. It is volatile, so a write is visible to the
	 * wait loop in addTask even when made on another thread.
	 */
	private volatile Task mCurrentTask = null;

	/**
	 * Two bytes that getAddCommand copies into every ADD header, right after the tid.
	 */
	private byte[] mDevicePassword = {0, 0};

	private int mDeviceTypeId = 0;
	private AtolDeviceInfo mDeviceInfo = null;
	private String mDeviceSerialNo = "";
	private String mFiscalStorageNo = "";
	private String mFiscalExpiration = "";

	/**
	 * Empty argument list, so getAddCommand appends no bytes after the command code.
	 */
	protected final static byte[][] TASK_NO_ARGS = new byte[0][];

	private DtoProtocol3 mProtocol = new DtoProtocol3(this);

	/**
	 * Device bill type codes, indexed by the value Fz54.resolveBillType returns. Index 0 is the
	 * fallback for unknown types. Codes 7 and 9 trigger correction properties and are left out of
	 * the session counters.
	 */
	protected final static int[] BILL_TYPE_IDS = {
		1, 2, 4, 5, 7, 9
	};

	@Override
	public void onCreate() {
		super.onCreate();
  	// Sets the ping rate and routes protocol replies to mDtoReplyCallback, which forwards them to
  	// onGotTaskResult.
  	mPingPeriodic.setInterval(PING_INTERVAL);
  	mProtocol.setReplyCallback(mDtoReplyCallback);
	}

	@Override
	protected void onPortOpened() throws IOException {
		// Order matters. The device queue is aborted and any open bill is voided before identity
		// is read. getDeviceInfo sets mDeviceTypeId and mDeviceInfo, which checkNoPrinter and
		// checkOfdLinkType read. checkNoPrinter may clear mPrintCloseDayFlag before initialSetup
		// writes it. getTaxesTable fills the table that findTaxId needs.
		mPort.setReadTimeout(READ_TIMEOUT);
	 	abortAllTasks();
	 	exitMode();
		getDeviceInfo();
		checkNoPrinter();
		checkOfdLinkType();
		checkResetOption();
		initialSetup();
		getTaxesTable();
		requestStatus();
		getSessionCounters();

		// Baselines are dropped on every reconnect, so paper used while disconnected is never
		// subtracted. This readPaperConsume call only records fresh counter values.
		mPaperStepCount = -1;
		mKfaPaperCmCount = -1;
 		readPaperConsume();
	}

	@Override
	protected void ping() {
		try {
			mPort.ensureOpen();
			long now = System.currentTimeMillis();
			// The full refresh runs at most once per STATUS_TIMEOUT after the last successful
			// status reply, although ping itself fires every PING_INTERVAL. A failed status read
			// leaves mLastStatusTime old, so the refresh is retried on the next ping.
			if(now > mLastStatusTime + STATUS_TIMEOUT) {
			  requestStatus();
				checkDayClosing();
				checkZombieBill();
				readPaperConsume();
				if(mToGetSessionCounters) {
					getSessionCounters();
				}
			}
		} catch (Exception e) {
			// Any failure, including an IOException from a task, closes the port. The next ping
			// starts again with ensureOpen.
			mPort.close();
			LOGGER.fine("Ping error: " + e);
		}
	}

	@Override
	public boolean canExecuteCommand(String method) {
		if("printDoc".equals(method)) {
			// Document printing is refused while mDeviceMode says a day close or a report is
			// running. startDayClosing and printLastBillCopy set that mode locally; the next
			// status request replaces it with the device's value.
			if(mDeviceMode == DEV_MODE_CLOSE_DAY || mDeviceMode == DEV_MODE_REPORT) {
				LOGGER.warning("No print while closing day or print report");
				return false;
			}
		}
		return super.canExecuteCommand(method);
	}

	@Override
	public void action(final String name, final List<Object> args) {
		LOGGER.info("Action request: " + name + " " + args);
		// Handles the register-specific actions. IOExceptions are rethrown unchecked so they can
		// pass through the inherited signature, and unknown names go to the superclass.
		if("closeDay".equals(name)) {
			try {
				startDayClosing();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if("openDay".equals(name)) {
			try {
			 	// Registration mode is entered only from no mode, and the day is opened only when
			 	// it is closed. An expired session just logs "already opened".
			 	if(mDeviceMode == DEV_NO_MODE) {
					enterRegistrationMode();
				}
				if(mSessionStatus == SESSION_CLOSED) {
					openDay();
				} else {
					LOGGER.warning("Open day: already opened");
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if("lastBill".equals(name)) {
			try {
				printLastBillCopy();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else if("Reset".equals(name)) {
			try {
				resetDevice();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			super.action(name, args);
		}
	}

	@Override
	protected void resetDevice() throws IOException {
		LOGGER.info("Reset device");
		// NEED_RESULT makes the call wait for the reply. With no callback, an error reply is only
		// logged.
		byte[] args = {0};
		addTask(TASK_RESET_DEVICE, args, Task.NEED_RESULT);
	}

	protected void requestStatus() throws IOException {
		// Three register reads run in sequence, each blocking in addTask. The status reply sets
		// the printer flags and the mode. Register 18 updates the session status and sends an
		// event when it changes. Register 19 replaces mOpenBillType with the device's value, which
		// checkZombieBill then uses.
		TaskCallback statusCallback = new CheckedTaskCallback("status", 3) {
			public void handleResult(Task task, byte[] result) throws Exception {
				mLastStatusTime = System.currentTimeMillis();
				// setPrinterStatus runs before the session register is read, so the session status
				// it records is the value from the previous refresh.
				setPrinterStatus(result);
				mDeviceMode = result[1] & 0x00FF;
			}
		};
		addTask(TASK_REQUEST_STATUS, TASK_NO_ARGS, Task.NEED_RESULT, statusCallback);
		TaskCallback sessionStatusCallback = new CheckedTaskCallback("",9) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// An event is sent only when the state changes, so repeated refreshes in the same
				// state send nothing.
				int newSessionStatus = result[2] & 0x00ff;
				if(newSessionStatus != mSessionStatus) {
					mSessionStatus = newSessionStatus;
					mSessionStatusText = getSessionStatusText();
					sendSessionStatusEvent();
				}
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {18, 0, 0}, Task.NEED_RESULT, sessionStatusCallback);

		TaskCallback openBillCallback = new CheckedTaskCallback("",10) {
			public void handleResult(Task task, byte[] result) throws Exception {
				mOpenBillType = result[3] & 0x00ff;
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {19, 0, 0}, Task.NEED_RESULT, openBillCallback);
	}

	protected void getDeviceInfo() throws IOException {
		// Widths and feed length are read first, then the identity queries. The final device type
		// callback logs all these values and picks mDeviceInfo, so the earlier ones must already
		// be stored when it runs.
		readFeedCut();
		readPaperWidth();

		TaskCallback serialCallback = new CheckedTaskCallback("",9) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// Bytes from index 2 onward are BCD digits, turned into the serial string.
				mDeviceSerialNo = Util.BCDtoString(Arrays.copyOfRange(result, 2, result.length));
			}
		};
		byte[] args1 = {22, 0, 0};
		addTask(TASK_GET_REGISTER, args1, Task.NEED_RESULT, serialCallback);

		TaskCallback storageCallback = new CheckedTaskCallback("",19) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// The storage number is the raw bytes from index 2 up to the next-to-last one,
				// decoded with the platform default charset.
				mFiscalStorageNo = new String(Arrays.copyOfRange(result, 2, result.length - 1));
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {47, 0, 0}, Task.NEED_RESULT, storageCallback);

		TaskCallback expirationCallback = new CheckedTaskCallback("",3) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// The expiration text is three BCD bytes joined by "-", with "20" put before the
				// last one.
				StringBuilder sb = new StringBuilder();
				sb.append(Util.BCDtoString(result[4])).append("-");
				sb.append(Util.BCDtoString(result[5])).append("-20");
				sb.append(Util.BCDtoString(result[6]));
				mFiscalExpiration = sb.toString();
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {54, 0, 0}, Task.NEED_RESULT, expirationCallback);

		TaskCallback deviceTypeCallback = new CheckedTaskCallback("device type", 12) {
				public void handleResult(Task task, byte[] result) throws Exception {
					int error = result[0] & 0x00ff;
					int protocol = result[1] & 0x00ff;
					int devType = result[2] & 0x00ff;
					// Only a reply with zero error, protocol 1 and device type 1 is accepted. Any
					// other reply leaves mDeviceTypeId and mDeviceInfo unchanged and logs the raw
					// bytes.
					if(error == 0 && protocol == 1 && devType == 1) {
						mDeviceTypeId = result[3] & 0x00ff;
						// Version text is BCD bytes 6 and 7 joined by a dot, followed by bytes 8
						// to 10 with no separators.
						String version = ""  + Util.BCDtoString(result[6]) + "." + Util.BCDtoString(result[7]) + ""
								+ Util.BCDtoString(result[8]) + "" + Util.BCDtoString(result[9]) + Util.BCDtoString(result[10]);
						String modelName = "UNKNOWN";
						try {
							// Model name is decoded from byte 11 onward in cp866. If that charset
							// is missing, the name stays "UNKNOWN".
							modelName = new String(Arrays.copyOfRange(result, 11, result.length), "cp866");
						} catch (UnsupportedEncodingException e) {
							//noop
						}
						LOGGER.info("Found: " + mDeviceTypeId + " " + modelName + " " + version
								+ " " + mDeviceSerialNo + " " + mFiscalStorageNo + " " + mFiscalExpiration
								+ "" + mPaperCharsWidth + "" + mPaperPixelsWidth);
						// mDeviceInfo supplies the fonts, cutter presence, motor steps per mm and
						// the expected link type. Every reader of it falls back to a default when
						// it is null.
						mDeviceInfo = AtolDeviceInfo.getDeviceInfo(mDeviceTypeId);
					} else {
						LOGGER.severe("Unsupported device: " + Util.hexBytes(result));
					}
				}
		};
		addTask(TASK_GET_DEV_TYPE, TASK_NO_ARGS, Task.NEED_RESULT, deviceTypeCallback);
	}

	protected int getCharsWidth() {
		return mPaperCharsWidth;
	}

	protected int getPixelsWidth() {
		return mPaperPixelsWidth;
	}

	/**
	 * Aborting first empties the device queue and resets the tid counter before a new document. A
	 * fiscal bill is opened up front only if fiscal items were collected.
	 */
	protected void startDocument() throws Exception {
		abortAllTasks();
		if( ! mFiscalItemsList.isEmpty() ) {
			openFiscalBill();
		}
	}

	protected int printSpannedLine(Spanned line) throws Exception {
		String lineString = line.toString();

		boolean bold = false;
		boolean strike = false;
		float sizeEm = 1.0f;
		Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
		// Span rules: bold stays on once any StyleSpan has the bold bit, the last RelativeSizeSpan
		// wins, any StrikethroughSpan sets strike, and alignment is taken from spans only while it
		// is still ALIGN_NORMAL. Spans are read over the whole line, so a span on part of the text
		// styles all of it.
		Object[] spans = line.getSpans(0, line.length(), Object.class);
		for(int i = 0; i < spans.length; i++) {
			if(spans[i] instanceof StyleSpan) {
				int s = ((StyleSpan) spans[i]).getStyle();
				if (!bold) {
					bold = (s & Typeface.BOLD) != 0;
				}
			} else if(spans[i] instanceof RelativeSizeSpan) {
				sizeEm = ((RelativeSizeSpan) spans[i]).getSizeChange();
			} else if(spans[i] instanceof StrikethroughSpan) {
				strike = true;
			} else if(spans[i] instanceof AlignmentSpan) {
				if(align == Layout.Alignment.ALIGN_NORMAL) {
					align = ((AlignmentSpan) spans[i]).getAlignment();
				}
			}
		}
		return printLineImpl(lineString, bold, strike, sizeEm, align);
	}

	/**
	 * Each wrapped line becomes one styled-line task without NEED_RESULT, so addTask returns right
	 * after sending and nothing is waited for. The method always returns 0.
	 */
	protected int printLineImpl(String lineString, boolean bold, boolean strike, float sizeEm, Layout.Alignment align) throws Exception {
		if(strike) {
			// Strikethrough is imitated by turning spaces into dashes, so "A B" prints as "A-B".
			lineString = lineString.replace(' ', '-');
		}

		int charsWidth = getCharsWidth();

		int fontId = (mDeviceInfo != null) ? mDeviceInfo.normalFont : 0;
		// Above 1.0em the char size is 4 and the width is halved. At 1.3em or more the big font is
		// used too, and at 1.5em or more the size becomes 5. Below 1.0em only the small font is
		// selected. With a 30-char width, 1.5em gives size 5, the big font and 15 chars; 1.2em
		// gives size 4, the normal font and 15 chars.
		int sizeId = 3;
		if(sizeEm > 1.0f) {
			sizeId = 4;
			charsWidth /= 2;
			if(sizeEm >= 1.3f) {
				fontId = (mDeviceInfo != null) ? mDeviceInfo.bigFont : 0;
				if(sizeEm >= 1.5f) {
					sizeId = 5;
				}
			}
		} else if(sizeEm < 1.0f) {
			fontId = (mDeviceInfo != null) ? mDeviceInfo.smallFont : 0;
		}
		// Darkness is 15 for bold and 7 otherwise, sent in the options block.
		int darkness = bold ? 15 : 7;
		int skipSum = 0;

		// One options block is shared by every wrapped line of this call, so the style cannot
		// change within one logical line.
		byte[] optionsBytes = {
				0, //reserved
				1, //lines count
				(byte) fontId, //font number
				(byte) sizeId, //char size
				(byte) 5,
				(byte) darkness,   // bold or normal
				1,  // ST1
				1,  // ST2
				0,  // up down
				0,  // y pos
				0,  // rm
		};

		String[] lines = {lineString};
		// Lines longer than the current width are wrapped by a one-cell TextTable and split at
		// newlines. Shorter lines go out unchanged.
		if(lineString.length() > charsWidth) {
			TextTable table = new TextTable(charsWidth, false, false);
			lines = table.tr().td(null, 1, 0, false).cdata(lineString).format().split("\n");
		}

		for(String line : lines) {
			// Centering and right alignment pad to charsWidth, so the halved width used for large
			// text also halves the alignment field.
			if(align == Layout.Alignment.ALIGN_CENTER) {
				line = Alignment.CENTER.align(line, charsWidth);
			} else if(align == Layout.Alignment.ALIGN_OPPOSITE) {
				line = Alignment.RIGHT.align(line, charsWidth);
			}

			// Text is sent in cp866. Characters it cannot encode become the replacement byte, as
			// String.getBytes does.
			byte[] lineBytes = line.getBytes("cp866");

			byte[][] args = {
				optionsBytes,
				lineBytes,
			};
			addTask(TASK_PRINT_STYLED_LINE, args, Task.IGNORE_ERROR);
		}

		return skipSum;
	}

	protected int printImage(String imgSource, Layout.Alignment align) throws Exception {
		// Alignment codes are 1 left, 2 center and 3 right, used by the QR and loaded-image
		// commands. printImageAtol takes the Layout alignment instead and computes its own
		// padding.
		int alignId = 1;
		if(align == Layout.Alignment.ALIGN_CENTER) {
			alignId = 2;
		} else if(align == Layout.Alignment.ALIGN_OPPOSITE) {
			alignId = 3;
		}

		int maxImageWidth = getPixelsWidth();

		if(imgSource.startsWith("qrcode:")) {
			String code = imgSource.replaceFirst("qrcode:", "");
			// The QR payload is cut to 100 characters before encoding.
			if(code.length() > 100) {
				code = code.substring(0, 100);
			}

			byte[] optionsBytes = {
				(byte) alignId, 4, 1
			};
			byte[] codeBytes = code.getBytes("cp866");
			byte[][] args = {
					optionsBytes,
					codeBytes,
			};
			addTask(TASK_PRINT_QRCODE, args, Task.IGNORE_ERROR);
			return 0;
		}

		if(imgSource.startsWith("barcode:")) {
			String code = imgSource.replaceFirst("barcode:", "");
			// The barcode text is cut to 30 characters.
			if(code.length() > 30) {
				code = code.substring(0, 30);
			}

			// Bitmap width is pixels/9 bytes times 8, so 376 pixels give 41 bytes, a
			// 328-pixel-wide bitmap. repeatLines, 376/5 = 75, is how many times the image row is
			// repeated.
			int bitmapWidthBytes = maxImageWidth / 9;
			int bitmapWidth = bitmapWidthBytes * 8;

			int repeatLines = maxImageWidth / 5;

			try {
				BarcodeBitmap bb = BarcodeBitmap.createBarcode(code, bitmapWidth, 1);

				// The alternative device loads row 0 and prints it repeated; printLoadedImageKFA
				// raises the line count of 0 to 1. Other devices print the bitmap rows with the
				// same repeat count.
				if(mDeviceTypeId == DEV_ID_KAZNACHEJ_FA) {
					addImageLineKFA(bb.bitmap, 0);
					printLoadedImageKFA(alignId, 0, repeatLines);
				} else {
					printImageAtol(bb.bitmap, repeatLines, align);
				}

				// print barcode string
				printLineImpl(bb.code, false, false, 1.0f, align);
			} catch(Throwable t) {
				// Any failure while building or sending the barcode, Errors included, is only
				// logged, and the method still returns 0.
				LOGGER.warning("Create barcode exc: " + t);
			}

			return 0;
		}

		if(imgSource.startsWith("logo:")) {
			String nLogoStr = imgSource.replaceFirst("logo:", "");
			try {
				// Integer.decode also accepts hex such as "0x2" and octal with a leading 0. A
				// number that does not parse is logged and nothing is printed.
				int nLogo = Integer.decode(nLogoStr);
				byte[] args = {
					1,
					(byte) nLogo,
					0, 0
				};
				addTask(TASK_PRINT_LOGO, args, Task.IGNORE_ERROR);
			} catch (NumberFormatException e) {
				LOGGER.warning("Bad logo img url: " + imgSource + " " + e);
			}

			return 0;
		}

		// Any other source is loaded as a bitmap, with the paper pixel width passed as the maximum
		// width. A null bitmap prints nothing.
		Bitmap bitmap = getBitmap(imgSource, maxImageWidth);
		if(bitmap != null) {
			int bitmapHeight = bitmap.getHeight();
			// Tall bitmaps are scaled to MAX_IMAGE_HEIGHT, keeping proportions: 300x224 becomes
			// 150x112.
			if(bitmapHeight > MAX_IMAGE_HEIGHT) {
				int bitmapNewWidth = bitmap.getWidth() * MAX_IMAGE_HEIGHT / bitmapHeight;
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, MAX_IMAGE_HEIGHT, false);
				bitmapHeight = MAX_IMAGE_HEIGHT;
			}

			// The alternative device receives each row as a numbered line and then prints all
			// loaded rows once. Other devices get each row as its own print command.
			if(mDeviceTypeId == DEV_ID_KAZNACHEJ_FA) {
				for(int y = 0; y < bitmapHeight; y++) {
					addImageLineKFA(bitmap, y);
				}
				printLoadedImageKFA(alignId, bitmapHeight, 1);
			} else {
				printImageAtol(bitmap, 1, align);
			}
		}

		return 0;
	}

	protected int endDocument() throws Exception {
		int skipSum = 0;

		// Returns 1 in both branches. Fiscal items are sent only now, after all the text, followed
		// by the bill close. Without items the paper is fed and cut instead.
		if( ! mFiscalItemsList.isEmpty() ) {
			for (FiscalItem fiscalItem : mFiscalItemsList) {
				addFiscalItem(fiscalItem);
			}
			closeFiscalBill();
			skipSum += 1;
		} else {
			ejectPaper();
			skipSum += 1;
		}

		return skipSum;
	}

	protected void ejectPaper() throws Exception {
		printLineImpl("----", false, false, 1.0f, Layout.Alignment.ALIGN_CENTER);

		// One blank line is printed per 11 units of feed-cut length, so the default 60 gives 5
		// lines.
		int addLines = mFeedCutLength / 11;
		for(int i = 0; i < addLines; i++) {
			printLineImpl(" ", false, false, 1.0f, Layout.Alignment.ALIGN_CENTER);
		}

		// The cut is attempted when device info is unknown or reports a cutter. The command waits
		// for its reply but ignores errors.
		if(mDeviceInfo == null || mDeviceInfo.cutter) {
		  // cut
			byte[] cutPaperArgs = {1};
			addTask(TASK_CUT_PAPER, cutPaperArgs, Task.IGNORE_ERROR | Task.NEED_RESULT);
		}
	}

	protected void addImageLineKFA(Bitmap bitmap, int y) throws IOException {
		// Rows above MAX_IMAGE_HEIGHT, and rows that yield no line data, are skipped with a
		// warning.
		if(y > MAX_IMAGE_HEIGHT) {
			LOGGER.warning("Image too high: " + y);
			return;
		}

		byte[] imgLineBytes = getBWBitmapLine(bitmap, y);
		if(imgLineBytes == null) {
			LOGGER.warning("" + y);
			return;
		}

		// Line numbers are 1-based: row y is sent as y+1 in one byte.
		byte[] optionsBytes = {
			(byte) ((y + 1) & 0x00ff),
		};

		byte[][] args = {
				optionsBytes,
				imgLineBytes,
		};
		addTask(TASK_ADD_IMAGE_LINE_KFA, args, Task.IGNORE_ERROR);
	}

	protected void printLoadedImageKFA(int alignId, int nLines, int repeat) throws IOException {
		// The line count is clamped to 1..MAX_IMAGE_HEIGHT and the repeat to 1..255, so each fits
		// in its single byte.
		if(nLines < 1) {
			nLines = 1;
		} else if(nLines > MAX_IMAGE_HEIGHT) {
			nLines = MAX_IMAGE_HEIGHT;
		}
		if(repeat < 1) {
			repeat = 1;
		} else if(repeat > 255) {
			repeat = 255;
		}

		byte[] args = {
			(byte) alignId, (byte) nLines, (byte) repeat
		};
		addTask(TASK_PRINT_IMAGE_KFA, args, Task.IGNORE_ERROR);
	}

	protected void printImageAtol(Bitmap bitmap, int repeat, Layout.Alignment align) throws IOException {
		// The repeat count is clamped to 1..4096 and sent as two bytes, high byte first, like the
		// padding.
		if(repeat < 1) {
			repeat = 1;
		} else if(repeat > 4096) {
			repeat = 4096;
		}

		// Left padding is the free width for right alignment and half of it for centering. With
		// 376 paper pixels and a 200-pixel bitmap that is 176 or 88. A bitmap wider than the paper
		// gets 0.
		int leftPad = 0;
		if(align != Layout.Alignment.ALIGN_NORMAL) {
			leftPad = getPixelsWidth() - bitmap.getWidth();
			if(leftPad < 0) {
				leftPad = 0;
			} else if(align == Layout.Alignment.ALIGN_CENTER) {
				leftPad = leftPad / 2;
			}
		}

		byte repeatLSB = (byte)(repeat & 0x00ff);
		byte repeatMSB = (byte)((repeat >>> 8) & 0x00ff);
		byte leftPadLSB = (byte)(leftPad & 0x00ff);
		byte leftPadMSB = (byte)((leftPad >>> 8) & 0x00ff);

		// The same options block goes with every row.
		byte[] optionsBytes = {
			(byte) 1,
			repeatMSB, repeatLSB,
			leftPadMSB, leftPadLSB,
		};

		int bitmapHeight = bitmap.getHeight();
		for(int y = 0; y < bitmapHeight; y++) {
			byte[] imgLineBytes = getBWBitmapLine(bitmap, y);
			if(imgLineBytes != null) {
				byte[][] args = {
					optionsBytes,
					imgLineBytes,
				};
				addTask(TASK_PRINT_IMAGE_LINE_ATOL, args, Task.IGNORE_ERROR);
			}
		}
	}

	protected void openFiscalBill() throws IOException {
		// A bill needs registration mode and an open day, so both are entered here if missing,
		// each blocking on its reply.
		if(mDeviceMode == DEV_NO_MODE) {
			enterRegistrationMode();
		}
		if(mSessionStatus == SESSION_CLOSED) {
			openDay();
		}

		// Unknown or out-of-range types fall back to BILL_TYPE_IDS[0].
		int billTypeId = Fz54.resolveBillType(mBillType);
		int billType;
		if(billTypeId < 0 || billTypeId >= BILL_TYPE_IDS.length) {
			billType = BILL_TYPE_IDS[0];
			LOGGER.warning("Unknown bill type '" + mBillType + "', using 'income'");
		} else {
			billType = BILL_TYPE_IDS[billTypeId];
		}

		int flags = 0;
		// Flag 4 is set when an email is given; the same flag later decides whether the email
		// property is written.
		if( mBillEmail != null && ! mBillEmail.isEmpty() ) {
			flags = 4;
		}
		// In no-printer mode, a bill without an email is rejected with an IOException before the
		// open command is sent.
		if(mNoPrinterMode && flags != 4) {
			throw new IOException("No email field");
		}

		// Set before sending, so checkZombieBill sees an open bill even if the open reply is lost.
		// The next status refresh overwrites it with the device's value.
		mOpenBillType = billType;

		byte[] args = {
				(byte) flags,
				(byte) billType
		};
		addTask(TASK_OPEN_BILL, args, Task.NEED_RESULT);

		// Properties go in this order: cashier, then email when flagged, then the correction
		// properties for codes 7 and 9.
		writeCashierProperty();
		if(flags == 4) {
			writeEmailProperty();
		}
		if(billType == 7 || billType == 9) {
			writeCorrectionProperties();
		}
	}

	protected void writeCashierProperty() throws IOException {
		// Nothing is written without a cashier name, and the ITN is only written after the name.
		if(mCashierName == null || mCashierName.isEmpty()) {
			return;
		}
		// Truncation changes mCashierName itself, so later callers see the 63-character value.
		if(mCashierName.length() > 63) {
			mCashierName = mCashierName.substring(0, 63);
		}
		byte[] nameBytes = mCashierName.getBytes("cp866");
		byte nameBytesLen = (byte)(nameBytes.length & 0xFF);
		// The property header is two bytes of property number, low byte first, then the value
		// length, low byte first. This is the same layout writeCorrectionProperties builds with
		// putShort for its nested entries.
		byte[] nameArgs = {(byte) 0xFD, 0x03, nameBytesLen, 0};
		byte[][] args1 = {
				nameArgs,
				nameBytes,
		};
		addTask(TASK_WRITE_PROPERTY, args1, Task.IGNORE_ERROR | Task.NEED_RESULT);

		if(mCashierItn == null || mCashierItn.isEmpty()) {
			return;
		}
		// An ITN of any length other than 12 is skipped with a warning, leaving only the name
		// written.
		if(mCashierItn.length() != 12) {
			LOGGER.warning("Itn length must be 12: '" + mCashierItn + "'");
			return;
		}
		byte[] itnBytes = mCashierItn.getBytes("cp866");
		byte itnBytesLen = (byte)(itnBytes.length & 0xFF);
		byte[] itnArgs = {(byte) 0xB3, 0x04, itnBytesLen, 0};
		byte[][] args2 = {
				itnArgs,
				itnBytes,
		};
		addTask(TASK_WRITE_PROPERTY, args2, Task.IGNORE_ERROR);
	}

	protected void writeEmailProperty() throws IOException {
		if(mBillEmail == null || mBillEmail.isEmpty()) {
			return;
		}
		// Emails longer than 63 characters are not truncated but silently left out.
		if(mBillEmail.length() > 63) {
			return;
		}
		byte[] emailBytes = mBillEmail.getBytes("ascii");
		byte emailBytesLen = (byte)(emailBytes.length & 0xFF);
		byte[] emailArgs = {(byte) 0xF0, 0x03, emailBytesLen, 0};
		byte[][] args1 = {
			emailArgs,
			emailBytes,
		};
		addTask(TASK_WRITE_PROPERTY, args1, Task.NEED_RESULT);
	}

	protected void writeCorrectionProperties() throws IOException {
		LOGGER.info("Correction: " + mCorrectionBaseNumber + " " + mCorrectionBaseDate + " " + mCorrectionBaseText);

		// The by-order flag is always written as a one-byte value. The base text, date and number
		// follow only when both the text and the number are non-null.
		byte byOrderByte = (byte)(mCorrectionByOrder ? 1 : 0);
		byte[] args1 = {(byte) 0x95, 0x04, 1, 0, byOrderByte};
		addTask(TASK_WRITE_PROPERTY, args1, Task.NEED_RESULT);

		if(mCorrectionBaseText == null) {
			return;
		}
		// Text is limited to 254 characters and the number to 31; these limits also modify the
		// fields themselves.
		if(mCorrectionBaseText.length() > 254) {
			mCorrectionBaseText = mCorrectionBaseText.substring(0, 254);
		}

		if(mCorrectionBaseNumber == null) {
			return;
		}
		if(mCorrectionBaseNumber.length() > 31) {
			mCorrectionBaseNumber = mCorrectionBaseNumber.substring(0, 31);
		}

		byte[] textBytes = mCorrectionBaseText.getBytes("cp866");
		byte textBytesLen = (byte)(textBytes.length & 0xFF);
		byte[] numberBytes = mCorrectionBaseNumber.getBytes("ascii");
		byte numberBytesLen = (byte)(numberBytes.length & 0xFF);

		// Little-endian buffer of three nested entries, each a two-byte number, a two-byte length
		// and the value. At most that is 4+254 + 4+4 + 4+31 = 301 bytes, within 320.
		ByteBuffer bb = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort((short) 1177).put(textBytesLen).put((byte)0).put(textBytes);
		// The date goes in as seconds (mCorrectionBaseDate divided by 1000) in four bytes.
		bb.putShort((short) 1178).put((byte)4).put((byte)0).putInt((int)(mCorrectionBaseDate / 1000));
		bb.putShort((short) 1179).put(numberBytesLen).put((byte)0).put(numberBytes);

		int berBufferLen = bb.position();
		byte[] corrBytes = Arrays.copyOf(bb.array(), bb.position());
		byte corrBytesLen = (byte)(berBufferLen & 0xFF);
		byte[] corrArgs = {(byte) 0x96, 0x04, corrBytesLen, 0};
		byte[][] args2 = {
				corrArgs,
				corrBytes,
		};
		addTask(TASK_WRITE_PROPERTY, args2, Task.NEED_RESULT);
	}

	protected void addFiscalItem(FiscalItem item) throws IOException {
		long discountAbsValue, totalCents;
		int discountSign, taxId;
		byte[] itemNameBytes;

		LOGGER.info("Add fiscal item: " + item);

		// The item-open command is sent without waiting. The close command below carries all the
		// data and waits for its reply.
		byte[] args1 = {};
		addTask(TASK_OPEN_ITEM, args1, Task.DEFAULT);

		taxId = findTaxId(item.tax);
		// Tax id 0 is sent when the name is not in the table, leaving the tax to the device
		// settings.
		if(taxId == 0) {
			LOGGER.warning("" + item.tax + "' unknown, use device settings");
		}

		int itemType = Fz54.resolveItemType(item.type);
		if(itemType < 0) {
			// Defaults 1 and 4 are used when Fz54 cannot resolve the type names.
			itemType = 1;
			LOGGER.warning("Unknown item type '" + item.type + "', using 'goods'");
		}
		int itemPaymentType = Fz54.resolveItemPayType(item.paymentType);
		if(itemPaymentType < 0) {
			itemPaymentType = 4;
			LOGGER.warning("Unknown item payment type '" + item.paymentType + "', using 'complete'");
		}
		// The sign byte is 1 for zero or negative discounts and 0 for positive ones; the magnitude
		// is sent separately.
		if(item.discount <= 0) {
			discountSign = 1;
		} else {
			discountSign = 0;
		}
		discountAbsValue = Math.abs(item.discount);

		// The buffer is fixed at 41 bytes, which matches the fields if each BCD field takes half
		// its digit count in bytes. An overrun would throw BufferOverflowException.
		byte[] optionsBytes = new byte[41];
		ByteBuffer optionsBuffer = ByteBuffer.wrap(optionsBytes);
		optionsBuffer.put((byte) 10);
		optionsBuffer.put(Util.toBCD(item.price, 14));
		optionsBuffer.put(Util.toBCD(item.count, 10));
		// The total divides count*price by 1000, so a count of 2500 at price 1000 gives 2500.
		totalCents = item.count * item.price / 1000;
		optionsBuffer.put(Util.toBCD(totalCents, 14));
		optionsBuffer.put((byte) taxId);
		optionsBuffer.put(Util.toBCD(0L, 14)); // tax sum
		optionsBuffer.put((byte) 0); // tax is part of sum
		optionsBuffer.put(Util.toBCD(itemType, 2));
		optionsBuffer.put(Util.toBCD(itemPaymentType, 2));
		optionsBuffer.put((byte) discountSign);
		optionsBuffer.put(Util.toBCD(discountAbsValue, 14));
		optionsBuffer.put((byte) 0); // marking_length
		optionsBuffer.put((byte) 0); // marking_string

		String itemName = item.name;
		// Names are cut to 128 characters before cp866 encoding.
		if(itemName.length() > 128) {
			itemName = itemName.substring(0, 128);
		}
		itemNameBytes = itemName.getBytes("cp866");

		byte[][] args2 = {
				optionsBytes,
				itemNameBytes,
		};
		addTask(TASK_CLOSE_ITEM, args2, Task.NEED_RESULT);
	}

	protected void closeFiscalBill() throws IOException {
		LOGGER.info("Bill paid: " + mPaymentType + " " + mPaidSum + " " + mExtraPaymentsList);

		// Pay type codes are Fz54 indexes plus 1. An unresolved type (-1) becomes 0 and falls back
		// to 2.
		int paymentType = Fz54.resolveBillPayType(mPaymentType) + 1;
		if(paymentType < 1) {
			paymentType = 2;
			LOGGER.warning("Unknown payment type '" + mPaymentType + "', using 'card'");
		}

		// Payment records are added only when mPaidSum is positive. Extra payments also need a
		// resolvable type and a positive sum.
		if(mPaidSum > 0) {
			addPaymentInfo(paymentType, mPaidSum);
			for(ExtraPayment ep : mExtraPaymentsList) {
				int extraPaymentType = Fz54.resolveBillPayType(ep.paymentType) + 1;
				long extraPaidSum = ep.paidSum;
				if(extraPaymentType >= 1 && extraPaidSum > 0) {
					addPaymentInfo(extraPaymentType, extraPaidSum);
				} else {
					LOGGER.warning("Bad extra payment: " + ep);
				}
			}
		}

		// Close arguments are a zero byte, the main pay type and a zero BCD sum.
		byte[] args = new byte[3 + 4];
		ByteBuffer argsBuffer = ByteBuffer.wrap(args);
		argsBuffer.put((byte) 0);
		argsBuffer.put((byte) paymentType);
		argsBuffer.put(Util.toBCD(0L, 10));

		addTask(TASK_CLOSE_BILL, args, Task.NEED_RESULT);
		// Clearing mOpenBillType keeps checkZombieBill from voiding the closed bill. The flag
		// makes ping refresh the session totals.
		mOpenBillType = 0;
		mToGetSessionCounters = true;
	}

	protected void addPaymentInfo(int paymentType, long paidSum) throws IOException {
		LOGGER.fine("Add payment: " + paymentType + " " + paidSum);
		// A non-positive type or sum adds nothing.
		if(paymentType <= 0 || paidSum <= 0) {
			return;
		}
		byte[] args = new byte[3 + 4];
		ByteBuffer argsBuffer = ByteBuffer.wrap(args);
		argsBuffer.put((byte) 0);
		argsBuffer.put((byte) paymentType);
		argsBuffer.put(Util.toBCD(paidSum, 10));
		addTask(TASK_ADD_BILL_PAYMENT, args, Task.NEED_RESULT);
	}

	protected void setPrinterStatus(byte[] result) {
		// The hardware status list holds the mode byte, the printer status byte and the previously
		// stored session status.
		List<Integer> hwStatus = new ArrayList<Integer>();
		hwStatus.add(result[1] & 0x0ff);
		hwStatus.add(result[2] & 0x0ff);
		hwStatus.add(mSessionStatus);

		byte printerStatus = result[2];

		// Bit 1 set means offline and bit 0 set means out of paper. Any non-zero byte is reported
		// as a hardware problem.
		mOnlineFlag = (printerStatus & 2) == 0;
		mPaperFlag = (printerStatus & 1) == 0;
		setHardwareStatus(hwStatus, printerStatus != 0);

		// Only the first matching fault is kept, checked in this order, so offline hides every
		// other bit.
		String faultText = "";
		if( ! mOnlineFlag) {
			faultText = "Printer offline";
		} else if( ! mPaperFlag) {
			faultText = "No paper";
		} else if((printerStatus & 4) != 0) {
			faultText = "Printer error";
		} else if((printerStatus & 8) != 0) {
			faultText = "Cutter error";
		} else if((printerStatus & 16) != 0) {
			faultText = "Printer overheat";
		} else if((printerStatus & 32) != 0) {
			faultText = "Paper jam";
		} else if((printerStatus & 64) != 0) {
			faultText = "Presenter error";
		} else if((printerStatus & 128) != 0) {
			faultText = "Paper near end";
		}
		// A warning is logged only when the fault text changes to a new non-empty value.
		// mFaultText is always replaced, including by "" when all bits are clear.
		if( ! faultText.isEmpty() && !faultText.equals(mFaultText)) {
			LOGGER.warning("Fault: " + faultText);
		}
		mFaultText = faultText;
	}

	protected void initialSetup() throws IOException {
		// Runs once per instance, so later reconnects skip both the settings and setDateTime.
		if(mSetupDoneFlag) {
			return;
		}

		// Settings need program mode. Entering the mode waits, the table writes do not, and the
		// exit waits but ignores errors.
		byte[] args1 = {DEV_MODE_PROGRAM, 0, 0, 0, 0x30};
		addTask(TASK_ENTER_MODE, args1, Task.NEED_RESULT);

		byte[] args2 = new byte[1 + 2 + 2];
		args2[0] = 2;
		args2[1] = 0;
		args2[2] = 1;
		args2[3] = 0x62;
		// Two table entries follow flags: mPrintCloseDayFlag selects 1 or 3, and mCheckCashFlag
		// selects 0 or 1.
		args2[4] = (byte) (mPrintCloseDayFlag ? 1 : 3);
		addTask(TASK_SET_TABLE_VALUE, args2, Task.DEFAULT);
		addTask(TASK_SET_TABLE_VALUE, new byte[]{2, 0, 1, 0x63, 1}, Task.DEFAULT);

		byte[] args4 = new byte[1 + 2 + 2];
		args4[0] = 2;
		args4[1] = 0;
		args4[2] = 1;
		args4[3] = 0x73;
		args4[4] = (byte) (mCheckCashFlag ? 0 : 1);
		addTask(TASK_SET_TABLE_VALUE, args4, Task.DEFAULT);
		addTask(TASK_SET_TABLE_VALUE, new byte[]{2, 0, 1, 0x74, 0}, Task.DEFAULT);

		addTask(TASK_SET_TABLE_VALUE, new byte[]{2, 0, 1, 0x70, 1}, Task.DEFAULT);

		addTask(TASK_EXIT_MODE, TASK_NO_ARGS, Task.IGNORE_ERROR | Task.NEED_RESULT);

		setDateTime();

		mSetupDoneFlag = true;
	}

	protected void setDateTime() throws IOException {
		Calendar nowCalendar = Calendar.getInstance();
		// Date and time go out as one BCD byte each, from the host clock: day, 1-based month,
		// two-digit year, hour, minute, second.
		byte[] setDateArgs = {
				Util.toBCD(nowCalendar.get(Calendar.DAY_OF_MONTH), 2)[0],
				Util.toBCD(nowCalendar.get(Calendar.MONTH) + 1, 2)[0],
				Util.toBCD(nowCalendar.get(Calendar.YEAR) % 100, 2)[0],
				Util.toBCD(nowCalendar.get(Calendar.HOUR_OF_DAY), 2)[0],
				Util.toBCD(nowCalendar.get(Calendar.MINUTE), 2)[0],
				Util.toBCD(nowCalendar.get(Calendar.SECOND), 2)[0]
		};
		addTask(TASK_SET_DATE_TIME, setDateArgs, Task.IGNORE_ERROR);
	}

	protected void voidBill() throws IOException {
		// Voiding is sent with IGNORE_ERROR and a callback, so the call waits. Two error codes in
		// byte 1 are ignored quietly; others are only logged.
		TaskCallback voidBillCallback = new CheckedTaskCallback("voidBill", 3) {
			public void handleResult(Task task, byte[] result) throws Exception {
				LOGGER.info("Void bill");
			}
			public void handleError(Task task, byte[] result) throws Exception {
				byte errCode = result[1];
				if(errCode == 0x66 || errCode == -102) {
					return;
				}
				LOGGER.warning("Not void bill: " + Util.hexBytes(result));
			}
		};
		addTask(TASK_VOID_BILL, TASK_NO_ARGS, Task.IGNORE_ERROR | Task.NEED_RESULT, voidBillCallback);
	}

	protected void exitMode() throws IOException {
		// void zombie bill
		voidBill();

		// The exit is sent even if nothing was open, and mDeviceMode becomes DEV_NO_MODE without
		// checking the reply.
		addTask(TASK_EXIT_MODE, TASK_NO_ARGS, Task.IGNORE_ERROR | Task.NEED_RESULT);
		mDeviceMode = DEV_NO_MODE;
	}

	protected void enterRegistrationMode() throws IOException {
		// The mode is set locally after the blocking command, whatever its reply said.
		byte[] enterModeArgs = {DEV_MODE_REGISTER, 0, 0, 0, 0x30};
		addTask(TASK_ENTER_MODE, enterModeArgs, Task.NEED_RESULT);
		mDeviceMode = DEV_MODE_REGISTER;
	}

	protected String getSessionStatusText() {
		// Maps mSessionStatus to the text used in session events; any other number gives
		// "unknown".
		if(mSessionStatus == SESSION_CLOSED) {
			return "closed";
		} else if(mSessionStatus == SESSION_OPENED) {
			return "opened";
		} else if(mSessionStatus == SESSION_EXPIRED) {
			return "expired";
		}
		return "unknown";
	}

	protected void sendSessionStatusEvent() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("status", mSessionStatusText);
		sendEvent("fiscal", "session", parameters);
	}

	protected void printLastBillCopy() throws IOException {
		LOGGER.info("Print last bill copy");
		// Marks report mode locally, so canExecuteCommand blocks document printing until a status
		// refresh reads the real mode.
		mDeviceMode = DEV_MODE_REPORT;
		addTask(TASK_PRINT_LAST_BILL, TASK_NO_ARGS, Task.DEFAULT);
	}

	protected void openDay() throws IOException {
		LOGGER.info("Open day");
		// Aborting first discards pending tasks. The cashier is written before the open command,
		// and the requestStatus call afterwards picks up the new session status and sends its
		// event.
		abortAllTasks();

		writeCashierProperty();

		byte[] args = { 0 };
		addTask(TASK_OPEN_DAY, args, Task.NEED_RESULT);

		requestStatus();
		mToGetSessionCounters = true;
	}

	protected void startDayClosing() throws IOException {
		// Closing is skipped when the session is already closed.
		if(mSessionStatus == SESSION_CLOSED) {
			LOGGER.info("No need to close day");
			return;
		}

		LOGGER.info("Start day closing");
		abortAllTasks();
		exitMode();

		// The mode is set locally before entering it, so document printing is refused for the
		// whole close; checkDayClosing watches this mode to finish up.
		mDeviceMode = DEV_MODE_CLOSE_DAY;
		byte[] enterModeArgs = {DEV_MODE_CLOSE_DAY, 0, 0, 0, 0x30};
		addTask(TASK_ENTER_MODE, enterModeArgs, Task.NEED_RESULT);

		writeCashierProperty();

    // close day
		addTask(TASK_CLOSE_DAY, TASK_NO_ARGS, Task.IGNORE_ERROR | Task.NEED_RESULT);
	}

	protected void checkDayClosing() throws IOException {
		// Uptime is used for the close timestamp, so it does not follow wall-clock changes.
		long now = SystemClock.uptimeMillis();

		// In close-day mode, the close finishes once a status refresh reports the session closed:
		// the time is stored, the mode is left and the counters are refreshed.
		if(mDeviceMode == DEV_MODE_CLOSE_DAY) {
			if(mSessionStatus == SESSION_CLOSED) {
				mCloseDayTStamp = now;
				LOGGER.info("Day closed");
				exitMode(); // exit closing day mode
				mToGetSessionCounters = true;
			}
		} else {
			// Outside close-day mode, an expired session or a true checkToCloseDayByTimer starts
			// startDayClosing. A closed session needs nothing.
			if(mSessionStatus == SESSION_CLOSED) {
				// already closed
			} else if(mSessionStatus == SESSION_EXPIRED) {
				LOGGER.warning("Session more than 24h");
				startDayClosing();
			} else if(checkToCloseDayByTimer()) {
				startDayClosing();
			}
		}
	}

	protected void readPaperConsume() throws IOException {
		if(mDeviceTypeId == DEV_ID_KAZNACHEJ_FA) {
			TaskCallback callback = new CheckedTaskCallback("kfa paper", 6) {
				public void handleResult(Task task, byte[] result) throws Exception {
					// The alternative device counts paper in centimetres, a little-endian int from
					// byte 2, converted to mm by multiplying by 10. Readings of 1200 then 1215
					// give 150 mm.
					int totalConsumeCm = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).getInt(2);
					if(mKfaPaperCmCount >= 0) {
						int consumeMm = (int) ((totalConsumeCm - mKfaPaperCmCount) * 10);
						// A jump above 10000 mm throws. CheckedTaskCallback then closes the port,
						// and the baseline keeps its old value.
						if(consumeMm > 10000) {
							throw new IOException("Read paper error: " + consumeMm);
						}
						if(consumeMm > 0) {
							decreasePaperLength(consumeMm);
						}
					}
					mKfaPaperCmCount = totalConsumeCm;
				}
			};
			addTask(TASK_GET_REGISTER, new byte[] {56, 0, 0}, Task.NEED_RESULT, callback);
		} else {
			TaskCallback callback = new CheckedTaskCallback("atol paper", 6) {
				public void handleResult(Task task, byte[] result) throws Exception {
					// Other devices report motor steps. The mm value is steps divided by stepsMm,
					// or by 1 without device info: 1000 then 1800 steps at 8 per mm gives 100 mm.
					int motorSteps = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).getInt(2);
					int stepsMm = (mDeviceInfo != null) ? mDeviceInfo.stepsMm : 1;
					if(mPaperStepCount >= 0) {
						int consumeMm = (int) ((motorSteps - mPaperStepCount) / stepsMm);
						if(consumeMm > 10000) {
							throw new IOException("Read paper error: " + consumeMm);
						}
						if(consumeMm > 0) {
							decreasePaperLength(consumeMm);
						}
					}
					mPaperStepCount = motorSteps;
				}
			};
			addTask(TASK_GET_REGISTER, new byte[] {55, 0, 0}, Task.NEED_RESULT, callback);
		}
	}

	protected void checkNoPrinter() throws IOException {
		// Reset on every call, so only the current device can turn it on. Devices other than
		// DEV_ID_KAZNACHEJ_FA return without a query.
		mNoPrinterMode = false;
		if(mDeviceTypeId != DEV_ID_KAZNACHEJ_FA) {
			return;
		}
		TaskCallback callback = new CheckedTaskCallback("kfaPrinter", 3) {
			public void handleResult(Task task, byte[] result) throws Exception {
				int printerModel = result[2] & 0x00ff;
				// Printer model 7 turns on no-printer mode and clears mPrintCloseDayFlag.
				if(printerModel == 0x07) {
					mNoPrinterMode = true;
					mPrintCloseDayFlag = false;
					LOGGER.info("KFA: No printer mode");
				} else {
					LOGGER.info("KFA: Printer id " + printerModel);
				}
			}
		};
		byte[] args = {
			2, 0, 1, 0x2D
		};
		addTask(TASK_GET_TABLE_VALUE, args, Task.NEED_RESULT, callback);
	}

	protected void readPaperWidth() throws IOException {
		TaskCallback callback = new CheckedTaskCallback("widths", 9) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// Byte 2 is the BCD character width; bytes 3 and 4 are the BCD pixel width.
				mPaperCharsWidth = (int) Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, 3));
				mPaperPixelsWidth = (int) Util.BCDtoDecimal(Arrays.copyOfRange(result, 3, 5));
			}
		};
		byte[] getPaperArgs = {24, 0, 0};
		addTask(TASK_GET_REGISTER, getPaperArgs, Task.NEED_RESULT, callback);
	}

	protected void readFeedCut() throws IOException {
		TaskCallback callback = new CheckedTaskCallback("",1) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// The feed-cut length is the unsigned byte 2 of the table reply.
				mFeedCutLength = result[2] & 0x00ff;
			}
		};
		addTask(TASK_GET_TABLE_VALUE, new byte[] {2, 0, 1, 0x1C}, Task.NEED_RESULT, callback);
	}

	protected void checkOfdLinkType() throws IOException {
		// The expected value is taken when the task is created. A mismatch is logged as info when
		// nothing is expected and as severe otherwise; nothing is changed.
		int needOfdLink = (mDeviceInfo != null) ? mDeviceInfo.ofdLink : 0;
		TaskCallback callback = new CheckedTaskCallback("",1) {
			public void handleResult(Task task, byte[] result) throws Exception {
				int gotOfdLink = result[2] & 0x00ff;
				if(needOfdLink != gotOfdLink) {
					if(needOfdLink == 0) {
						LOGGER.info("" + gotOfdLink);
					} else {
						LOGGER.severe("" + gotOfdLink + ", need " + needOfdLink);
					}
				}
			}
		};
		addTask(TASK_GET_TABLE_VALUE, new byte[] {2, 0, 1, 0x6E}, Task.NEED_RESULT, callback);
	}

	protected void checkResetOption() throws IOException {
		TaskCallback callback = new CheckedTaskCallback("resetOption", 1) {
			public void handleResult(Task task, byte[] result) throws Exception {
				int optionValue = result[2] & 0x00ff;
				// Only logs when the table value is not 1; resetDevice still sends its command.
				if(optionValue != 1) {
					LOGGER.fine("Reset command disabled");
				}
			}
		};
		addTask(TASK_GET_TABLE_VALUE, new byte[]{2, 0, 1, 0x70}, Task.NEED_RESULT, callback);
	}

	protected void checkZombieBill() throws IOException {
		// Voids a bill the device still holds open, but only while the printer is online and has
		// paper.
		if(mOpenBillType == 0) {
			return;
		}
		if(mOnlineFlag && mPaperFlag) {
			LOGGER.info("Found zombie bill");
			voidBill();
		}
	}

	/**
	 * One row of the device tax table; its index in mTaxArray is the device tax id.
	 */
	protected class Tax {
		public String name = "";
		public int percent = 0;
		public int code = 0;
	}

	/**
	 * Slot 0 stays null; slots 1..MAX_TAX_ID are filled by getTaxesTable.
	 */
	protected final Tax mTaxArray[] = new Tax[ MAX_TAX_ID + 1 ];

	protected int findTaxId(String taxName) {
		// Matching is exact on the trimmed name; null, blank or unknown names give 0. The table
		// must be loaded first, since its slots start out null.
		String s = (taxName != null) ? taxName.trim() : null;
		if(s == null || s.isEmpty()) {
			return 0;
		}
		for(int id = 1; id <= MAX_TAX_ID; id++) {
			if(s.equals(mTaxArray[id].name)) {
				return id;
			}
		}
		return 0;
	}

	/**
	 * Renames old 18% entries to 20% in the local copy only. Nothing is written to the device, so
	 * findTaxId then matches "20%" and "20/120".
	 */
	protected void fixTaxesTable() {
		boolean needFix = false;
		for(int id = 1; id <= MAX_TAX_ID; id++) {
		  if("18%".equals(mTaxArray[id].name)) {
				needFix = true;
				mTaxArray[id].name = "20%";
				mTaxArray[id].percent = 20;
			} else if("18/118".equals(mTaxArray[id].name)) {
				needFix = true;
				mTaxArray[id].name = "20/120";
				mTaxArray[id].percent = 20;
			}
		}
		if(needFix) {
			LOGGER.warning("Fix old 18% tax table to 20%");
		}
	}

	protected void getTaxesTable() throws IOException {
		// 6 rows by 3 fields give 18 blocking reads of table 13, each with the row number high
		// byte first. A failed read leaves that field at its default.
		final StringBuilder sb = new StringBuilder();
		sb.append("Available tax values: ");

		for(int row = 1; row <= MAX_TAX_ID; row++) {
			final int fRow = row;
			final Tax tax = new Tax();
			mTaxArray[fRow] = tax;

			for(int field = 1; field <= 3; field++) {
				final int fField = field;

				TaskCallback callback = new CheckedTaskCallback("" + row + "" + field, 4) {
					public void handleResult(Task task, byte[] result) throws Exception {
						switch(fField) {
							case 1: // name
								// Names are decoded from cp866, with NUL bytes turned into spaces
								// and the result trimmed.
								tax.name = new String(Arrays.copyOfRange(result, 2, result.length), "cp866")
										.replaceAll("\0", " ").trim();
								sb.append(tax.name);
								// The collected names are logged after the last row's name, which
								// relies on the reads finishing in order.
								if(fRow == MAX_TAX_ID) {
									LOGGER.info(sb.toString());
								} else {
									sb.append(" ");
								}
								break;
							case 2: // percent
								// The percent is a BCD value divided by 100, so 2000 gives 20.
								tax.percent = (int) (Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length)) / 100);
								break;
							case 3: // code
								// The code is two bytes, high byte first. The fix runs after the
								// last row's code, when all names are present.
								tax.code = ((result[2] & 0x00ff) << 8) + (result[3] & 0x00ff);
								if(fRow == MAX_TAX_ID) {
									fixTaxesTable();
								}
								break;
						}
					}
				};
				byte rowLSB = (byte)(row & 0x00ff);
				byte rowMSB = (byte)((row >>> 8) & 0x00ff);
				byte[] args = {
					13,
					rowMSB, rowLSB,
					(byte) field,
				};
				addTask(TASK_GET_TABLE_VALUE, args, Task.IGNORE_ERROR | Task.NEED_RESULT, callback);
			}
		}
	}

	protected long getCashboxCents() throws IOException {
		TaskCallback callback = new CheckedTaskCallback("cashbox", 7) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// The BCD register value from byte 2 goes into mCashboxCentValue.
				mCashboxCentValue = Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length));
			}
		};
		byte[] args = {
			10, 0, 0
		};
		addTask(TASK_GET_REGISTER, args, Task.IGNORE_ERROR | Task.NEED_RESULT, callback);
		// Returns the field after the blocking read, so a missed or failed reply returns the
		// previous value.
		return mCashboxCentValue;
	}

	protected void updateCashboxCents(long newValue) throws Exception {
		getCashboxCents();
		// A negative target is treated as 0, and an unchanged value sends nothing.
		if(newValue < 0) {
			newValue = 0;
		}
		long delta = newValue - mCashboxCentValue;
		if(delta == 0) {
			return;
		}
		LOGGER.info("Set cashbox: " + newValue + ", delta: " + delta);
		if(mDeviceMode == DEV_NO_MODE) {
			enterRegistrationMode();
		}
		if(mSessionStatus == SESSION_CLOSED) {
			openDay();
		}
		// A positive delta deposits and a negative one withdraws the absolute amount: with 5000
		// held and a target of 3000, 2000 is withdrawn.
		int taskNo = (delta > 0) ? TASK_CASH_DEPOSIT : TASK_CASH_WITHDRAW;
		byte[] args = new byte[2 + 4];
		ByteBuffer argsBuffer = ByteBuffer.wrap(args);
		argsBuffer.put((byte) 0);
		argsBuffer.put(Util.toBCD(Math.abs(delta), 10));
		addTask(taskNo, args, Task.NEED_RESULT);
		// Reading again stores the new balance, and the flag triggers a session counter refresh.
		getCashboxCents();

		mToGetSessionCounters = true;
	}

	protected Map<String, Object> getOfdStatus() throws IOException {
		// The map is filled by callbacks during the three blocking reads, so on return it holds
		// only the values whose replies arrived.
		final Map<String, Object> ofdStatusMap = new HashMap<String, Object>();
		TaskCallback ofdCallback = new CheckedTaskCallback("ofdStatus", 11) {
			public void handleResult(Task task, byte[] result) throws Exception {
				ofdStatusMap.put("net", result[2] & 0x00ff);
				ofdStatusMap.put("", result[3] & 0x00ff);
				ofdStatusMap.put("", result[4] & 0x00ff);
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {44, 0, 0}, Task.IGNORE_ERROR | Task.NEED_RESULT, ofdCallback);

		TaskCallback fromDateCallback = new CheckedTaskCallback("ofdFromDate", 7) {
			public void handleResult(Task task, byte[] result) throws Exception {
				long value = Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length));
				ofdStatusMap.put("fromDate", value);
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {45, 0, 0}, Task.IGNORE_ERROR | Task.NEED_RESULT, fromDateCallback);

		TaskCallback unsentCallback = new CheckedTaskCallback("ofdUnsent", 5) {
			public void handleResult(Task task, byte[] result) throws Exception {
				long value = Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length));
				ofdStatusMap.put("unsent", value);
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {46, 0, 0}, Task.IGNORE_ERROR | Task.NEED_RESULT, unsentCallback);

		return ofdStatusMap;
	}

	protected void getSessionCounters() throws IOException {
		final Map<String, Object> sessionMap = new HashMap<String, Object>();

		sessionMap.put("status", mSessionStatusText);
		// The OFD status and the cashbox are read first, each running its own blocking tasks
		// before any counter query.
		sessionMap.put("", getOfdStatus());
		sessionMap.put("cashbox", getCashboxCents() / 100f);

		for(final String billType : Fz54.OPEN_BILL_TYPES.keySet()) {
			// Bill type names map to device codes through BILL_TYPE_IDS; codes 9 and 7 are
			// skipped.
			int billTypeCode = BILL_TYPE_IDS[Fz54.OPEN_BILL_TYPES.get(billType)];
			if(billTypeCode == 9 || billTypeCode == 7) {
				continue;
			}

			final Map<String, Number> billTypeMap = new HashMap<String, Number>();

			for(final String payType : Fz54.CLOSE_BILL_PAY_TYPES.keySet()) {
				int payTypeCode = Fz54.CLOSE_BILL_PAY_TYPES.get(payType) + 1;

				// One register 3 read per pay type, with the pay type code being the index plus 1.
				// Amounts are stored divided by 100.
				TaskCallback callback = new CheckedTaskCallback(billType + "." + payType,6) {
					public void handleResult(Task task, byte[] result) throws Exception {
						long value = Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length));
						// A bill type's map is added to sessionMap only when one of its values is
						// positive, so types with all zeros are absent.
						if(value > 0) {
							billTypeMap.put(payType, value / 100f);
							if( ! sessionMap.containsKey(billType) ) {
								sessionMap.put(billType, billTypeMap);
							}
						}
					}
				};
				byte[] args = {
					3, (byte) billTypeCode, (byte) payTypeCode
				};
				addTask(TASK_GET_REGISTER, args, Task.IGNORE_ERROR | Task.NEED_RESULT, callback);
			}

			// Register 6 gives the bill count for the type.
			TaskCallback callback = new CheckedTaskCallback(billType + ".count",2) {
				public void handleResult(Task task, byte[] result) throws Exception {
					long value = Util.BCDtoDecimal(Arrays.copyOfRange(result, 2, result.length));
					if(value > 0) {
						billTypeMap.put("count", (int) value);
						if( ! sessionMap.containsKey(billType) ) {
							sessionMap.put(billType, billTypeMap);
						}
					}
				}
			};
			byte[] args = {
				6, (byte) billTypeCode, 0
			};
			addTask(TASK_GET_REGISTER, args, Task.IGNORE_ERROR | Task.NEED_RESULT, callback);
		}

		// The earnings read is queued last, so its callback sends the event after all other values
		// are collected. If it fails, mToGetSessionCounters stays true and ping retries.
		TaskCallback callback = new CheckedTaskCallback("earnings",7) {
			public void handleResult(Task task, byte[] result) throws Exception {
				// Byte 2 holds the sign, zero meaning positive, and the BCD amount follows from
				// byte 3.
				int sign = (result[2] == 0) ? 1 : -1;
				long value = Util.BCDtoDecimal(Arrays.copyOfRange(result, 3, result.length));
				sessionMap.put("earnings", value * sign / 100f);

				LOGGER.info("Session counters: " + sessionMap);
				sendEvent("fiscal", "sessionCount", sessionMap);
				mToGetSessionCounters = false;
			}
		};
		addTask(TASK_GET_REGISTER, new byte[] {11, 0, 0}, Task.IGNORE_ERROR | Task.NEED_RESULT, callback);
	}

	/**
	 * Forwards protocol replies to onGotTaskResult; replies for unknown ids are only logged.
	 */
	protected DtoProtocol3.ReplyCallback mDtoReplyCallback = new DtoProtocol3.ReplyCallback() {
		@Override
		public void onGotResult(byte tid, byte[] result, boolean errorFlag) throws IOException {
			AtolKKM.this.onGotTaskResult(tid, result, errorFlag);
		}

		@Override
		public void onTaskNotFound(byte tid) throws IOException {
			LOGGER.warning("Drop task not found: " + String.format("", tid));
		}
	};

	public void onGotTaskResult(byte tid, byte[] result, boolean errorFlag) throws IOException {
		// Any reply marks the device active, even one that is then dropped.
		setActive(true);

		Task task = mCurrentTask;
		if(task == null) {
			return;
		}
		// A reply is accepted only for the current task's tid; late replies for older tasks are
		// dropped.
		if(task.tid != tid) {
			LOGGER.warning("Reply to wrong tid: " + String.format("", tid) + " " + task);
			return;
		}

		// The current task is cleared and acknowledged before its callback runs, which ends the
		// wait loop in addTask.
		mCurrentTask = null;
		commitTask(task.tid);

		if(task.callback != null) {
			task.callback.onGotResult(task, result, errorFlag);
		} else {
			if(errorFlag) {
				LOGGER.warning("Error for " + task + " : " + Util.hexBytes(result));
			} else {
				LOGGER.fine("Result for " + task + " : " + Util.hexBytes(result));
			}
		}
	}

	protected void txRxPort(byte[] taskData) throws IOException {
		mProtocol.txRxPort(mPort, taskData);
	}

	/**
	 * Creating the Task registers it as current, and then its ADD frame is sent. Tasks without
	 * NEED_RESULT return at once; the others poll receiveAsyncReply until the reply clears
	 * mCurrentTask or TASK_TIMEOUT passes.
	 */
	protected void addTask(int command, byte[][] args, int flags, TaskCallback callback) throws IOException {
		Task task = new Task(command, args, flags, callback);
		txRxPort(task.getAddCommand());
		if( ! task.needResult() ) {
			return;
		}
		// task need result: wait
		long stopTime = task.tstamp + TASK_TIMEOUT;
		// The loop ends only on a reply or after the deadline, which is measured from the task's
		// creation.
		while(mCurrentTask != null) {
			mProtocol.receiveAsyncReply();
			if(System.currentTimeMillis() > stopTime) {
				break;
			}
		}
		if(mCurrentTask == null) {
			return; // success ok
		}
		// not success answer for task: bad. abort long task
		byte[] request = new byte[] {(byte) DtoProtocol3.REQ, task.tid};
		// On timeout, the device is asked for that tid's result. If that exchange delivers the
		// reply, mCurrentTask is cleared and the task counts as done.
		txRxPort(request);
		if(mCurrentTask == null) {
			return; // success abort
		}
		// With still no reply, everything is aborted, which clears the current task and resets the
		// tid counter. No exception reaches the caller.
		LOGGER.warning("Abort long task: " + mCurrentTask);
		abortAllTasks();
	}

	protected void addTask(int command, byte[][] args, int flags) throws IOException {
		addTask(command, args, flags, null);
	}

	protected void addTask(int command, byte[] args1, int flags, TaskCallback callback) throws IOException {
		byte[][] args = {
				args1,
		};
		addTask(command, args, flags, callback);
	}

	protected void addTask(int command, byte[] args1, int flags) throws IOException {
		addTask(command, args1, flags, null);
	}

	protected void commitTask(byte tid) throws IOException {
		// Acknowledges a received result for the given tid.
		byte[] request = new byte[] {(byte) DtoProtocol3.ACK, tid};
		txRxPort(request);
	}

	protected void abortAllTasks() throws IOException {
		// Clears the local wait state and the tid counter before telling the device to drop its
		// queue.
		mCurrentTask = null;
		sLastTid = 0;
		byte[] request = new byte[] {(byte) DtoProtocol3.ABORT};
		txRxPort(request);
	}

	/**
	 * One queued device command with its arguments, flags, tid and optional callback. Constructing
	 * it changes sLastTid and, for waiting tasks, mCurrentTask.
	 */
	protected class Task {
		public final static int DEFAULT = 0;
		public final static int NEED_RESULT = 01;
		public final static int IGNORE_ERROR = 02;
		public final static int WAIT_ASYNC = 04;

		public final byte action;
		public final byte[][] args;
		public final byte flags;
		public final byte tid;
		public final long tstamp;
		public final TaskCallback callback;

		public Task(int action, byte[][] args, int flags, TaskCallback callback) throws IOException {
			this.action = (byte) (action & 0x0ff);
			this.args = args;
			// A callback forces NEED_RESULT, so callback tasks always block in addTask.
			if(callback != null) {
				flags = flags | NEED_RESULT;
			}
			this.flags = (byte) (flags & 0x0ff);
			this.callback = callback;
			tstamp = System.currentTimeMillis();
			// Ids run 1..0xDE: after 0xDE the counter reaches 0xDF and restarts at 1.
			sLastTid += 1;
			if(sLastTid >= 0xdf) {
				sLastTid = 1;
			}
			tid = (byte) (sLastTid & 0x0ff);
			// Only tasks waiting for a reply become current, so at most one is tracked at a time
			// and a newer one replaces it.
			if(needResult()) {
				mCurrentTask = this;
			}
		}
		public boolean needResult() {
			return NEED_RESULT == (flags & NEED_RESULT);
		}
		public byte[] getAddCommand() {
			int argsSize = 0;
			for(int nArg = 0; nArg < args.length; nArg++) {
				argsSize += args[nArg].length;
			}
			// The frame is the ADD code, flags, tid, two password bytes and the command code,
			// followed by all argument arrays back to back. An empty argument list gives 6 bytes.
			byte[] data = new byte[(1 + 1 + 1 + 1 + 2) + argsSize];
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			buffer.put((byte) DtoProtocol3.ADD);
			buffer.put(flags);
			buffer.put(tid);
			buffer.put(mDevicePassword[0]);
			buffer.put(mDevicePassword[1]);
			buffer.put(action);
			for(int nArg = 0; nArg < args.length; nArg++) {
				buffer.put(args[nArg]);
			}
			return data;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Task(");
			sb.append("").append(Integer.toHexString(tid & 0x00FF));
			sb.append(", action=0x").append(Integer.toHexString(action & 0x00FF));
			sb.append(", flags=").append(flags & 0x00FF);
			sb.append(", data=[");
			for(int nArg = 0; nArg < args.length; nArg++) {
				sb.append(Util.hexBytes(args[nArg]));
			}
			sb.append("])");
			return sb.toString();
		}
	}

	protected interface TaskCallback {
		public void onGotResult(final Task task, final byte[] result, final boolean errorFlag);
	}

	/**
	 * Checks the reply length before handing it to the subclass. A failed check or a handler
	 * exception is logged and closes the port.
	 */
	protected abstract class CheckedTaskCallback implements TaskCallback {
		private final String mName;
		private final int mMinLength;

		public CheckedTaskCallback(String name, int minLength) {
			this.mName = name;
			this.mMinLength = minLength;
		}
		public final void onGotResult(Task task, byte[] result, boolean errorFlag) {
			// Error replies need only 3 bytes; normal replies need the per-callback minimum.
			int minLength = errorFlag ? 3 : mMinLength;
			if(result.length < minLength && (result.length == 0 || result[0] != RESULT_DATA_PREFIX)) {
				LOGGER.severe("" + mName + "' result: " + Util.hexBytes(result));
				mPort.close();
				return;
			}
			try {
				if(errorFlag) {
					handleError(task, result);
				} else {
					handleResult(task, result);
				}
			} catch (Exception e) {
				LOGGER.severe("Handle '" + mName + "" + e);
				mPort.close();
			}
		}

		public abstract void handleResult(final Task task, final byte[] result) throws Exception;

		/**
		 * The default error handling only logs; voidBill overrides it.
		 */
		public void handleError(final Task task, final byte[] result) throws Exception {
			LOGGER.warning("HandleError: " + task + " : " + Util.hexBytes(result));
		}
	}

}
