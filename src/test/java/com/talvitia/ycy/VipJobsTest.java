/*
 * Walks the VIP upgrade across MainActivity, UpgradeVipActivity and PayActivity, passing results
 * back by hand: each started intent is caught from the shadow, the next screen is built from it,
 * and its result code is fed to the caller through receiveResult. The first test registers a user,
 * pays through the wxpay row with the test server marking the trade paid while the pay screen is
 * paused, and expects check-in to grant one coin. The second checks the login prompt and that an
 * unfinished payment through the alipay row leaves the user without VIP, even on a fresh main
 * screen.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.License2Activity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.PayActivity;
import com.talvitia.ycy.activity.UpgradeVipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VipJobsTest extends AppTestCase {

	@Test
	public void aVipOrderPaidInWechatTurnsTheUserVipOnTheMyTab() throws Exception {
		final MainActivity main = startApp();
		register(main, "13800001201");
		// A new user shows 50 coins, and check-in only offers the upgrade.
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
		main.findViewById(R.id.qiandaoImage).performClick();
		assertEquals("升级VIP会员，每天领取一个金币！", popupText());
		// The second popup button leads to the upgrade screen.
		clickPopup(1);
		Intent toVip = shadowOf(main).getNextStartedActivity();
		UpgradeVipActivity vip = Robolectric.buildActivity(UpgradeVipActivity.class, toVip).setup().get();
		vip.findViewById(R.id.licenseLayout).performClick();
		assertEquals(License2Activity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

		Intent toPay = order(vip);
		ActivityController<PayActivity> payControl = Robolectric.buildActivity(PayActivity.class, toPay).setup();
		final PayActivity pay = payControl.get();
		assertEquals("升级VIP", text(pay, R.id.bodyText));
		assertEquals("￥30.0", text(pay, R.id.amountText));
		// With that package installed the pay screen starts an activity addressed to it.
		install("com.tencent.mm");
		pay.findViewById(R.id.wxpayLayout).performClick();
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("com.tencent.mm", shadowOf(pay).getNextStartedActivity().getPackage());
		// Pausing and resuming stands for the return from the payment app; the trade is marked
		// paid in between so the resumed screen finds it paid.
		payControl.pause();
		server.markPaid(server.lastTradeNo());
		payControl.resume();
		waitFor(() -> "支付成功。".equals(popupText()));
		clickPopup(0);
		// Results are handed up one level at a time, pay to vip, then vip to main.
		shadowOf(vip).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
		assertEquals("VIP升级成功", popupText());
		clickPopup(0);
		shadowOf(main).receiveResult(toVip, shadowOf(vip).getResultCode(), null);

		// VIP is set asynchronously; then check-in adds one coin, 50 to 51.
		waitFor(() -> UserContext.getInstance().isVip());
		main.findViewById(R.id.qiandaoImage).performClick();
		waitFor(() -> "获得1个金币".equals(popupText()));
		assertEquals("51", text(main, R.id.moneyText));
	}

	@Test
	public void vipAsksForLoginAndAnUnpaidAlipayOrderLeavesTheUserPlain() throws Exception {
		final MainActivity main = startApp();
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.vipLayout) != null);
		main.findViewById(R.id.vipLayout).performClick();
		assertEquals("请先登录。", popupText());
		clickPopup(0);
		// Without login nothing is started.
		assertNull(shadowOf(main).getNextStartedActivity());

		register(main, "13800001202");
		main.findViewById(R.id.vipLayout).performClick();
		Intent toVip = shadowOf(main).getNextStartedActivity();
		UpgradeVipActivity vip = Robolectric.buildActivity(UpgradeVipActivity.class, toVip).setup().get();
		Intent toPay = order(vip);
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, toPay).setup().get();
		pay.findViewById(R.id.alipayLayout).performClick();
		waitFor(() -> "支付未完成。".equals(popupText()));
		clickPopup(0);
		// Backing out of pay gives vip a result that brings no popup and keeps it open.
		pay.findViewById(R.id.backView).performClick();
		shadowOf(vip).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
		assertNull(popupText());
		assertFalse(vip.isFinishing());

		// A fresh main screen still shows 50 coins and the upgrade prompt, so the user did not
		// become VIP.
		MainActivity again = startApp();
		again.findViewById(R.id.userGroup).performClick();
		waitFor(() -> "50".equals(text(again, R.id.moneyText)));
		again.findViewById(R.id.qiandaoImage).performClick();
		assertEquals("升级VIP会员，每天领取一个金币！", popupText());
	}

	/** Taps "upgrade" and returns the intent of the pay screen it opens. */
	private static Intent order(final UpgradeVipActivity vip) throws Exception {
		// Waits with peek so the intent is left for getNextStartedActivity to take.
		vip.findViewById(R.id.upgradeText).performClick();
		waitFor(() -> shadowOf(vip).peekNextStartedActivity() != null);
		return shadowOf(vip).getNextStartedActivity();
	}
}
