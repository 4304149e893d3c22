/*
 * Robolectric tests for the "my" tab, the profile screen and avatar changes. Helpers chain the
 * screens: each builds the next activity from its started intent with next(), and back() returns
 * to the screen before. payVip makes the signed-in user a VIP by submitting an order, asking for
 * its pay sign and marking the trade paid on the server. The daily-coin tests rely on that VIP
 * state. The camera tests install DeviceCamera shadows through @Config and set the bytes the
 * shutter returns before the screen runs.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.AvatarActivity;
import com.talvitia.ycy.activity.AvatarPreviewActivity;
import com.talvitia.ycy.activity.AvatarTakePhotoActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MyEmailActivity;
import com.talvitia.ycy.activity.MyNicknameActivity;
import com.talvitia.ycy.activity.UpgradeVipActivity;
import com.talvitia.ycy.activity.UserInfoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Issue 9, jobs 4-6: the "my" tab, the profile, the avatar. */
public class ProfileJobsTest extends AppTestCase {

	/** Buys a year of VIP for the signed-in user, as UpgradeVipActivity and a paid payment service would. */
	private static void payVip() throws Exception {
		Map<String, String> order = new HashMap<String, String>();
		order.put("type", "0");
		order.put("buymode", "1");
		order.put("amount", "1");
		order.put("body", "升级VIP");
		// The submit response carries the new order under "Order", and its OrderNo is used to
		// request the pay sign.
		JSONObject o = (JSONObject) DataClient.getInstance().submitOrder(order, null).get("Order");
		// The pay sign is requested before markPaid, which marks the server's latest trade.
		DataClient.getInstance().getPaySign(o.getString("OrderNo"), "101");
		server.markPaid(server.lastTradeNo());
	}

	private static UserInfoActivity openProfile(MainActivity main) throws Exception {
		main.findViewById(R.id.bianjiImage).performClick();
		final UserInfoActivity info = next(main, UserInfoActivity.class);
		// The profile loads asynchronously, and a non-empty mobile field shows the load has
		// finished.
		waitFor(() -> text(info, R.id.mobileText).length() > 0);
		return info;
	}

	@Test
	public void myTabShowsUserCoinTipAndGivesDailyCoin() throws Exception {
		signUp("13900000201", "pass201");
		// VIP is bought before the tab opens, so the tab loads the user as a VIP.
		payVip();
		final MainActivity main = startUserTab();
		assertTrue(main.findViewById(R.id.moneyTipLayout).isShown());
		main.findViewById(R.id.moneyTipLayout).performClick();
		// One tap on the tip hides it.
		assertFalse(main.findViewById(R.id.moneyTipLayout).isShown());
		// With no nickname, the tab shows the mobile number with its middle four digits masked.
		assertEquals("139****0201", text(main, R.id.usernameText));
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
		assertTrue(UserContext.getInstance().isVip());
		main.findViewById(R.id.moneyLayout).performClick();
		assertTrue(main.findViewById(R.id.moneyIntro).isShown());
		// The coin intro hides itself within 3 seconds of idle main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(main.findViewById(R.id.moneyIntro).isShown());

		answers(main, R.id.qiandaoImage, "获得1个金币");
		// The sign-in adds one coin, so 50 becomes 51. A second try on the same day is refused.
		assertEquals("51", text(main, R.id.moneyText));
		answers(main, R.id.qiandaoImage, "今天已领金币，明天再来吧。");
		final MainActivity again = startUserTab();
		// A freshly opened tab keeps the tip hidden, so the earlier dismissal was remembered.
		assertFalse(again.findViewById(R.id.moneyTipLayout).isShown());
		waitFor(() -> "51".equals(text(again, R.id.moneyText)));
		answers(again, R.id.qiandaoImage, "今天已领金币，明天再来吧。");
	}

	@Test
	public void signInOffersNonVipTheUpgradeAndShowsTheServerRefusal() throws Exception {
		signUp("13900000202", "pass202");
		final MainActivity main = startUserTab();
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
		main.findViewById(R.id.qiandaoImage).performClick();
		assertEquals("升级VIP会员，每天领取一个金币！", popupText());
		// A non-VIP tap offers the upgrade, and its button opens UpgradeVipActivity.
		tapPopup("升级");
		next(main, UpgradeVipActivity.class);

		payVip();
		final MainActivity again = startUserTab();
		waitFor(() -> UserContext.getInstance().isVip());
		DataClient.getInstance().signIn(); // today's coin, taken on another device since the tab loaded
		answers(again, R.id.qiandaoImage, "今天已领金币，明天再来吧。");
		// The refused tap leaves the shown count at 50.
		assertEquals("50", text(again, R.id.moneyText));
	}

