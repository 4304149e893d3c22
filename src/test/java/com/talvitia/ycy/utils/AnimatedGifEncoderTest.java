/*
 * Encodes three 60x30 frames with AnimatedGifEncoder, each a rgb(254,254,254) ground with a
 * 20-pixel band in its own color, moving right from frame to frame, and decodes the file two ways.
 * Android's ImageDecoder checks an infinitely looping animation of the right size whose ground
 * came out transparent; the JDK reader then checks every frame apart. setRepeat(0) is expected to
 * come back as REPEAT_INFINITE.
 */
package com.talvitia.ycy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimatedGifEncoderTest {

	@Test
	public void framesDecodeAgainAsALoopingAnimatedGif() throws Exception {
		// as MakeEmotionLocalTask: ARGB_4444 frames on a rgb(254,254,254) ground, which is transparent
		File file = File.createTempFile("emotion", ".gif");
		AnimatedGifEncoder enc = new AnimatedGifEncoder();
		enc.start(file.getPath());
		enc.setDelay(120);
		enc.setTransparent(Color.rgb(254, 254, 254));
		enc.setRepeat(0);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		Paint paint = new Paint();
		for (int i = 0; i < colors.length; i++) {
			Bitmap frame = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(frame);
			canvas.drawColor(Color.rgb(254, 254, 254));
			paint.setColor(colors[i]);
			canvas.drawRect(i * 20, 0, i * 20 + 20, 30, paint);
			// addFrame and finish report success as booleans.
			assertTrue(enc.addFrame(frame));
			frame.recycle();
		}
		assertTrue(enc.finish());

		Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
		assertTrue(drawable instanceof AnimatedImageDrawable);
		assertEquals(60, drawable.getIntrinsicWidth());
		assertEquals(30, drawable.getIntrinsicHeight());
		assertEquals(AnimatedImageDrawable.REPEAT_INFINITE, ((AnimatedImageDrawable) drawable).getRepeatCount());
		Bitmap first = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), new ImageDecoder.OnHeaderDecodedListener() {
			@Override
			public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
				// A software bitmap can be read pixel by pixel with getPixel.
				decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
			}
		});
		// In the first frame (10,15) lies in the red band and (30,15) on the ground, which decodes
		// transparent.
		assertEquals(Color.RED, first.getPixel(10, 15));
		assertEquals(Color.TRANSPARENT, first.getPixel(30, 15));

		// the JDK's GIF reader gives each frame apart
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(file));
		assertEquals(3, reader.getNumImages(true));
		for (int i = 0; i < colors.length; i++) {
			BufferedImage image = reader.read(i);
			assertEquals(60, image.getWidth());
			// x is 10, 30 and 50, the middle of each band; x/20 equals i only in the frame's own
			// band, so in frame 1 x=30 must be green and the rest transparent. A pixel with zero
			// alpha counts as TRANSPARENT whatever its color bits.
			for (int x = 10; x < 60; x += 20) {
				int argb = image.getRGB(x, 15);
				assertEquals(x / 20 == i ? colors[i] : Color.TRANSPARENT, argb >>> 24 == 0 ? Color.TRANSPARENT : argb);
			}
		}
	}
}
