/*
 * Collects favourites through the pack screens, then opens My Favorites to check the emotion tab
 * and the pack tab and to open a pack from the list. It then runs edit mode: delete with nothing
 * chosen, a cancelled and a confirmed delete, select all, and the empty state. The names helper
 * reads the pack rows below the pull-to-refresh header, which sits at adapter position 0.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.FavEmotionDetailActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyFavoritesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritesJobsTest extends AppTestCase {

	@Test
	public void favouritesAreListedOpenedEditedAndDeleted() throws Exception {
		// The user collects a pack, one emotion of a second pack, then that pack.
		MainActivity main = startApp();
		EmotionDetailActivity bear = openPack(main, homePacks(main), 0);
		bear.findViewById(R.id.downText).performClick();
		clickPopup(bear, "确定");
		EmotionDetailActivity cat = openPack(main, homePacks(main), 2);
		shadowOf((AdapterView<?>) cat.findViewById(R.id.emotionGrid)).performItemClick(0);
		View box = popup();
		// The favourite button is used only once the GIF has loaded.
		waitFor(() -> ((ImageView) box.findViewById(R.id.shareGifImage)).getDrawable() != null);
		box.findViewById(R.id.favoriteImage).performClick();
		clickPopup(cat, "确定");
		cat.findViewById(R.id.downText).performClick();
		clickPopup(cat, "确定");

		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.myFavoriteLayout) != null);
		main.findViewById(R.id.myFavoriteLayout).performClick();
		MyFavoritesActivity favs = Robolectric.buildActivity(MyFavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AdapterView<?> grid = (AdapterView<?>) favs.findViewById(R.id.emotionGrid);
		// The emotion tab holds just the one emotion collected alone; whole packs are listed on
		// the pack tab.
		assertEquals(1, grid.getCount());
		shadowOf(grid).performItemClick(0);
		// Opened from favourites, the box hides its favourite button.
		assertEquals(View.GONE, popup().findViewById(R.id.favoriteLayout).getVisibility());
		popup().findViewById(R.id.cancelImage).performClick();

		favs.findViewById(R.id.emotionPackGroup).performClick();
		// Idling the main looper runs the work left pending by the tab switch before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((PullToRefreshListView) favs.findViewById(R.id.pullListView)).getRefreshableView();
		// The newest pack comes first: the cat pack was collected after the bear.
		assertEquals("喵星人 呆萌小熊", names(list));
		// Position 1 is the first pack row, because position 0 is the pull header.
		shadowOf(list).performItemClick(1);
		FavEmotionDetailActivity detail = Robolectric.buildActivity(FavEmotionDetailActivity.class, shadowOf(favs).getNextStartedActivity()).setup().get();
		assertEquals("喵星人", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
		waitFor(() -> ((AdapterView<?>) detail.findViewById(R.id.emotionGrid)).getCount() == 4);

		// Edit mode: delete needs a choice and a confirmation; select all takes the rest.
		TextView edit = (TextView) favs.findViewById(R.id.editText);
		edit.performClick();
		assertEquals("取消", edit.getText().toString());
		favs.findViewById(R.id.deleteText).performClick();
		assertEquals("请选择要删除的记录。", popupText(favs));
		clickPopup(favs, "确定");
		// Position 2 chooses the second pack, 呆萌小熊.
		shadowOf(list).performItemClick(2);
		favs.findViewById(R.id.deleteText).performClick();
		assertEquals("表情包删除后无法恢复！", ((TextView) popup().findViewById(R.id.contentText)).getText().toString());
		clickPopup(favs, "取消");
		assertEquals("喵星人 呆萌小熊", names(list));
		favs.findViewById(R.id.deleteText).performClick();
		clickPopup(favs, "确定");
		assertEquals("喵星人", names(list));
		favs.findViewById(R.id.selectAllText).performClick();
		favs.findViewById(R.id.deleteText).performClick();
		clickPopup(favs, "确定");
		assertEquals(View.VISIBLE, favs.findViewById(R.id.hintLayer).getVisibility());
		// getFavorites(1) holds the collected packs and must now be empty.
		assertEquals(0, FavoriteManager.getInstance().getFavorites(1).size());
		edit.performClick();
		edit.performClick();
		assertEquals("编辑", edit.getText().toString()); // an empty list refuses edit mode

		favs.findViewById(R.id.emotionGroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit.performClick();
		favs.findViewById(R.id.selectAllText).performClick();
		favs.findViewById(R.id.deleteText).performClick();
		clickPopup(favs, "确定");
		// With the emotions also cleared, no favourite of any kind is left.
		assertEquals(0, FavoriteManager.getInstance().getFavorites().size());
	}

	/** The pack names the list shows, below its pull header. */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		// The loop runs count - 1 times and reads row i + 1, so the header is skipped; for
		// example, a count of 3 gives rows 1 and 2.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			b.append(i > 0 ? " " : "").append(((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.text)).getText());
		return b.toString();
	}
}