	@Test
	public void theNextAccountOnThePhoneHasItsOwnSignIn() throws Exception {
		signUp("13900000208", "pass208");
		payVip();
		final MainActivity main = startUserTab();
		waitFor(() -> UserContext.getInstance().isVip());
		answers(main, R.id.qiandaoImage, "获得1个金币");
		UserInfoActivity info = openProfile(main);
		info.findViewById(R.id.logoutLayout).performClick();
		tapPopup("确定");
		back(main, info);
		// After logout a second account registers on the same device.
		register(main, "13900000209");
		waitFor(() -> "50".equals(text(main, R.id.moneyText)));
		main.findViewById(R.id.qiandaoImage).performClick();
		// The second account gets the non-VIP offer rather than the first account's "already
		// signed in" answer.
		assertEquals("升级VIP会员，每天领取一个金币！", popupText());
	}

	@Test
	public void editsNicknameAndEmailThenLogsOut() throws Exception {
		signUp("13900000203", "pass203");
		MainActivity main = startUserTab();
		UserInfoActivity info = openProfile(main);
		assertEquals("13900000203", text(info, R.id.mobileText));
		info.findViewById(R.id.nickLayout).performClick();
		MyNicknameActivity nick = next(info, MyNicknameActivity.class);
		// The nickname field starts with the masked mobile number.
		assertEquals("139****0203", text(nick, R.id.nicknameEdit));
		type(nick, R.id.nicknameEdit, "小明");
		nick.findViewById(R.id.saveText).performClick();
		// Saving is asynchronous, and the screen finishes once the save is done.
		waitFor(nick::isFinishing);
		back(info, nick);
		assertEquals("小明", text(info, R.id.nicknameText));
		info.findViewById(R.id.emailLayout).performClick();
		MyEmailActivity email = next(info, MyEmailActivity.class);
		type(email, R.id.emailEdit, "xm@example.com");
		email.findViewById(R.id.saveText).performClick();
		waitFor(email::isFinishing);
		back(info, email);
		assertEquals("xm@example.com", text(info, R.id.emailText));
		info.findViewById(R.id.backView).performClick();
		back(main, info);
		// The tab now shows the nickname in place of the masked number.
		assertEquals("小明", text(main, R.id.usernameText));

		// Reopening the profile loads it again, so both edits were kept.
		info = openProfile(main);
		assertEquals("xm@example.com", text(info, R.id.emailText));
		assertEquals("小明", text(info, R.id.nicknameText));
		info.findViewById(R.id.logoutLayout).performClick();
		assertEquals("确定退出吗?", popupText());
		tapPopup("确定");
		assertTrue(info.isFinishing());
		back(main, info);
		assertEquals("点击登录", text(main, R.id.usernameText));
		assertEquals("0", text(main, R.id.moneyText));
		assertFalse(main.findViewById(R.id.bianjiImage).isShown());
		// Logout resets the tab to its signed-out state and clears the login in UserContext.
		assertFalse(UserContext.getInstance().isLogged());
	}

	@Test
	public void profileEditsCheckTheirInput() throws Exception {
		signUp("13900000204", "pass204");
		UserInfoActivity info = openProfile(startUserTab());
		info.findViewById(R.id.nickLayout).performClick();
		MyNicknameActivity nick = next(info, MyNicknameActivity.class);
		type(nick, R.id.nicknameEdit, "");
		answers(nick, R.id.saveText, "请输入昵称");
		info.findViewById(R.id.emailLayout).performClick();
		MyEmailActivity email = next(info, MyEmailActivity.class);
		answers(email, R.id.saveText, "请输入Email");
		type(email, R.id.emailEdit, "xm@example");
		answers(email, R.id.saveText, "不是有效的Email");
		// Each invalid input only shows a notice, and neither edit screen finishes.
		assertFalse(nick.isFinishing() || email.isFinishing());
	}

	/** From the profile: the avatar screen, its action sheet, then the entry of the sheet. */
	private static AvatarActivity openAvatar(UserInfoActivity info, String entry) {
		info.findViewById(R.id.avatarLayout).performClick();
		AvatarActivity avatar = next(info, AvatarActivity.class);
		choose(avatar, entry);
		return avatar;
	}

	/** The avatar screen's action sheet, then its entry. */
	private static void choose(AvatarActivity avatar, String entry) {
		avatar.findViewById(R.id.settingsImage).performClick();
		// The action sheet is shown after the click has been processed, so the main looper is
		// idled before its entry is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		tap(avatar.getWindow().getDecorView(), entry);
	}

