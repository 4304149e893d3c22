/*
 * Exercises the address book reached from the profile screen: profile() registers a fresh user and
 * opens UserInfoActivity, addresses() opens MyAddressesActivity, and each add or edit goes through
 * fill() and then save(). fill() only peeks at the form's intent, so save() can later take that
 * same intent off the list's queue and deliver the form's result to the list. Rows are read
 * through item() and row() as one string of consignee, address line and a 1 or 0 default mark, so
 * assertions compare whole rows.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.EditAddressActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyAddressesActivity;
import com.talvitia.ycy.activity.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressJobsTest extends AppTestCase {

	@Test
	public void addEditMakeDefaultAndDeleteAddresses() throws Exception {
		// Each test registers its own number, since the server keeps accounts for the whole class.
		UserInfoActivity info = profile("13800001211");
		final MyAddressesActivity list = addresses(info);
		// A new user has no addresses, so the list shows its empty hint.
		waitFor(() -> list.findViewById(R.id.hintLayer).isShown());

		list.findViewById(R.id.addLayout).performClick();
		save(list, fill(list, "张三", "13912345678", "广东", "深圳", "科技园1号"));
		list.findViewById(R.id.addLayout).performClick();
		EditAddressActivity edit = fill(list, "李四", "13712345678", "浙江", "杭州", "西湖路2号");
		// Tapping the mark on the form makes this second address the default; the first one saved
		// stays 0.
		edit.findViewById(R.id.defaultImage).performClick();
		save(list, edit);
		assertEquals("张三 广东 深圳 科技园1号 0", row(list, 0));
		assertEquals("李四 浙江 杭州 西湖路2号 1", row(list, 1));

		item(list, 0).findViewById(R.id.editView).performClick();
		// Null leaves the prefilled fields as they are, so only the address line changes; the
		// asserts show the form opened with the saved consignee, province and city.
		edit = fill(list, null, null, null, null, "科技园3号");
		assertEquals("张三", ((EditText) edit.findViewById(R.id.consigneeEdit)).getText().toString());
		assertEquals("广东 深圳", ((Spinner) edit.findViewById(R.id.provinceSpinner)).getSelectedItem() + " "
				+ ((Spinner) edit.findViewById(R.id.citySpinner)).getSelectedItem());
		// Only the city changes, within the same province.
		pick((Spinner) edit.findViewById(R.id.citySpinner), "珠海");
		save(list, edit);
		assertEquals("张三 广东 珠海 科技园3号 0", row(list, 0));

		// Making the first address default clears the other row's mark, as the next assert checks.
		item(list, 0).findViewById(R.id.defaultView).performClick();
		waitFor(() -> row(list, 0).endsWith(" 1"));
		assertEquals("李四 浙江 杭州 西湖路2号 0", row(list, 1));

		item(list, 1).findViewById(R.id.delView).performClick();
		assertEquals("地址删除后无法恢复。", ((TextView) popup().findViewById(R.id.contentText)).getText().toString());
		// Index 0 dismisses the confirm box without deleting, so the second tap on the same row
		// reopens it and index 1 confirms.
		clickPopup(0);
		item(list, 1).findViewById(R.id.delView).performClick();
		clickPopup(1);
		// The count includes position 0, which item() skips as not an address, so 2 means one
		// address is left.
		waitFor(() -> rows(list).getCount() == 2);

		// A new list screen loads again from the server, so the delete and the default change must
		// have been stored there.
		final MyAddressesActivity again = addresses(info);
		waitFor(() -> rows(again).getCount() == 2);
		assertEquals("张三 广东 珠海 科技园3号 1", row(again, 0));
	}

	@Test
	public void anAddressNeedsItsFieldsAndAValidMobile() throws Exception {
		UserInfoActivity info = profile("13800001212");
		MyAddressesActivity list = addresses(info);
		list.findViewById(R.id.addLayout).performClick();
		EditAddressActivity edit = fill(list, "", "", null, null, "");
		// Each case fills more than the one before, so the messages follow the form's check order:
		// consignee, mobile, its format (12345678901 has second digit 2), then the address line.
		String[][] cases = { { "", "", "", "请输入收件人" }, { "王五", "", "", "请输入手机号" }, { "王五", "12345678901", "", "无效的手机号" },
				{ "王五", "13912345678", "", "请输入详细地址" } };
		for (String[] c : cases) {
			((EditText) edit.findViewById(R.id.consigneeEdit)).setText(c[0]);
			((EditText) edit.findViewById(R.id.cellphoneEdit)).setText(c[1]);
			((EditText) edit.findViewById(R.id.addressEdit)).setText(c[2]);
			edit.findViewById(R.id.saveLayout).performClick();
			assertEquals(c[3], popupText());
			// Closing each box lets the next save show a fresh one for popupText to read.
			clickPopup(0);
		}
		// No case gets past validation, so the form stays open and a fresh list still shows the
		// empty hint.
		assertFalse(edit.isFinishing());
		final MyAddressesActivity again = addresses(info);
		waitFor(() -> again.findViewById(R.id.hintLayer).isShown());
	}

	@Test
	public void addsAnAddressWhenTheListCouldNotLoad() throws Exception {
		UserInfoActivity info = profile("13800001213");
		// With the network off, the list's first load fails; settle lets that failed load finish
		// before the network returns, and adding must still work and show the new row.
		network(false);
		MyAddressesActivity list = addresses(info);
		settle();
		network(true);
		list.findViewById(R.id.addLayout).performClick();
		save(list, fill(list, "张三", "13912345678", "广东", "深圳", "科技园1号"));
		assertEquals("张三 广东 深圳 科技园1号 0", row(list, 0));
	}

	/** Registers a new user from the "my" tab and opens the profile. */
	private static UserInfoActivity profile(String mobile) throws Exception {
		MainActivity main = startApp();
		register(main, mobile);
		main.findViewById(R.id.bianjiImage).performClick();
		// The profile screen is built from the intent MainActivity started when the icon was
		// tapped.
		return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static MyAddressesActivity addresses(UserInfoActivity info) {
		info.findViewById(R.id.addressLayout).performClick();
		return Robolectric.buildActivity(MyAddressesActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
	}

	/** Opens the form the list just started, waits for the province list and fills in the given fields (null: left as shown). */
	private static EditAddressActivity fill(MyAddressesActivity list, String consignee, String mobile, String province, String city,
			String address) throws Exception {
		// Peeking rather than getting leaves the intent queued, and save() takes it later as the
		// request to answer.
		Intent intent = shadowOf(list).peekNextStartedActivity();
		final EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
		final Spinner provinces = (Spinner) edit.findViewById(R.id.provinceSpinner), cities = (Spinner) edit.findViewById(R.id.citySpinner);
		// Both spinners fill after the form opens, so fields are set only once each has entries.
		waitFor(() -> provinces.getCount() > 0 && cities.getCount() > 0);
		set(edit, R.id.consigneeEdit, consignee);
		set(edit, R.id.cellphoneEdit, mobile);
		set(edit, R.id.addressEdit, address);
		if (province != null)
			pick(provinces, province);
		// The city list is refilled after a province is picked, so picking the city is retried
		// until the new list contains it.
		if (city != null)
			waitFor(() -> pick(cities, city));
		return edit;
	}

	private static void set(EditAddressActivity edit, int id, String text) {
		if (text != null)
			((EditText) edit.findViewById(id)).setText(text);
	}

	/**
	 * Returns whether the item was found, which lets it serve as a waitFor condition; items are
	 * compared with equals against the adapter's entries.
	 */
	private static boolean pick(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				return true;
			}
		return false;
	}

	/** Saves the form, confirms the success message and hands the result back to the list. */
	private static void save(MyAddressesActivity list, EditAddressActivity edit) throws Exception {
		edit.findViewById(R.id.saveLayout).performClick();
		waitFor(() -> "保存成功".equals(popupText()));
		clickPopup(0);
		// Handing the form's result code and data to the list, as the system would on return,
		// means the rows asserted right after already include the change.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static ListView rows(MyAddressesActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.pullListView)).getRefreshableView();
	}

	/** The row of the i-th address, as the list draws it. */
	private static View item(MyAddressesActivity list, int i) {
		ListView lv = rows(list);
		// Position 0 is not an address row, so address i sits at i + 1; getView builds a fresh row
		// from the adapter's current data.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/** Consignee, address line and 1 when the row shows the default mark. */
	private static String row(MyAddressesActivity list, int i) {
		View v = item(list, i);
		ImageView mark = (ImageView) v.findViewById(R.id.defaultImage);
		// The mark counts as 1 only when its drawable was created from R.drawable.xuanzhong, so a
		// default row reads consignee, space, address line, space, 1.
		return ((TextView) v.findViewById(R.id.consigneeText)).getText() + " " + ((TextView) v.findViewById(R.id.addressText)).getText() + " "
				+ (shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.xuanzhong ? 1 : 0);
	}
}
