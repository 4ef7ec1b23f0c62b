/*
 * Shows a login dialog and saves the typed credentials. On the button, the login is split by
 * LOGIN_REGEX into a name and an optional domain, and these are committed with the password to
 * private preferences before the activity closes. A static flag tracks whether an instance is in
 * the foreground. A receiver registered for the activity's lifetime closes it when the hide
 * broadcast arrives.
 */
package ru.talriria.api;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talriria.util.Logcat;
import ru.talriria.util.StaticApplication;

public class ApiLoginActivity extends Activity {

	public static final Logger LOGGER = Logcat.getLogger("ApiService");

	/**
	 * Group 1 is the name and group 3 the optional domain of letters, digits, underscores, plus,
	 * dot, hyphen or slash. For example, "bob@corp" gives name "bob" and domain "corp". Plain
	 * "bob" leaves group 3 null, and "bob smith" fails to match.
	 */
	public static final Pattern LOGIN_REGEX = Pattern.compile(
			"^(\\w+)(\\@([\\w+\\.\\-\\/]+))?$", Pattern.CASE_INSENSITIVE);
	public static final String ACTION_HIDE_LOGIN_DIALOG = "r.s.api.action.HIDE_LOGIN_DIALOG";

	/**
	 * Static, so it is shared by all instances; it is true only between onResume and onPause.
	 */
	private static boolean sVisible = false;

	private SharedPreferences mPreferences = null;

	private BroadcastReceiver mHideReceiver = new HideReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, 
                "com.aide.ui"); //$NON-NLS-1$
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_login);

		setTitle(getApplicationInfo().loadLabel(getPackageManager())
				+ ": " + getString(R.string.api_auth_data));

		// Touching outside the dialog does not close it, so it ends through the button or the hide
		// broadcast.
		setFinishOnTouchOutside(false);

		// Paired with unregisterReceiver in onDestroy; the receiver lives exactly as long as the
		// activity.
		registerReceiver(mHideReceiver, new IntentFilter(
				ACTION_HIDE_LOGIN_DIALOG));

		mPreferences = getSharedPreferences("ApiService.AuthData",
				MODE_PRIVATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mHideReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		sVisible = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		sVisible = false;
	}

	/**
	 * Stores the entered credentials in the preferences and closes the dialog.
	 */
	public void onEnterLogoPass(View view) {
		String login = ((EditText) findViewById(R.id.login)).getText()
				.toString();
		String password = ((EditText) findViewById(R.id.password)).getText()
				.toString();

		String domain = StaticApplication.getContext().getResources()
				.getString(R.string.default_domain);

		Matcher m = LOGIN_REGEX.matcher(login);
		if (m.matches()) {
			final String name = m.group(1);
			// When no domain was typed, the default_domain resource is kept.
			domain = m.group(3) == null ? domain : m.group(3);
			// Only the login text is logged, never the password.
			LOGGER.info("Change API auth data: " + login);

			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putString("login", name);
			edit.putString("domain", domain);
			edit.putString("password", password);
			// commit writes synchronously, so the values are stored before finish runs.
			edit.commit();

		} else {
			// On a mismatch nothing is saved, yet the dialog still closes below.
			LOGGER.severe("Incorrect API auth data: " + login);
		}
		this.finish();
	}

	/**
	 * Checks if activity is visible.
	 */
	public static boolean isVisible() {
		return sVisible;
	}

	/**
	 * Hides activity on receiving hide broadcast message.
	 */
	class HideReceiver extends BroadcastReceiver {

		/**
		 * Holds the enclosing activity, which onReceive finishes.
		 */
		private final ApiLoginActivity activity;

		HideReceiver() {
			activity = ApiLoginActivity.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}
}
