/*
 * Starts the app as the launcher does and checks that the home tab fills from the server, then
 * switches to the second tab and the "my" tab, checking that each tab's views replace the previous
 * tab's.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.MainActivity;

import org.junit.Test;

public class AppStartTest extends AppTestCase {

	@Test
	public void launcherOpensTheHomeTabFilledFromTheServer() throws Exception {
		final MainActivity main = startApp();
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		ViewGroup columns = (ViewGroup) main.findViewById(R.id.contentLayout);
		assertTrue(columns.getChildCount() > 0);
		assertTrue(findText(columns, "热门表情"));
		assertTrue(((ViewGroup) main.findViewById(R.id.bannerView)).getChildCount() > 0);

		main.findViewById(R.id.gcGroup).performClick();
		waitFor(() -> main.findViewById(R.id.pullListView) != null
				&& ((PullToRefreshListView) main.findViewById(R.id.pullListView)).getRefreshableView().getCount() > 1);
		// The home tab's content is gone once the list tab shows.
		assertEquals(null, main.findViewById(R.id.contentLayout));

		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.pullListView) == null);
		assertTrue(main.findViewById(R.id.usernameText).isShown());
	}

	/**
	 * Searches depth-first for a TextView whose text equals the string exactly, stopping at the
	 * first match.
	 */
	static boolean findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
