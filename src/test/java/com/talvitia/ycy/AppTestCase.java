package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.MainActivity;

import com.talvitia.stubserver.StubServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowNetworkInfo;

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

	/** Robolectric keeps statics from test to test: the singletons on the last test's app storage start afresh. */
	@Before
	public void freshSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { LocalCache.class, FavoriteManager.class }) {
			Constructor<?> k = c.getDeclaredConstructor();
			k.setAccessible(true);
			Field f = c.getDeclaredField("INSTANCE");
			f.setAccessible(true);
			f.set(null, k.newInstance());
		}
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

	/** Turns the device's network on or off and announces it, as Android does. */
	public static void network(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The shown view under root that reads this text, or null. */
	public static TextView text(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString().trim()))
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView t = text(((ViewGroup) root).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Taps the view, or the clickable view it lies in. */
	public static void tap(View view) {
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Drags a finger over the view from (x0, y0) to (x1, y1); the same point twice is a tap. */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The popup (DialogBox) on show, or null. */
	public static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** The activity that the last one started, of this class, set up. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the screen's title to read this. */
	public static void assertTitle(final Activity screen, final String title) throws Exception {
		waitFor(() -> title.equals(((TextView) screen.findViewById(R.id.titleText)).getText().toString()));
	}
}
