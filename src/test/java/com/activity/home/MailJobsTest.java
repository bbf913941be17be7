/*
 * Checks the mail the app sends through the platform's SMTP server, both crash reports and
 * feedback. crash feeds an exception to the handler CrashCollector installs, checks that one log
 * was written and CollapseActvcity was started, and returns that screen. assertReopened and
 * assertCrashMailed then check what follows. The counts of logs and messages assume each test
 * starts with none after Jobs.start.
 */
package com.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.galravio.mail.SendMail;
import com.galravio.utils.CrashCollector;
import com.galravio.vmparty.R;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import platform.Platform;

/** Crash reports and feedback by mail, received by the stand-in's SMTP server (GreenMail). */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File crashDir = Jobs.appDir("crash");

	@Before
	public void setUp() throws Exception {
		Jobs.start();
	}

	/** An uncaught exception through CrashCollector as DiyApplication registers it; the screen it opens. */
	private CollapseActvcity crash(String message) throws Exception {
		// Saves the runner's handler and restores it in finally, so the one init installs never
		// outlives this call.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		CrashCollector.getInstance().init(app);
		try {
			// Calls the handler directly instead of throwing, so the exception never unwinds the
			// test thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException(message));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// killProcess ends the process on a device; Robolectric only records it
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Exactly one log file, and it holds the message.
		File[] logs = crashDir.listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains(message));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CollapseActvcity.class.getName(), intent.getComponent().getClassName());
		// The screen is started from the application, not from an activity, hence the new-task
		// flag.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(CollapseActvcity.class, intent).setup().get();
	}

	/**
	 * Reopen must start HomeActivity and finish the crash screen.
	 */
	private static void assertReopened(CollapseActvcity screen) {
		screen.findViewById(R.id.collapse_reopen).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The one message received, waiting for it. */
	private static MimeMessage mail() throws Exception {
		// Waits up to 20 seconds for one message, then insists there is exactly one.
		assertTrue("no mail", Platform.mail().waitForIncomingEmail(20000, 1));
		MimeMessage[] all = Platform.mail().getReceivedMessages();
		assertEquals(1, all.length);
		return all[0];
	}

	private void assertCrashMailed(String message) throws Exception {
		MimeMessage mail = mail();
		assertEquals("Exception_Android_SampleApp", mail.getSubject());
		assertTrue(((String) mail.getContent()).contains(message));
		// A sent log is deleted, so the folder ends up empty or missing.
		Jobs.until("the crash folder emptied", () -> !crashDir.exists() || crashDir.list().length == 0);
	}

	@Test
	public void crashReportIsMailedOnReopen() throws Exception {
		// With the toggle left as it is, reopening mails the log.
		assertReopened(crash("boom on reopen"));
		assertCrashMailed("boom on reopen");
	}

	@Test
	public void toggleOffSendsNothingAndLoginMailsThePendingLog() throws Exception {
		CollapseActvcity screen = crash("boom kept");
		// Clicking this toggle before reopening keeps the log unsent: two seconds later there is
		// no mail and the log is still there.
		screen.findViewById(R.id.whether_linear).performClick();
		assertReopened(screen);
		Thread.sleep(2000);
		assertEquals(0, Platform.mail().getReceivedMessages().length);
		assertEquals(1, crashDir.list().length);

		// Just creating LoginActivity sends the pending log.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertCrashMailed("boom kept");
	}

	@Test
	public void feedbackIsMailed() throws Exception {
		CollapseActvcity screen = Robolectric.buildActivity(CollapseActvcity.class).setup().get();
		// sendFeed reports true, and the body carries the contact and the text under their labels.
		assertTrue(new SendMail(screen).sendFeed("轨迹回放很好用", "13900000000"));
		MimeMessage mail = mail();
		assertEquals("FeedBack_Android_SampleApp", mail.getSubject());
		String body = (String) mail.getContent();
		assertTrue(body, body.contains("联系人:13900000000") && body.contains("正文:轨迹回放很好用"));
	}
}
