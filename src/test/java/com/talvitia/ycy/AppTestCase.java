package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.stubserver.StubServer;
import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.PhotoPreviewActivity;
import com.talvitia.ycy.activity.RegisterActivity;
import com.tencent.tauth.AnswerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Runs the app against a fresh stand-in server on this machine, one per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static StubServer server;
	protected static final String PASSWD = "secret1";

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the app is given that port through the property
		// below.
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

	/** Lets the app's tasks still running finish within the test that started them. */
	@After
	public void finishTasks() throws Exception {
		settle();
	}

	/** Lets the app's running tasks finish and hand on their results. */
	public static void settle() throws Exception {
		// AsyncTask's pool runs on real threads, and idling the looper alone would not wait for
		// them. The idle that follows then delivers their results on the main thread.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric keeps statics from test to test: the singletons on the last test's app storage start afresh. */
	@Before
	public void freshSingletons() throws Exception {
		// Each INSTANCE is replaced by a new object from the private no-argument constructor, so
		// both classes must keep that field name and that constructor.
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
		// When the skip link is hidden, 3 s of looper time lets the splash's own delay start
		// MainActivity.
		if (skip.isShown())
			skip.performClick();
		else
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent main = shadowOf(splash).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The user sees the home tab load before tapping anything.
		settle();
		return activity;
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Robolectric's clock stands still while the looper is paused: count the real waits instead.
		for (int i = 0; i < 750; i++) {
			// Idling first runs work posted to the main looper that the condition may depend on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Registers a new user from the "my" tab through Login and Register, as a user would; leaves the tab showing. */
	public static void register(final MainActivity main, String mobile) throws Exception {
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.usernameText) != null);
		main.findViewById(R.id.usernameText).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		RegisterActivity reg = register(login, mobile);
		// Closes the "注册成功" box that register(login, ...) leaves showing.
		clickPopup(0);
		// Results go back innermost first, from Register to Login and then from Login to main, as
		// the system would deliver them.
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
	}

	/** Registers a new user from LoginActivity's link; the user is then signed in, "注册成功" showing. */
	public static RegisterActivity register(LoginActivity login, final String mobile) throws Exception {
		login.findViewById(R.id.regText).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		((EditText) reg.findViewById(R.id.mobileEdit)).setText(mobile);
		reg.findViewById(R.id.codeText).performClick();
		// The code request runs in the background; the server has the code only once the request
		// arrives.
		waitFor(() -> server.code(mobile) != null);
		((EditText) reg.findViewById(R.id.codeEdit)).setText(server.code(mobile));
		((EditText) reg.findViewById(R.id.passwdEdit)).setText("secret");
		reg.findViewById(R.id.regLayout).performClick();
		waitFor(() -> "注册成功".equals(popupText()));
		return reg;
	}

	/** Builds the activity that this one started last, as the system would, and returns it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// If nothing was started, intent is null and this line throws.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The box (MessageBox, DialogBox, ShareBox, AddressSelect) showing last, or null. */
	public static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A window that was shown and then dismissed counts as no box.
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** The message of the box showing last, or null. */
	public static String popupText() {
		View v = popup() == null ? null : popup().findViewById(R.id.messageText);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Taps the showing MessageBox's OK (any index) or the DialogBox's button of that index. */
	public static void clickPopup(int index) {
		View v = popup(), ok = v.findViewById(R.id.okButton);
		(ok != null ? ok : v.findViewById(R.id.buttonLayout).findViewWithTag(index)).performClick();
	}

	/** Takes a photo from the album (ImageBrowserActivity, just started by the screen) through PhotoPreviewActivity's square. */
	public static void pickPhoto(Activity from) throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
		// The photo is placed in DCIM so that the album lists it. The album's first folder and
		// first photo are tapped, so this photo must be what comes first.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ImageBrowserActivity browser = next(from, ImageBrowserActivity.class);
		((GridView) browser.findViewById(R.id.main_grid)).performItemClick(null, 0, 0);
		((GridView) browser.findViewById(R.id.child_grid)).performItemClick(null, 0, 0);
		shadowOf(from).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		PhotoPreviewActivity preview = next(from, PhotoPreviewActivity.class);
		preview.findViewById(R.id.okText).performClick();
		shadowOf(from).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
	}

	/** Registers a new user (password PASSWD) with the SMS code the server sent; the app keeps the session. */
	public static void register(String mobile) {
		signUp(mobile, PASSWD);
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
		// Keeps the last view attached with this activity's window token that holds messageText,
		// so popups over other activities are ignored.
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
		tap(popup(activity), label);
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

	/** Registers a user on the server as the app does (the code as read from the SMS); the app stays signed in as that user. */
	public static void signUp(String mobile, String passwd) {
		DataClient.getInstance().getVerificationCode(mobile, "reg");
		// server.code reads the code recorded by the request above. The password is sent as its
		// MD5 string, as the app sends it.
		DataClient.getInstance().register(mobile, server.code(mobile), MD5Util.getMD5String(passwd));
	}

	/** Hands a finished activity's result back to the one that started it for result. */
	public static void back(Activity to, Activity from) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Taps the button of the showing popup box that has this text. */
	public static void tapPopup(String text) {
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
	}

	/** Taps the view under root that shows this text, as a finger would (the view or its clickable parent). */
	public static void tap(View root, String text) {
		View v = find(root, text);
		// Walks up to the nearest view with a click listener; if no view up the chain has one,
		// this fails with an exception.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a view, waits for the message box it leads to and closes it with "确定". */
	public static void answers(Activity a, int id, final String message) throws Exception {
		a.findViewById(id).performClick();
		waitFor(() -> message.equals(popupText()));
		// The box is closed by the text of its button, so any box with a "确定" button works.
		tapPopup("确定");
	}

	/** The same colour but for the rounding of 16-bit bitmaps, GIF palettes and JPEG. */
	public static boolean near(int c1, int c2) {
		// Compares each 8-bit channel, starting from the lowest byte, and fails if any differs by
		// more than 24. For example, 0xFF102030 and 0xFF283848 are near, because every channel
		// differs by exactly 24.
		for (int s = 0; s < 32; s += 8)
			if (Math.abs((c1 >>> s & 255) - (c2 >>> s & 255)) > 24)
				return false;
		return true;
	}

	/** Puts another app on the phone, e.g. WeChat (com.tencent.mm) to share to. */
	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Plays QQ's part in the share the screen just started: QQ answers RESULT_OK; returns what the screen sent QQ. */
	public static Intent answerQQ(Activity from) {
		AnswerActivity sdk = next(from, AnswerActivity.class);
		// The SDK screen starts the QQ app for a result; the test answers in the QQ app's place.
		Intent qq = shadowOf(sdk).getNextStartedActivityForResult().intent;
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		shadowOf(sdk).receiveResult(qq, Activity.RESULT_OK, new Intent());
		return qq;
	}

	/** Turns the device's network on or off and announces it, as Android does. */
	public static void network(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network is how the device reads as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Receivers that listen for CONNECTIVITY_ACTION learn of the change only from this
		// broadcast.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The shown view under root that reads this text, or null. */
	public static TextView text(View root, String text) {
		// Unlike find, this matches only shown views and compares the trimmed text.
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
		// Climbs by isClickable, not by click listeners as tap(View, String) does.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Drags a finger over the view from (x0, y0) to (x1, y1); the same point twice is a tap. */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, with the move at the midpoint 10 ms in and the up
		// at 20 ms. Equal start and end points mean no movement, so the view reads a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Waits for the screen's title to read this. */
	public static void assertTitle(final Activity screen, final String title) throws Exception {
		// The title can change after a load, so it is polled rather than read once.
		waitFor(() -> title.equals(((TextView) screen.findViewById(R.id.titleText)).getText().toString()));
	}
}
