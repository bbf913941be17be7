/*
 * Tests MonitorActivity with the vehicles the platform serves for the test account. Most tests
 * reach it through fromLogin, which fills LoginActivity, takes the intent it starts, builds
 * MonitorActivity from it and waits for six rows. rows reads the adapter's items, so assertions
 * compare ids rather than rendered text. setUp clears the static mapType and UserKey.JsonUser,
 * which would otherwise carry over from earlier tests. The last two tests skip the login screen:
 * one passes a stored user in the intent, the other drives LoginService and DataService directly.
 */
package com.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.data.QueryData;
import com.galravio.data.UserKey;
import com.galravio.service.DataService;
import com.galravio.service.LoginService;
import com.galravio.vmparty.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import platform.Platform;

/** MonitorActivity against the platform stand-in: sign-in, lists, groups, real time, a chosen vehicle. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {

	@Before
	public void setUp() throws Exception {
		Jobs.start();
		// Static map from vehicle id to type, filled from real-time data; cleared so the size
		// waits below count only this test's entries.
		MonitorActivity.mapType.clear();
		UserKey.JsonUser = null;
	}

	/** Logs in through LoginActivity and opens the MonitorActivity it starts, with its vehicles listed. */
	private MonitorActivity fromLogin() throws Exception {
		// Fills invite, account and password, then submits as a user would.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.activity_login_edittext_invite)).setText("TEST01");
		((TextView) login.findViewById(R.id.activity_login_edittext_account)).setText("tester");
		((TextView) login.findViewById(R.id.activity_login_edittext_password)).setText("123456");
		login.findViewById(R.id.activity_login_layout_login).performClick();
		// peek leaves the intent in place for the get that follows.
		Jobs.until("monitor", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
		// Coming from the form, the loginData extra is empty; a stored user's JSON goes there
		// instead, as storedUserSignsInThroughLoginService shows.
		assertEquals("", next.getStringExtra("loginData"));
		MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, next).setup().get();
		// The list fills only after data arrives, so the helper waits for all six vehicles.
		Jobs.until("monitor", () -> rows(monitor).size() == 6);
		return monitor;
	}

	private static ListView list(MonitorActivity monitor) {
		return monitor.findViewById(R.id.window_vehicle_listview);
	}

	/** Each row's vehicle id ("A") or group id ("VehGroupID"). */
	private static List<String> rows(MonitorActivity monitor) {
		List<String> ids = new ArrayList<>();
		ListView list = list(monitor);
		// Checks the adapter on every pass because it is null until the first data arrives, which
		// gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			JSONObject row = (JSONObject) list.getAdapter().getItem(i);
			// Group rows carry VehGroupID and no A; the g prefix keeps them apart from vehicle
			// ids, so group 11 reads g11.
			ids.add(row.has("A") ? row.optString("A") : "g" + row.optString("VehGroupID"));
		}
		return ids;
	}

	/** Renders and clicks the row at this position. */
	private static TextView click(MonitorActivity monitor, int position) {
		ListView list = list(monitor);
		// Renders a fresh row view from the adapter and clicks it, returning that row's state
		// label.
		View row = ((BaseAdapter) list.getAdapter()).getView(position, null, list);
		row.performClick();
		return row.findViewById(R.id.layout_vehicle_textview_state);
	}

	private static void tap(MonitorActivity monitor, int id) {
		monitor.findViewById(id).performClick();
	}

	@Test
	public void fromLoginListsVehiclesAndTabsFilterThem() throws Exception {
		MonitorActivity monitor = fromLogin();
		// Online keeps 2001, 2002, 2004 and 2005, offline keeps 2003 and 2006, and alarm keeps
		// 2004 and 2006, so 2006 is both offline and alarmed.
		assertEquals(List.of("2001", "2002", "2003", "2004", "2005", "2006"), rows(monitor));
		tap(monitor, R.id.window_vehicle_textview_tab_online);
		assertEquals(List.of("2001", "2002", "2004", "2005"), rows(monitor));
		tap(monitor, R.id.window_vehicle_textview_tab_offline);
		assertEquals(List.of("2003", "2006"), rows(monitor));
		tap(monitor, R.id.window_vehicle_textview_tab_alarm);
		assertEquals(List.of("2004", "2006"), rows(monitor));
		// typeid 3: the offline vehicle shows its alarm rather than its offline time
		assertEquals("终端主电源掉电", click(monitor, 1).getText().toString());
	}

	@Test
	public void groupOpensWithItsVehiclesAndCloses() throws Exception {
		MonitorActivity monitor = fromLogin();
		// Waits for the real-time types as well before opening the group tab.
		Jobs.until("monitor", () -> MonitorActivity.mapType.size() == 6);
		tap(monitor, R.id.window_vehicle_textview_tab_group);
		Jobs.until("monitor", () -> rows(monitor).size() == 2);
		// Two groups, both closed.
		assertEquals(List.of("g11", "g12"), rows(monitor));
		// Clicking group 12 opens it, with its three vehicles after it.
		click(monitor, 1);
		assertEquals(List.of("g11", "g12", "2004", "2005", "2006"), rows(monitor));
		// Opening group 11 inserts its three vehicles right after it, and the already open group
		// 12 stays open.
		click(monitor, 0);
		assertEquals(List.of("g11", "2001", "2002", "2003", "g12", "2004", "2005", "2006"), rows(monitor));
		// A second click closes only group 11.
		click(monitor, 0);
		assertEquals(List.of("g11", "g12", "2004", "2005", "2006"), rows(monitor));
	}

	@Test
	public void realTimeDataPlacesMarkersAndFillsMapType() throws Exception {
		MonitorActivity monitor = fromLogin();
		// One marker per vehicle, keyed by vehicle id; the title is the plate and the position
		// comes from the real-time data.
		Jobs.until("monitor", () -> monitor.mapMarker.size() == 6);
		assertEquals("A5B", MonitorActivity.mapType.get("2002"));
		assertEquals("A5A", MonitorActivity.mapType.get("2001"));
		assertEquals(30.2764, monitor.mapMarker.get("2001").getPosition().latitude, 1e-6);
		assertEquals(120.2107, monitor.mapMarker.get("2004").getPosition().longitude, 1e-6);
		assertEquals("浙A12345", monitor.mapMarker.get("2001").getTitle());
	}

	@Test
	public void chosenVehicleIsStoredShownAndOpensItsScreens() throws Exception {
		MonitorActivity monitor = fromLogin();
		Jobs.until("monitor", () -> MonitorActivity.mapType.size() == 6);
		// Clicking the first vehicle saves its position as the LastPostion row of User and fills
		// the info panel.
		click(monitor, 0);
		JSONObject last = new JSONObject(new QueryData(monitor).selectLast("User", "LastPostion"));
		assertEquals(30.2764, last.getDouble("Lat"), 1e-6);
		assertEquals(120.165, last.getDouble("Lon"), 1e-6);
		String info = ((TextView) monitor.findViewById(R.id.layout_marker_textview_info)).getText().toString();
		assertTrue(info, info.contains("浙A12345") && info.contains("52km/h") && info.contains("方向:东"));
		// The detail and path buttons pass the chosen vehicle's id and plate; street view instead
		// gets latitude and longitude as strings, plus the plate.
		tap(monitor, R.id.layout_marker_textview_detail);
		Intent detail = shadowOf(monitor).getNextStartedActivity();
		assertEquals(DetailInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2001", detail.getStringExtra("vehicleid"));
		assertEquals("浙A12345", detail.getStringExtra("plate"));
		tap(monitor, R.id.layout_marker_textview_path);
		Intent path = shadowOf(monitor).getNextStartedActivity();
		assertEquals(PathActivity.class.getName(), path.getComponent().getClassName());
		assertEquals("2001", path.getStringExtra("vehicleid"));
		assertEquals("浙A12345", path.getStringExtra("plate"));
		tap(monitor, R.id.layout_marker_textview_street);
		Intent street = shadowOf(monitor).getNextStartedActivity();
		assertEquals(StreetActivity.class.getName(), street.getComponent().getClassName());
		assertEquals(30.2764, Double.parseDouble(street.getStringExtra("lat")), 1e-6);
		assertEquals(120.165, Double.parseDouble(street.getStringExtra("lon")), 1e-6);
		assertEquals("浙A12345", street.getStringExtra("plate"));
		// the alarm vehicle's info names its alarm
		tap(monitor, R.id.activity_monitor_textview_list);
		// In the full list row 3 is 2004, one of the alarmed vehicles, so its info names the
		// alarm.
		click(monitor, 3);
		info = ((TextView) monitor.findViewById(R.id.layout_marker_textview_info)).getText().toString();
		assertTrue(info, info.contains("浙A45678") && info.contains("报警:超速报警"));
	}

	@Test
	public void storedUserSignsInThroughLoginService() throws Exception {
		// Unreachable addresses, so the assertions below prove that the stored user's web and
		// center values replaced them.
		UserKey.AddressLoginServer = "http://nowhere.invalid/";
		UserKey.AddressRealServer = "nowhere.invalid:1";
		String stored = new JSONObject().put("account", "tester").put("pwd", "123456").put("invite", "TEST01")
				.put("web", "http://login.example/v1/").put("center", "app.vendor.example:4509").put("state", "yes")
				.toString();
		Intent intent = new Intent().putExtra("loginData", stored);
		MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
		// The addresses are taken from the extra during setup, before any answer arrives.
		assertEquals("http://login.example/v1/", UserKey.AddressLoginServer);
		assertEquals("app.vendor.example:4509", UserKey.AddressRealServer);
		Jobs.until("monitor", () -> rows(monitor).size() == 6);
		assertEquals("1001", UserKey.JsonUser.getString("Uid"));
		Jobs.until("monitor", () -> MonitorActivity.mapType.size() == 6);
	}

	@Test
	public void loginServiceTakesANewListenerAndDataServiceClosesItsConnection() throws Exception {
		// Only account, password and web, which is enough for LoginService to sign in.
		String stored = new JSONObject().put("account", "tester").put("pwd", "123456")
				.put("web", "http://login.example/v1/").toString();
		List<String> results = new ArrayList<>();
		LoginService login = Robolectric.setupService(LoginService.class);
		// Registering a second time must not stop the sign-in; the results only need to hold the
		// success answer once.
		login.setRespondListener(results::add, stored);
		login.setRespondListener(results::add, stored); // as a second screen binding it would
		Jobs.until("sign-in", () -> results.contains("loginSuccess"));
		login.onDestroy();

		UserKey.AddressRealServer = "app.vendor.example:4509";
		// Counts the platform's open client connections before the service starts, so the test can
		// see exactly one added and then removed.
		long open = Platform.clients();
		List<Integer> codes = new ArrayList<>();
		ServiceController<DataService> data = Robolectric.buildService(DataService.class).create();
		data.get().setRespondListener((code, array) -> codes.add(code));
		// Waits for a code 0 answer and for the one new connection.
		Jobs.until("positions", () -> codes.contains(0) && Platform.clients() == open + 1);
		data.destroy();
		// Destroying the service must close its connection and bring the count back.
		Jobs.until("the connection closed", () -> Platform.clients() == open);
	}
}
