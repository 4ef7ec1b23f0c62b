/*
 * Base of the fiscal printer services: a client binds to the Service and calls IModule, whose
 * command() hands each request to one HandlerThread and waits for it, so commands and the
 * once-a-second ping never overlap on the device. onCreate reads the settings, builds the port
 * through the subclass and starts the thread and the ping; onDestroy stops them and closes the
 * port on that same thread. A printDoc command first stores the bill in the protected members,
 * then calls the subclass's startDocument, one printSpannedLine or printImage per line of the
 * HTML, and endDocument. The status flags are volatile because status() reads them on the binder
 * side.
 */
package ru.talriria.libdevices;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import ru.talriria.util.Config;
import ru.talriria.util.HTTPLoader;
import ru.talriria.util.IModule;
import ru.talriria.util.Logcat;
import ru.talriria.util.Periodic;
import ru.talriria.util.Util;

/**
 * Fz54Printer class: the base of the fiscal printer modules. It is a Service that a client binds
 * and drives through IModule; commands and pings run one at a time on the module's device thread.
 * Settings, read with Config under the module's class name ("AtolKKM.port"): port, paperLength
 * (mm), closeDayTime (HH:mm), printCloseDay, checkCash.
 */
public abstract class Fz54Printer extends Service {
	public static final String ACTION_MODULE_EVENT = "r.s.api.action.MODULE_EVENT";
	/**
	 * Milliseconds that a caller of command() waits for its task, and that onDestroy waits for the
	 * device thread to end.
	 */
	public static final int COMMAND_TIMEOUT = 120000;

	protected final Logger LOGGER = Logcat.getLogger(this);

	protected IoPort mPort = null;
	protected Periodic mPingPeriodic = null;
	private HandlerThread mDeviceThread = null;
	private Handler mDeviceHandler = null;

	protected volatile boolean mOnlineFlag = false;
	protected volatile boolean mPaperFlag = false;
	protected volatile String mFaultText = "";
	protected volatile String mSessionStatusText = "";
	/**
	 * Replaced as a whole by setHardwareStatus and never changed in place here; status() hands out
	 * a copy.
	 */
	protected volatile List<Integer> mHardwareStatus = new ArrayList<Integer>();
	protected volatile boolean mActiveFlag = false;
	/**
	 * Millimetres of paper left, counted down by decreasePaperLength; -1 means the length is
	 * unknown and is never counted down.
	 */
	protected volatile long mPaperLeftMm = -1;

	protected boolean mPrintCloseDayFlag = true;
	protected boolean mCheckCashFlag = false;
	protected String mCloseDayTime = "";
	protected long mCashboxCentValue = 0;
	protected long mCloseDayTStamp = 0;

	/**
	 * The current bill, rewritten by setFiscalData at the start of each printDoc; null or 0 where
	 * the bill has no such key.
	 */
	protected String mBillType = null;
	protected String mBillEmail = null;
	protected String mCashierName = null;
	protected String mCashierItn = null;
	protected String mPaymentType = null;
	protected long mPaidSum = 0;
	protected List<ExtraPayment> mExtraPaymentsList = new ArrayList<ExtraPayment>();
	protected List<FiscalItem> mFiscalItemsList = new ArrayList<FiscalItem>();
	protected boolean mCorrectionByOrder = false;
	protected String mCorrectionBaseNumber = null;
	protected long mCorrectionBaseDate = 0;
	protected String mCorrectionBaseText = null;

	/** An item of a fiscal bill: price in kopecks, count in thousandths. */
	public static class FiscalItem {
		public String name;
		public long price;
		public long count;
		public String tax;
		public String type;
		public String paymentType;
		public long discount;

		public String toString() {
			return name + " " + price + "x" + count + " " + tax + " " + type + " " + paymentType + " " + discount;
		}
	}

	/** A payment of a bill beside its main one. */
	public static class ExtraPayment {
		public String paymentType;
		public long paidSum;

		public String toString() {
			return paymentType + " " + paidSum;
		}
	}

	protected abstract String defaultPortName();

	protected abstract IoPort createPort(String portName);

	protected abstract void onPortOpened() throws IOException;

	protected abstract void ping();

	protected abstract void resetDevice() throws IOException;

	protected abstract void startDocument() throws Exception;

	protected abstract int printSpannedLine(Spanned line) throws Exception;

	protected abstract int printImage(String imgSource, Layout.Alignment align) throws Exception;

	protected abstract int endDocument() throws Exception;

	protected abstract void updateCashboxCents(long newValue) throws Exception;

