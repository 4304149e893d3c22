package com.talvitia.ycy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.RegisterActivity;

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

	/** Registers a new user from the "my" tab through Login and Register, as a user would; leaves the tab showing. */
	public static void register(MainActivity main, String mobile) throws Exception {
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.usernameText) != null);
		main.findViewById(R.id.usernameText).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		login.findViewById(R.id.regText).performClick();
		Intent toReg = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toReg).setup().get();
		((EditText) reg.findViewById(R.id.mobileEdit)).setText(mobile);
		reg.findViewById(R.id.codeText).performClick();
		waitFor(() -> "验证码已发送".equals(popupText()));
		((EditText) reg.findViewById(R.id.codeEdit)).setText(server.code(mobile));
		((EditText) reg.findViewById(R.id.passwdEdit)).setText("pass123");
		reg.findViewById(R.id.regLayout).performClick();
		waitFor(() -> "注册成功".equals(popupText()));
		clickPopup(0);
		shadowOf(login).receiveResult(toReg, shadowOf(reg).getResultCode(), null);
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
	}

	/** The view of the popup (MessageBox, DialogBox, ShareBox) showing last, or null. */
	public static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p == null || !p.isShowing() ? null : p.getContentView();
	}

	/** The message of the MessageBox or DialogBox showing last, or null. */
	public static String popupText() {
		return popup() == null ? null : ((TextView) popup().findViewById(R.id.messageText)).getText().toString();
	}

	/** Taps the showing MessageBox's OK (any index) or the DialogBox's button of that index. */
	public static void clickPopup(int index) {
		View v = popup(), ok = v.findViewById(R.id.okButton);
		(ok != null ? ok : v.findViewById(R.id.buttonLayout).findViewWithTag(index)).performClick();
	}
}
