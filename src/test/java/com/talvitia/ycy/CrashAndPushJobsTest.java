/*
 * Drives two app-wide jobs through Robolectric: an uncaught exception on a background thread, and
 * a tapped push notification. The crash test checks these results in order: the apology toast, the
 * error report that the test server records, the restart of MainActivity and the killed process.
 * The push test checks that a notification carrying a "url" opens BrowserActivity on that page,
 * while one without a link brings up MainActivity.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.webkit.WebView;

import com.baidu.frontia.PushService;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.BrowserActivity;
import com.talvitia.ycy.activity.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class CrashAndPushJobsTest extends AppTestCase {

	@Test
	public void aCrashIsReportedAndTheAppRestarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The exception is thrown off the test thread, so it goes to the app's default
		// uncaught-exception handler and does not fail the test itself.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash under test");
		});
		worker.start();
		// join returns only after the crashed thread ends, so the handler has already run when the
		// toast and the restart are checked.
		worker.join();
		assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());
		// The report reaches the server asynchronously, so the recorded lines are polled until one
		// starts with "reporterror " and carries the thrown message.
		waitFor(() -> server.reports().stream().anyMatch(r -> r.startsWith("reporterror ") && r.contains("crash under test")));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aPushNotificationOpensItsLinkOrTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The link points at the local test server's port, so the browser loads a page that
		// exists.
		String url = "http://127.0.0.1:" + server.port() + "/share/g/1/1.html";
		PushService.notificationClicked(app, Collections.singletonMap("url", url));
		Intent open = shadowOf(app).getNextStartedActivity();
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

		// A payload with a title but no "url" has no link to follow, so the app itself is opened.
		PushService.notificationClicked(app, Collections.singletonMap("title", "新表情上线"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