	/** The album, just opened by the avatar screen, holds one photo of this colour; it is picked. */
	private static void pickFromAlbum(AvatarActivity avatar, int color) throws Exception {
		// The photo is written before the album screen is built, so the album finds it when it
		// loads.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "me.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ImageBrowserActivity album = next(avatar, ImageBrowserActivity.class);
		// Item 0 of the first grid, then item 0 of the second grid.
		shadowOf((GridView) album.findViewById(R.id.main_grid)).performItemClick(0);
		shadowOf((GridView) album.findViewById(R.id.child_grid)).performItemClick(0);
		back(avatar, album);
	}

	/** Confirms the photo in the preview and lets it upload; the avatar screen's picture then, or null. */
	private static Drawable confirm(AvatarActivity avatar) throws Exception {
		AvatarPreviewActivity preview = next(avatar, AvatarPreviewActivity.class);
		preview.findViewById(R.id.okText).performClick();
		waitFor(preview::isFinishing);
		// the closing screen is drawn on till it is gone
		View shown = preview.getWindow().getDecorView();
		// The canvas bitmap matches the decor view's current size.
		shown.draw(new Canvas(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
		back(avatar, preview);
		return ((ImageView) avatar.findViewById(R.id.avatarImage)).getDrawable();
	}

	/** Confirms the photo in the preview and lets it upload: the avatar screen shows it, the profile its small copy from the server. */
	private static void upload(AvatarActivity avatar, UserInfoActivity info, int w, final int h) throws Exception {
		assertNotNull(confirm(avatar));
		back(info, avatar);
		final ImageView shown = (ImageView) info.findViewById(R.id.avatarImage);
		// The profile's copy arrives asynchronously, so this waits for the expected height and
		// then checks the width.
		waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == h);
		assertEquals(w, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void changesAvatarFromTheAlbum() throws Exception {
		signUp("13900000205", "pass205");
		MainActivity main = startUserTab();
		UserInfoActivity info = openProfile(main);
		AvatarActivity avatar = openAvatar(info, "从相册中选取");
		pickFromAlbum(avatar, Color.BLACK);
		// 120x160 keeps the 3:4 shape of the 600x800 photo, at a fifth of each side.
		upload(avatar, info, 120, 160);
		info.findViewById(R.id.backView).performClick();
		back(main, info);
		// The tab's avatar shows the same 160-pixel-high copy.
		assertEquals(160, ((ImageView) main.findViewById(R.id.avatarImage)).getDrawable().getIntrinsicHeight());
	}

	@Test
	public void aSecondAvatarChangeInOneVisitShowsTheNewPicture() throws Exception {
		signUp("13900000207", "pass207");
		UserInfoActivity info = openProfile(startUserTab());
		info.findViewById(R.id.avatarLayout).performClick();
		AvatarActivity avatar = next(info, AvatarActivity.class);
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			choose(avatar, "从相册中选取");
			pickFromAlbum(avatar, color);
			Bitmap shown = ((BitmapDrawable) confirm(avatar)).getBitmap();
			// The centre pixel must be near each colour in turn, so the second change shows the
			// new photo. near() allows for JPEG shifting the colour.
			assertTrue(near(color, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
		}
	}

	@Test
	@Config(shadows = { DeviceCamera.Lens.class, DeviceCamera.Surface.class })
	public void changesAvatarFromTheCamera() throws Exception {
		// The shutter's bytes are set before any camera screen runs.
		DeviceCamera.photo = DeviceCamera.shot(0xFF808080);
		signUp("13900000206", "pass206");
		UserInfoActivity info = openProfile(startUserTab());
		AvatarActivity avatar = openAvatar(info, "拍照");
		AvatarTakePhotoActivity camera = next(avatar, AvatarTakePhotoActivity.class);
		DeviceCamera.up(camera);
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The camera screen's result goes back to the avatar screen, which then opens the preview.
		back(avatar, camera);
		upload(avatar, info, 120, 160);
	}

	@Test
	@Config(shadows = { DeviceCamera.Lens.class, DeviceCamera.Surface.class })
	public void cameraTellsWhenItsPhotoCantBeRead() throws Exception {
		// Empty bytes make the shot unreadable.
		DeviceCamera.photo = new byte[0];
		AvatarTakePhotoActivity camera = Robolectric.buildActivity(AvatarTakePhotoActivity.class).setup().get();
		// a lens that previews nothing as wide as the screen: no preview, and the shutter takes no shot
		DeviceCamera.up(camera, "176x144");
		camera.findViewById(R.id.paizhaoImage).performClick();
		DeviceCamera.up(camera);
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The unreadable shot gives a notice, and the camera screen stays open.
		assertEquals("照片读取失败", popupText());
		assertFalse(camera.isFinishing());
		// the next shot is taken
		DeviceCamera.photo = DeviceCamera.shot(Color.GRAY);
		camera.findViewById(R.id.paizhaoImage).performClick();
		// A readable shot is saved, and the result's "image" extra names the file.
		assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("image")).exists());
	}
}
