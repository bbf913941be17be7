package com.activity.home;

import android.os.Environment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import platform.Platform;

/** What the job tests share: the host and the platform stand-in up, waiting, and finding shown views. */
final class Jobs {
	private Jobs() {
	}

	/** The device's part (Host), the stand-in (once per JVM), and an empty mail box. */
	static void start() throws Exception {
		Host.start();
		Platform.start();
		Platform.mail().purgeEmailFromAllMailboxes();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	static void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** A view with this id in any window on screen (activities, popups, dialogs), or null. */
	@SuppressWarnings("unchecked")
	static <T extends View> T shown(int id) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View view = root.findViewById(id);
			if (view != null && view.isShown()) {
				return (T) view;
			}
		}
		return null;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** <external storage>/<package>/name, where the app keeps its downloads and crash logs. */
	static File appDir(String name) {
		return new File(Environment.getExternalStorageDirectory(), "com.galravio.vmparty/" + name);
	}
}
