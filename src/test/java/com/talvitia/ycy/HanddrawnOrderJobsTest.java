/*
 * Drives the hand-drawn works through the app's screens under Robolectric: from the home column to
 * the list, a work's detail, the order screen and the account's contents, plus an offline refresh
 * of the list and a photo that fails to load. Each test starts the app through home() and moves on
 * by clicking views, then takes the activity the last one started with next(). orderScreen
 * registers the user whose mobile number it is given, so the order tests are logged in from that
 * point on. myContents starts the app once more to check what the account holds after the order.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.HanddrawnListActivity;
import com.talvitia.ycy.activity.HanddrawnTakePhotoActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyContentsActivity;
import com.talvitia.ycy.activity.PhotoPreviewActivity;
import com.talvitia.ycy.controls.CateHanddrawnsItemView;
import com.talvitia.ycy.controls.HanddrawnColumnView;
import com.talvitia.ycy.domain.UserContent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HanddrawnOrderJobsTest extends AppTestCase {

	@Test
	public void orderAHanddrawnWorkPaidByCoins() throws Exception {
		MainActivity main = home();
		// find takes the first HanddrawnColumnView in the window, and its "more" layout opens the
		// full list.
		find(main, HanddrawnColumnView.class).findViewById(R.id.moreLayout).performClick();
		final HanddrawnListActivity list = next(main, HanddrawnListActivity.class);
		// The categories are in place only once the scroll view shows, so the scan below waits for
		// it.
		waitFor(() -> list.findViewById(R.id.scrollView).isShown());
		// Every category view is checked, and only the one named "头像" gets its first work clicked,
		// with no item view passed.
		for (CateHanddrawnsItemView cate : findAll(list.findViewById(R.id.catesLayout), CateHanddrawnsItemView.class))
			if ("头像".equals(text(cate, R.id.nameText)))
				((GridView) cate.findViewById(R.id.handdrawnGrid)).performItemClick(null, 0, 0);
		HanddrawnDetailActivity detail = next(list, HanddrawnDetailActivity.class);
		assertEquals("Q版头像", text(detail, R.id.titleText));
		// The work is priced both ways, 12.0 in cash or 20 coins, and the two options below match
		// these.
		assertEquals("￥12.0 / 20金币", text(detail, R.id.priceText));

		// This number registers the account that pays, and handdrawnOrderChecksPhotoAndCoins
		// registers a different one.
		HanddrawnTakePhotoActivity take = orderScreen(detail, "13800001201");
		assertEquals("现金:￥12.0", text(take, R.id.mode1));
		// mode1 is the cash option, so clicking mode2 pays with coins instead.
		take.findViewById(R.id.mode2).performClick();
		take.findViewById(R.id.okLayout).performClick();
		// The "温馨提示" popup comes after the order is sent, and its OK closes the order screen.
		waitFor(() -> "温馨提示".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();
		assertTrue(take.isFinishing());
		// The order screen's result code is handed back to the detail as if the order screen had
		// returned, and the detail then closes as well.
		shadowOf(detail).receiveResult(take.getIntent(), shadowOf(take).getResultCode(), null);
		assertTrue(detail.isFinishing());

		// After the 20-coin payment the balance must read 30 before the list is read, and the
		// one-element toString shows the work is the only hand-drawn entry.
		assertEquals("[Q版头像]", myContents(R.id.handdrawnGroup, "30").toString());
	}

	@Test
	public void handdrawnListRefreshedOfflineShowsEachCategoryOnce() throws Exception {
		MainActivity main = home();
		final HanddrawnListActivity online = handdrawnList(main);
		waitFor(() -> online.findViewById(R.id.scrollView).isShown());
		// The number of categories while online is the baseline for the offline refresh.
		int cates = ((ViewGroup) online.findViewById(R.id.catesLayout)).getChildCount();
		network(false);
		// With the network off, this second list shows its cached copy together with the offline
		// popup.
		final HanddrawnListActivity cached = handdrawnList(main);
		waitFor(() -> popup() != null && cached.findViewById(R.id.scrollView).isShown());
		// A refresh while still offline brings the popup back, and an unchanged count shows the
		// cached categories were not added a second time.
		tap(text(popup(), "刷新"));
		waitFor(() -> popup() != null);
		assertEquals(cates, ((ViewGroup) cached.findViewById(R.id.catesLayout)).getChildCount());
	}

	/**
	 * Takes the same path as the start of orderAHanddrawnWorkPaidByCoins: the "more" of the first
	 * hand-drawn column.
	 */
	private static HanddrawnListActivity handdrawnList(MainActivity main) {
		find(main, HanddrawnColumnView.class).findViewById(R.id.moreLayout).performClick();
		return next(main, HanddrawnListActivity.class);
	}

	@Test
	public void handdrawnOrderChecksPhotoAndCoins() throws Exception {
		// The third work of the home column is sold for coins only, so the cash option is hidden.
		HanddrawnDetailActivity detail = detail(2);
		assertEquals("60金币", text(detail, R.id.priceText));
		HanddrawnTakePhotoActivity take = orderScreen(detail, "13800001202");
		assertEquals(View.GONE, take.findViewById(R.id.mode1).getVisibility());

		View photo = ((ViewGroup) take.findViewById(R.id.emotionsLayout)).getChildAt(0);
		// The first click leaves no photo chosen, as the popup after OK shows.
		photo.findViewById(R.id.chooseImage).performClick();
		take.findViewById(R.id.okLayout).performClick();
		assertEquals("请选择一个表情。", popupText());

		// A second click chooses the photo again, so OK reaches the server, which turns the order
		// down because the new account has too few coins.
		photo.findViewById(R.id.chooseImage).performClick();
		take.findViewById(R.id.okLayout).performClick();
		waitFor(() -> "金币余额不足。".equals(popupText()));
	}

	@Test
	public void aPhotoThatCantBeReadIsReportedAndNotCropped() throws Exception {
		// Text bytes under a .jpg name give a file that can't be decoded as a picture.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "no picture".getBytes());
		// the preview as the detail opens it with the album's photo
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, new Intent().putExtra("photofile", file)).setup().get();
		// Half a second of main looper time lets the preview try the file and show its error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("读取图片失败。", popupText());
		preview.findViewById(R.id.okText).performClick();
		// With no picture loaded, OK keeps the preview open.
		assertFalse(preview.isFinishing());
	}

	/** Opens the app on its home tab. */
	static MainActivity home() throws Exception {
		final MainActivity main = startApp();
		// The scroll view shows only once the home tab's content is in place.
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		return main;
	}

	/** The home column's hand-drawn work at the position. */
	static HanddrawnDetailActivity detail(int position) throws Exception {
		// Starts the app, then clicks the position in the home column's grid without passing an
		// item view.
		MainActivity main = home();
		((GridView) find(main, HanddrawnColumnView.class).findViewById(R.id.handdrawnGrid)).performItemClick(null, position, 0);
		return next(main, HanddrawnDetailActivity.class);
	}

	/** From a hand-drawn work's detail: "选择照片" asks a new user to log in, then the album photo opens the order screen. */
	static HanddrawnTakePhotoActivity orderScreen(HanddrawnDetailActivity detail, String mobile) throws Exception {
		// The first tap must come while logged out, or the login prompt asserted next does not
		// appear.
		detail.findViewById(R.id.takeLayout).performClick();
		assertEquals("请先登录", popupText());
		// The popup's view tagged 1 is the button that leads to LoginActivity.
		popup().findViewWithTag(1).performClick();
		register(next(detail, LoginActivity.class), mobile);
		// Tapped again once logged in, it lets pickPhoto choose the album photo.
		detail.findViewById(R.id.takeLayout).performClick();
		pickPhoto(detail);
		return next(detail, HanddrawnTakePhotoActivity.class);
	}

	/** The names in a tab of "my contents" (waiting for some), opened from the "my" tab of the app started again once it shows these coins. */
	static List<String> myContents(int tab, final String coins) throws Exception {
		final MainActivity main = home();
		main.findViewById(R.id.userGroup).performClick();
		// The app is started again, so the balance is read afresh, and waiting for the expected
		// amount also waits for the account to load.
		waitFor(() -> coins.equals(text(main, R.id.moneyText)));
		main.findViewById(R.id.myContentLayout).performClick();
		final MyContentsActivity contents = next(main, MyContentsActivity.class);
		contents.findViewById(tab).performClick();
		final List<String> names = new ArrayList<String>();
		// The condition runs until it returns true. Passes that find no UserContent add nothing,
		// so names is filled by the first pass that finds some, and items of other types are
		// skipped.
		waitFor(() -> {
			ListView lv = ((PullToRefreshListView) contents.findViewById(R.id.pullListView)).getRefreshableView();
			// The adapter may still be null before the list loads.
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i) instanceof UserContent)
					names.add(((UserContent) lv.getAdapter().getItem(i)).getName());
			return !names.isEmpty();
		});
		return names;
	}

	static <T extends View> T find(Activity a, Class<T> cls) {
		// The search goes depth-first from the decor view, and with no match get(0) throws
		// IndexOutOfBoundsException.
		return findAll(a.getWindow().getDecorView(), cls).get(0);
	}

	static <T extends View> List<T> findAll(View v, Class<T> cls) {
		List<T> r = new ArrayList<T>();
		// A matching view is added without searching its children, so nested views of the same
		// class are not listed, and the order is parents before children.
		if (cls.isInstance(v))
			r.add(cls.cast(v));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				r.addAll(findAll(((ViewGroup) v).getChildAt(i), cls));
		return r;
	}
}
