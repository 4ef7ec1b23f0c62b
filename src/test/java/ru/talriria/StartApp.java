package ru.talriria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import kkm.KkmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.talriria.api.ApiLoginActivity;
import ru.talriria.devices.AtolKKM;
import ru.talriria.util.Config;
import ru.talriria.util.IModule;
import ru.talriria.util.StaticApplication;

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=StartApp`. The application
 * class from the manifest is created and the login dialog opens; its title and views are printed.
 * Then the fiscal module starts against the stand-in register on 127.0.0.1, is bound through
 * IModule, and its status is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Application: " + StaticApplication.getContext().getClass().getName());
		ApiLoginActivity login = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
		System.out.println("Login dialog: " + login.getTitle());
		printViews(login.findViewById(android.R.id.content), "  ");

		try (KkmStandIn device = new KkmStandIn(0)) {
			StaticApplication.getContext().getSharedPreferences(Config.PREFS_NAME, 0).edit()
					.putString("AtolKKM.port", "tcp:127.0.0.1:" + device.getPort()).commit();
			ServiceController<AtolKKM> service = Robolectric.buildService(AtolKKM.class).create();
			IModule module = IModule.Stub.asInterface(service.get().onBind(new Intent()));
			// Robolectric's clock follows the real one, so that the module's pings run.
			for (int i = 0; i < 200 && !Boolean.TRUE.equals(module.status().get("online")); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			System.out.println("Fiscal module " + module.getCategories() + " actions " + module.getActions().keySet());
			System.out.println("Fiscal module status: " + module.status());
			service.destroy();
		}
	}

	private static void printViews(View view, String indent) {
		String text = "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			text = " text='" + tv.getText() + "' hint='" + (tv.getHint() == null ? "" : tv.getHint()) + "'";
		}
		String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printViews(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
