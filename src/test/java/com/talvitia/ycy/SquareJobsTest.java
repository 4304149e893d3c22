package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyFavoritesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The square tab: paging, pull to reload, collecting, offline behaviour and cover loading.
 */
public class SquareJobsTest extends AppTestCase {

	@Test
	public void squarePagesByTwentyPullsAndCollects() throws Exception {
		final MainActivity main = square();
		final ListAdapter first = list(main).getAdapter();
		// Pulling down from the top reloads; a new adapter marks the reload as done.
		pull(main, 300);
		waitFor(() -> list(main).getAdapter() != first);
		// A page holds 20 packs; 25 after the next pull means the second page has five.
		assertEquals(20, rows(main));
		// Scrolled to the end first, so the pull up fetches the next page.
		list(main).setSelection(20);
		pull(main, -300);
		waitFor(() -> rows(main) == 25);

		TextView collect = button(main, 1);
		assertEquals("收藏", collect.getText().toString());
		tap(collect);
		assertNotNull(text(popup(), "表情包已收藏，请到“我的收藏”中查看"));
		// The label changes to collected as soon as the popup shows.
		assertEquals("已收藏", button(main, 1).getText().toString());
		tap(text(popup(), "去看看"));
		next(main, MyFavoritesActivity.class);
	}

	@Test
	public void rowButtonsFollowThePack() throws Exception {
		final MainActivity main = square();
		TextView custom = button(main, 5);
		assertEquals("变身", custom.getText().toString());
		tap(custom);
		assertTitle(next(main, EmotionDetailActivity.class), "变身大头");

		// a VIP pack differs here by its label only: it is collected with no VIP check
		TextView vip = button(main, 17);
		assertEquals("VIP收藏", vip.getText().toString());
		tap(vip);
		tap(text(popup(), "确定"));
		assertEquals("已收藏", button(main, 17).getText().toString());
		tap(button(main, 17));
		// A collected pack's button does nothing more: no popup.
		assertNull(popup());

		// a row opens its pack; tapping the tab again after paging reloads from the first page
		list(main).performItemClick(row(main, 2), 2, 0);
		assertTitle(next(main, EmotionDetailActivity.class), "暴走小人");
		list(main).setSelection(20);
		pull(main, -300);
		waitFor(() -> rows(main) == 25);
		final ListAdapter before = list(main).getAdapter();
		// Tapping the square tab while on it reloads the first page, dropping the second.
		tap(main.findViewById(R.id.gcGroup));
		waitFor(() -> list(main).getAdapter() != before);
		assertEquals(20, rows(main));
	}

	@Test
	public void squareWithoutNetworkReloadsWhenItIsBack() throws Exception {
		// Offline before start, so the tab first shows its no-network layout.
		network(false);
		final MainActivity main = startApp();
		tap(main.findViewById(R.id.gcGroup));
		waitFor(() -> main.findViewById(R.id.pullListView) != null && main.findViewById(R.id.noNetworkLayout).isShown());
		network(true);
		waitFor(() -> rows(main) == 20);
		// The toast says loading restarted once the network came back.
		assertEquals("发现可用网络，努力加载中...", ShadowToast.getTextOfLatestToast());

		// offline again: the tab shows its cached first page and says so; back online it reloads it
		network(false);
		tap(main.findViewById(R.id.userGroup));
		// -1: the square list left the layout while the user tab is shown.
		waitFor(() -> rows(main) == -1);
		tap(main.findViewById(R.id.gcGroup));
		// Offline, the cached first page shows together with a popup saying so.
		waitFor(() -> popup() != null && rows(main) == 20);
		tap(text(popup(), "知道了"));
		final ListAdapter cached = list(main).getAdapter();
		network(true);
		waitFor(() -> list(main).getAdapter() != cached);
		assertEquals(20, rows(main));
	}

	@Test
	public void theListScrollsWhileAPullFromTheTopReloads() throws Exception {
		final MainActivity main = square();
		pull(main, 300);
		// the finger goes on up the list before it is drawn again
		drag(main.findViewById(R.id.pullListView), 100, 350, 100, 50);
		// The reload still ends with the first page's 20 rows.
		waitFor(() -> rows(main) == 20);
	}

	@Test
	public void aFailedPullForMoreAsksForThatPageAgain() throws Exception {
		final MainActivity main = square();
		list(main).setSelection(20);
		network(false);
		pull(main, -300);
		// A failed page fetch only shows this toast.
		waitFor(() -> "访问异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
		network(true);
		pull(main, -300);
		// 25, not 30: the second pull fetches the page that failed, not the one after it.
		waitFor(() -> rows(main) == 25);
	}

	@Test
	public void rowsScrolledPastWhileTheirCoversLoadKeepTheirOwnCovers() throws Exception {
		final MainActivity main = square();
		// The covers of the top rows load first and are kept for comparison.
		scroll(main, 6, 0);
		Bitmap cover = cover(main);
		// down and back up while the covers further down are still on their way (the server, held, answers later)
		synchronized (server) {
			for (int at : new int[] { 15, 6, 0 }) {
				list(main).setSelection(at);
				// Each position is laid out while the server is held, so the covers requested
				// there cannot arrive yet.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Leaving the synchronized block lets the held answers through; settle lets them reach the
		// rows.
		settle();
		// The row must show its own cover, not one requested for a row that later took over its
		// view.
		assertTrue(cover.sameAs(cover(main)));
		// and again, now from the cache
		scroll(main, 15, 0);
		assertTrue(cover.sameAs(cover(main)));
	}

	/** Scrolls the list to each position in turn, letting the rows there load. */
	private static void scroll(MainActivity main, int... positions) throws Exception {
		for (int at : positions) {
			list(main).setSelection(at);
			settle();
		}
	}

	/** The second pack's cover, the list at its top. */
	private static Bitmap cover(MainActivity main) {
		// Child 0 is the pull header, so child 2 is the second pack; this holds only with the list
		// at its top.
		return ((BitmapDrawable) ((ImageView) list(main).getChildAt(2).findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	private static MainActivity square() throws Exception {
		final MainActivity main = startApp();
		tap(main.findViewById(R.id.gcGroup));
		waitFor(() -> rows(main) == 20);
		return main;
	}

	private static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.pullListView)).getRefreshableView();
	}

	/** Packs in the list (its first row is the pull header). */
	private static int rows(MainActivity main) {
		// -1 when the square list is not in the layout; otherwise the count without the header.
		return main.findViewById(R.id.pullListView) == null ? -1 : list(main).getCount() - 1;
	}

	/** Drags the list by dy pixels: down from its start reloads, up from its end fetches the next page. */
	private static void pull(MainActivity main, int dy) throws Exception {
		waitFor(() -> true); // lays the list out where it was scrolled to
		// Down starts at y 50, up at y 350; e.g. pull(main, -300) drags from 350 to 50.
		drag(main.findViewById(R.id.pullListView), 100, dy > 0 ? 50 : 350, 100, dy > 0 ? 50 + dy : 350 + dy);
	}

	/** The row at this list position, scrolled to. */
	private static View row(MainActivity main, final int position) throws Exception {
		final ListView list = list(main);
		list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible row, not from the list's start.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static TextView button(MainActivity main, int position) throws Exception {
		// downText is the row's action button: collect, custom or VIP label.
		return (TextView) row(main, position).findViewById(R.id.downText);
	}
}
