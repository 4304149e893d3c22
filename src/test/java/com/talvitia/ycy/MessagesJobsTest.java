/*
 * Robolectric tests for a newly registered user's "my messages" screen: reading the welcome
 * message, deleting it in edit mode, and the checks before a delete. Each test registers its own
 * mobile number and opens the list through openMessages. Each later screen is built from the
 * intent the previous screen recorded, because Robolectric records started activities rather than
 * launching them. Results from the detail screen are passed back to the list by hand with
 * receiveResult. The list counts one row ahead of the messages, so the one message sits at child
 * and position 1, and a count of 1 means no messages are left.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MessageDetailActivity;
import com.talvitia.ycy.activity.MyMessagesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesJobsTest extends AppTestCase {

	/** Opens "my messages" from the "my" tab as a newly registered user and waits for the list. */
	private static MyMessagesActivity openMessages(String mobile) throws Exception {
		register(mobile);
		MainActivity main = startUserTab();
		main.findViewById(R.id.myMessageLayout).performClick();
		// The list is built from the intent that the user tab's click recorded, and setup() takes
		// it through create, start and resume.
		MyMessagesActivity list = Robolectric.buildActivity(MyMessagesActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Loading is asynchronous, so this waits for the content layout and for two children: the
		// leading row plus the single welcome message that a new account has.
		waitFor(() -> list.findViewById(R.id.contentLayout).isShown() && listView(list).getChildCount() == 2);
		return list;
	}

	private static ListView listView(MyMessagesActivity list) {
		// The pull-to-refresh view wraps the real ListView, and item clicks, children and counts
		// are read from that inner view.
		return ((PullToRefreshListView) list.findViewById(R.id.pullListView)).getRefreshableView();
	}

	/** Drags the list down from its top, as a pull to reload. */
	private static void pull(MyMessagesActivity list) {
		View v = list.findViewById(R.id.pullListView);
		long t = SystemClock.uptimeMillis();
		// A down at y=20 and an up 300 ms later and 100 dp lower, both sharing downTime t. The
		// distance is scaled by display density, so at density 2 the up lands at y=220.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 20 + 100 * v.getResources().getDisplayMetrics().density, 0));
	}

	@Test
	public void readTheWelcomeMessageThenDeleteItInEditMode() throws Exception {
		MyMessagesActivity list = openMessages("13800001301");
		ListView listView = listView(list);
		View row = listView.getChildAt(1);
		assertEquals("欢迎加入", ((TextView) row.findViewById(R.id.titleText)).getText().toString());

		// Position 1 and id 0 match the message's place behind the leading row.
		listView.performItemClick(row, 1, 0);
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("欢迎加入", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.senderText)).getText().toString().endsWith("客服："));
		assertTrue(((TextView) detail.findViewById(R.id.contentText)).getText().toString().startsWith("注册成功"));
		detail.findViewById(R.id.backView).performClick();
		assertTrue(detail.isFinishing());

		// Tapping edit enters edit mode, and the button's label turns into its cancel text.
		list.findViewById(R.id.editText).performClick();
		assertEquals("取消", ((TextView) list.findViewById(R.id.editText)).getText().toString());
		list.findViewById(R.id.selectAllText).performClick();
		list.findViewById(R.id.deleteText).performClick();
		assertEquals("温馨提示", popupText(list));
		clickPopup(list, "确定");
		// The count falls from 2 to 1, so only the leading row remains.
		waitFor(() -> listView.getCount() == 1);

		// the server kept the delete: a reload finds nothing
		pull(list);
		waitFor(() -> list.findViewById(R.id.hintLayer).isShown());
		// The empty hint is identified by the drawable resource it was created from.
		assertEquals(R.drawable.hint_nodata, shadowOf(((ImageView) list.findViewById(R.id.hintImage)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list.findViewById(R.id.editText).getVisibility());
	}

	@Test
	public void deleteNeedsASelectionAndAConfirmation() throws Exception {
		MyMessagesActivity list = openMessages("13800001302");
		list.findViewById(R.id.editText).performClick();
		// With nothing checked, delete shows a prompt to select a record instead of the
		// confirmation.
		list.findViewById(R.id.deleteText).performClick();
		assertEquals("请选择要删除的记录。", popupText(list));
		clickPopup(list, "确定");

		// a tap checks the row; cancelling the confirmation keeps it
		ListView listView = listView(list);
		// In edit mode a tap checks the row rather than opening the message.
		listView.performItemClick(listView.getChildAt(1), 1, 0);
		list.findViewById(R.id.deleteText).performClick();
		clickPopup(list, "取消");
		// popupText returns null once no popup is open.
		assertNull(popupText(list));
		assertEquals(2, listView.getCount());

		// deleting from the detail screen hands the message back to the list, which drops it
		list.findViewById(R.id.editText).performClick();
		listView.performItemClick(listView.getChildAt(1), 1, 0);
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		detail.findViewById(R.id.deleteText).performClick();
		clickPopup(detail, "确定");
		waitFor(() -> detail.isFinishing());
		// The detail reports the delete with result code 1005, and this same code and intent are
		// passed to the list as its activity result.
		assertEquals(1005, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(open, 1005, shadowOf(detail).getResultIntent());
		assertEquals(1, listView.getCount());
	}
}