	protected String setting(String name, String defVal) {
		// getClass() is the concrete subclass, so each printer module reads its own keys.
		return Config.get(getClass().getSimpleName() + "." + name, defVal);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrintCloseDayFlag = Util.stringToBoolean(setting("printCloseDay", "1"));
		mCheckCashFlag = Util.stringToBoolean(setting("checkCash", "0"));
		mCloseDayTime = setting("closeDayTime", "");
		// -1 is the fallback here, which turns the paper count off.
		mPaperLeftMm = Util.stringToInt(setting("paperLength", ""), -1);
		// The port is only created here; it is opened by ensureOpen when a command runs.
		mPort = createPort(setting("port", defaultPortName()));
		// One thread per module; every device access is posted to its handler, which serialises
		// them.
		mDeviceThread = new HandlerThread(getClass().getSimpleName());
		mDeviceThread.start();
		mDeviceHandler = new Handler(mDeviceThread.getLooper());
		// The first ping comes one second after creation, then one second after each ping ends,
		// always on the device thread.
		mPingPeriodic = new Periodic(mDeviceHandler, 1000, new Runnable() {
			@Override
			public void run() {
				ping();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Drops pending pings and commands not yet started before queueing the close, so the close
		// runs right after the device thread's current task.
		mDeviceHandler.removeCallbacksAndMessages(null);
		mDeviceHandler.post(new Runnable() {
			@Override
			public void run() {
				mPort.close();
			}
		});
		// quitSafely still handles messages already due, so the posted close runs before the
		// looper stops; join waits for that, up to COMMAND_TIMEOUT.
		mDeviceThread.quitSafely();
		try {
			mDeviceThread.join(COMMAND_TIMEOUT);
		} catch (InterruptedException e) {
			//noop
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IModule.Stub mBinder = new IModule.Stub() {
		@Override
		public List getCategories() {
			return new ArrayList<String>(Arrays.asList("printer", "fiscal"));
		}

		@Override
		public Map status() {
			// Each flag is read on its own, so the map is not one atomic snapshot; the hardware
			// list is copied so the caller never holds the module's list.
			Map<String, Object> status = new HashMap<String, Object>();
			status.put("online", mOnlineFlag);
			status.put("paper", mPaperFlag);
			status.put("fault", mFaultText);
			status.put("session", mSessionStatusText);
			status.put("hardware", new ArrayList<Integer>(mHardwareStatus));
			status.put("active", mActiveFlag);
			status.put("paperLeft", mPaperLeftMm);
			return status;
		}

		@Override
		public Map getActions() {
			Map<String, String> actions = new HashMap<String, String>();
			actions.put("openDay", "Open day");
			actions.put("closeDay", "Close day");
			actions.put("lastBill", "Print last bill copy");
			actions.put("Reset", "Reset device");
			actions.put("cashbox", "Set cashbox amount, kopecks");
			return actions;
		}

		@Override
		public boolean command(final String action, final List parms) {
			// The work runs on the device thread so it never overlaps a ping or another command;
			// the calling binder thread blocks until it ends or times out.
			FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				@SuppressWarnings("unchecked")
				public Boolean call() throws Exception {
					if (!canExecuteCommand(action)) {
						return false;
					}
					// Opening after canExecuteCommand means a refused command never connects; an
					// open failure ends as false below.
					mPort.ensureOpen();
					if ("printDoc".equals(action)) {
						printDoc(parms);
					} else {
						action(action, parms);
					}
					return true;
				}
			});
			mDeviceHandler.post(task);
			try {
				// A timeout, an exception from the work or an interrupt all give false; on timeout
				// the task is not cancelled, so it can still run and finish on the device thread
				// afterwards.
				return task.get(COMMAND_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				LOGGER.warning("Command " + action + " failed: " + e);
				return false;
			}
		}
	};

	/**
	 * Runs on the device thread before the port is opened; false skips the command and makes
	 * command() return false. This base accepts every action.
	 */
	public boolean canExecuteCommand(String method) {
		return true;
	}

	/**
	 * Only cashbox is handled: the text of args[0] must be a whole number of kopecks, e.g. 150000
	 * for 1500.00, and a failure is rethrown unchecked so command() returns false. Any other name
	 * is only logged, and command() still returns true.
	 */
	public void action(String name, List<Object> args) {
		if ("cashbox".equals(name)) {
			try {
				updateCashboxCents(Long.parseLong(String.valueOf(args.get(0))));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			LOGGER.warning("Unknown action: " + name);
		}
	}

	/** Sends an event of the module as a broadcast to the kiosk's other parts. */
	protected void sendEvent(String category, String name, Map<String, Object> params) {
		Intent intent = new Intent(ACTION_MODULE_EVENT);
		intent.putExtra("category", category);
		intent.putExtra("name", name);
		// The params are copied into a HashMap, which is Serializable, so they can travel as an
		// intent extra.
		intent.putExtra("params", new HashMap<String, Object>(params));
		sendBroadcast(intent);
	}

	protected void setHardwareStatus(List<Integer> status, boolean fault) {
		// A warning is logged only for a fault whose list differs from the previous one; the list
		// is kept by reference, so the caller must not change it afterwards.
		if (fault && !status.equals(mHardwareStatus)) {
			LOGGER.warning("Hardware status: " + status);
		}
		mHardwareStatus = status;
	}

	protected void setActive(boolean active) {
		mActiveFlag = active;
	}

	protected void decreasePaperLength(int mm) {
		// Clamped at 0: 5 mm left minus 12 gives 0. An unknown length (-1) stays -1.
		if (mPaperLeftMm >= 0) {
			mPaperLeftMm = Math.max(0, mPaperLeftMm - mm);
		}
	}

	/** True once today's close-day time has passed since the day was last closed. */
	protected boolean checkToCloseDayByTimer() {
		String[] hm = mCloseDayTime.split(":");
		// A closeDayTime without exactly one colon, or with non-numeric parts, turns the timer
		// off.
		if (hm.length != 2) {
			return false;
		}
		Calendar closeTime = Calendar.getInstance();
		try {
			closeTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
			closeTime.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
		} catch (NumberFormatException e) {
			return false;
		}
		closeTime.set(Calendar.SECOND, 0);
		closeTime.set(Calendar.MILLISECOND, 0);
		// Example: closeDayTime 23:30 checked at 23:45 today gives 900000 ms; before 23:30 it is
		// negative and the result is false.
		long sinceCloseTime = System.currentTimeMillis() - closeTime.getTimeInMillis();
		if (sinceCloseTime < 0) {
			return false;
		}
		// True if the day was never closed (stamp 0) or the last close, on the
		// SystemClock.uptimeMillis scale, is older than the time since today's close time.
		return mCloseDayTStamp == 0 || SystemClock.uptimeMillis() - mCloseDayTStamp > sinceCloseTime;
	}

	/**
	 * Prints a document: parms holds its HTML and, for a fiscal bill, a Map of the bill. A line
	 * holding an image goes to printImage, the others to printSpannedLine.
	 */
	protected void printDoc(List<Object> parms) throws Exception {
		// The bill is stored before startDocument so the subclass can read it there; without a
		// second parm every bill field becomes null or 0.
		setFiscalData(parms.size() > 1 ? (Map<?, ?>) parms.get(1) : null);
		startDocument();
		// The ImageGetter returns an empty drawable because only each ImageSpan's source string is
		// used, handed on to printImage.
		Spanned doc = Html.fromHtml((String) parms.get(0), Html.FROM_HTML_MODE_COMPACT, new Html.ImageGetter() {
			@Override
			public android.graphics.drawable.Drawable getDrawable(String source) {
				return new ColorDrawable();
			}
		}, null);
		int start = 0;
		// Splits on '\n'; a trailing newline adds no empty line, since start then passes the end,
		// but two newlines in a row send an empty line to printSpannedLine.
		while (start < doc.length()) {
			int end = TextUtils.indexOf(doc, '\n', start);
			if (end < 0) {
				end = doc.length();
			}
			Spanned line = (Spanned) doc.subSequence(start, end);
			ImageSpan[] images = line.getSpans(0, line.length(), ImageSpan.class);
			// A line with images prints only its images and drops its text; every image on the
			// line takes the line's first AlignmentSpan, or ALIGN_NORMAL.
			if (images.length == 0) {
				printSpannedLine(line);
			}
			for (ImageSpan image : images) {
				AlignmentSpan[] aligns = line.getSpans(0, line.length(), AlignmentSpan.class);
				printImage(image.getSource(), aligns.length > 0 ? aligns[0].getAlignment() : Layout.Alignment.ALIGN_NORMAL);
			}
			start = end + 1;
		}
		endDocument();
	}

	/**
	 * Takes the bill: billType, email, cashierName, cashierItn, paymentType, paidSum, extraPayments
	 * (paymentType, paidSum), items (name, price, count, tax, type, paymentType, discount) and
	 * correction (byOrder, number, date as dd.MM.yyyy, text).
	 */
	protected void setFiscalData(Map<?, ?> bill) {
		// New lists are made rather than the old ones cleared, so a list taken earlier keeps the
		// previous bill's entries.
		mFiscalItemsList = new ArrayList<FiscalItem>();
		mExtraPaymentsList = new ArrayList<ExtraPayment>();
		// An empty map is used for a missing bill or correction, so every lookup gives null and
		// the fields become null or 0.
		Map<?, ?> none = new HashMap<String, Object>();
		bill = (bill != null) ? bill : none;
		mBillType = text(bill.get("billType"));
		mBillEmail = text(bill.get("email"));
		mCashierName = text(bill.get("cashierName"));
		mCashierItn = text(bill.get("cashierItn"));
		mPaymentType = text(bill.get("paymentType"));
		// Sums are whole kopecks: paidSum 12050 is 120.50; a value like 120.5 fails Long.parseLong
		// with NumberFormatException, which fails the whole command.
		mPaidSum = number(bill.get("paidSum"));
		if (bill.get("extraPayments") != null) {
			for (Object o : (List<?>) bill.get("extraPayments")) {
				Map<?, ?> m = (Map<?, ?>) o;
				ExtraPayment ep = new ExtraPayment();
				ep.paymentType = text(m.get("paymentType"));
				ep.paidSum = number(m.get("paidSum"));
				mExtraPaymentsList.add(ep);
			}
		}
		if (bill.get("items") != null) {
			for (Object o : (List<?>) bill.get("items")) {
				Map<?, ?> m = (Map<?, ?>) o;
				FiscalItem item = new FiscalItem();
				item.name = text(m.get("name"));
				item.price = number(m.get("price"));
				// count is in thousandths: 1500 is 1.5 units.
				item.count = number(m.get("count"));
				item.tax = text(m.get("tax"));
				item.type = text(m.get("type"));
				item.paymentType = text(m.get("paymentType"));
				item.discount = number(m.get("discount"));
				mFiscalItemsList.add(item);
			}
		}
		Map<?, ?> correction = (bill.get("correction") != null) ? (Map<?, ?>) bill.get("correction") : none;
		mCorrectionByOrder = Util.stringToBoolean(text(correction.get("byOrder")));
		mCorrectionBaseNumber = text(correction.get("number"));
		mCorrectionBaseDate = Util.dateStringToTStamp(text(correction.get("date")), Util.DATE_FORMAT_DMY);
		mCorrectionBaseText = text(correction.get("text"));
	}

	private static String text(Object o) {
		return (o != null) ? o.toString() : null;
	}

	private static long number(Object o) {
		// A missing value gives 0; otherwise the value's text must be a whole number.
		return (o != null) ? Long.parseLong(o.toString()) : 0;
	}

	/** Loads an image from a file or by http(s), scaled down to maxWidth; null when it fails. */
	protected Bitmap getBitmap(String src, int maxWidth) {
		Bitmap bitmap = null;
		try {
			if (src.startsWith("http:") || src.startsWith("https:")) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				HTTPLoader.readToStream(HTTPLoader.makeConnection(src), os);
				bitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
			} else {
				bitmap = BitmapFactory.decodeFile(src.replaceFirst("^file://", ""));
			}
		} catch (IOException e) {
			LOGGER.warning("Load image " + src + ": " + e);
		}
		if (bitmap == null) {
			LOGGER.warning("No image: " + src);
		} else if (bitmap.getWidth() > maxWidth) {
			// Keeps the aspect ratio: 1200x300 with maxWidth 576 gives 576x144; a very wide, short
			// image still gets 1 row. Narrower images are not enlarged.
			int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		}
		return bitmap;
	}

	/** Row y of the bitmap as one bit a pixel, the first pixel in the high bit, dark = 1. */
	protected byte[] getBWBitmapLine(Bitmap bitmap, int y) {
		if (y < 0 || y >= bitmap.getHeight()) {
			return null;
		}
		int width = bitmap.getWidth();
		// Rounded up to whole bytes: width 10 gives 2 bytes, the last 6 bits left 0.
		byte[] line = new byte[(width + 7) / 8];
		for (int x = 0; x < width; x++) {
			int c = bitmap.getPixel(x, y);
			// Integer luma with weights 0.299, 0.587 and 0.114.
			int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			// Pixels with alpha under 128 count as white whatever their colour; pixel x=9 sets bit
			// 0x80>>1 = 0x40 of byte 1.
			if (Color.alpha(c) >= 128 && luminance < 128) {
				line[x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return line;
	}
}
