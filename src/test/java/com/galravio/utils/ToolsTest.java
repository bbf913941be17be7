/*
 * Tests Tools helpers under Robolectric: the compass name of an angle string, alarm code names,
 * line splitting, network type names read from a shadowed ConnectivityManager, and a version
 * number built from versionName.
 */
package com.galravio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private final Tools tools = new Tools();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void angleNamesItsSectorAtEachEdge() {
		String[] names = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
		// Each 45-degree sector starts 22 degrees before its centre, rounded up; for example, 东北
		// is centred on 45 and starts at 23.
		int[] firsts = { 0, 23, 68, 113, 158, 203, 248, 293 };
		for (int s = 0; s < 8; s++) {
			// The last degree of each sector is one before the next sector's first; 西北 ends at
			// 337, and from 338 on the angle is 北 again.
			int last = s == 7 ? 337 : firsts[s + 1] - 1;
			assertEquals("first of " + names[s], names[s], tools.getAngleDecribe("" + firsts[s]));
			assertEquals("last of " + names[s], names[s], tools.getAngleDecribe("" + last));
		}
		assertEquals("北", tools.getAngleDecribe("338"));
		assertEquals("北", tools.getAngleDecribe("360"));
		// Angles past 360 still come back as 北.
		assertEquals("beyond 360", "北", tools.getAngleDecribe("361"));
		assertEquals("beyond 360", "北", tools.getAngleDecribe("400"));
	}

	@Test
	public void alarmCodesBecomeTheirNamesInOrder() {
		assertEquals("紧急报警 ", tools.getAlarmInfo("1"));
		// Three codes give three names in the order given, each followed by a space.
		assertEquals("超速报警 车辆被盗 区域超速报警 ", tools.getAlarmInfo("3,22,48"));
	}

	@Test
	public void lengthDivisionGivesAShortLastLineItsOwnRow() {
		// Seven characters in lines of 3 make two full lines, and the leftover "g" gets its own
		// row.
		assertEquals("abc\ndef\ng", tools.lengthDivision(3, "abcdefg"));
	}

	@Test
	public void lengthDivisionAddsNoRowWhenLinesAreFull() {
		// Six characters fill two lines exactly, so no empty row or trailing newline follows.
		assertEquals("abc\ndef", tools.lengthDivision(3, "abcdef"));
	}

	@Test
	public void wifiIsNamedWifi() {
		activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
		assertEquals("WIFI", tools.getNetWorkType(context));
	}

	@Test
	public void mobileSubtypesAreNamedByGeneration() {
		activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		// Mobile subtypes map by generation: EDGE to 2G, HSPA to 3G, LTE to 4G.
		assertEquals("2G", tools.getNetWorkType(context));
		activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals("3G", tools.getNetWorkType(context));
		activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("4G", tools.getNetWorkType(context));
	}

	@Test
	public void noNetworkIsNull() {
		// With no active network the result is null, and the next assert shows a disconnected one
		// is also null.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		assertNull(tools.getNetWorkType(context));
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertNull("a network that is not connected", tools.getNetWorkType(context));
	}

	@Test
	public void versionNameDigitsMakeTheVersionNumber() {
		assertEquals(10, tools.getSoftVersionInt(context)); // versionName "1.0"
	}

	private void activeNetwork(int type, int subtype) {
		// The arguments are detailed state, type, subtype, availability and state; all describe a
		// connected network.
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
