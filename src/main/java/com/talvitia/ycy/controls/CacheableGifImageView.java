/*
 * Shows an animated GIF for a URL, taking it from the image cache when possible and otherwise
 * downloading it. setImageUrl records the latest URL and either decodes the cached file at once or
 * starts a LoadTask. The task keeps its own copy of the URL, fetches the bytes over HTTP on a
 * background thread, and hands them to loadComplete on the UI thread. loadComplete shows them only
 * if that URL is still current, and then stores them with ImageManager.saveToCache.
 */
package com.talvitia.ycy.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CacheableGifImageView extends GifImageView {
	private String imageUrl;
	private GifDrawable gifDrawable;
	private String cacheDir;

	public CacheableGifImageView(Context context) {
		super(context);
	}
	

	public CacheableGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CacheableGifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CacheableGifImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void setCacheDir(String dir) {
		this.cacheDir = dir;
	}
	
	private String getCacheDir() {
		return StringUtil.isEmptyOrNull(cacheDir) ? Global.getInstance().getCacheDir() : cacheDir;
	}
	
	public void setImageUrl(String url) {
		imageUrl = url;
		// On a hit the stored file is shown at once with no network access; on a miss a download
		// task starts for this URL.
		File cacheFile = ImageCache.getInstance().getCachedImage(imageUrl);
		if (cacheFile != null) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile.getPath());
				// The buffer is sized to the file length, and GifDrawable decodes the bytes from
				// memory.
				byte[] data = new byte[(int) cacheFile.length()];
				fis.read(data);
				fis.close();
				gifDrawable = new GifDrawable(data);
				setImageDrawable(gifDrawable);
			} catch (IOException e) {
				// A read or decode failure is only logged, and the view keeps its previous
				// drawable.
				e.printStackTrace();
			}
		}
		else {
			LoadTask loadTask = new LoadTask(this);
			loadTask.execute();
		}
	}
	
	/**
	 * Runs on the UI thread; on a failed download the data is null, and the view keeps whatever it
	 * showed before. A download that a newer URL overtook is only cached under its own URL.
	 */
	private void loadComplete(byte[] data, String url) {
		if (data != null) {
			try {
				if (url.equals(imageUrl)) {
					gifDrawable = new GifDrawable(data);
					setImageDrawable(gifDrawable);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			ImageManager.saveToCache(data, url);
		}
	}
	
	private class LoadTask extends AsyncTask<String, Integer, byte[]> {
		private CacheableGifImageView imageView;
		// The URL is taken when the task is made, so a later setImageUrl call starts its own task.
		private String url;
		public LoadTask(CacheableGifImageView imageView) {
			this.imageView = imageView;
			this.url = imageView.imageUrl;
		}

		@Override
		protected byte[] doInBackground(String... arg0) {
			byte[] data = null;
			// Each download gets a new client, and its connection manager is shut down in the
			// finally block however the request ends.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			Log.i("talvitia", url);
			HttpGet get = new HttpGet(url);
			try {  
				try {
					HttpResponse response = httpclient.execute(get);
					int statusCode = response.getStatusLine().getStatusCode();
					
					// Any status other than 200 leaves data null, which loadComplete treats as a
					// failed download.
					if (statusCode == HttpStatus.SC_OK) {
						try {
							data =  EntityUtils.toByteArray(response.getEntity());
						} 
						catch(OutOfMemoryError e) {
							// free memory and retry once
							System.gc();
							try {
								data =  EntityUtils.toByteArray(response.getEntity());
							}
							catch(Exception ex) {
								data = null;
							}
						}
					}
				} catch (Exception e) {
					// Network errors are logged and also end with null data.
					e.printStackTrace();
				}  
			} finally {
				httpclient.getConnectionManager().shutdown();  
			}
			return data;
		}

		protected void onPostExecute(byte[] data) {
			// Passes the task's own URL, which loadComplete compares with the view's current URL.
			imageView.loadComplete(data, url);
		}

	}
}
