/*
 * Exercises the emotion pack screen opened from the home lists: the vote counters, collecting a
 * whole pack, the VIP gate by login and membership, and the box that enlarges one emotion with
 * download, collect, save to album and sharing to WeChat and QQ. Votes and collection persist, so
 * reopening the same pack through openPack shows what the earlier taps left. The votes helper
 * joins the up and down counts as "up down".
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyFavoritesActivity;
import com.talvitia.ycy.activity.UpgradeVipActivity;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EmotionPackJobsTest extends AppTestCase {

	@Test
	public void packShowsItsEmotionsCountsVotesAndIsCollected() throws Exception {
		MainActivity main = startApp();
		EmotionDetailActivity pack = openPack(main, homePacks(main), 0);
		assertEquals("呆萌小熊", text(pack, R.id.titleText));
		assertEquals(4, ((AdapterView<?>) pack.findViewById(R.id.emotionGrid)).getCount());
		// "37 7" means 37 up votes and 7 down votes.
		assertEquals("37 7", votes(pack));

		pack.findViewById(R.id.zanLayout).performClick();
		// An up vote adds one to the first count and disables the up button.
		waitFor(() -> votes(pack).equals("38 7"));
		assertFalse(pack.findViewById(R.id.zanLayout).isEnabled());
		pack.findViewById(R.id.caiLayout).performClick();
		// A down vote then moves the vote: up falls back to 37, down rises to 8, and up is enabled
		// again.
		waitFor(() -> votes(pack).equals("37 8"));
		assertTrue(pack.findViewById(R.id.zanLayout).isEnabled());
		// A freshly opened copy of the pack reads the same counts, so the vote was stored and not
		// only drawn.
		assertEquals("37 8", votes(openPack(main, homePacks(main), 0)));

		pack.findViewById(R.id.downText).performClick();
		assertEquals("已收藏", text(pack, R.id.downText));
		assertEquals("表情包已收藏，请到“我的收藏”中查看", popupText(pack));
		// "去看看" leads to the favourites screen.
		clickPopup(pack, "去看看");
		assertEquals(MyFavoritesActivity.class.getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());
		assertEquals("已收藏", text(openPack(main, homePacks(main), 0), R.id.downText));
	}

	@Test
	public void aVoteDoesNotRepeatAndServerErrorsShow() throws Exception {
		MainActivity main = startApp();
		EmotionDetailActivity pack = openPack(main, homePacks(main), 1);
		pack.findViewById(R.id.zanLayout).performClick();
		// After one up vote, pack 1 reads 75 up and 5 down.
		waitFor(() -> votes(pack).equals("75 5"));
		// A second up tap must change nothing: the reopened pack keeps 75 5 with up still
		// disabled.
		pack.findViewById(R.id.zanLayout).performClick();
		EmotionDetailActivity again = openPack(main, homePacks(main), 1);
		assertEquals("75 5", votes(again));
		assertFalse(again.findViewById(R.id.zanLayout).isEnabled());

		// A pack the server no longer has: the detail call and the vote answer an ErrCode.
		EmotionPack gone = (EmotionPack) again.getIntent().getSerializableExtra("pack");
		// Id 99 makes a pack the server doesn't know, while the rest of the passed pack stays as
		// it was.
		gone.setId(99);
		EmotionDetailActivity stale = Robolectric.buildActivity(EmotionDetailActivity.class,
				new Intent(main, EmotionDetailActivity.class).putExtra("pack", gone)).setup().get();
		stale.findViewById(R.id.caiLayout).performClick();
		waitFor(() -> "表情包不存在".equals(popupText(stale)));
		// The title comes from the passed pack, so it still shows; the grid gets no adapter,
		// collecting is disabled, but voting stays enabled.
		assertEquals("暴走小人", text(stale, R.id.titleText));
		assertEquals(null, ((AdapterView<?>) stale.findViewById(R.id.emotionGrid)).getAdapter());
		assertFalse(stale.findViewById(R.id.downText).isEnabled());
		assertTrue(stale.findViewById(R.id.caiLayout).isEnabled());
	}

	@Test
	public void vipPackAsksAGuestToLogInAndAMemberToUpgrade() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.gcGroup).performClick();
		// The square list loads in the background; waiting for more than 17 rows makes position 17
		// exist.
		waitFor(() -> main.findViewById(R.id.pullListView) != null
				&& ((PullToRefreshListView) main.findViewById(R.id.pullListView)).getRefreshableView().getCount() > 17);
		EmotionDetailActivity pack = openPack(main, ((PullToRefreshListView) main.findViewById(R.id.pullListView)).getRefreshableView(), 17);
		assertEquals("功夫小子", text(pack, R.id.titleText));
		assertEquals("VIP收藏", text(pack, R.id.downText));

		pack.findViewById(R.id.downText).performClick();
		assertEquals("请先登录", popupText(pack));
		// Cancel closes the prompt without starting any screen.
		clickPopup(pack, "取消");
		assertNull(shadowOf(pack).getNextStartedActivity());
		pack.findViewById(R.id.downText).performClick();
		clickPopup(pack, "去登录");
		assertEquals(LoginActivity.class.getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());

		// Once registered, the user is signed in but not VIP, so the prompt now offers an upgrade
		// instead of a login.
		register("13800001001");
		pack.findViewById(R.id.downText).performClick();
		assertEquals("升级为VIP会员后可使用该表情，", ((TextView) popup().findViewById(R.id.contentText)).getText().toString());
		clickPopup(pack, "立即升级");
		assertEquals(UpgradeVipActivity.class.getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());
		// The label is unchanged, because nothing was collected.
		assertEquals("VIP收藏", text(pack, R.id.downText));
	}

	@Test
	public void emotionIsEnlargedCollectedSavedAndShared() throws Exception {
		MainActivity main = startApp();
		EmotionDetailActivity pack = openPack(main, homePacks(main), 2);
		Application app = RuntimeEnvironment.getApplication();
		View box = openEmotion(pack);
		box.findViewById(R.id.downloadImage).performClick();
		// Download tapped before the GIF has loaded only shows a wait message; the image is then
		// awaited.
		assertEquals("正在下载中，请稍候...", popupText(pack));
		clickPopup(pack, "确定");
		waitFor(() -> ((ImageView) box.findViewById(R.id.shareGifImage)).getDrawable() != null);

		box.findViewById(R.id.favoriteImage).performClick();
		assertEquals("表情已收藏，请到“我的收藏”中查看", popupText(pack));
		clickPopup(pack, "确定");
		// The stored favourite keeps the emotion's relative image path, "e/3/1.gif".
		assertEquals("e/3/1.gif", FavoriteManager.getInstance().getFavorites(0).get(0).getImageUrl());

		openEmotion(pack).findViewById(R.id.downloadImage).performClick();
		assertEquals("表情已保存到相册。", popupText(pack));
		// The saved copy is named by the MD5 of the image path plus ".gif", inside the app's data
		// dir.
		File saved = new File(Global.getInstance().getDataDir(), MD5Util.getMD5String("e/3/1.gif") + ".gif");
		assertTrue(saved.length() > 0);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast carries the saved file's Uri as its data.
		assertEquals(Uri.fromFile(saved), sent.get(sent.size() - 1).getData());
		clickPopup(pack, "确定");

		openEmotion(pack).findViewById(R.id.wechatImage).performClick();
		// Without WeChat installed the share stops with a message; adding the WeChat and QQ
		// packages lets the next tap start WeChat.
		assertEquals("没有安装微信客户端。", popupText(pack));
		clickPopup(pack, "确定");
		shadowOf(app.getPackageManager()).addPackage("com.tencent.mm");
		shadowOf(app.getPackageManager()).addPackage("com.tencent.mobileqq");
		openEmotion(pack).findViewById(R.id.wechatImage).performClick();
		assertEquals("com.tencent.mm", shadowOf(pack).getNextStartedActivity().getPackage());
		// The pending share is kept in the "sns" preferences as "emotion_" plus the image path,
		// and the report made when WeChat answers carries it.
		assertEquals("emotion_e/3/1.gif", app.getSharedPreferences("sns", Context.MODE_PRIVATE).getString("shareData", ""));
		// WeChat answers that the user refused: the share is reported as not done
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.RESP_ERRCODE, BaseResp.ErrCode.ERR_AUTH_DENIED)).setup();
		waitFor(() -> server.reports().stream().anyMatch(r -> r.startsWith("snsshared ") && r.contains("data=emotion_e/3/1.gif")));
		// status=0 marks the share the user refused as not done.
		assertTrue(server.reports().stream().anyMatch(r -> r.contains("data=emotion_e/3/1.gif") && r.contains("status=0")));
		openEmotion(pack).findViewById(R.id.qqFriendImage).performClick();
		// The QQ share hands over a local image path, and that file must exist.
		assertTrue(new File(answerQQ(pack).getStringExtra("imageLocalUrl")).exists());
	}

	/** Taps the first emotion of the pack and returns the box that shows it. */
	private static View openEmotion(EmotionDetailActivity pack) {
		shadowOf((AdapterView<?>) pack.findViewById(R.id.emotionGrid)).performItemClick(0);
		return popup();
	}

	private static String votes(Activity pack) {
		return text(pack, R.id.zanText) + " " + text(pack, R.id.caiText);
	}
}
