/*
 * Feeds infoToJson one vehicle record and checks that each field lands under its key. The record
 * has seven star-separated header fields, a key:value position block, and five bracketed lists,
 * which map in order to state, alarm, drivestate, sensor and expand. The alarm string is then
 * passed through getAlarmInfo.
 */
package com.galravio.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoToJsonTest {

	@Test
	public void groupsKeepTheirOwnKeysAlarmApartFromSensor() {
		String info = "2004*浙A45678*A5A*JT808*12*二车队*0200*[lon:120.210700,lat:30.231800,speed:95,angle:200,"
				+ "mileage:27777,highage:10,gpstime:2024-05-06 12:30:05],[1,1,1],[1,3],[行驶],[7],[13800002004]";
		JSONObject json = new Tools().infoToJson(info);
		assertEquals("2004|浙A45678|A5A|JT808|12|二车队|0200", String.join("|", json.optString("vehid"),
				json.optString("plate"), json.optString("vehtype"), json.optString("tertype"),
				json.optString("groupid"), json.optString("groupname"), json.optString("msgid")));
		assertEquals("120.210700|30.231800|95|200|27777|10|2024-05-06 12:30:05", String.join("|",
				json.optString("lon"), json.optString("lat"), json.optString("speed"), json.optString("angle"),
				json.optString("mileage"), json.optString("highage"), json.optString("gpstime")));
		assertEquals("1,1,1", json.optString("state"));
		// Alarm and sensor are both bare lists; these asserts show each group keeps its own place
		// rather than being merged with a neighbour.
		assertEquals("1,3", json.optString("alarm"));
		assertEquals("行驶", json.optString("drivestate"));
		assertEquals("7", json.optString("sensor"));
		assertEquals("13800002004", json.optString("expand"));
		// Codes 1 and 3 become their names in order, each followed by a space.
		assertEquals("紧急报警 超速报警 ", new Tools().getAlarmInfo(json.optString("alarm")));
	}
}
