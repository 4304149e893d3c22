package com.talvitia.ycy.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvitia.components.ImageLoader;
import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;

import java.io.File;

/**
 * ImageView that loads a URL from ImageCache, or through ImageLoader if it isn't cached, and
 * remembers the bitmap and its file path.
 */
public class CacheableImageView extends ImageView {
	private String imageUrl;
	private String imagePath;
	private Bitmap bitmap;
	private String cacheDir;

	public CacheableImageView(Context context) {
		this(context, null);
	}
	
	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setCacheDir(String dir) {
		this.cacheDir = dir;
	}
	
	private String getCacheDir() {
		return StringUtil.isEmptyOrNull(cacheDir) ? Global.getInstance().getCacheDir() : cacheDir;
	}

	public void destroy() {
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setImageFile(File imageFile) {
		imagePath = imageFile.getPath();
		bitmap = BitmapUtil.getBitmapFromFile(imagePath);
		setImageBitmap(bitmap);
	}
	
	/**
	 * Each cache miss creates a new loader. In a recycled grid cell, an earlier load that finishes
	 * late only fills the cache for its own URL and leaves the newer image shown.
	 */
	public void setImageUrl(final String url) {
		imageUrl = url;
		File cacheFile = ImageCache.getInstance().getCachedImage(imageUrl);
		if (cacheFile != null) {
			imagePath = cacheFile.getPath();
			bitmap = BitmapUtil.getBitmapFromFile(imagePath);
			setImageBitmap(bitmap);
		}
		else {
			ImageLoader il = new ImageLoader(getContext());
			il.setCacheDir(getCacheDir());
			il.load(imageUrl, new ImageLoader.OnLoadListener() {

				@Override
				public void onComplete(Bitmap bmp, String path) {
					// The downloaded path is registered under the URL it was loaded for, so later
					// calls hit the cache branch instead of downloading again.
					ImageCache.getInstance().addImage(url, path);
					if (!url.equals(imageUrl))
						return;
					bitmap = bmp;
					imagePath = path;
					setImageBitmap(bitmap);
				}
			});
		}
	}
}
