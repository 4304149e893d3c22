/*
 * Drives the account screens through the UI against the server AppTestCase starts for the class.
 * Each test seeds or creates a user under its own mobile number, opens LoginActivity from the "my"
 * tab, then types into fields and taps buttons. Success paths hand each finished activity's result
 * back with back() so MainActivity shows the masked number. Failure paths use answers(), which
 * taps, waits for one message box and dismisses it, so the run of expected messages fixes the
 * order in which each screen checks its input.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.ForgetPasswdActivity;
import com.talvitia.ycy.activity.LicenseActivity;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.RegisterActivity;

import java.time.Duration;

import org.junit.Test;

/** Issue 9, jobs 1-3: log in, register, reset the password. */
public class AccountJobsTest extends AppTestCase {

	/** Opens the "my" tab and taps "点击登录". */
	private static LoginActivity openLogin(MainActivity main) {
		// While signed out the name slot shows this label, and tapping it starts LoginActivity,
		// which next() builds from the started intent.
		assertEquals("点击登录", text(main, R.id.usernameText));
		main.findViewById(R.id.usernameText).performClick();
		return next(main, LoginActivity.class);
	}

	/** A user registered earlier, the app signed out. */
	private static void registered(String mobile, String passwd) {
		// signUp goes straight through DataClient and leaves the app signed in, so signing out
		// gives a signed-out start with the account already on the server.
		signUp(mobile, passwd);
		UserContext.getInstance().signOut();
	}

	@Test
	public void logsInByPasswordThenBySmsCode() throws Exception {
		registered("13800000101", "pass101");
		MainActivity main = startUserTab();
		LoginActivity login = openLogin(main);
		type(login, R.id.mobileEdit, "13800000101");
		type(login, R.id.passwdEdit, "pass101");
		login.findViewById(R.id.loginLayout).performClick();
		waitFor(login::isFinishing);
		back(main, login);
		// The name keeps the first three and last four digits and masks the middle four:
		// 13800000101 becomes 138****0101.
		assertEquals("138****0101", text(main, R.id.usernameText));
		// The balance is polled with waitFor because it may fill in after the name.
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
		UserContext.getInstance().init(main); // read back from the prefs, as on the next start
		assertTrue(UserContext.getInstance().isLogged());

		UserContext.getInstance().signOut();
		final MainActivity main2 = startUserTab();
		final LoginActivity login2 = openLogin(main2);
		// Switching to code mode relabels the toggle with the other mode's name and swaps the
		// password field for the code field.
		login2.findViewById(R.id.logModeText).performClick();
		assertEquals("密码登录", text(login2, R.id.logModeText));
		assertTrue(login2.findViewById(R.id.codeEdit).isShown());
		assertFalse(login2.findViewById(R.id.passwdEdit).isShown());
		type(login2, R.id.mobileEdit, "13800000101");
		answers(login2, R.id.codeText, "验证码已发送");
		assertEquals("60s后重新发送", text(login2, R.id.codeText));
		assertFalse(login2.findViewById(R.id.codeText).isEnabled());
		// The countdown runs on the paused main looper's clock, which only moves when idled; 61
		// seconds passes the 60-second countdown with one second to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("发送验证码", text(login2, R.id.codeText));
		assertTrue(login2.findViewById(R.id.codeText).isEnabled());
		// server.code returns the code the server issued for this number, as the user would read
		// it from the SMS.
		type(login2, R.id.codeEdit, server.code("13800000101"));
		login2.findViewById(R.id.loginLayout).performClick();
		waitFor(login2::isFinishing);
		back(main2, login2);
		assertEquals("138****0101", text(main2, R.id.usernameText));
	}

	@Test
	public void loginChecksNumberPasswordAndCode() throws Exception {
		registered("13800000102", "pass102");
		LoginActivity login = openLogin(startUserTab());
		// Rejections come in the order the screen checks: empty number, then a bad format (second
		// digit 2), then an unregistered number when a code is requested, then a missing and a
		// wrong password.
		answers(login, R.id.loginLayout, "请输入手机号");
		answers(login, R.id.codeText, "请输入手机号");
		type(login, R.id.mobileEdit, "12800000102");
		answers(login, R.id.loginLayout, "无效的手机号");
		answers(login, R.id.codeText, "无效的手机号");
		type(login, R.id.mobileEdit, "13800000109");
		answers(login, R.id.codeText, "该手机号未注册");
		type(login, R.id.mobileEdit, "13800000102");
		answers(login, R.id.loginLayout, "请输入密码");
		type(login, R.id.passwdEdit, "pass100");
		answers(login, R.id.loginLayout, "密码不正确");
		// In code mode the same login button asks for the code instead of the password, and 12345
		// is rejected as not the issued code.
		login.findViewById(R.id.logModeText).performClick();
		answers(login, R.id.loginLayout, "请输入验证码");
		type(login, R.id.codeEdit, "12345");
		answers(login, R.id.loginLayout, "验证码不正确");
		// None of the failed attempts may leave a session behind.
		assertFalse(UserContext.getInstance().isLogged());
	}

