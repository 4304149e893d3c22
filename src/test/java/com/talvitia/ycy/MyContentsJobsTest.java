/*
 * Robolectric tests for the "my works" screen, which shows the user's works in a default group and
 * in groups chosen by customGroup and handdrawnGroup. makeContents creates one work of each kind
 * through DataClient before the screen opens. open() then builds MyContentsActivity from the
 * intent that the "my" entry on MainActivity records. The tests switch groups, delete in edit
 * mode, check that the next account on the device sees no works while offline, and use the detail
 * screen's album save and Weibo share. name() reads a row's title from the adapter, so it works
 * whether or not the row has been laid out.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.talvitia.http.HttpUploadItem;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyContentsActivity;
import com.talvitia.ycy.activity.UserContentDetailActivity;
import com.talvitia.ycy.controls.CacheableImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyContentsJobsTest extends AppTestCase {

	@Test
	public void myContentsListEachKindAndDeleteInEditMode() throws Exception {
		MainActivity main = startApp();
		register(main, "13800001221");
		makeContents();
		final MyContentsActivity my = open(main);
		// The default group loads first. Each group button then reloads the list, and each wait
		// lasts until that group's first title appears.
		waitFor(() -> "变身大头".equals(name(my, 0)));
		my.findViewById(R.id.customGroup).performClick();
		waitFor(() -> "定制马克杯".equals(name(my, 0)));
		my.findViewById(R.id.handdrawnGroup).performClick();
		waitFor(() -> "Q版头像".equals(name(my, 0)));

		TextView edit = (TextView) my.findViewById(R.id.editText);
		edit.performClick();
		assertEquals("取消", edit.getText().toString());
		my.findViewById(R.id.deleteText).performClick();
		assertEquals("请选择要删除的记录。", popupText());
		// With nothing checked, delete only prompts, and this dismisses the prompt.
		clickPopup(0);
		// Position 1 matches the first work's place behind the list's leading row.
		rows(my).performItemClick(row(my, 0), 1, 0);
		my.findViewById(R.id.deleteText).performClick();
		assertEquals("手绘作品删除后无法恢复！", ((TextView) popup().findViewById(R.id.contentText)).getText().toString());
		// The second button goes on with the delete, as the count falling to 1 below shows.
		clickPopup(1);
		waitFor(() -> rows(my).getCount() == 1);
		// the emptied list says so, and leaving edit mode hides its actions
		assertTrue(my.findViewById(R.id.hintLayer).isShown());
		// A second tap on edit leaves edit mode and hides the action bar.
		edit.performClick();
		assertEquals(View.GONE, my.findViewById(R.id.actionLayout).getVisibility());

		// A fresh screen loads from the server again, so an empty hand-drawn group shows that the
		// delete was kept.
		final MyContentsActivity again = open(main);
		again.findViewById(R.id.handdrawnGroup).performClick();
		waitFor(() -> again.findViewById(R.id.hintLayer).isShown());
		again.findViewById(R.id.editText).performClick();
		// On an empty group the tap on edit leaves the label as it was, so edit mode is not
		// entered.
		assertEquals("编辑", ((TextView) again.findViewById(R.id.editText)).getText().toString());
		again.findViewById(R.id.customGroup).performClick();
		// The delete removed only the hand-drawn work, and the customized one is still listed.
		waitFor(() -> "定制马克杯".equals(name(again, 0)));
	}

	@Test
	public void theNextUserOnThePhoneSeesNoneOfTheLastUsersWorksOffline() throws Exception {
		MainActivity main = startApp();
		register(main, "13800001223");
		makeContents();
		final MyContentsActivity my = open(main);
		waitFor(() -> "变身大头".equals(name(my, 0)));
		// The first account signs out and a second registers before the network is cut, so the new
		// screen can only show local data.
		UserContext.getInstance().signOut();
		register("13800001224");
		network(false);
		MyContentsActivity other = open(main);
		settle();
		// A null name means no row 0, so the first account's works are not shown to the second
		// account.
		assertEquals(null, name(other, 0));
	}

	@Test
	public void aWorkOpensIsSavedToTheAlbumAndSharedToWeibo() throws Exception {
		MainActivity main = startApp();
		register(main, "13800001222");
		byte[] photo = makeContents();
		final MyContentsActivity my = open(main);
		my.findViewById(R.id.customGroup).performClick();
		waitFor(() -> "定制马克杯".equals(name(my, 0)));
		rows(my).performItemClick(row(my, 0), 1, 0);
		ActivityController<UserContentDetailActivity> control = Robolectric.buildActivity(UserContentDetailActivity.class,
				shadowOf(my).getNextStartedActivity()).setup();
		final UserContentDetailActivity detail = control.get();
		assertEquals("定制马克杯", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
		// The image loads asynchronously, and saving is tried only once the bitmap is present.
		waitFor(() -> ((CacheableImageView) detail.findViewById(R.id.contentImage)).getBitmap() != null);

		detail.findViewById(R.id.saveText).performClick();
		assertEquals("图片已保存到相册。", popupText());
		clickPopup(0);
		// The saved file is found through the media-scanner broadcast that carries its URI.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		// All three works were made from the same PNG, so the saved file must hold exactly those
		// bytes.
		assertArrayEquals(photo, Files.readAllBytes(new File(scan.getData().getPath()).toPath()));

		detail.findViewById(R.id.shareText).performClick();
		popup().findViewById(R.id.sinaWeiboImage).performClick();
		// Without the Weibo package installed, sharing stops with a notice instead of starting an
		// activity.
		assertEquals("没有安装新浪微博客户端。", popupText());
		clickPopup(0);
		install(WeiboShareSDK.WEIBO_PACKAGE);
		detail.findViewById(R.id.shareText).performClick();
		popup().findViewById(R.id.sinaWeiboImage).performClick();
		Intent post = shadowOf(detail).getNextStartedActivity();
		assertEquals(WeiboShareSDK.WEIBO_PACKAGE, post.getPackage());
		String text = post.getStringExtra(Intent.EXTRA_TEXT);
		// The text is passed as the assertion message, so a failure prints it. The check requires
		// the app's suffix and no placeholder app key.
		assertTrue(text, text.endsWith("  动漫表情秀") && !text.contains("YOUR_WEIBO_APP_KEY"));
		// Weibo's answer reaches the detail screen as a new intent, and ERR_OK in it brings up the
		// success notice.
		control.newIntent(new Intent().putExtra(WeiboShareSDK.RESP_ERRCODE, WBConstants.ErrorCode.ERR_OK));
		assertEquals("分享成功.", popupText());
	}

	/** The user's works, made through the app's own calls: a saved emotion set, and a hand-drawn and a customization order paid in coins. */
	private static byte[] makeContents() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has all pixels at zero, so this encodes a plain 64x64 PNG.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpUploadItem item = new HttpUploadItem();
		item.setFileData(png.toByteArray());
		item.setFileExt(".png");
		DataClient dc = DataClient.getInstance();
		dc.saveCustomEmotion("5", "", Collections.singletonList(item));
		// One map serves both orders. The second order overwrites body and type and adds the
		// delivery fields, and it carries over buymode and linkid from the first.
		Map<String, String> order = new HashMap<String, String>();
		order.put("body", "[手绘]Q版头像");
		order.put("buymode", "2");
		order.put("type", "1");
		order.put("linkid", "1");
		dc.submitOrder(order, item);
		order.put("body", "[周边定制]定制马克杯");
		order.put("type", "2");
		for (String k : new String[] { "consignee", "cellphone", "province", "city", "address" })
			order.put(k, "13912345678");
		dc.submitOrder(order, item);
		// Returned so the album test can compare the saved file with these bytes.
		return png.toByteArray();
	}

	private static MyContentsActivity open(MainActivity main) {
		main.findViewById(R.id.myContentLayout).performClick();
		return Robolectric.buildActivity(MyContentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static ListView rows(MyContentsActivity my) {
		return ((PullToRefreshListView) my.findViewById(R.id.pullListView)).getRefreshableView();
	}

	private static View row(MyContentsActivity my, int i) {
		// Asks the adapter for a new view at i + 1, skipping the leading row, rather than reading
		// a laid-out child.
		return rows(my).getAdapter().getView(i + 1, null, rows(my));
	}

	private static String name(MyContentsActivity my, int i) {
		// Returns null when the list view is absent or has no row i. The count includes the
		// leading row, so row 0 needs a count of at least 2.
		return my.findViewById(R.id.pullListView) == null || rows(my).getCount() <= i + 1 ? null
				: ((TextView) row(my, i).findViewById(R.id.text)).getText().toString();
	}
}
