/*
 * Opens screens straight from intents, with only what Host.start prepares, and checks what each
 * one shows. The tests cover the home screen's reminder, street view with a valid and an
 * out-of-range latitude, and the details screen when its server port refuses connections. A final
 * pass checks that each remaining screen builds and is shown. open sets the component, builds the
 * activity, idles the main looper and asserts the decor view is shown.
 */
package com.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravio.data.UserKey;
import com.galravio.vmparty.R;
import com.galravio.widget.DrawHorse;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start, street view, failing details, and every other screen opening from its extras. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void startShowsReminderAndHorseOnly() {
		// The same start as Launch: the launcher intent sent to HomeActivity.
		HomeActivity home = Launch.startHome();
		TextView remind = home.findViewById(R.id.activity_home_textview_remind);
		assertTrue(remind.getText().toString().contains("该程序已被他人非法改装"));
		ViewGroup horse = home.findViewById(R.id.activity_home_layout_horse);
		assertTrue(horse.getChildAt(horse.getChildCount() - 1) instanceof DrawHorse);
		// Runs five seconds of queued main-thread work; even then home starts no other screen and
		// stays open.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(Shadows.shadowOf(home).getNextStartedActivity());
		assertTrue(!home.isFinishing());
	}

	@Test
	public void streetViewShowsPlateAndAddressOrNoStreetImage() {
		// Latitude 30.25 with longitude 120.16 gives an address that contains the latitude, and
		// the no-image background stays hidden.
		StreetActivity street = street("30.25", "120.16");
		assertEquals("车牌:浙A12345", text(street, R.id.activity_street_vehicle_plate));
		String address = text(street, R.id.activity_street_vehicle_address);
		assertTrue(address, address.startsWith("地址:") && address.contains("30.25"));
		assertEquals(View.GONE, street.findViewById(R.id.activity_street_img_bg).getVisibility());

		// Latitude 95 lies outside -90 to 90, so the no-image background shows.
		street = street("95.0", "120.16");
		assertEquals(View.VISIBLE, street.findViewById(R.id.activity_street_img_bg).getVisibility());
	}

	@Test
	public void detailsFailingShowsPrompt() throws Exception {
		// Binds a free port and closes it at once, leaving an address nothing listens on, so the
		// details request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			UserKey.AddressRealServer = "127.0.0.1:" + closed.getLocalPort();
		}
		Intent intent = new Intent().putExtra("vehicleid", "2001").putExtra("plate", "浙A12345");
		Robolectric.buildActivity(DetailInfoActivity.class, intent).setup();
		// The failure opens a dialog that holds the prompt_request view.
		Jobs.until("the prompt dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertNotNull(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.prompt_request));
	}

	@Test
	public void otherScreensOpenFromTheirExtras() throws Exception {
		// Port 1 on localhost plus a fixed user give the screens enough to build without real
		// data.
		UserKey.AddressRealServer = "127.0.0.1:1";
		UserKey.JsonUser = new JSONObject("{\"Uid\":\"1001\",\"Token\":\"t\"}");
		open(LoginActivity.class, new Intent());
		// An empty loginData, as LoginActivity passes it.
		open(MonitorActivity.class, new Intent().putExtra("loginData", ""));
		open(PathActivity.class, new Intent().putExtra("vehicleid", "2001").putExtra("plate", "浙A12345"));
		open(CollapseActvcity.class, new Intent());

		Map<String, String> note = new HashMap<>();
		note.put("plate", "浙A12345");
		// Two track points for vehicle 2001, in the JSON shape PathActivity stores under path.
		note.put("path", "[{\"Id\":\"2001\",\"Time\":\"2026-01-01 08:00\",\"Latitude\":30.25,\"Longitude\":120.16,"
				+ "\"Velocity\":40,\"RunMile\":100,\"Component\":\"已定位\",\"Angle\":90},"
				+ "{\"Id\":\"2001\",\"Time\":\"2026-01-01 08:01\",\"Latitude\":30.26,\"Longitude\":120.17,"
				+ "\"Velocity\":42,\"RunMile\":101,\"Component\":\"已定位\",\"Angle\":90}]");
		// PlayActivity reads its record from the static PathActivity.listNotes by the index extra,
		// and the vehicle type from mapType.
		PathActivity.listNotes = new ArrayList<>();
		PathActivity.listNotes.add(note);
		MonitorActivity.mapType.put("2001", "A5A");
		PlayActivity play = open(PlayActivity.class, new Intent().putExtra("index", 0));
		assertEquals("浙A12345", text(play, R.id.activity_play_textview_title));
	}

	private StreetActivity street(String lat, String lon) {
		Intent intent = new Intent().putExtra("lat", lat).putExtra("lon", lon).putExtra("plate", "浙A12345");
		StreetActivity street = Robolectric.buildActivity(StreetActivity.class, intent).setup().get();
		// Runs the posted work that sets the address and the background's visibility before the
		// checks.
		ShadowLooper.idleMainLooper();
		return street;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Points each intent at its screen's component.
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(type.getSimpleName(), activity.getWindow().getDecorView().isShown());
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
