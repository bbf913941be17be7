/*
 * Drives LoginActivity through Robolectric after Jobs.start has prepared the platform for each
 * test. Every test builds the screen with open, which also keeps the account, password and invite
 * fields and the login control. assertMonitorOpened is the shared ending: it waits for the screen
 * to finish, then checks the next activity and the signed-in user. The tests cover three flows:
 * form checks with the invite lookup, logging in from saved users passed as an extra, and the
 * update popup's download and install.
 */
package com.activity.home;

import static com.activity.home.Jobs.shown;
import static com.activity.home.Jobs.text;
import static com.activity.home.Jobs.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.data.QueryData;
import com.galravio.data.UserKey;
import com.galravio.vmparty.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.Platform;

/** Login, saved users and the update, on LoginActivity against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Set by open, so each test must call open before touching them.
	 */
	private LoginActivity login;
	private EditText account, password, invite;
	private View go;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from the state Jobs.start sets up.
		Jobs.start();
	}

	/**
	 * Builds the activity through create, start and resume with the given intent, then finds the
	 * four controls the tests fill or press.
	 */
	private void open(Intent intent) {
		login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		account = login.findViewById(R.id.activity_login_edittext_account);
		password = login.findViewById(R.id.activity_login_edittext_password);
		invite = login.findViewById(R.id.activity_login_edittext_invite);
		go = login.findViewById(R.id.activity_login_layout_login);
	}

	/** Waits for the login to finish the screen and checks that it opened MonitorActivity. */
	private void assertMonitorOpened() throws Exception {
		// Polls rather than asserting at once, because the login answer arrives after performClick
		// has returned.
		Jobs.until("the login to go through", () -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MonitorActivity.class.getName(), next.getComponent().getClassName());
		// The sign-in stores the returned user in the static UserKey.JsonUser; uid 1001 is what
		// the platform gives the test account, as MonitorActivityTest also expects.
		assertEquals("1001", UserKey.JsonUser.getString("Uid"));
	}

	@Test
	public void loginRefusesMistakesThenSignsIn() throws Exception {
		// Clears both server addresses so the test can show that the invite lookup fills them in.
		UserKey.AddressLoginServer = "";
		UserKey.AddressRealServer = "";
		open(new Intent());
		// Each click with a field still empty stops at a toast naming that field, in the order
		// account, password, invite.
		go.performClick();
		assertEquals("请输入您的用户名", toast());
		account.setText("tester");
		go.performClick();
		assertEquals("请输入您的密码", toast());
		password.setText("000000");
		go.performClick();
		assertEquals("请输入邀请码", toast());

		// An invite code the lookup does not know ends in the connection-failure toast.
		invite.setText("NOPE99");
		go.performClick();
		Jobs.until("连接失败", () -> "连接失败".equals(toast()));

		// A known invite with a wrong password: the lookup sets both addresses, then the platform
		// refuses the login.
		invite.setText("TEST01");
		go.performClick();
		Jobs.until("the platform's Detail", () -> "用户名或密码错误".equals(toast()));
		// After a refusal every control must be enabled again so the user can retry.
		assertTrue(account.isEnabled() && password.isEnabled() && invite.isEnabled() && go.isEnabled());
		assertEquals("http://login.example/v1/", UserKey.AddressLoginServer);
		assertEquals("app.vendor.example:4509", UserKey.AddressRealServer);

		// Turning auto-login on before the successful click is what makes the saved record's state
		// read yes.
		password.setText("123456");
		login.findViewById(R.id.activity_login_view_autologin).performClick();
		go.performClick();
		assertMonitorOpened();
		// Reads back the last User row keyed by the account, which the successful login saved
		// together with the invite's addresses and login image path.
		JSONObject saved = new JSONObject(new QueryData(login).selectLast("User", "tester"));
		assertEquals("123456 TEST01 yes http://login.example/v1/ app.vendor.example:4509 img/login.png",
				saved.getString("pwd") + " " + saved.getString("invite") + " " + saved.getString("state") + " "
						+ saved.getString("web") + " " + saved.getString("center") + " " + saved.getString("loginimg"));
		// Each image the platform serves must end up byte for byte under the app folder's apk
		// directory.
		for (String image : new String[] { "load.png", "login.png" }) {
			byte[] served = Platform.class.getResourceAsStream(image).readAllBytes();
			File file = Jobs.appDir("apk/" + image);
			// bytes returns null while the file is missing, and Arrays.equals treats that as
			// unequal, so the poll keeps waiting.
			Jobs.until(image, () -> Arrays.equals(served, bytes(file))); // each invite lookup fetches them again
		}
	}

	/**
	 * Returns null instead of throwing, so a file not yet written just fails one poll.
	 */
	private static byte[] bytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void savedUsersFillTheFormAndTheDropdownLogsIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		QueryData store = new QueryData(app);
		// The dropdown lists users in the order they were stored, and the form is filled from the
		// last one stored.
		store.update("User", "tester", user("tester", "123456"));
		store.update("User", "guest", user("guest", "000000"));
		// as HomeActivity passes the stored users
		open(new Intent(app, LoginActivity.class).putExtra("intent", new JSONArray(store.select("User")).toString()));
		// The form shows guest, the most recently stored user, not the first.
		assertEquals("guest 000000 TEST01", text(account) + " " + text(password) + " " + text(invite));

		// Opens a popup list; shown finds the view while the popup is on screen and gives null
		// once it has closed.
		login.findViewById(R.id.dropdown).performClick();
		ListView list = shown(R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Renders each row through the adapter to read the name it displays.
			names.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.username)));
		}
		assertEquals(Arrays.asList("tester", "guest"), names);
		// Picking the first row closes the list, fills the form with that user and logs straight
		// in.
		list.getAdapter().getView(0, null, list).performClick();
		assertNull(shown(R.id.list));
		assertEquals("tester 123456", text(account) + " " + text(password));
		assertMonitorOpened();
	}

	/**
	 * Builds a stored-user record in the shape LoginActivity reads: credentials, invite, both
	 * addresses, image paths and auto-login off.
	 */
	private static String user(String account, String pwd) throws Exception {
		return new JSONObject().put("account", account).put("pwd", pwd).put("invite", "TEST01")
				.put("center", "app.vendor.example:4509").put("web", "http://login.example/v1/")
				.put("loadimg", "img/load.png").put("loginimg", "img/login.png").put("state", "no").toString();
	}

	@Test
	public void updateDownloadsThenInstallsAndCancelCloses() throws Exception {
		// No login here: opening the screen is enough to start the update check.
		open(new Intent());
		Jobs.until("the update popup (2.0 > 1.0)", () -> shown(R.id.layout_update_imageview_button) != null);
		TextView button = shown(R.id.layout_update_textview_button);
		TextView state = shown(R.id.layout_update_textview_update);
		List<String> states = new ArrayList<>();
		// Records every text the status label takes, so the progress steps can be checked in order
		// once the download ends.
		state.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				states.add(s.toString());
			}
		});
		assertEquals("更新", text(button));
		shown(R.id.layout_update_imageview_button).performClick();
		// The button label changes at once on click, before any bytes arrive.
		assertEquals("下载中", text(button));
		Jobs.until("安装", () -> "安装".equals(text(button)));
		// Needs at least three states: a percentage first, a 100 percent step somewhere, and the
		// completed text last.
		assertTrue(states.toString(), states.size() >= 3 && states.contains("已下载100%,请稍后...")
				&& states.get(0).matches("已下载\\d+%,请稍后...") && states.get(states.size() - 1).equals("已下载完成。"));
		// The finished download starts a view intent with the package archive type, pointing at
		// the file.
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive",
				install.getAction() + " " + install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(Jobs.appDir("apk/app-2.0.apk"), apk);
		// The file is saved as app-2.0.apk under the app folder with the 40960 bytes the platform
		// serves.
		assertEquals(40960, apk.length());

		// A second tap after the download starts the installer again with the same file rather
		// than downloading again.
		shown(R.id.layout_update_imageview_button).performClick();
		assertEquals(install.getData(), shadowOf(login).getNextStartedActivity().getData());
		// Cancel closes the popup and also finishes LoginActivity.
		shown(R.id.layout_update_textview_cancle).performClick();
		assertNull(shown(R.id.layout_update_imageview_button));
		assertTrue(login.isFinishing());
	}
}
