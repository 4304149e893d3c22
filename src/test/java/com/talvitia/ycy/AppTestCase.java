package com.talvitia.ycy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.MainActivity;

import com.talvitia.stubserver.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app against a fresh stand-in server on this machine, one per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("talvitia.server", "127.0.0.1:" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The device's storage, as a phone has it. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the app as the launcher does, lets the splash pass and returns MainActivity. */
	public static MainActivity startApp() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		View skip = splash.findViewById(R.id.skipText);
		if (skip.isShown())
			skip.performClick();
		else
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent main = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Robolectric's clock stands still while the looper is paused: count the real waits instead.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
