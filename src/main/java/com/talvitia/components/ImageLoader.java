/*
 * Fetches an image by URL through a file cache on external storage named by the MD5 of the URL.
 * load either decodes an existing cache file and calls back at once, or starts a LoadTask that
 * downloads into that file in the background and decodes it afterwards on the UI thread. Size
 * metadata and optional progress go through the handler, so the listener runs on the thread that
 * created the loader. Each load overwrites the url, cache path and listener fields, so one loader
 * follows one request at a time.
 */
package com.talvitia.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvitia.utils.BitmapUtil;
import com.talvitia.utils.MD5Util;
import com.talvitia.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader{
	private String imageUrl;
	private String cacheDir;
	private String cacheFile;
	private Context context;
	private OnLoadListener listener;
	private boolean showProgress = false;
	
	public ImageLoader(Context context){
		this.context = context;
	}
	
	public void setShowProgress(boolean showProgress){
		this.showProgress = showProgress;
	}
	
	/**
	 * dir sits directly between the storage root and the file name, so it needs a leading and
	 * trailing '/'.
	 */
	public void setCacheDir(String dir){
		cacheDir = dir;
	}
	
	public String getCacheDir(){
		// Defaults to /<package name>/ under the external storage root.
		if(StringUtil.isEmptyOrNull(cacheDir)){
			cacheDir = "/" + context.getPackageName() + "/";
		}
		return cacheDir;
	}
	
	public void load(String url, OnLoadListener listener){
		load(url, false, listener);
	}
	
	/**
	 * With reload true the cache is skipped and the download overwrites the cache file.
	 */
	public void load(String url, boolean reload, OnLoadListener listener){
		imageUrl = url;
		this.listener = listener;
		Bitmap bmp = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String cachepath = Environment.getExternalStorageDirectory() + getCacheDir();
			File dir = new File(cachepath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// The url needs a '.', or substring(-1) throws; "photo.PNG" keeps ".png", while
			// "photo.jpeg" becomes ".jpg".
			String fileext = url.substring(url.lastIndexOf('.')).toLowerCase();
			if(!fileext.equals(".gif") && !fileext.equals(".jpg") && !fileext.equals(".png")){
				fileext = ".jpg";
			}
			cacheFile = cachepath + MD5Util.getMD5String(url) + fileext;
		}else{
			// no external storage: nowhere to keep the image, so none is loaded
			return;
		}
		if(!reload){
			File f = new File(cacheFile);
			// With no listener the cache is not checked and a download starts anyway. A hit calls
			// onComplete synchronously on the caller's thread; an undecodable file falls through
			// to a download.
			if(listener!=null && f.exists()){
				Log.i("talvitia", "load local image: " + cacheFile);
				bmp = BitmapUtil.getBitmapFromFile(cacheFile);
				if(bmp!=null){
					listener.onComplete(bmp, cacheFile);
				}
			}
		}
		if(bmp==null){
			LoadTask task = new LoadTask(this);
			task.execute(url, cacheFile);
		}
	}
	
	/**
	 * Only onComplete must be written; progress and metadata default to doing nothing.
	 */
	public abstract static class OnLoadListener{
		public abstract void onComplete(Bitmap bitmap, String imagePath);
		public void onProgress(int percent){}
		public void onMetadata(int width, int height){}
	}
	
	private class LoadTask extends AsyncTask<String, Integer, Integer>{
		private ImageLoader loader;
		
		public LoadTask(ImageLoader loader){
			this.loader = loader;
		}
		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			String cache = params[1];
			HttpClient httpclient = new DefaultHttpClient();
			Log.i("talvitia", "load remote image: " + url);
			HttpGet httpget = new HttpGet(url);
			try {
				HttpResponse response = httpclient.execute(httpget);
				int statusCode = response.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == statusCode){
					// The header must hold two comma-separated integers, width first: "640,480"
					// gives onMetadata(640, 480).
					Header header = response.getFirstHeader("image_size");
					if(header!=null){
						Message msg = new Message();
						msg.what = 1;
						msg.obj = header.getValue();
						handler.sendMessage(msg);
					}
					HttpEntity entity = response.getEntity();
					FileOutputStream fos;
					InputStream is;
					if(!showProgress){
						is = entity.getContent();
						fos = new FileOutputStream(cache);
						byte[] buffer = new byte[4096];
						int count;
						while((count = is.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
						return 1;
					}else{
						// size is the Content-Length, and each read reports 100*read/size: 2048 of
						// 8192 bytes sends 25.
						final long size = entity.getContentLength();
						CountingInputStream cis = new CountingInputStream(entity.getContent(),
								new ProgressListener(){

							@Override
							public void transferred(long transferedBytes) {
								Message msg = new Message();
								msg.what = 2;
								msg.obj = (int)(100 * transferedBytes / size);
								handler.sendMessage(msg);
							}
							
						});
						fos = new FileOutputStream(cache);
						byte[] buffer = new byte[4096];
						int count;
						while((count = cis.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
						return 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each task builds its own client, so its connections are closed here on every
				// path.
				httpclient.getConnectionManager().shutdown();
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			loader.onComplete(result);
		}
	}
	
	/**
	 * Result 0 gives no callback. A failed full decode is retried at inSampleSize 2 (half width
	 * and height), then 4; if all fail the listener still gets null with the path.
	 */
	private void onComplete(int result){
		if(listener!=null && result==1){
			Bitmap bitmap = BitmapUtil.getBitmapFromFile(cacheFile);
			if(bitmap==null){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 2;
				bitmap = BitmapUtil.getBitmapFromFile(cacheFile, opts);
				if(bitmap==null){
					opts.inSampleSize = 4;
					bitmap = BitmapUtil.getBitmapFromFile(cacheFile, opts);
				}
			}
			listener.onComplete(bitmap, cacheFile);
		}
	}
	
	/**
	 * Every read and skip goes through readCount, which adds only positive counts, so
	 * end-of-stream -1 is ignored and the listener receives the running total.
	 */
	public class CountingInputStream extends FilterInputStream {
	    private final ProgressListener listener;
	    private long transferred;

	    protected CountingInputStream(InputStream in, ProgressListener listener) {
	        super(in);
	        this.listener = listener;
	        this.transferred = 0;
	    }

	    @Override
	    public int read() throws IOException {
	        int result = in.read();
	        readCount(result);
	        return result;
	    }

	    @Override
	    public int read(byte[] buffer) throws IOException {
	        int result = in.read(buffer);
	        readCount(result);
	        return result;
	    }

	    @Override
	    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
	        int result = in.read(buffer, byteOffset, byteCount);
	        readCount(result);
	        return result;
	    }

	    @Override
	    public long skip(long byteCount) throws IOException {
	        long result = in.skip(byteCount);
	        readCount(result);
	        return result;
	    }

	    private void readCount(long result) {
	        if (result > 0) {
	            transferred += result;
	            listener.transferred(transferred);
	        }
	    }
	}
	
	public interface ProgressListener {

	    void transferred(long transferredBytes);
	}
	
	/**
	 * new Handler() binds to the Looper of the thread constructing the ImageLoader, so that thread
	 * needs one, normally the main thread. Message 1 carries the image_size text, message 2 a
	 * percentage.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{
				if(listener!=null){
					String[] sizes = ((String)msg.obj).split(",");
					int width = Integer.parseInt(sizes[0]);
					int height = Integer.parseInt(sizes[1]);
					listener.onMetadata(width, height);
				}
			}break;
			case 2:{
				if(listener!=null){
					listener.onProgress((Integer)msg.obj);
				}
			}break;
			}
		}
	};
}
