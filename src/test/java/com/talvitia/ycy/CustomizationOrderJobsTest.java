/*
 * Walks the customization order from the home column through the category list, the product
 * detail, the login prompt, the address form, the photo pick and the confirmation, then finds the
 * order among the user's content. The second test trips each check in turn (no photo, no address,
 * bad mobile, too few coins), then orders a cash product with the saved address and lands on
 * PayActivity. The static helpers are the shared steps: orderScreen registers and opens the order
 * screen, and editAddress fills the form, which save then submits. Each activity is built on its
 * own, so results are handed back by hand with receiveResult.
 */
package com.talvitia.ycy;

import static com.talvitia.ycy.HanddrawnOrderJobsTest.find;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.findAll;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.home;
import static com.talvitia.ycy.HanddrawnOrderJobsTest.myContents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.CustomizationDetailActivity;
import com.talvitia.ycy.activity.CustomizationListActivity;
import com.talvitia.ycy.activity.CustomizationTakePhotoActivity;
import com.talvitia.ycy.activity.EditAddressActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.PayActivity;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.controls.CateCustomsItemView;
import com.talvitia.ycy.controls.CustomColumnView;

import org.junit.Test;

public class CustomizationOrderJobsTest extends AppTestCase {

	@Test
	public void orderCustomizedGoodsToANewAddressPaidByCoins() throws Exception {
		MainActivity main = home();
		find(main, CustomColumnView.class).findViewById(R.id.moreLayout).performClick();
		final CustomizationListActivity list = next(main, CustomizationListActivity.class);
		// The categories load in the background; the scroll view is shown only once they have
		// arrived.
		waitFor(() -> list.findViewById(R.id.scrollView).isShown());
		// Only the category named "杯子" is tapped, at grid position 0, so the detail screen that
		// opens is that category's first product.
		for (CateCustomsItemView cate : findAll(list.findViewById(R.id.catesLayout), CateCustomsItemView.class))
			if ("杯子".equals(text(cate, R.id.nameText)))
				((GridView) cate.findViewById(R.id.customGrid)).performItemClick(null, 0, 0);
		CustomizationDetailActivity detail = next(list, CustomizationDetailActivity.class);
		assertEquals("定制马克杯", text(detail, R.id.titleText));
		// The price line shows the cash and the coin cost side by side, joined by " / ".
		assertEquals("￥39.0 / 30金币", text(detail, R.id.priceText));

		// A mobile number not used elsewhere gives a new account with no saved address, which is
		// why the address action reads "添加地址".
		final CustomizationTakePhotoActivity take = orderScreen(detail, "13800001211");
		waitFor(() -> take.findViewById(R.id.addrOpText).isShown());
		assertEquals("添加地址", text(take, R.id.addrOpText));
		save(take, editAddress(take));
		assertEquals("张三 13912345678", text(take, R.id.consigneeText));

		// The album button is used only after the banner bitmap has loaded.
		waitFor(() -> ((CacheableImageView) take.findViewById(R.id.bannerImage)).getBitmap() != null);
		take.findViewById(R.id.albumLayout).performClick();
		pickPhoto(take);
		assertNotNull(((ImageView) take.findViewById(R.id.chooseImage)).getDrawable());
		take.findViewById(R.id.mode2).performClick();
		take.findViewById(R.id.okLayout).performClick();
		// The notice comes after a server round trip, so it is awaited rather than read at once.
		waitFor(() -> "温馨提示".equals(popupText()));
		assertTrue(text(popup(), R.id.contentText).contains("制作周期约一周"));
		popup().findViewById(R.id.okButton).performClick();
		// The order screen's result is passed to the detail screen, which must finish in response.
		shadowOf(detail).receiveResult(take.getIntent(), shadowOf(take).getResultCode(), null);
		assertTrue(detail.isFinishing());

		// The mug must now be listed in the user's customization group; "20" is passed to
		// myContents as it stands.
		assertEquals("[定制马克杯]", myContents(R.id.customGroup, "20").toString());
	}

