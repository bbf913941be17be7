package com.activity.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app as the device would (external storage mounted, the manifest's provider created,
 * the launcher intent sent to HomeActivity) and prints what the screen shows. Run it with
 * {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		HomeActivity home = startHome();
		System.out.println("== " + home.getClass().getSimpleName() + " ==");
		print(home.getWindow().getDecorView(), "");
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		System.out.println("next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
	}

	/** The host's part of a start: storage, provider, launcher intent. */
	static HomeActivity startHome() {
		Host.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view.getId() != View.NO_ID || text.length() > 0 || view.getClass().getName().startsWith("com.galravio")) {
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
