// Stands in for the Weibo share SDK's ImageObject: the picture of a Weibo post.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public Bitmap bitmap;
	public String actionUrl;

	public void setImageObject(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
