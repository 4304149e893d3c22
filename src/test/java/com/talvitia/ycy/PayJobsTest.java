/*
 * Robolectric tests of PayActivity for a hand-drawn order paid in cash, reaching the order screen
 * through HanddrawnOrderJobsTest's helpers. pay() submits the order and builds PayActivity from
 * the recorded intent, and wechat() checks the hand-off to WeChat. The paid state comes from two
 * switches the tests set: server.markPaid for the server's record, and PayTask.setPaid for the
 * Alipay client's answer. A WeChat payment is checked after the screen is paused and resumed, so
 * the tests drive both steps through the controller.
 */
package com.talvitia.ycy;

import static com.talvitia.ycy.HanddrawnOrderJobsTest.detail;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.myContents;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.orderScreen;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.HanddrawnTakePhotoActivity;
import com.talvitia.ycy.activity.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PayJobsTest extends AppTestCase {

	@After
	public void unpaid() {
		// PayTask's paid flag persists beyond a single test, so it is reset after each test to
		// keep an Alipay success out of later tests.
		PayTask.setPaid(false);
	}

	@Test
	public void payForACashOrderThroughAlipayThenWechat() throws Exception {
		HanddrawnTakePhotoActivity take = orderScreen(detail(1), "13800001231");
		ActivityController<PayActivity> controller = pay(take);
		PayActivity pay = controller.get();
		assertEquals("[手绘]情侣漫画", text(pay, R.id.bodyText));
		assertEquals("￥25.0", text(pay, R.id.amountText));

		pay.findViewById(R.id.alipayLayout).performClick();
		// PayTask is unpaid and the server has no payment, so Alipay ends with the "not completed"
		// notice.
		waitFor(() -> "支付未完成。".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();

		install("com.tencent.mm");
		wechat(pay);
		// Returning from WeChat with the server still unpaid gives the "not completed" notice
		// again.
		controller.pause().resume();
		waitFor(() -> "支付未完成。".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();

		wechat(pay);
		controller.pause();
		// The payment service's notice reaches the server while the user is in WeChat.
		server.markPaid(server.lastTradeNo());
		controller.resume();
		waitFor(() -> "支付成功。".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();
		// The pay screen's result is passed to the order screen, which then shows its own notice.
		shadowOf(take).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
		assertEquals("温馨提示", popupText());

		// The paid work is then listed in the hand-drawn group.
		assertEquals("[情侣漫画]", myContents(R.id.handdrawnGroup, "50").toString());
	}

	@Test
	public void payChecksWechatSignAndAlipayAnswers() throws Exception {
		HanddrawnTakePhotoActivity take = orderScreen(detail(0), "13800001232");
		PayActivity pay = pay(take).get();
		pay.findViewById(R.id.wxpayLayout).performClick();
		waitFor(() -> "没有安装微信客户端。".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();

		server.markPaid(server.lastTradeNo());
		// The server already holds the trade as paid, so Alipay answers that the order is paid and
		// the button is usable again.
		pay.findViewById(R.id.alipayLayout).performClick();
		waitFor(() -> "订单已支付".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();
		assertTrue(pay.findViewById(R.id.alipayLayout).isEnabled());

		// A second PayActivity is opened for the same order screen, and this time Alipay reports
		// success, so the screen finishes with RESULT_OK.
		pay = pay(take).get();
		PayTask.setPaid(true);
		pay.findViewById(R.id.alipayLayout).performClick();
		waitFor(() -> "支付成功。".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());
	}

	/** Submits the order by cash and opens PayActivity as the order screen does. */
	static ActivityController<PayActivity> pay(final HanddrawnTakePhotoActivity take) throws Exception {
		take.findViewById(R.id.okLayout).performClick();
		// Submitting is asynchronous, so this waits until the order screen has started its next
		// activity.
		waitFor(() -> shadowOf(take).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(PayActivity.class, shadowOf(take).getNextStartedActivity()).setup();
	}

	/** "微信支付": the app hands the signed trade to WeChat. */
	static void wechat(final PayActivity pay) throws Exception {
		pay.findViewById(R.id.wxpayLayout).performClick();
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("com.tencent.mm", shadowOf(pay).getNextStartedActivity().getPackage());
	}
}
