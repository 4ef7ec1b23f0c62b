package ru.talriria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kkm.KkmStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.talriria.libdevices.Fz54Printer;
import ru.talriria.util.Alignment;
import ru.talriria.util.Config;
import ru.talriria.util.IModule;
import ru.talriria.util.Util;

/** The fiscal module as a client binds it, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class AtolKKMTest {
	private KkmStandIn mDevice;
	private ServiceController<AtolKKM> mService;
	private IModule mModule;
	/**
	 * Filled on the main looper as broadcasts arrive, so every reader idles the looper first. It
	 * is never cleared within a test, so counts index from the test's start.
	 */
	private final List<Intent> mEvents = new ArrayList<Intent>();

	/**
	 * A check that may throw, so lambdas can call the binder methods directly.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits, with Robolectric's clock following the real one, so that the module's pings run. */
	private static void await(Condition condition, long ms) throws Exception {
		// The deadline is in real time; fail throws an AssertionError, which ends the loop.
		long stop = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > stop) {
				fail("timed out");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The params of the newest event of that name, once one has come after the first `after`. */
	private Map<?, ?> event(final String name, final int after) throws Exception {
		// A one-element array lets the lambda store its result.
		final Map<?, ?>[] found = new Map<?, ?>[1];
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for (Intent intent : mEvents) {
				// seen counts matching events in arrival order. With after 1 the first match is
				// skipped, and the second and any later one are stored, the last one winning.
				if (name.equals(intent.getStringExtra("name")) && ++seen > after) {
					found[0] = (Map<?, ?>) intent.getSerializableExtra("params");
				}
			}
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	/**
	 * Counts every delivered event of that name; tests pass this count as after so that event
	 * waits for a newer one.
	 */
	private int events(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		int count = 0;
		for (Intent intent : mEvents) {
			count += name.equals(intent.getStringExtra("name")) ? 1 : 0;
		}
		return count;
	}

	private boolean command(String action, Object... parms) throws Exception {
		// The varargs are copied into an ArrayList for the binder call; the returned boolean is
		// the action's result.
		return mModule.command(action, new ArrayList<Object>(Arrays.asList(parms)));
	}

	private List<String> shownAfter(int from) {
		List<String> lines = mDevice.lines();
		// Returns the lines from index from to the end, a subList of what lines() returned.
		return lines.subList(from, lines.size());
	}

	@Before
	public void start() throws Exception {
		mDevice = new KkmStandIn(0);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(Config.PREFS_NAME, 0).edit()
				.putString("AtolKKM.port", "tcp:127.0.0.1:" + mDevice.getPort()).commit();
		// Registered before the service starts, so events sent while connecting, such as the first
		// sessionCount, are caught.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mEvents.add(intent);
			}
		}, new IntentFilter(Fz54Printer.ACTION_MODULE_EVENT));
		mService = Robolectric.buildService(AtolKKM.class).create();
		mModule = IModule.Stub.asInterface(mService.get().onBind(new Intent()));
		await(() -> Boolean.TRUE.equals(mModule.status().get("online")), 10000);
	}

	@After
	public void stop() throws Exception {
		mService.destroy();
		mDevice.close();
	}

	@Test
	public void startsConnectedAndReportsStatus() throws Exception {
		// The first sessionCount carries the cashbox figure 0 as a float.
		Map<?, ?> counters = event("sessionCount", 0);
		assertEquals(0f, counters.get("cashbox"));
		Map<?, ?> status = mModule.status();
		assertEquals(true, status.get("paper"));
		assertEquals("", status.get("fault"));
		assertEquals(true, status.get("active"));
		assertEquals(Arrays.asList("printer", "fiscal"), mModule.getCategories());
		assertEquals(5, mModule.getActions().size());
	}

	@Test
	public void dayActionsReachTheDevice() throws Exception {
		assertTrue(command("openDay"));
		assertEquals("opened", event("session", 0).get("status"));
		assertTrue(mDevice.lines().contains("DAY OPEN #1"));
		Map<String, Object> bill = new HashMap<String, Object>();
		// Price 1000 and count 1000 come out as 10.00 x 1.000 in the copy below, so prices are in
		// hundredths and counts in thousandths.
		bill.put("items", Arrays.asList(Util.asMap("name", "Tea", "price", "1000", "count", "1000", "tax", "20%")));
		assertTrue(command("printDoc", "Bill", bill));
		// Marks the line count so that only what lastBill prints is checked.
		int from = mDevice.lines().size();
		assertTrue(command("lastBill"));
		assertTrue(shownAfter(from).contains("COPY ITEM Tea 10.00 x 1.000 = 10.00 tax 20%"));
		assertTrue(command("Reset"));
		// Counted before closeDay, so the sessionCount awaited below is the one that closing
		// sends.
		int sessionCounts = events("sessionCount");
		assertTrue(command("closeDay"));
		assertTrue(mDevice.lines().contains("DAY CLOSE #1"));
		// Once the day is closed, printDoc returns false.
		assertFalse(command("printDoc", "While closing"));
		// after 1 skips the opened event and takes the closed one.
		assertEquals("closed", event("session", 1).get("status"));
		assertEquals("closed", mModule.status().get("session"));
		assertFalse(event("sessionCount", sessionCounts).containsKey("income"));
	}

	@Test
	public void cashboxDepositsThenWithdraws() throws Exception {
		// The amount is the cash to end with, in hundredths. From 0, 15000 deposits 150.00. Then
		// 5000 takes 150.00 down to 50.00 by withdrawing 100.00. A string amount works like a
		// number, and the day is opened first.
		assertTrue(command("cashbox", 15000));
		assertTrue(command("cashbox", "5000"));
		assertEquals(Arrays.asList("DAY OPEN #1", "CASH IN 150.00", "CASH OUT 100.00"), mDevice.lines());
	}

	@Test
	public void printsPlainDocument() throws Exception {
		// A 1152x8 image with its left half black. It prints as IMAGE 576x4, halved, with its
		// black half 288x4 = 1152 dots.
		File png = File.createTempFile("logo", ".png");
		BufferedImage image = new BufferedImage(1152, 8, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 1152, 8);
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(0, 0, 576, 8);
		ImageIO.write(image, "png", png);
		String longLine = "A line longer than the paper is wrapped at word boundaries to fit it";
		assertTrue(command("printDoc", "<b>Bold</b><br><big>Big</big><br><small>Small</small><br>"
				+ "<strike>Struck out</strike><br><p style=\"text-align:center\">Centre</p>"
				+ "<p style=\"text-align:end\">Итого</p>" + longLine + "<br>"
				+ "<img src=\"qrcode:https://check.example/1\"><br><img src=\"barcode:4600000000001\"><br>"
				+ "<img src=\"logo:2\"><br><img src=\"" + png + "\">"));
		png.delete();
		// A centred ---- line and three blank centred lines of 48 columns end a plain document
		// before CUT.
		String blank = "PRINT f0 s3: " + Alignment.CENTER.align(" ", 48);
		// Text lines are 48 columns wide. The long line breaks after word at 47 characters,
		// because adding boundaries would pass 48. big raises size s3 to s4, small switches to
		// font f1, and the barcode prints as a 512x115 image followed by its digits.
		assertEquals(Arrays.asList("PRINT f0 s3 bold: Bold", "PRINT f0 s4: Big", "PRINT f1 s3: Small",
				"PRINT f0 s3: Struck-out", "PRINT f0 s3: " + Alignment.CENTER.align("Centre", 48),
				"PRINT f0 s3: " + Alignment.RIGHT.align("Итого", 48),
				"PRINT f0 s3: A line longer than the paper is wrapped at word",
				"PRINT f0 s3: boundaries to fit it", "QR left https://check.example/1",
				"IMAGE 512x115 left 0 dots 24840", "PRINT f0 s3: 4600000000001", "LOGO 2", "IMAGE 576x4 left 0 dots 1152",
				"PRINT f0 s3: " + Alignment.CENTER.align("----", 48), blank, blank, blank, "CUT"), mDevice.lines());
	}

	@Test
	public void printsFiscalBills() throws Exception {
		// Молоко at 4550 x 2000 is 45.50 x 2.000 = 91.00, and with Хлеб at 30.00 the total is the
		// 121.00 paid by card.
		Map<String, Object> bill = new HashMap<String, Object>();
		bill.put("billType", "income");
		bill.put("paymentType", "card");
		bill.put("paidSum", 12100);
		bill.put("cashierName", "Иванова А.");
		bill.put("cashierItn", "123456789012");
		bill.put("items", Arrays.asList(
				Util.asMap("name", "Молоко", "price", "4550", "count", "2000", "tax", "20%", "type", "goods"),
				Util.asMap("name", "Хлеб", "price", "3000", "count", "1000", "tax", "10%", "paymentType", "complete")));
		assertTrue(command("printDoc", "<b>Чек</b>", bill));
		assertEquals(Arrays.asList("DAY OPEN #1", "BILL OPEN income #1", "PROPERTY 1021 Иванова А.",
				"PROPERTY 1203 123456789012", "PRINT f0 s3 bold: Чек",
				"ITEM Молоко 45.50 x 2.000 = 91.00 tax 20%", "ITEM Хлеб 30.00 x 1.000 = 30.00 tax 10%",
				"PAYMENT card 121.00", "TAX 20% 15.16", "TAX 10% 2.72", "BILL CLOSE income #1 total 121.00",
				"CUT"), shownAfter(2));

		int sessionCounts = events("sessionCount");
		// With billType gift the bill still opens as income, and the email makes it electronic,
		// sent as property 1008.
		bill.put("billType", "gift");
		bill.put("email", "buyer@example.com");
		bill.put("paymentType", "cash");
		bill.put("paidSum", 5000);
		// 50.00 cash plus 20.00 card against a 60.00 total leaves 10.00 change.
		bill.put("extraPayments", Arrays.asList(Util.asMap("paymentType", "card", "paidSum", "2000")));
		bill.put("items", Arrays.asList(Util.asMap("name", "Сыр", "price", "6000", "count", "1000", "tax", "БЕЗ НДС")));
		int from = mDevice.lines().size();
		assertTrue(command("printDoc", "", bill));
		assertTrue(shownAfter(from).containsAll(Arrays.asList("BILL OPEN income #2 electronic",
				"PROPERTY 1008 buyer@example.com", "PAYMENT cash 50.00", "PAYMENT card 20.00",
				"BILL CLOSE income #2 total 60.00 change 10.00")));

		// The day's income so far: card 121 + 20 = 141, cash 50 paid minus 10 change = 40, over 2
		// bills.
		Map<?, ?> income = (Map<?, ?>) event("sessionCount", sessionCounts).get("income");
		assertEquals(141f, income.get("card"));
		assertEquals(40f, income.get("cash"));
		assertEquals(2, income.get("count"));
	}

	@Test
	public void reconnectsAfterTheDeviceStopsAnswering() throws Exception {
		mDevice.setAnswering(false);
		await(() -> mDevice.connections() >= 2, 15000);
		// Printer status 32 is reported as the fault Paper jam once answers resume.
		mDevice.setPrinterStatus(32);
		mDevice.setAnswering(true);
		await(() -> "Paper jam".equals(mModule.status().get("fault")), 10000);
	}
}
