package com.talvitia.ycy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.activity.EmotionDetailActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Runs the app against a fresh stand-in server on this machine, one per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static StubServer server;
	protected static final String PASSWD = "secret1";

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

	/** Registers a new user (password PASSWD) with the SMS code the server sent; the app keeps the session. */
	public static void register(String mobile) {
		DataClient.getInstance().getVerificationCode(mobile, "reg");
		DataClient.getInstance().register(mobile, server.code(mobile), MD5Util.getMD5String(PASSWD));
	}

	/** Opens the app on its "my" tab. */
	public static MainActivity startUserTab() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.usernameText) != null);
		return main;
	}

	/** The popup (MessageBox or DialogBox) showing over the activity now, or null. */
	private static View popup(Activity activity) {
		View popup = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).token == activity.getWindow().getDecorView().getWindowToken()
					&& v.findViewById(R.id.messageText) != null)
				popup = v;
		return popup;
	}

	public static String popupText(Activity activity) {
		View popup = popup(activity);
		return popup == null ? null : ((TextView) popup.findViewById(R.id.messageText)).getText().toString();
	}

	/** Taps the button with this label on the popup over the activity. */
	public static void clickPopup(Activity activity, String label) {
		View v = find(popup(activity), label);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	/** The text view that shows this text, under the view. */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView t = find(((ViewGroup) view).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Taps a row of a list on the main screen that opens a pack; returns the pack's screen once its emotions show. */
	public static EmotionDetailActivity openPack(MainActivity main, AdapterView<?> list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		EmotionDetailActivity pack = Robolectric.buildActivity(EmotionDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> ((AdapterView<?>) pack.findViewById(R.id.emotionGrid)).getCount() > 0);
		return pack;
	}

	/** The first column of packs on the home tab. */
	public static AdapterView<?> homePacks(MainActivity main) throws Exception {
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		return (AdapterView<?>) main.findViewById(R.id.emotionGrid);
	}

	/** The view of the popup shown last (an EmotionBox, a DialogBox). */
	public static View lastPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
