/*
 * Sets the static LogSwitch.log and UserKey.isDeveloping, logs once at every level, and reads back
 * what Robolectric's ShadowLog captured under TAG. The fields capture both statics when the test
 * instance is made, so @After can put them back.
 */
package com.galravio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.galravio.data.UserKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** LogSwitch.log = n lets through the levels below n (verbose 1 ... error 5), while developing. */
@RunWith(RobolectricTestRunner.class)
public class LogSwitchTest {
	private static final String TAG = "LogSwitchTest";
	/**
	 * JUnit makes a new instance for each test, so this holds the value from before the test
	 * changes it.
	 */
	private final int savedLog = LogSwitch.log;
	private final boolean savedDeveloping = UserKey.isDeveloping;

	@After
	public void restore() {
		LogSwitch.log = savedLog;
		UserKey.isDeveloping = savedDeveloping;
	}

	@Test
	public void aMessagePrintsOnlyAboveItsLevel() {
		UserKey.isDeveloping = true;
		// With log at 3, only verbose (1) and debug (2) are below it.
		LogSwitch.log = 3;
		logAtEveryLevel();
		assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG), printed());

		ShadowLog.clear();
		LogSwitch.log = 6;
		logAtEveryLevel();
		// At 6 every level passes, and the exception overload also logs at error, so ERROR appears
		// twice.
		assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), printed());
		// The fourth entry is the warn call: a fixed prefix, the method name with "()", a newline,
		// "-->>", then the text.
		assertEquals("小明说-->m()\n-->>w", ShadowLog.getLogsForTag(TAG).get(3).msg);
	}

	@Test
	public void nothingPrintsOutsideDevelopment() {
		UserKey.isDeveloping = false;
		LogSwitch.log = 6;
		logAtEveryLevel();
		// With isDeveloping false, nothing prints even at the most permissive level.
		assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
	}

	private static void logAtEveryLevel() {
		LogSwitch.v(TAG, "m", "v");
		LogSwitch.d(TAG, "m", "d");
		LogSwitch.i(TAG, "m", "i");
		LogSwitch.w(TAG, "m", "w");
		LogSwitch.e(TAG, "m", "e");
		LogSwitch.e(TAG, "m", new RuntimeException("t"));
	}

	private static List<Integer> printed() {
		List<Integer> list = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			list.add(item.type);
		}
		return list;
	}
}
