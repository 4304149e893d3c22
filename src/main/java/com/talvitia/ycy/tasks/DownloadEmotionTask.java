/*
 * Saves an emotion image to local storage in the background and then notifies the listener. The
 * image is copied from the image cache when a cached file exists and downloaded otherwise.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.ImageManager;

import java.io.File;

/**
 * 
 * 优先从本地缓存取图像
 *
 */
public class DownloadEmotionTask extends AsyncTask<String, String, DataResult> {
		
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		// The image URL is both the cache key and what the local file name is made from.
		String imageUrl = Global.getInstance().getImageUrl(params[0]);
		
		File cachedImgFile = ImageCache.getInstance().getCachedImage(imageUrl);
		// A cached file lets the save skip a network fetch.
		if(cachedImgFile != null) {
			ImageManager.saveAsToLocal(cachedImgFile, imageUrl);
		} else {
			ImageManager.downImageToLocal(imageUrl);
		}
		
		// No result object is built, so the listener always receives null here and must not read
		// fields from it.
		return null;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if(listener != null) listener.onComplete(result);
	}

}
