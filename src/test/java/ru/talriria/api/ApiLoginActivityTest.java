/*
 * Drives the login activity under Robolectric by filling its login and password fields and
 * clicking the button, then reads what it stored in the ApiService.AuthData preferences. A login
 * with an @ is split into login and domain, and a bare login gets the default domain. Empty or
 * malformed logins leave the earlier values in place. The third test follows the activity's static
 * visibility flag through pause and resume, then closes the activity with its hide broadcast.
 */
package ru.talriria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApiLoginActivityTest {

	/**
	 * Builds a fresh activity up to the resumed state for each entry; the click must be handled
	 * and the activity must finish whether or not the input is stored.
	 */
	private static ApiLoginActivity enter(String login, String password) {
		ApiLoginActivity activity = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login)).setText(login);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		assertTrue(activity.findViewById(R.id.loginButton).performClick());
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static SharedPreferences authData(Context context) {
		// The second test reads this file again after later entries, so values survive between
		// activities within one test.
		return context.getSharedPreferences("ApiService.AuthData", Context.MODE_PRIVATE);
	}

	@Test
	public void storesLoginWithDomainAndOpensTitled() {
		ApiLoginActivity activity = enter("kiosk@shop.example", "secret");
		assertEquals("Talriria Kiosk: API auth data", activity.getTitle().toString());
		SharedPreferences prefs = authData(activity);
		assertEquals("kiosk", prefs.getString("login", null));
		assertEquals("shop.example", prefs.getString("domain", null));
		assertEquals("secret", prefs.getString("password", null));
	}

	@Test
	public void bareLoginTakesDefaultDomainAndBadLoginsStoreNothing() {
		ApiLoginActivity activity = enter("kiosk", "pw1");
		SharedPreferences prefs = authData(activity);
		assertEquals(activity.getString(R.string.default_domain), prefs.getString("domain", null));
		// An empty login and one with a space and ! still finish the activity but overwrite
		// nothing, so kiosk and pw1 remain.
		enter("", "pw2");
		enter("bad login!", "pw3");
		assertEquals("kiosk", prefs.getString("login", null));
		assertEquals("pw1", prefs.getString("password", null));
	}

	@Test
	public void hideBroadcastClosesAndVisibilityFollowsResume() {
		ActivityController<ApiLoginActivity> controller = Robolectric.buildActivity(ApiLoginActivity.class).setup();
		// isVisible is static; it is true once resumed and false once paused.
		assertTrue(ApiLoginActivity.isVisible());
		controller.pause();
		assertFalse(ApiLoginActivity.isVisible());
		controller.resume();
		ApiLoginActivity activity = controller.get();
		activity.sendBroadcast(new Intent(ApiLoginActivity.ACTION_HIDE_LOGIN_DIALOG));
		// The broadcast is delivered on the main looper, so the looper is idled before finishing
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
