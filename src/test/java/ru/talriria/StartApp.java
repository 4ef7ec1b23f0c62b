package ru.talriria;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talriria.api.ApiLoginActivity;
import ru.talriria.util.StaticApplication;

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=StartApp`. The application
 * class from the manifest is created and the login dialog opens; its title and views are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		System.out.println("Application: " + StaticApplication.getContext().getClass().getName());
		ApiLoginActivity login = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
		System.out.println("Login dialog: " + login.getTitle());
		printViews(login.findViewById(android.R.id.content), "  ");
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
