/*
 * Checks the home tab and what it leads to under Robolectric. This covers the banners and columns
 * that open emotion, hand-drawn and customization screens, the update offer at start, the welcome
 * images on the splash, and the behaviour with no network or with a cached copy. It also covers
 * the emotion list and its carousel, and tab switches made while answers are still on the way. The
 * shared server field decides the update offer: noUpdate clears it before each test, and two tests
 * set their own. Screens are reached by tapping views and reading the started activity with next
 * or the shadow's queue of started intents.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.BrowserActivity;
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.CustomizationListActivity;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.EmotionListActivity;
import com.talvitia.ycy.activity.GameActivity;
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.HanddrawnListActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.SplashActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeJobsTest extends AppTestCase {

	/** No new version unless a test offers one. */
	@Before
	public void noUpdate() {
		// null offers no new version, so the start-up check shows no popup unless a test calls
		// offer again after this.
		server.offer(null);
	}

	@Test
	public void homeTabShowsBannersAndColumnsThatOpenTheirItems() throws Exception {
		MainActivity main = home();
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.banner_dotGroup);
		// Each shown dot stands for one banner, and the home data has five.
		int shown = 0;
		for (int i = 0; i < dots.getChildCount(); i++)
			shown += dots.getChildAt(i).isShown() ? 1 : 0;
		assertEquals(5, shown);

		ViewGroup columns = (ViewGroup) main.findViewById(R.id.contentLayout);
		String[] titles = { "热门表情", "变身表情", "手绘定制", "周边定制" };
		// Columns sit at even children with other views between them, so title i is at child 2 *
		// i: "手绘定制" at child 4 and "周边定制" at child 6.
		for (int i = 0; i < titles.length; i++)
			assertNotNull(text(columns.getChildAt(2 * i), titles[i]));
		// The first item of each grid opens its detail, which is checked by its title.
		tapItem((GridView) columns.getChildAt(0).findViewById(R.id.emotionGrid));
		assertTitle(next(main, EmotionDetailActivity.class), "呆萌小熊");
		tapItem((GridView) columns.getChildAt(4).findViewById(R.id.handdrawnGrid));
		assertTitle(next(main, HanddrawnDetailActivity.class), "Q版头像");
		tapItem((GridView) columns.getChildAt(6).findViewById(R.id.customGrid));
		assertTitle(next(main, CustomizationDetailActivity.class), "定制马克杯");

		// "more": the emotion2 column has none
		assertNull(text(columns.getChildAt(2), "更多"));
		// lists[i] is the list opened by the "more" of the column at child at[i].
		Class<?>[] lists = { EmotionListActivity.class, HanddrawnListActivity.class, CustomizationListActivity.class };
		int[] at = { 0, 4, 6 };
		for (int i = 0; i < lists.length; i++) {
			tap(columns.getChildAt(at[i]).findViewById(R.id.moreLayout));
			// getNextStartedActivity takes the intent off the queue, so each pass reads the intent
			// its own tap started.
			assertEquals(lists[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeTabShowsWithoutTheSdCard() throws Exception {
		// The external storage is reported unmounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNotNull(text(home().findViewById(R.id.contentLayout), "热门表情"));
	}

	@Test
	public void eachBannerOpensItsTarget() throws Exception {
		MainActivity main = home();
		View banner = main.findViewById(R.id.banner_viewPager);
		// the carousel also turns by itself every 5 s: tap and swipe through it before the looper runs again
		for (int i = 0; i < 5; i++) {
			// A drag that ends where it starts is a tap on the current banner. The next drag
			// swipes 280 px left to the following banner, so the five passes tap each banner once.
			drag(banner, 100, 50, 100, 50);
			drag(banner, 300, 50, 20, 50);
		}
		// the last one started comes first
		BrowserActivity page = next(main, BrowserActivity.class);
		// Read backwards, the fifth banner opens the web page, the fourth the game, the third the
		// mug, the second the hand-drawn work and the first the emotion pack.
		assertEquals(serverUrl() + "share/v/2.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTitle(next(main, CustomizationDetailActivity.class), "定制马克杯");
		assertTitle(next(main, HanddrawnDetailActivity.class), "Q版头像");
		assertTitle(next(main, EmotionDetailActivity.class), "变身大头");
	}

	@Test
	public void newVersionOpensItsReleasePage() throws Exception {
		// An offer that is a page path is opened in the browser.
		server.offer("share/v/2.html");
		MainActivity main = startApp();
		waitFor(() -> popup() != null);
		assertNotNull(text(popup(), "有新版本"));
		assertNotNull(text(popup(), "新增更多变身表情，修复已知问题。"));
		// Upgrading opens the browser, titled "应用升级", on the offered path at the local server.
		tap(text(popup(), "马上升级"));
		BrowserActivity page = next(main, BrowserActivity.class);
		assertEquals("应用升级", ((TextView) page.findViewById(R.id.titleText)).getText().toString());
		assertEquals(serverUrl() + "share/v/2.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void anApkReleaseIsDownloaded() throws Exception {
		// An offer ending in .apk is downloaded instead of opened as a page.
		server.offer("mmx-1.1.apk");
		startApp();
		waitFor(() -> popup() != null);
		tap(text(popup(), "马上升级"));
		assertEquals("新版本已开始下载...", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// The download id is kept in the "download" preferences under "downid", and the request
		// behind that id must point at the offered file.
		long id = RuntimeEnvironment.getApplication().getSharedPreferences("download", Context.MODE_PRIVATE).getLong("downid", -1);
		assertEquals(serverUrl() + "mmx-1.1.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
	}

	@Test
	public void anUpToDateAppIsNotAsked() throws Exception {
		home();
		// The start-up check gets a second of real time to answer, then the looper runs its
		// callbacks, and with no offer no popup is left.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup());
	}

	@Test
	public void welcomeImagesShowOnTheNextStart() throws Exception {
		home();
		// Welcome images are fetched while home loads, and the next start can show them only once
		// they are stored.
		waitFor(() -> Global.getInstance().getWelcomeImages() != null);
		Activity splash = launch();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.vp);
		assertEquals(2, pager.getAdapter().getCount());
		ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.imageView);
		// The first page's bitmap is 720 px wide.
		assertEquals(720, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		TextView skip = (TextView) splash.findViewById(R.id.skipText);
		assertEquals("跳过", skip.getText().toString().trim());
		// Swiping 280 px left reaches the second and last page, where the skip text becomes a
		// five-second countdown. Five one-second steps of looper time then run it out and open
		// MainActivity.
		drag(pager, 300, 200, 20, 200);
		assertEquals("进入(5s)", skip.getText().toString().trim());
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeWithoutNetworkWaitsForIt() throws Exception {
		network(false);
		final MainActivity main = startApp();
		// With no network and nothing cached, the tab shows the no-network layout.
		waitFor(() -> main.findViewById(R.id.noNetworkLayout).isShown());
		// Refresh shows the loading layout at once and, still offline, falls back to the
		// no-network layout.
		tap(main.findViewById(R.id.refreshView));
		assertTrue(main.findViewById(R.id.loadingLayout).isShown());
		waitFor(() -> main.findViewById(R.id.noNetworkLayout).isShown());
		// no welcome images were fetched: the next start shows the default splash for 3 s
		Activity splash = launch();
		assertTrue(splash.findViewById(R.id.imageView).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// the user leaves the splash with back, which closes it: nothing opens after it
		Activity left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(left).getNextStartedActivity());

		// Back online, the waiting home tab loads by itself, says so in a toast and hides the hint
		// layer.
		network(true);
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		assertEquals("发现可用网络，努力加载中...", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.findViewById(R.id.hintLayer).isShown());
	}

	@Test
	public void homeOfflineShowsItsCachedCopy() throws Exception {
		// A first online start leaves the cached copy that the offline start then shows.
		home();
		network(false);
		final MainActivity main = startApp();
		waitFor(() -> popup() != null && text(popup(), "断网了，请检查网络或刷新。") != null);
		assertTrue(main.findViewById(R.id.scrollView).isShown());
		assertNotNull(text(main.findViewById(R.id.contentLayout), "热门表情"));
		// A refresh while offline ends in the same popup, which "知道了" closes.
		tap(text(popup(), "刷新"));
		waitFor(() -> popup() != null);
		tap(text(popup(), "知道了"));

		// The first column view is kept to tell when the online reload has replaced the content.
		final View first = ((ViewGroup) main.findViewById(R.id.contentLayout)).getChildAt(0);
		network(true);
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.contentLayout)).getChildAt(0) != first);
		// The seven children are the four columns at 0, 2, 4 and 6 and the three views between
		// them, and no popup remains.
		assertEquals(7, ((ViewGroup) main.findViewById(R.id.contentLayout)).getChildCount());
		assertNull(popup());
	}

	@Test
	public void emotionListShowsHotPacksAndCategories() throws Exception {
		final EmotionListActivity list = emotionList(home());
		waitFor(() -> list.findViewById(R.id.scrollView).isShown());
		// The six hot-pack slots show their packs in this order.
		int[] hot = { R.id.emotionItem1, R.id.emotionItem2, R.id.emotionItem3, R.id.emotionItem4, R.id.emotionItem5, R.id.emotionItem6 };
		String[] names = { "功夫小子", "变身大头", "小黄鸡", "兔小白", "星座君", "暴走小人" };
		for (int i = 0; i < hot.length; i++)
			assertNotNull(text(list.findViewById(hot[i]), names[i]));
		ViewGroup cates = (ViewGroup) list.findViewById(R.id.catesLayout);
		// The eight children hold four categories at even positions with other views between them.
		assertEquals(8, cates.getChildCount());
		for (String name : new String[] { "搞笑", "萌宠", "文字" })
			assertNotNull(text(cates, name));
		View cate = null;
		// The search steps by 2 over the categories, and if several matched "变身", the last would
		// be kept.
		for (int i = 0; i < cates.getChildCount(); i += 2)
			if (text(cates.getChildAt(i), "变身") != null)
				cate = cates.getChildAt(i);
		assertNotNull(text(cate, "变身大头"));

		tap(list.findViewById(R.id.emotionItem1));
		assertTitle(next(list, EmotionDetailActivity.class), "功夫小子");
		// The category's grid opens its first pack, "变身大头".
		tapItem((GridView) cate.findViewById(R.id.emotionGrid));
		assertTitle(next(list, EmotionDetailActivity.class), "变身大头");
	}

	@Test
	public void emotionListWithoutNetworkReloadsWhenItIsBack() throws Exception {
		MainActivity main = home();
		network(false);
		final EmotionListActivity list = emotionList(main);
		// Home was loaded but this list never was, so there is no cached copy and the no-network
		// layout shows.
		waitFor(() -> list.findViewById(R.id.noNetworkLayout).isShown());
		network(true);
		// The list reloads by itself once the network returns, with no tap.
		waitFor(() -> list.findViewById(R.id.scrollView).isShown());
		assertEquals("发现可用网络，努力加载中...", ShadowToast.getTextOfLatestToast());

		// offline again: a new list shows the cached copy and says so; back online it loads once more
		network(false);
		final EmotionListActivity cached = emotionList(main);
		waitFor(() -> popup() != null && cached.findViewById(R.id.scrollView).isShown());
		assertNotNull(text(popup(), "断网了，请检查网络或刷新。"));
		tap(text(popup(), "知道了"));
		final ViewGroup cates = (ViewGroup) cached.findViewById(R.id.catesLayout);
		// The first category view tells when the reload has replaced the content, and the count
		// then stays at eight, not doubled.
		final View first = cates.getChildAt(0);
		network(true);
		waitFor(() -> cates.getChildAt(0) != first);
		assertEquals(8, cates.getChildCount());
	}

	@Test
	public void twoBannersFillThePagesOnBothSides() throws Exception {
		final EmotionListActivity list = emotionList(home());
		final ViewPager pager = (ViewPager) list.findViewById(R.id.banner_viewPager);
		// the carousel turns to the second banner by itself: the first is on its left, and again on its right
		waitFor(() -> pager.getCurrentItem() == 1);
		waitFor(() -> true);
		Set<Integer> pages = new HashSet<Integer>();
		// Each child's page is its left edge divided by the pager width. Pages 0, 1 and 2 mean
		// three pages are laid out, with the first banner on both sides of the second.
		for (int i = 0; i < pager.getChildCount(); i++)
			pages.add(pager.getChildAt(i).getLeft() / pager.getWidth());
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), pages);
	}

	@Test
	public void tabsLeftBeforeTheirDataComesLeaveTheAppRunning() throws Exception {
		final MainActivity main = home();
		// the server, held, answers once the user has moved on: home reloads, the square loads, the "my" tab shows
		synchronized (server) {
			// The taps and looper idles all run while this test holds the server's monitor, and
			// settle runs only after it is released.
			for (int tab : new int[] { R.id.homeGroup, R.id.gcGroup, R.id.userGroup }) {
				tap(main.findViewById(tab));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		settle();
		// The "my" tab shows "点击登录" for a user who has not logged in, which also shows the app
		// kept running.
		assertEquals("点击登录", text(main, R.id.usernameText));
	}

	private static EmotionListActivity emotionList(MainActivity main) {
		// The hot-pack column is the first child, and its "more" opens the list.
		tap(((ViewGroup) main.findViewById(R.id.contentLayout)).getChildAt(0).findViewById(R.id.moreLayout));
		return next(main, EmotionListActivity.class);
	}

	private static MainActivity home() throws Exception {
		final MainActivity main = startApp();
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		return main;
	}

	private static Activity launch() {
		// Uses the package's launch intent, the same one the launcher starts the splash with.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	private static String serverUrl() {
		// The loopback address with the server's port, ending in a slash so that test paths can be
		// appended.
		return "http://127.0.0.1:" + server.port() + "/";
	}

	private static void tapItem(GridView grid) {
		// The first child is passed as the clicked view for position 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
	}
}