	@Test
	public void registersWithSmsCodeAndIsSignedIn() throws Exception {
		MainActivity main = startUserTab();
		LoginActivity login = openLogin(main);
		login.findViewById(R.id.regText).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		reg.findViewById(R.id.licenseText).performClick();
		// The license screen's text only has to be non-empty.
		assertTrue(text(next(reg, LicenseActivity.class), R.id.contentText).length() > 0);
		type(reg, R.id.mobileEdit, "13800000103");
		answers(reg, R.id.codeText, "验证码已发送");
		type(reg, R.id.codeEdit, server.code("13800000103"));
		type(reg, R.id.passwdEdit, "pass103");
		// Registration signs the user in; the register screen finishes itself, and once its result
		// reaches the login screen that one finishes too, so both results are handed back in turn
		// to reach MainActivity.
		answers(reg, R.id.regLayout, "注册成功");
		assertTrue(reg.isFinishing());
		back(login, reg);
		assertTrue(login.isFinishing());
		back(main, login);
		assertEquals("138****0103", text(main, R.id.usernameText));
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
	}

	@Test
	public void registerChecksNumberCodeAndPassword() throws Exception {
		// This number already exists, so requesting a code for it must be refused.
		registered("13800000104", "pass104");
		LoginActivity login = openLogin(startUserTab());
		login.findViewById(R.id.regText).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		answers(reg, R.id.regLayout, "请输入手机号");
		// Ten digits fail the format check.
		type(reg, R.id.mobileEdit, "1380000010");
		answers(reg, R.id.codeText, "无效的手机号");
		type(reg, R.id.mobileEdit, "13800000104");
		answers(reg, R.id.codeText, "该手机号已注册");
		type(reg, R.id.mobileEdit, "13800000105");
		answers(reg, R.id.regLayout, "请输入验证码");
		type(reg, R.id.codeEdit, "12345");
		// A code is typed but no password; the password is asked for before the code is judged, so
		// the wrong code is reported only once every field is filled.
		answers(reg, R.id.regLayout, "请输入密码");
		type(reg, R.id.passwdEdit, "pass105");
		answers(reg, R.id.regLayout, "验证码不正确");
		assertFalse(UserContext.getInstance().isLogged());
	}

	@Test
	public void resetsForgottenPasswordWithSmsCode() throws Exception {
		registered("13800000106", "old106");
		MainActivity main = startUserTab();
		LoginActivity login = openLogin(main);
		login.findViewById(R.id.forgetPwdText).performClick();
		ForgetPasswdActivity forget = next(login, ForgetPasswdActivity.class);
		type(forget, R.id.mobileEdit, "13800000106");
		answers(forget, R.id.codeText, "验证码已发送");
		type(forget, R.id.codeEdit, server.code("13800000106"));
		type(forget, R.id.passwdEdit, "new106");
		type(forget, R.id.passwd2Edit, "new106");
		answers(forget, R.id.resetLayout, "密码重置成功");
		assertTrue(forget.isFinishing());

		// The login screen stays open beneath the reset screen, so the same instance shows that
		// the old password no longer works and the new one does.
		type(login, R.id.mobileEdit, "13800000106");
		type(login, R.id.passwdEdit, "old106");
		answers(login, R.id.loginLayout, "密码不正确");
		type(login, R.id.passwdEdit, "new106");
		login.findViewById(R.id.loginLayout).performClick();
		waitFor(login::isFinishing);
		back(main, login);
		assertEquals("138****0106", text(main, R.id.usernameText));
	}

	@Test
	public void resetChecksNumberCodeAndPasswords() throws Exception {
		registered("13800000107", "old107");
		LoginActivity login = openLogin(startUserTab());
		login.findViewById(R.id.forgetPwdText).performClick();
		ForgetPasswdActivity forget = next(login, ForgetPasswdActivity.class);
		answers(forget, R.id.codeText, "请输入手机号");
		// A first digit other than 1 fails the format check.
		type(forget, R.id.mobileEdit, "23800000107");
		answers(forget, R.id.resetLayout, "无效的手机号");
		type(forget, R.id.mobileEdit, "13800000108");
		answers(forget, R.id.codeText, "该手机号未注册");
		type(forget, R.id.mobileEdit, "13800000107");
		answers(forget, R.id.resetLayout, "请输入验证码");
		type(forget, R.id.codeEdit, "12345");
		answers(forget, R.id.resetLayout, "请输入密码");
		type(forget, R.id.passwdEdit, "new107");
		// The two passwords differ only in case, and the screen treats them as different.
		type(forget, R.id.passwd2Edit, "NEW107");
		answers(forget, R.id.resetLayout, "确认密码不正确");
		type(forget, R.id.passwd2Edit, "new107");
		// Only with both passwords matching does the wrong code get reported, so that check comes
		// last.
		answers(forget, R.id.resetLayout, "验证码不正确");
	}
}