	@Test
	public void customizationOrderChecksPhotoAddressMobileAndCoins() throws Exception {
		// Product 2 of the home column, ordered by a new account.
		final CustomizationTakePhotoActivity take = orderScreen(detail(2), "13800001212");
		waitFor(() -> take.findViewById(R.id.addrOpText).isShown());
		// The checks run one at a time, so with nothing filled in, the photo message comes first
		// and the address message comes only after a photo is picked.
		take.findViewById(R.id.okLayout).performClick();
		assertEquals("请选择一个表情。", popupText());
		take.findViewById(R.id.albumLayout).performClick();
		pickPhoto(take);
		take.findViewById(R.id.okLayout).performClick();
		assertEquals("请选择收货地址", popupText());
		// "12345678901" has 11 digits but is refused by the editor as an invalid mobile before
		// anything is saved.
		EditAddressActivity edit = editAddress(take);
		((EditText) edit.findViewById(R.id.cellphoneEdit)).setText("12345678901");
		edit.findViewById(R.id.saveLayout).performClick();
		assertEquals("无效的手机号", popupText());
		((EditText) edit.findViewById(R.id.cellphoneEdit)).setText("13912345678");
		save(take, edit);
		take.findViewById(R.id.okLayout).performClick();
		// The coin balance is checked against the server, so its message is awaited; the address
		// saved just before stays on the account.
		waitFor(() -> "金币余额不足。".equals(popupText()));

		// Another product by cash, its address picked from the saved ones (AddressSelect).
		CustomizationDetailActivity detail = detail(1);
		// The same account is still signed in, so "定制" opens the order screen straight away, with
		// no login prompt.
		detail.findViewById(R.id.takeLayout).performClick();
		final CustomizationTakePhotoActivity take2 = next(detail, CustomizationTakePhotoActivity.class);
		// The account now has an address, so the action reads "更换地址" and opens a picker instead of
		// the form.
		waitFor(() -> "更换地址".equals(text(take2, R.id.addrOpText)));
		take2.findViewById(R.id.addrOpText).performClick();
		ListView saved = (ListView) popup().findViewById(R.id.optionList);
		// Exactly one address is offered: the one saved in the first half.
		assertEquals(1, saved.getCount());
		saved.performItemClick(null, 0, 0);
		popup().findViewById(R.id.okLayout).performClick();
		assertEquals("张三 13912345678", text(take2, R.id.consigneeText));
		take2.findViewById(R.id.albumLayout).performClick();
		pickPhoto(take2);
		take2.findViewById(R.id.okLayout).performClick();
		// The cash order starts PayActivity only after the server answers, so the test waits for
		// the started intent.
		waitFor(() -> shadowOf(take2).peekNextStartedActivity() != null);
		PayActivity pay = next(take2, PayActivity.class);
		// The pay body puts the category in square brackets before the product name.
		assertEquals("[周边定制]定制T恤", text(pay, R.id.bodyText));
		assertEquals("￥59.0", text(pay, R.id.amountText));
	}

	/** The home column's product at the position. */
	static CustomizationDetailActivity detail(int position) throws Exception {
		// Each call starts a fresh home screen, so the position refers to the column as the server
		// lists it.
		MainActivity main = home();
		((GridView) find(main, CustomColumnView.class).findViewById(R.id.customGrid)).performItemClick(null, position, 0);
		return next(main, CustomizationDetailActivity.class);
	}

	/** "定制" asks a new user to log in, then opens the order screen. */
	static CustomizationTakePhotoActivity orderScreen(CustomizationDetailActivity detail, String mobile) throws Exception {
		detail.findViewById(R.id.takeLayout).performClick();
		assertEquals("请先登录", popupText());
		// The login prompt's confirm button is found by its tag, 1.
		popup().findViewWithTag(1).performClick();
		register(next(detail, LoginActivity.class), mobile);
		// After registering, the same tap passes the login check.
		detail.findViewById(R.id.takeLayout).performClick();
		return next(detail, CustomizationTakePhotoActivity.class);
	}

	/** "添加地址": the form filled in once the province and city lists are there. */
	static EditAddressActivity editAddress(CustomizationTakePhotoActivity take) throws Exception {
		take.findViewById(R.id.addrOpText).performClick();
		final EditAddressActivity edit = next(take, EditAddressActivity.class);
		// The province and city lists load asynchronously; the form is filled only once the city
		// spinner has at least one entry.
		waitFor(() -> ((Spinner) edit.findViewById(R.id.citySpinner)).getCount() > 0);
		((EditText) edit.findViewById(R.id.consigneeEdit)).setText("张三");
		((EditText) edit.findViewById(R.id.cellphoneEdit)).setText("13912345678");
		((EditText) edit.findViewById(R.id.addressEdit)).setText("人民路1号");
		return edit;
	}

	/** Saves the address and hands it back to the order screen. */
	static void save(CustomizationTakePhotoActivity take, EditAddressActivity edit) throws Exception {
		edit.findViewById(R.id.saveLayout).performClick();
		waitFor(() -> "保存成功".equals(popupText()));
		popup().findViewById(R.id.okButton).performClick();
		// The editor's result intent carries the saved address back to the order screen, which
		// then shows the consignee.
		shadowOf(take).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}
}
