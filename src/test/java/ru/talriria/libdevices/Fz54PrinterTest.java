package ru.talriria.libdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.talriria.devices.AtolKKM;
import ru.talriria.util.Config;
import ru.talriria.util.StaticApplication;

/** The base's rules on settings; Robolectric's clock stands still, so no ping runs. */
@RunWith(RobolectricTestRunner.class)
public class Fz54PrinterTest {

	private static ServiceController<AtolKKM> create(String closeDayTime, String paperLength) {
		StaticApplication.getContext().getSharedPreferences(Config.PREFS_NAME, 0).edit()
				.putString("AtolKKM.port", "tcp:127.0.0.1:1")
				.putString("AtolKKM.closeDayTime", closeDayTime)
				.putString("AtolKKM.paperLength", paperLength).commit();
		return Robolectric.buildService(AtolKKM.class).create();
	}

	@Test
	public void closeDayTimerAndPaperLeft() {
		// With closeDayTime 00:00 and no close recorded, closing is due; once mCloseDayTStamp is
		// set to now, it is not.
		ServiceController<AtolKKM> controller = create("00:00", "100");
		AtolKKM module = controller.get();
		assertTrue(module.checkToCloseDayByTimer());
		module.mCloseDayTStamp = SystemClock.uptimeMillis();
		assertFalse(module.checkToCloseDayByTimer());
		// 100 - 30 = 70; a further 200 stops at 0 instead of going negative.
		module.decreasePaperLength(30);
		assertEquals(70, module.mPaperLeftMm);
		module.decreasePaperLength(200);
		assertEquals(0, module.mPaperLeftMm);
		controller.destroy();

		// An unparseable time never triggers, and an empty paper length leaves the counter at -1,
		// which decreasing does not change.
		controller = create("noon", "");
		module = controller.get();
		assertFalse(module.checkToCloseDayByTimer());
		module.decreasePaperLength(30);
		assertEquals(-1, module.mPaperLeftMm);
		// ensureOpen on a com1 port created with null throws IOException.
		assertThrows(IOException.class, () -> IoPort.createPort(null, "com1", 2).ensureOpen());
		controller.destroy();
	}
}
