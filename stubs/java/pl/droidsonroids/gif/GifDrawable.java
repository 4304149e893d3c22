// Stands in for android-gif-drawable's GifDrawable: decodes the GIF with the platform's ImageDecoder
// (an AnimatedImageDrawable where the platform animates GIFs) and starts the animation.
package pl.droidsonroids.gif;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.DrawableWrapper;

import java.io.IOException;

public class GifDrawable extends DrawableWrapper {
	public GifDrawable(byte[] bytes) throws IOException {
		// Requires API 28, unlike the library.
		super(ImageDecoder.decodeDrawable(ImageDecoder.createSource(bytes)));
		if (getDrawable() instanceof Animatable)
			((Animatable) getDrawable()).start();
	}
}
