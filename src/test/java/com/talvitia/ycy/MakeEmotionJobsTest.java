/*
 * Tests the making of emotions from a head photo under Robolectric, with DeviceCamera's shadows
 * standing in for the camera. Screens are built one by one: fromColumn gives the pack's intent,
 * openCamera builds the pack's detail and its photo screen, and make takes the shot and builds the
 * result screen. Each activity is built from the intent the previous one recorded, and the results
 * of screens started for a result are handed back with receiveResult. DeviceCamera.photo is a
 * static field that each test which shoots sets first. The last test drives MakeEmotionLocalTask
 * directly to check its error messages.
 */
package com.talvitia.ycy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvitia.imagebrowser.ImageBrowserActivity;
import com.talvitia.mmx.R;
import com.talvitia.ycy.activity.EmotionDetailActivity;
import com.talvitia.ycy.activity.MainActivity;
import com.talvitia.ycy.activity.MakeEmotionPhotoActivity;
import com.talvitia.ycy.activity.MakeEmotionResultActivity;
import com.talvitia.ycy.activity.MyContentsActivity;
import com.talvitia.ycy.activity.TakeHeadFromPhotoActivity;
import com.talvitia.ycy.activity.UserEmotionDetailActivity;
import com.talvitia.ycy.controls.CustomEmotionItemView;
import com.talvitia.ycy.domain.Emotion;
import com.talvitia.ycy.tasks.MakeEmotionLocalTask;
import com.talvitia.ycy.tasks.TaskListener2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 11-13 and 17: a head photo, the pack's emotions made from it, shared, saved and seen again. */
@Config(shadows = { DeviceCamera.Lens.class, DeviceCamera.Surface.class })
public class MakeEmotionJobsTest extends AppTestCase {
	// The colour of the shot the camera returns, so pixels inside a template's face box must come
	// out near it.
	private static final int FACE = Color.rgb(0, 170, 255);

	@Test
	public void cameraShotBecomesTheFaceOfEachEmotionOfThePack() throws Exception {
		// Set before the camera opens, so the shutter returns this shot.
		DeviceCamera.photo = DeviceCamera.shot(FACE);
		MakeEmotionResultActivity result = make(openCamera(fromColumn()));

		// the pack's animated one, made first: a GIF of its three frames, each a server frame with the face in its box
		assertTrue(path(result, 0).endsWith(".gif"));
		// Uses the first GIF reader ImageIO has, and getNumImages(true) reads through every frame
		// to count them.
		ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
		gif.setInput(ImageIO.createImageInputStream(new File(path(result, 0))));
		assertEquals(3, gif.getNumImages(true));
		for (int f = 0; f < 3; f++) {
			BufferedImage frame = gif.read(f);
			// Point 125, 118 lies in the face box and point 5, 5 in the template's corner. Frame f
			// is matched to server image 3-(f+1), so frames 0, 1 and 2 match 3-1, 3-2 and 3-3.
			assertTrue(near(FACE, frame.getRGB(125, 118)));
			assertTrue(near(serverImage("t/5/3-" + (f + 1) + ".png").getRGB(5, 5), frame.getRGB(5, 5)));
		}
		// the two still ones: PNGs of their templates, the face in the box
		for (int i = 1; i < 3; i++) {
			assertTrue(path(result, i).endsWith(".png"));
			Bitmap png = BitmapFactory.decodeFile(path(result, i));
			assertTrue(near(FACE, png.getPixel(125, 120)));
			// Slot i holds template 3 - i, so slot 1 is t/5/2.png and slot 2 is t/5/1.png.
			assertTrue(near(serverImage("t/5/" + (3 - i) + ".png").getRGB(5, 5), png.getPixel(5, 5)));
		}

		// the GIF goes to WeChat as an emoji through EmotionBox
		install("com.tencent.mm");
		// The package is installed just above so the share box can offer it, and clicking slot 0
		// opens that box.
		item(result, 0).performClick();
		// The latest popup window is the share box the click opened.
		PopupWindow box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		box.getContentView().findViewById(R.id.wechatImage).performClick();
		assertEquals("com.tencent.mm", shadowOf(result).getNextStartedActivity().getPackage());
		// The share is recorded in the "sns" preferences as "customemotion".
		assertEquals("customemotion", result.getSharedPreferences("sns", 0).getString("shareData", null));
		assertFalse(box.isShowing());
	}

