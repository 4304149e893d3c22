/*
 * Drives the search screen end to end under Robolectric: each test starts the app, opens search
 * from the main screen, types a word and sends it with Enter, then reads back what the hot-word,
 * history and result lists show. A list is read by rendering every row of its adapter and
 * gathering the non-empty texts of all TextViews inside, so one assertion compares a list's whole
 * visible content in row order. Result rows are checked by clicking them, catching the intent the
 * search screen starts and building the detail activity from it to read its title. History
 * outlives a search screen, so tests reopen search from the same main screen to see what was kept.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.HanddrawnDetailActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchJobsTest extends AppTestCase {

	@Test
	public void searchShowsHotWordsKeepsHistoryAndOpensEachKind() throws Exception {
		MainActivity main = startApp();
		SearchActivity search = openSearch(main);
		// Before anything is searched the history grid renders only its single placeholder row.
		assertEquals("[无历史记录]", shown(search, R.id.historyGrid).toString());
		// Hot words arrive asynchronously; all five must be rendered before the first is read.
		waitFor(() -> shown(search, R.id.hotGrid).size() == 5);
		assertEquals("喵星人", shown(search, R.id.hotGrid).get(0));

		// Clicking a hot word searches it like a typed word and also puts it in history, which the
		// reopened screen below checks.
		shadowOf((AdapterView<?>) search.findViewById(R.id.hotGrid)).performItemClick(0);
		// More than one row means the results are in rather than a single placeholder row.
		waitFor(() -> shown(search, R.id.emotionList).size() > 1);
		assertEquals("[喵星人, 猫咪的日常]", shown(search, R.id.emotionList).toString());
		assertEquals("[您搜索的内容不存在]", shown(search, R.id.moreList).toString());

		// A word found in a pack, a customization and a hand-drawn work, typed and sent with Enter.
		type(search, "你的");
		// The emotion list already held two rows from the previous word, so the wait is on
		// moreList, which goes from one placeholder row to two.
		waitFor(() -> shown(search, R.id.moreList).size() == 2);
		assertEquals("[变身大头, 换上你的脸]", shown(search, R.id.emotionList).toString());
		assertEquals("[定制抱枕, Q版头像]", shown(search, R.id.moreList).toString());
		// Each titleOf call takes the next started intent, so every click is matched to exactly
		// one detail screen.
		assertEquals("变身大头", titleOf(search, R.id.emotionList, 0, EmotionDetailActivity.class));
		assertEquals("定制抱枕", titleOf(search, R.id.moreList, 0, CustomizationDetailActivity.class));
		assertEquals("Q版头像", titleOf(search, R.id.moreList, 1, HanddrawnDetailActivity.class));

		// Both words searched above must be listed; the order is not fixed by the test.
		SearchActivity again = openSearch(main);
		List<String> history = shown(again, R.id.historyGrid);
		assertEquals(2, history.size());
		assertEquals(true, history.contains("喵星人") && history.contains("你的"));
		again.findViewById(R.id.clearText).performClick();
		assertEquals("[无历史记录]", shown(again, R.id.historyGrid).toString());
		// A third search screen proves the clearing was stored, not just shown.
		assertEquals("[无历史记录]", shown(openSearch(main), R.id.historyGrid).toString());
	}

	@Test
	public void emptyWordAsksForOneAndNoHitSaysSo() throws Exception {
		SearchActivity search = openSearch(startApp());
		type(search, "");
		assertEquals("请输入检索词", popupText(search));
		clickPopup(search, "确定");
		assertEquals(View.VISIBLE, search.findViewById(R.id.wordLayout).getVisibility());

		type(search, "火星文");
		waitFor(() -> shown(search, R.id.emotionList).size() > 0);
		assertEquals("[您搜索的内容不存在]", shown(search, R.id.emotionList).toString());
		assertEquals("[您搜索的内容不存在]", shown(search, R.id.moreList).toString());
	}

	@Test
	public void wordsWithASpaceAreSearchedAndKept() throws Exception {
		MainActivity main = startApp();
		SearchActivity search = openSearch(main);
		type(search, "喵星人 猫咪");
		waitFor(() -> shown(search, R.id.emotionList).size() > 1);
		assertEquals("[喵星人, 猫咪的日常]", shown(search, R.id.emotionList).toString());
		assertEquals("[喵星人 猫咪]", shown(openSearch(main), R.id.historyGrid).toString());
	}

	/**
	 * Waits for the home scroll view before tapping the search bar, then builds SearchActivity
	 * from the intent main started and runs it through setup.
	 */
	private static SearchActivity openSearch(MainActivity main) throws Exception {
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		main.findViewById(R.id.searchLayout).performClick();
		return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Only an ACTION_DOWN Enter key is sent, so the search screen must act on key down; an empty
	 * word still sends it.
	 */
	private static void type(Activity activity, String word) {
		EditText edit = (EditText) activity.findViewById(R.id.wordEdit);
		shadowOf(activity).setCurrentFocus(edit);
		edit.setText(word);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The texts of the rows an adapter view shows. */
	private static List<String> shown(Activity activity, int id) {
		// A null adapter gives an empty list; getView with no convertView builds each row fresh,
		// so the list's own recycling plays no part.
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			collect(list.getAdapter().getView(i, null, list), texts);
		return texts;
	}

	/**
	 * Depth first, a view's own text before its children's; a row with several texts adds several
	 * entries.
	 */
	private static void collect(View v, List<String> texts) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Taps a result row and returns the title the opened detail screen shows. */
	private static String titleOf(Activity search, int id, int row, Class<? extends Activity> detail) {
		// Clicking the row makes search start a detail screen, whose intent is consumed on the
		// next line.
		shadowOf((AdapterView<?>) search.findViewById(id)).performItemClick(row);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(detail.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(detail, intent).setup().get();
		return ((TextView) screen.findViewById(R.id.titleText)).getText().toString();
	}
}
