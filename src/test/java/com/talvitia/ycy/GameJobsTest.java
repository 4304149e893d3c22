/*
 * Runs the face game with the camera and preview surface from the DeviceCamera shadows.
 * GameActivity loads the characters and asks for a photo with request 109; MakeGamePhotoActivity
 * takes a one-colour JPEG; and each PlayGameActivity must show the shot inside the character's
 * head box over the server's image. The first test plays three characters, with the change-face
 * sound on the first two and a QZone share to uncover the last. The second recreates both screens
 * in the middle and checks that the game goes on from the kept photo. The third checks the
 * messages for an unreadable shot, a missing template and a broken box.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.PopupWindow;

import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.GameActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MakeGamePhotoActivity;
import com.talvitia.ycy.activity.PlayGameActivity;
import com.talvitia.ycy.controls.CacheableImageView;
import com.talvitia.ycy.domain.GameImage;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 34: the face game on a camera shot, character after character, the last one shared. */
@Config(shadows = { DeviceCamera.Lens.class, DeviceCamera.Surface.class })
public class GameJobsTest extends AppTestCase {
	// The colour the fake shot is filled with; a made pixel near it shows the shot was placed
	// there.
	private static final int FACE = Color.rgb(255, 0, 170);

	@Test
	public void theShotTakesEachCharacterInTurnAndTheLastIsSharedToQzone() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports 1000 ms, so players can be created, and each new player is
		// recorded, giving one entry per sound started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// The lens shadow hands this JPEG to the app on every shot.
		DeviceCamera.photo = DeviceCamera.shot(FACE);