	@Test
	public void albumPhotoZoomedTurnedAndMovedGivesTheHead() throws Exception {
		// the album holds a photo of four coloured quarters: red, blue above, green, yellow below
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/me.png");
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		int[] quarters = { Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW };
		Paint paint = new Paint();
		for (int q = 0; q < 4; q++) {
			paint.setColor(quarters[q]);
			// q % 2 picks the column and q / 2 the row of the 400 by 600 quarters, so q = 3 fills
			// x 400 to 800 and y 600 to 1200.
			new Canvas(photo).drawRect(q % 2 * 400, q / 2 * 600, q % 2 * 400 + 400, q / 2 * 600 + 600, paint);
		}
		// PNG is lossless, so the quality of 100 is ignored and the colours stay exact.
		photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));

		MakeEmotionPhotoActivity camera = openCamera(fromColumn());
		// The album button starts the image browser for a result.
		camera.findViewById(R.id.xiangcheImage).performClick();
		Intent albumIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
		ImageBrowserActivity album = Robolectric.buildActivity(ImageBrowserActivity.class, albumIntent).setup().get();
		GridView folders = (GridView) album.findViewById(R.id.main_grid);
		// The folders are Files, and the one named Camera is opened; me.png is the only file this
		// test puts there.
		for (int i = 0; i < folders.getCount(); i++)
			if (((File) folders.getItemAtPosition(i)).getName().equals("Camera"))
				folders.performItemClick(null, i, i);
		((GridView) album.findViewById(R.id.child_grid)).performItemClick(null, 0, 0);
		// The browser's result goes back to the photo screen, which then starts the crop screen
		// for a result.
		shadowOf(camera).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

		Intent cropIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
		TakeHeadFromPhotoActivity crop = Robolectric.buildActivity(TakeHeadFromPhotoActivity.class, cropIntent).setup().get();
		View view = crop.findViewById(R.id.photoView);
		// The centre of the photo view, where the gestures start.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// two fingers turn the photo half round and spread twice as far apart, then one drags it 60 px left
		touch(view, MotionEvent.ACTION_DOWN, x - 50, y);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y, x + 50, y);
		touch(view, MotionEvent.ACTION_MOVE, x + 100, y, x - 100, y);
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x + 100, y, x - 100, y);
		touch(view, MotionEvent.ACTION_UP, x + 100, y);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x - 60, y);
		touch(view, MotionEvent.ACTION_UP, x - 60, y);
		// The crop screen's shutter cuts the head and returns it.
		crop.findViewById(R.id.paizhaoImage).performClick();
		shadowOf(camera).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		// the head: cut by the mask, the green quarter in its middle where the blue one was before the moves
		Intent made = shadowOf(camera).getNextStartedActivity();
		assertEquals(MakeEmotionResultActivity.class.getName(), made.getComponent().getClassName());
		// The path of the head file comes in the "photofile" extra.
		Bitmap head = BitmapFactory.decodeFile(made.getStringExtra("photofile"));
		assertEquals(480, head.getWidth());
		assertEquals(586, head.getHeight());
		// The corner lies outside the mask, so it is fully transparent.
		assertEquals(0, Color.alpha(head.getPixel(0, 0)));
		// 240, 293 is the centre of the 480 by 586 head.
		assertTrue(near(Color.GREEN, head.getPixel(240, 293)));
	}

	@Test
	public void madeEmotionsAreSavedToTheAccountAndOpenFromMyContents() throws Exception {
		DeviceCamera.photo = DeviceCamera.shot(FACE);
		MakeEmotionResultActivity result = make(openCamera(fromColumn()));
		View save = result.findViewById(R.id.saveLayout);
		save.performClick();
		// The user is not logged in yet, so saving asks for a login first.
		assertEquals("登录后才能保存哦", popupText());
		register("13800001101");
		save.performClick();
		// Once logged in, saving still stops because no slot is chosen at first.
		assertEquals("请至少选择一个表情", popupText());
		item(result, 0).findViewById(R.id.chooseImage).performClick();
		// Slots 0 and 2 are chosen: the GIF and the second still.
		item(result, 2).findViewById(R.id.chooseImage).performClick();
		save.performClick();
		waitFor(() -> "保存成功，在我的表情中可以查看您的定制表情".equals(popupText()));
		// The bytes of the two chosen files, kept to compare with what the server stored.
		byte[][] chosen = { Files.readAllBytes(new File(path(result, 0)).toPath()), Files.readAllBytes(new File(path(result, 2)).toPath()) };

		// The app is started again to open the "my" tab of the same account.
		MainActivity main = startApp();
		main.findViewById(R.id.userGroup).performClick();
		waitFor(() -> main.findViewById(R.id.myContentLayout) != null);
		main.findViewById(R.id.myContentLayout).performClick();
		// MyContentsActivity is built from the intent the tap started.
		MyContentsActivity contents = Robolectric.buildActivity(MyContentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = ((PullToRefreshListView) contents.findViewById(R.id.pullListView)).getRefreshableView();
		// Waits for a count of 2, then opens position 1, which the detail's title shows to be the
		// saved set.
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(null, 1, 1);
		UserEmotionDetailActivity set = Robolectric.buildActivity(UserEmotionDetailActivity.class,
				shadowOf(contents).getNextStartedActivity()).setup().get();
		// The set is named after its pack.
		assertEquals("变身大头", ((TextView) set.findViewById(R.id.titleText)).getText().toString());
		// the server keeps the two chosen emotions as they were made
		GridView grid = (GridView) set.findViewById(R.id.emotionGrid);
		assertEquals(2, grid.getCount());
		for (int i = 0; i < 2; i++)
			assertArrayEquals(chosen[i], new URL(Global.getInstance().getImageUrl((String) grid.getItemAtPosition(i))).openStream().readAllBytes());
	}

	@Test
	public void aPictureThatCantBeReadIsReportedAndTheAlbumOpensAgain() throws Exception {
		// An empty shot can't be decoded.
		DeviceCamera.photo = new byte[0];
		// the pack as the home banner opens it, by its id
		MakeEmotionPhotoActivity camera = openCamera(new Intent().putExtra("emotionid", "5"));
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The failed shot is reported on the photo screen itself.
		assertEquals("照片读取失败", popupText());

		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "no picture".getBytes());
		camera.findViewById(R.id.xiangcheImage).performClick();
		Intent albumIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
		// The album's answer is given directly, with the file's path in the "image" extra.
		shadowOf(camera).receiveResult(albumIntent, Activity.RESULT_OK, new Intent().putExtra("image", file.getPath()));
		Intent cropIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
		TakeHeadFromPhotoActivity crop = Robolectric.buildActivity(TakeHeadFromPhotoActivity.class, cropIntent).setup().get();
		// Half a second of looper time lets the crop screen try the file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("打开图片出错", popupText());
		// nothing to cut a head from
		crop.findViewById(R.id.paizhaoImage).performClick();
		assertFalse(crop.isFinishing());
		// 重选: back to the album
		crop.findViewById(R.id.xiangcheImage).performClick();
		// The crop screen's result code is handed back, and the photo screen answers by starting
		// ImageBrowserActivity again.
		shadowOf(camera).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
		assertEquals(ImageBrowserActivity.class.getName(),
				shadowOf(camera).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void theShutterWorksAgainAfterAShotThatCantBeReadAndAfterTheResult() throws Exception {
		DeviceCamera.photo = new byte[0];
		MakeEmotionPhotoActivity camera = openCamera(fromColumn());
		View shutter = camera.findViewById(R.id.paizhaoImage);
		shutter.performClick();
		assertEquals("照片读取失败", popupText());
		// Lens.last is the last lens opened, and after the failed shot the shutter is enabled and
		// the preview runs again.
		assertTrue(shutter.isEnabled() && DeviceCamera.Lens.last.isPreviewing());
		DeviceCamera.photo = DeviceCamera.shot(FACE);
		shutter.performClick();
		assertEquals(MakeEmotionResultActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		// The same holds once the result screen has been started.
		assertTrue(shutter.isEnabled() && DeviceCamera.Lens.last.isPreviewing());
	}

	@Test
	public void aTemplateThatCantBeDownloadedOrABadFaceBoxMakesNoEmotion() throws Exception {
		// A blank head of the cropped size, 480 by 586.
		File head = File.createTempFile("head", ".png");
		Bitmap.createBitmap(480, 586, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(head));
		// Each side is an "x,y" point: left 70,120, top 120,70, right 170,120 and bottom 120,170,
		// which gives a box 100 px across centred on 120,120.
		String box = "{\"left\":\"70,120\",\"top\":\"120,70\",\"right\":\"170,120\",\"bottom\":\"120,170\"}";
		// A template the server can't provide fails at the download.
		assertEquals("下载图片失败", makeOne(head, "t/5/9.png", box, "").getErrMsg());
		// Removing ",1" turns left into "7020", right into "17020" and bottom into "12070", so
		// three sides are no longer points. Top holds no ",1" and stays as it is.
		assertEquals("位置参数不正确", makeOne(head, "t/5/1.png", box.replace(",1", ""), "").getErrMsg());
		// A GIF whose one frame has an empty TransRect downloads but can't be made.
		assertEquals("生成表情失败", makeOne(head, "t/5/9.gif", "", "[{\"Id\":1,\"ImageUrl\":\"t/5/9-1.png\",\"TransRect\":\"\"}]").getErrMsg());
	}

	/** The pack of the home tab's column "变身表情", as its item opens it. */
	private static Intent fromColumn() throws Exception {
		MainActivity main = startApp();
		waitFor(() -> main.findViewById(R.id.scrollView).isShown());
		ViewGroup columns = (ViewGroup) main.findViewById(R.id.contentLayout);
		// Columns are searched by title, and children without a titleText are skipped.
		for (int i = 0; i < columns.getChildCount(); i++) {
			TextView title = (TextView) columns.getChildAt(i).findViewById(R.id.titleText);
			if (title != null && title.getText().toString().equals("变身表情"))
				((GridView) columns.getChildAt(i).findViewById(R.id.emotionGrid)).performItemClick(null, 0, 0);
		}
		// Returns the intent the grid click started without building the pack's screen, and the
		// result is null if no column matched.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The pack's screen; 变身 opens the photo screen, whose camera comes up. */
	private static MakeEmotionPhotoActivity openCamera(Intent pack) throws Exception {
		EmotionDetailActivity detail = Robolectric.buildActivity(EmotionDetailActivity.class, pack).setup().get();
		TextView down = (TextView) detail.findViewById(R.id.downText);
		// The button becomes enabled once the pack has loaded.
		waitFor(() -> down.isEnabled());
		assertEquals("变身", down.getText().toString());
		down.performClick();
		MakeEmotionPhotoActivity camera = Robolectric.buildActivity(MakeEmotionPhotoActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		DeviceCamera.up(camera);
		// Runs the main looper so the camera comes up before the test shoots.
		shadowOf(Looper.getMainLooper()).idle();
		return camera;
	}

	/** Takes the shot; the result screen makes the pack's three makeable emotions. */
	private static MakeEmotionResultActivity make(MakeEmotionPhotoActivity camera) throws Exception {
		camera.findViewById(R.id.paizhaoImage).performClick();
		// The result screen is built from the intent the shutter started.
		MakeEmotionResultActivity result = Robolectric.buildActivity(MakeEmotionResultActivity.class,
				shadowOf(camera).getNextStartedActivity()).setup().get();
		// Each of the three slots shows its choose box once its emotion is made.
		waitFor(() -> item(result, 0).findViewById(R.id.chooseImage).isShown() && item(result, 1).findViewById(R.id.chooseImage).isShown()
				&& item(result, 2).findViewById(R.id.chooseImage).isShown());
		// The fourth slot stays hidden because the pack has three makeable emotions.
		assertFalse(item(result, 3).isShown());
		return result;
	}

	private static CustomEmotionItemView item(MakeEmotionResultActivity result, int i) {
		// The slots are on the pager's first page, and i selects one of four ids, so any i above 3
		// throws.
		View page = ((ViewGroup) result.findViewById(R.id.viewPager)).getChildAt(0);
		return (CustomEmotionItemView) page.findViewById(new int[] { R.id.emotionItem1, R.id.emotionItem2, R.id.emotionItem3, R.id.emotionItem4 }[i]);
	}

	private static String path(MakeEmotionResultActivity result, int i) {
		// For a made emotion the image URL is a local file path, which the tests read as a File.
		return item(result, i).getEmotion().getImageUrl();
	}

	private static BufferedImage serverImage(String path) throws Exception {
		// Fetches the image through Global's URL for the path.
		return ImageIO.read(new URL(Global.getInstance().getImageUrl(path)));
	}

	/** A finger event; the coordinates are x, y of each finger down. */
	private static void touch(View view, int action, float... xy) {
		// There is one pointer for each x, y pair, and an odd last value is dropped by the integer
		// division.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0, 1 and so on, in argument order.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The event has down and event time 0, no meta or button state, precision 1, device 0, and
		// no edge flags, source or flags, and it goes straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** MakeEmotionLocalTask on one emotion, as the result screen starts it. */
	private static DataResult makeOne(File head, String template, String box, String frames) throws Exception {
		Emotion emotion = new Emotion();
		emotion.setId(599);
		emotion.setImageUrl2(template);
		emotion.setTransRect(box);
		emotion.setFrames(frames);
		// A one-element array lets the anonymous listener hand the result back.
		DataResult[] done = new DataResult[1];
		MakeEmotionLocalTask task = new MakeEmotionLocalTask();
		task.setTaskListener2(new TaskListener2() {
			public void onComplete(DataResult result) {
				done[0] = result;
			}

			public void onProgress(int total, int progress, int index) {
			}
		});
		// The crop rectangle 60, 7 to 540, 593 is 540 − 60 = 480 wide and 593 − 7 = 586 high, the
		// size of the head file.
		task.execute(0, head.getPath(), "{\"left\":60,\"top\":7,\"right\":540,\"bottom\":593}", emotion);
		// Waits for onComplete, and progress calls are ignored.
		waitFor(() -> done[0] != null);
		return done[0];
	}
}
