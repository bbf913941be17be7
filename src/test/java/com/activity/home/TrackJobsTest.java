/*
 * Tests the track screens against the platform's data for vehicles 2001 and 2002. setUp puts into
 * UserKey the addresses and user that the login would set, and clears the static
 * PathActivity.listNotes that the screens share. PathActivity puts each loaded range's record at
 * index 0, and PlayActivity reads one by its index extra. The helpers chain: path opens
 * PathActivity with its date popup, load clicks a range and waits for the record count, pick sets
 * a custom date, and play goes from a loaded record to PlayActivity. Playback is advanced by
 * idling the main looper on Robolectric's clock.
 */
package com.activity.home;

import static com.activity.home.Jobs.shown;
import static com.activity.home.Jobs.text;
import static com.activity.home.Jobs.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.data.UserKey;
import com.galravio.vmparty.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Track history (PathActivity), playback (PlayActivity) and details (DetailInfoActivity) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

	@Before
	public void setUp() throws Exception {
		Jobs.start();
		// what the invite lookup and the login set
		UserKey.AddressLoginServer = "http://login.example/v1/";
		UserKey.AddressRealServer = "app.vendor.example:4509";
		// A token the platform accepts; one test later swaps it to get pages refused.
		UserKey.JsonUser = new JSONObject().put("Uid", "1001").put("Token", "tk1001x9f3");
		// Cleared so each test's record counts start fresh.
		PathActivity.listNotes = null;
	}

	/** PathActivity for a vehicle, with its date popup open as when its window gets focus. */
	private static PathActivity path(String id, String plate) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PathActivity.class)
				.putExtra("vehicleid", id).putExtra("plate", plate);
		// the window gets focus once shown on a device; Robolectric's setup() leaves that out
		PathActivity path = Robolectric.buildActivity(PathActivity.class, intent).setup().windowFocusChanged(true).get();
		Jobs.until("the date popup", () -> shown(R.id.layout_selectdate_today) != null);
		return path;
	}

	/** Clicks a view that starts a load and waits for the list to hold this many entries; the newest. */
	private static JSONArray load(int id, int entries) throws Exception {
		shown(id).performClick();
		// Waits on the record count rather than the click because pages load in the background;
		// the newest record sits at index 0.
		Jobs.until(entries + " entries", () -> PathActivity.listNotes.size() == entries);
		return new JSONArray(PathActivity.listNotes.get(0).get("path"));
	}

	/** Sets a date of the custom range through its DatePickerDialog, days from today. */
	private static void pick(int id, int days) {
		shown(id).performClick();
		// The click opens a DatePickerDialog; setting a date and pressing the positive button is
		// what the screen receives as a pick.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// An offset from today: -5 is five days ago, -1 yesterday, 0 today.
		day.add(Calendar.DAY_OF_MONTH, days);
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(); // the dialog hands the click on through the main looper
	}

	@Test
	public void historyJoinsPagesRefusesBadRangesAndDeletes() throws Exception {
		PathActivity path = path("2001", "浙A12345");
		// Today's 12 points arrive as three pages (5, 5 and 2) and are joined into one record.
		JSONArray today = load(R.id.layout_selectdate_today, 1); // 12 points, pages of 5
		assertEquals(12, today.length());
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		for (int i = 0; i < today.length(); i++) {
			assertTrue(today.getJSONObject(i).getString("Time").startsWith(day));
			assertEquals("2001", today.getJSONObject(i).getString("Id"));
		}
		Map<String, String> entry = PathActivity.listNotes.get(0);
		// The record's mile is the last RunMile minus the first, which is positive for this track.
		int mile = today.getJSONObject(11).getInt("RunMile") - today.getJSONObject(0).getInt("RunMile");
		assertTrue(mile > 0);
		// from is the date, then a URL-encoded space (%20), then midnight.
		assertEquals("浙A12345 " + day + "%2000:00 " + mile,
				entry.get("plate") + " " + entry.get("from") + " " + entry.get("mile"));

		// Reopens the date popup to choose a custom range.
		path.findViewById(R.id.activity_path_imageview_date).performClick();
		shown(R.id.layout_selectdate_custom).performClick();
		// A start five days back is more than three days before the end of yesterday, so the span
		// toast shows, and sure keeps refusing.
		pick(R.id.window_date_textview_startdate, -5);
		assertEquals("时间跨度不能超过3天", toast());
		shown(R.id.window_date_textview_sure).performClick();
		assertEquals("时间跨度不能超过3天", toast());
		pick(R.id.window_date_textview_startdate, 0); // the end is yesterday 23:59
		// Today's date starts after yesterday 23:59, so start not before end is refused, the popup
		// stays open and no record is added.
		assertEquals("开始时间不能大于或等于结束时间", toast());
		assertNotNull(shown(R.id.window_date_textview_sure));
		assertEquals(1, PathActivity.listNotes.size());
		// Yesterday until yesterday 23:59 is accepted and adds a second record at index 0.
		pick(R.id.window_date_textview_startdate, -1);
		assertEquals(6, load(R.id.window_date_textview_sure, 2).length()); // yesterday: 6 points, 2 pages

		ListView list = path.findViewById(R.id.activity_path_listview_notes);
		// Row 1 is the older record, today's 12 points; after deleting it the survivor is
		// yesterday's six.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout_path_imageview_delete).performClick();
		assertEquals(1, PathActivity.listNotes.size());
		assertEquals(6, new JSONArray(PathActivity.listNotes.get(0).get("path")).length());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aFailedOrRefusedLoadEndsAndTheNextSearchStartsAfresh() throws Exception {
		// A local server on a free port that answers the first request and fails every later one.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", exchange -> { // the first page arrives, the next request fails
			byte[] page = "[{\"Id\":\"2001\",\"RunMile\":1}]".getBytes();
			// Status 200 only for the first request and 500 after that, always with the same
			// one-point body.
			exchange.sendResponseHeaders(requests.getAndIncrement() == 0 ? 200 : 500, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		PathActivity path = path("2001", "浙A12345");
		// Set after the screen opens; the loads are the ones that read it.
		UserKey.AddressLoginServer = "http://localhost:" + server.getAddress().getPort() + "/v1/";
		shown(R.id.layout_selectdate_today).performClick();
		// The failed page ends the load with the failure toast and adds no record.
		Jobs.until("the failure", () -> "获取数据失败".equals(toast()));
		server.stop(0);
		// Back on the usual server, yesterday loads as a single new record of six points, with
		// nothing kept from the failed load.
		UserKey.AddressLoginServer = "http://login.example/v1/";
		path.findViewById(R.id.activity_path_imageview_date).performClick();
		assertEquals(6, load(R.id.layout_selectdate_yestoday, 1).length());

		UserKey.JsonUser.put("Token", "expired"); // every page is refused with an ErrorCode object
		path.findViewById(R.id.activity_path_imageview_date).performClick();
		shown(R.id.layout_selectdate_today).performClick();
		// Refused pages end in the no-track toast, with the loading image hidden and still only
		// one record.
		Jobs.until("the refusal", () -> "没有获取到轨迹信息".equals(toast()));
		assertEquals(View.GONE, path.findViewById(R.id.activity_path_imageview_loading).getVisibility());
		assertEquals(1, PathActivity.listNotes.size());
	}

	@Test
	public void recordsWithoutPointsOpenAndPlayToTheEnd() throws Exception {
		Map<String, String> noPoints = new HashMap<>();
		noPoints.put("plate", "浙A12345");
		noPoints.put("path", "[]");
		// Index 0 is null, index 1 an empty map and index 2 a record with no points; each must
		// still open and play to 100 percent.
		PathActivity.listNotes = new ArrayList<>(Arrays.asList(null, new HashMap<>(), noPoints));
		for (int index = 0; index < 3; index++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("index", index);
			PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
			// Idling runs the queued playback work; with nothing to play it ends at once.
			ShadowLooper.idleMainLooper();
			play.findViewById(R.id.activity_play_imageview_play).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("播放进度:100%", text(play.findViewById(R.id.activity_play_textview_seekbar_progress)));
		}
	}

	/** Today's track of a vehicle, played from PathActivity's list as the play button opens it. */
	private static PlayActivity play(String id, String plate) throws Exception {
		PathActivity path = path(id, plate);
		// Loads today's track so that row 0 holds the record whose play button is clicked.
		load(R.id.layout_selectdate_today, 1);
		ListView list = path.findViewById(R.id.activity_path_listview_notes);
		list.getAdapter().getView(0, null, list).findViewById(R.id.layout_path_imageview_play).performClick();
		Intent intent = shadowOf(path).getNextStartedActivity();
		// The play button passes index 0 as the extra.
		assertEquals(PlayActivity.class.getName() + " 0", intent.getComponent().getClassName() + " " + intent.getIntExtra("index", -1));
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return play;
	}

	@Test
	public void playbackDrawsStepsChangesSpeedPausesAndSwitchesMap() throws Exception {
		// as MonitorActivity fills it from the real-time positions (vehid -> vehtype)
		MonitorActivity.mapType.put("2001", "A5A");
		// With these types, 2001 is drawn as a line and 2002 as separate points, as the overlay
		// counts show.
		MonitorActivity.mapType.put("2002", "A5B");
		PlayActivity line = play("2001", "浙A12345");
		// Three overlays for 2001: start marker, end marker, one line.
		assertEquals(3, overlays(line)); // start and end markers, the line
		// Reset so that the next play creates the only record and index 0 is 2002's track.
		PathActivity.listNotes = null;
		PlayActivity play = play("2002", "浙A23456");
		// 2002 has 12 points: start and end markers plus 10 between.
		assertEquals(12, overlays(play)); // start and end markers, the 10 points between
		JSONArray track = new JSONArray(PathActivity.listNotes.get(0).get("path"));
		assertEquals("浙A23456", text(play.findViewById(R.id.activity_play_textview_title)));
		// Before play, the time label shows a placeholder and speed starts at 2x.
		assertEquals("播放进度:0% 播放速度:2倍 时间:--", labels(play));

		// Each step shows one more point and the percent is truncated: 1 of 12 is 8.33, shown as
		// 8.
		play.findViewById(R.id.activity_play_imageview_play).performClick();
		ShadowLooper.idleMainLooper();
		JSONObject first = track.getJSONObject(0);
		// The first step shows velocity 0 with that point's mile and state.
		assertEquals("播放进度:8% 播放倍数:2倍 时间:" + first.getString("Time"), labels(play));
		assertEquals("速度:0km/h 里程:" + first.getString("RunMile") + "km 状态:" + first.getString("Component"),
				text(play.findViewById(R.id.activity_play_textview_info_velocity)) + " "
						+ text(play.findViewById(R.id.activity_play_textview_info_mile)) + " "
						+ text(play.findViewById(R.id.activity_play_textview_info_state)));
		// One more second at 2x brings the second point: 2 of 12 is 16.67, shown as 16.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("播放进度:16% 播放倍数:2倍 时间:" + track.getJSONObject(1).getString("Time"), labels(play));

		// Slowing drops to 1x, and progress is 3 of 12, which is 25.
		play.findViewById(R.id.activity_play_imageview_slow).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(labels(play), labels(play).startsWith("播放进度:25% 播放倍数:1倍"));
		play.findViewById(R.id.activity_play_imageview_fast).performClick();
		ShadowLooper.idleMainLooper();
		// Two speed-ups go from 1x to 4x, and progress is 5 of 12, which is 41.67, shown as 41.
		play.findViewById(R.id.activity_play_imageview_fast).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(labels(play), labels(play).startsWith("播放进度:41% 播放倍数:4倍"));

		play.findViewById(R.id.activity_play_imageview_play).performClick(); // pause
		// Ten seconds of Robolectric's clock pass while paused and progress stays where it was.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(labels(play), labels(play).startsWith("播放进度:41%"));
		play.findViewById(R.id.activity_play_imageview_play).performClick();
		// Resumed at 4x, ten seconds are enough to reach the last point.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(labels(play), labels(play).startsWith("播放进度:100%"));

		AMap map = ((MapView) play.findViewById(R.id.activity_play_mapview)).getMap();
		assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
		// Each tap switches between the normal and satellite maps and toasts the new type.
		play.findViewById(R.id.activity_play_imageview_maptype).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE + " 正在切换为卫星地图", map.getMapType() + " " + toast());
		play.findViewById(R.id.activity_play_imageview_maptype).performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL + " 正在切换为普通地图", map.getMapType() + " " + toast());
	}

	/** Overlays the screen has put on its map: the SDK numbers a map's markers and lines in order. */
	private static int overlays(PlayActivity play) {
		AMap map = ((MapView) play.findViewById(R.id.activity_play_mapview)).getMap();
		// Adds a probe marker and reads its id; the probe's number minus one is the count before
		// it, so an id of MARKER4 means 3 overlays.
		return Integer.parseInt(map.addMarker(new MarkerOptions()).getId().replace("MARKER", "")) - 1;
	}

	/**
	 * Progress, speed and time labels joined by spaces, for a single comparison.
	 */
	private static String labels(PlayActivity play) {
		return text(play.findViewById(R.id.activity_play_textview_seekbar_progress)) + " "
				+ text(play.findViewById(R.id.activity_play_textview_seekbar_multiple)) + " "
				+ text(play.findViewById(R.id.activity_play_textview_info_time));
	}

	@Test
	public void detailsShowThePlatformsValuesInFourGroups() throws Exception {
		Intent intent = new Intent().putExtra("vehicleid", "2001").putExtra("plate", "浙A12345");
		DetailInfoActivity detail = Robolectric.buildActivity(DetailInfoActivity.class, intent).setup().get();
		// Waits until the plate appears, which shows the details have arrived.
		Jobs.until("the details", () -> text(detail.findViewById(R.id.detail_vehicle_number)).equals("浙A12345"));
		// Four groups in screen order: vehicle, location, state and alarm.
		int[][] groups = {
			{ R.id.detail_vehicle_number, R.id.detail_vehicle_type, R.id.detail_vehicle_terminal,
				R.id.detail_vehicle_name, R.id.detail_termainl_number },
			{ R.id.detail_location_lon, R.id.detail_location_lat, R.id.detail_location_speed,
				R.id.detail_location_direction, R.id.detail_location_mileage, R.id.detail_location_altitude,
				R.id.detail_location_drivingstate },
			{ R.id.detail_state_acc, R.id.detail_state_location, R.id.detail_state_function,
				R.id.detail_state_vehicle, R.id.detail_state_locationtype, R.id.detail_state_vehicleload,
				R.id.detail_state_vehicleoil, R.id.detail_state_vehiclecircuit },
			{ R.id.detail_alarm_info } };
		// Joins each group's texts and closes the group with a bar, so a value shown in the wrong
		// group fails the comparison.
		StringBuilder shown = new StringBuilder();
		for (int[] group : groups) {
			for (int id : group) {
				shown.append(text(detail.findViewById(id))).append(' ');
			}
			shown.append("| ");
		}
		// Longitude and latitude show six decimals, and the alarm group shows the placeholder.
		assertEquals("浙A12345 A5A JT808 冷链一号 13800002001 | 120.165000 30.276400 52km/h 东 18234km 12m 行驶 | "
				+ "开 已定位 营运 在线 GPS 满载 正常 正常 | -- | ", shown.toString());
		// Only the time's format is checked, not its value.
		assertTrue(text(detail.findViewById(R.id.detail_location_time)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
