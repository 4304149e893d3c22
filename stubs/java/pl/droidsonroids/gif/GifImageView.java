// Stands in for android-gif-drawable's GifImageView: an ImageView that shows a GIF from a URI as a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a URI's whole content into a GifDrawable, falling back to ImageView's own handling on
 * IOException.
 */
public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void setImageURI(Uri uri) {
		try {
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			try {
				setImageDrawable(new GifDrawable(in.readAllBytes()));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			super.setImageURI(uri);
		}
	}
}
