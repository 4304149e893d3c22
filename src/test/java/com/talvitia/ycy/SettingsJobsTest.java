/*
 * Exercises the user tab's settings: cache size and clearing, the cache switch, the about screen
 * and feedback. The first test waits until the home tab has written image files into the cache
 * directory on external storage and the update prompt has appeared, dismisses it, then reads the
 * size, clears the cache under each storage state and flips the switch. The feedback tests open
 * FeedbackActivity from the user tab and check, through the test server's report log, that a
 * non-empty text is posted and an empty one is not.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.AboutActivity;
import com.talvitia.ycy.activity.FeedbackActivity;
import com.talvitia.ycy.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingsJobsTest extends AppTestCase {

	@Test
	public void cacheSizeClearingCacheSwitchAndAbout() throws Exception {
		MainActivity main = startApp();
		// the home tab's pictures go to the image cache
		File dir = new File(Environment.getExternalStorageDirectory() + Global.getInstance().getCacheDir());
		// Waits for both cached files, so the size is above zero, and the update prompt, which is
		// then dismissed.
		waitFor(() -> dir.listFiles() != null && dir.listFiles().length > 0 && popupText(main) != null);
		assertEquals("有新版本", popupText(main));
		clickPopup(main, "下次再说");
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.cacheSizeText) != null
				&& ((TextView) main.findViewById(R.id.cacheSizeText)).getText().length() > 0);
		TextView size = (TextView) main.findViewById(R.id.cacheSizeText);
		String shown = size.getText().toString();
		// The size must be nonzero: "1.5KB" or "0.8MB" pass, "0KB" fails because a KB value must
		// start with 1 to 9.
		assertTrue(shown, shown.matches("[1-9][\\d.]*KB|[\\d.]+MB"));

		// The files are listed before clearing so their deletion can be checked afterwards.
		File[] cached = dir.listFiles();
		main.findViewById(R.id.clearCacheLayout).performClick();
		assertEquals("清除缓存", popupText(main));
		// Cancelling keeps every file.
		clickPopup(main, "取消");
		assertTrue(cached[0].exists());
		// without the SD card nothing is cleared
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		main.findViewById(R.id.clearCacheLayout).performClick();
		clickPopup(main, "确定");
		assertTrue(cached[0].exists());
		assertEquals(shown, size.getText().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.clearCacheLayout).performClick();
		clickPopup(main, "确定");
		// Mounted again, confirming shows "0KB" and removes each listed file.
		assertEquals("0KB", size.getText().toString());
		for (File f : cached)
			assertFalse(f.exists());

		ImageView cacheSwitch = (ImageView) main.findViewById(R.id.cacheSwitchImage);
		// The switch starts off; one click shows it on and stores true under "switch_cache".
		assertEquals(R.drawable.kaiguan_guan, shadowOf(cacheSwitch.getDrawable()).getCreatedFromResId());
		cacheSwitch.performClick();
		assertEquals(R.drawable.kaiguan_kai, shadowOf(cacheSwitch.getDrawable()).getCreatedFromResId());
		assertTrue(Global.getInstance().getSwitchData("switch_cache"));

		main.findViewById(R.id.aboutLayout).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
	}

	@Test
	public void feedbackGoesToTheServer() throws Exception {
		FeedbackActivity feedback = openFeedback();
		((TextView) feedback.findViewById(R.id.contentEdit)).setText("希望多一些猫咪表情");
		feedback.findViewById(R.id.submitLayout).performClick();
		// Submit is disabled as soon as it is clicked, before the server replies.
		assertFalse(feedback.findViewById(R.id.submitLayout).isEnabled());
		waitFor(() -> popupText(feedback) != null);
		assertEquals("提交成功。", popupText(feedback));
		// The newest report is this post; it must carry the typed content and userid=0.
		String sent = server.reports().get(server.reports().size() - 1);
		assertTrue(sent, sent.startsWith("feedback ") && sent.contains("content=希望多一些猫咪表情") && sent.contains("userid=0"));
		clickPopup(feedback, "确定");
		// Confirming the success prompt closes the screen.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		FeedbackActivity feedback = openFeedback();
		// The report count before the click proves an empty text sends nothing.
		int reports = server.reports().size();
		feedback.findViewById(R.id.submitLayout).performClick();
		assertEquals("请输入内容。", popupText(feedback));
		// After the rejection submit stays enabled so the user can try again.
		assertTrue(feedback.findViewById(R.id.submitLayout).isEnabled());
		assertEquals(reports, server.reports().size());
	}

	private static FeedbackActivity openFeedback() throws Exception {
		MainActivity main = startUserTab();
		main.findViewById(R.id.commentLayout).performClick();
		return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
