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
		// The image path doubles as the cache key and the save target.
		String imgPath = Global.getInstance().getImageUrl(params[0]);
		
		File cachedImgFile = ImageCache.getInstance().getCachedImage(imgPath);
		// A cached copy is reused so the image is only fetched when absent.
		if(cachedImgFile != null) {
			ImageManager.saveAsToLocal(cachedImgFile, imgPath);
		} else {
			ImageManager.downImageToLocal(imgPath);
		}
		
		// Always returns null, so the listener gets null regardless of outcome.
		return null;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if(listener != null) listener.onComplete(result);
	}

}