		MainActivity main = startApp();
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.gameLayout) != null);
		main.findViewById(R.id.gameLayout).performClick();
		GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// the characters come, then the camera opens for a result
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult().requestCode == 109);
		Intent shoot = shadowOf(game).getNextStartedActivityForResult().intent;
		MakeGamePhotoActivity camera = Robolectric.buildActivity(MakeGamePhotoActivity.class, shoot).setup().get();
		// up registers a back and a front camera and raises the preview surface; idling the looper
		// lets the preview start before the shutter is tapped.
		DeviceCamera.up(camera);
		shadowOf(Looper.getMainLooper()).idle();
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The photo result is handed to the game, which then starts the first character for a
		// result.
		shadowOf(game).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		for (int i = 0; i < 3; i++) {
			Intent playIntent = shadowOf(game).getNextStartedActivityForResult().intent;
			PlayGameActivity play = Robolectric.buildActivity(PlayGameActivity.class, playIntent).setup().get();
			CacheableImageView image = (CacheableImageView) play.findViewById(R.id.gameImage);
			// The made picture appears only after the template has been fetched and combined.
			waitFor(() -> image.getBitmap() != null);
			// the server's character with the shot in its head box
			GameImage character = (GameImage) playIntent.getParcelableArrayExtra("images")[i];
			JSONObject box = new JSONObject(character.getTransRect());
			Bitmap made = image.getBitmap();
			// The head box centre is the midpoint of each pair; for example, left 130, right 230,
			// top 50, bottom 170 gives the point (180, 110).
			assertTrue(near(FACE, made.getPixel((box.getInt("left") + box.getInt("right")) / 2, (box.getInt("top") + box.getInt("bottom")) / 2)));
			// Pixel (5, 5) must match the template fetched from the server's URL for the
			// character's second image.
			assertTrue(near(ImageIO.read(new URL(Global.getInstance().getImageUrl(character.getImageUrl2()))).getRGB(5, 5), made.getPixel(5, 5)));
			if (i < 2) {
				// the change-face sound, then the next character
				assertEquals(i + 1, sounds.size());
				assertEquals(R.raw.changeface, sounds.get(i).getSourceResId());
				assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(i).getState());
				assertFalse(play.findViewById(R.id.transImage).isShown());
				play.findViewById(R.id.transText).performClick();
				// Tapping transText ends this character; its result makes the game start the next.
				shadowOf(game).receiveResult(playIntent, shadowOf(play).getResultCode(), null);
			} else {
				// the last one stays covered until it is shared; its share link opens the character's page
				assertEquals("分享后才能看到变身哦〜", popupText());
				// The last character starts no further sound, so two players remain.
				assertEquals(2, sounds.size());
				assertTrue(play.findViewById(R.id.transImage).isShown());
				assertFalse(play.findViewById(R.id.transText).isEnabled());
				// install adds the QQ package to the device before the share box is opened.
				install("com.tencent.mobileqq");
				play.findViewById(R.id.shareText).performClick();
				PopupWindow shareBox = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				shareBox.getContentView().findViewById(R.id.qzoneImage).performClick();
				Intent qq = answerQQ(play);
				// The share link's page is fetched from the server and must name the character,
				// "厨师".
				assertTrue(new String(new URL(qq.getStringExtra("targetUrl")).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("厨师"));
				waitFor(() -> server.reports().stream().anyMatch(r -> r.startsWith("snsshared ") && r.contains("kind=qqzone")
						&& r.contains("data=game_" + character.getId()) && r.contains("status=1")));
				// Two seconds after the reported share, the cover over the last character is gone.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				assertFalse(play.findViewById(R.id.transImage).isShown());
			}
		}
	}

	@Test
	public void theGameGoesOnWhenItsScreensAreRecreated() throws Exception {
		DeviceCamera.photo = DeviceCamera.shot(FACE);
		MainActivity main = startApp();
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.gameLayout) != null);
		main.findViewById(R.id.gameLayout).performClick();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> shadowOf(game.get()).peekNextStartedActivityForResult().requestCode == 109);
		Intent shoot = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		// the system brings back the camera, then the game behind it, e.g. after it stopped the app
		MakeGamePhotoActivity camera = Robolectric.buildActivity(MakeGamePhotoActivity.class, shoot).setup().recreate().get();
		DeviceCamera.up(camera);
		camera.findViewById(R.id.paizhaoImage).performClick();
		GameActivity again = game.recreate().get();
		shadowOf(again).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// the shot, kept on the phone, plays the first character; the characters are not read and shot again
		Intent play = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
		// The photo path in the camera's result is passed on to the first character unchanged.
		assertEquals(shadowOf(camera).getResultIntent().getStringExtra("photofile"), play.getStringExtra("photofile"));
		assertEquals(3, play.getParcelableArrayExtra("images").length);
		settle();
		// After everything settles, no request 109 may follow, so the camera is not opened again.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(again).getNextStartedActivityForResult()) != null;)
			assertNotEquals(109, next.requestCode);
	}

	@Test
	public void aShotThatCantBeReadATemplateThatCantBeDownloadedOrABadBoxIsReported() throws Exception {
		DeviceCamera.photo = new byte[0];
		// An empty photo cannot be decoded; "uselocal" is passed as it stands.
		MakeGamePhotoActivity camera = Robolectric.buildActivity(MakeGamePhotoActivity.class, new Intent().putExtra("uselocal", true)).setup().get();
		// a lens that previews nothing as wide as the screen: no preview, and the shutter takes no shot
		DeviceCamera.up(camera, "176x144");
		camera.findViewById(R.id.paizhaoImage).performClick();
		assertFalse(camera.isFinishing());
		DeviceCamera.up(camera);
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The failed read shows "照片读取失败", re-enables the shutter and restarts the preview, so
		// another shot can be taken.
		assertEquals("照片读取失败", popupText());
		assertTrue(camera.findViewById(R.id.paizhaoImage).isEnabled() && DeviceCamera.Lens.last.isPreviewing());

		GameImage character = new GameImage();
		character.setImageUrl2("g/9t_360x480.png");
		character.setTransRect("{\"left\":130,\"top\":50,\"right\":230,\"bottom\":170}");
		// This box is complete, so the failure comes from the template download.
		play(character, "下载图片失败");
		character.setImageUrl2("g/1t_360x480.png");
		// A box with only "left" makes the play screen show "访问异常，请重试".
		character.setTransRect("{\"left\":130}");
		play(character, "访问异常，请重试");
	}

	// Builds a play screen in local mode for a single character with the photo file "head.png",
	// then waits until the expected message pops up.
	private static void play(GameImage character, String message) throws Exception {
		Robolectric.buildActivity(PlayGameActivity.class, new Intent().putExtra("images", new GameImage[] { character })
				.putExtra("local", true).putExtra("photofile", "head.png")).setup();
		waitFor(() -> message.equals(popupText()));
	}
}
