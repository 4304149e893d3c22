/*
 * Downloads, caches and saves images on external storage, naming each file by the MD5 of its URL.
 * Files written by saveToCache go under the cache dir and are recorded in ImageCache, and
 * downImageToFile checks that map before fetching over HTTP. Temporary bitmaps go under the tmp
 * dir with timestamped names, and images saved to the data dir are announced to the media scanner
 * through MyApplication. getCacheSize walks the cache and tmp trees, while clearCache and clearTmp
 * delete only their top-level entries.
 */
package com.talvitia.ycy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.domain.Emotion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageManager {
	/**
	 * Counter appended to tmp file names; being atomic, concurrent callers still get distinct
	 * numbers.
	 */
	private static final AtomicInteger tmpCount = new AtomicInteger();
	// 得到图片的本地存储路径，使用ImageUrl的MD5值，确保唯一,加入文件扩展名，方便视图控件使用
	private static String getLocalPath(String imageUrl) {
		String localpath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String fileext = imageUrl.substring(imageUrl.lastIndexOf('.'))
					.toLowerCase();
			if (!fileext.equals(".gif") && !fileext.equals(".jpg")
					&& !fileext.equals(".png")) {
				fileext = ".jpg";
			}
			String filename = MD5Util.getMD5String(imageUrl) + fileext;
			// The data dir is used as given, not prefixed with the external storage root as the
			// cache and tmp dirs are.
			File picDir = new File(Global.getInstance().getDataDir());
			if (!picDir.exists()) {
				picDir.mkdirs();
			}

			localpath = picDir.getPath() + File.separator + filename;
		}
		return localpath;
	}

	private static File getTmpFile(String fileext) {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ Global.getInstance().getTmpDir());
		File mediaFile = null;
		// When the directory is missing and cannot be created, null is returned; saveToTmp checks
		// for that.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.d("YCY", "failed to create directory");
		} else {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			// A number after the timestamp keeps apart the files made in the same second.
			mediaFile = new File(dir.getPath() + File.separator + "IMG_"
					+ timeStamp + "_" + tmpCount.incrementAndGet() + fileext);
		}
		return mediaFile;
	}

	public static boolean fileIsExists(String imageUrl) {
		String localpath = getLocalPath(imageUrl);
		File file = new File(localpath);

		return file.exists();
	}

	public static boolean emotionPackIsDown(List<String> emotions) {

		return false;
	}

	public static boolean emotionPackIsDown2(List<Emotion> emotions) {

		return false;
	}

	// 下载图片到文件中，返回值标识是否下载成功
	public static int downImageToFile(String imageUrl, File file) {
		// The cache only decides whether to download: on a hit nothing is written to file and 0 is
		// returned, just as for a failed download.
		File cachedFile = ImageCache.getInstance().getCachedImage(imageUrl);

		if (cachedFile == null) {
			// download
			byte[] bytes = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(imageUrl);
			try {
				HttpResponse resp = httpclient.execute(httpget);
				int status = resp.getStatusLine().getStatusCode();
				// Only a 200 response yields bytes; any other status, or an exception during the
				// request, leaves bytes null and the method returns 0.
				if (HttpStatus.SC_OK == status) {
					bytes = EntityUtils.toByteArray(resp.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not the request succeeded, releasing the connections of this
				// per-call client.
				httpclient.getConnectionManager().shutdown();
			}

			if (bytes != null) {
				try {
					// 创建文件
					file.createNewFile();
					FileOutputStream fileos = new FileOutputStream(file);
					fileos.write(bytes);
					fileos.flush();
					fileos.close();

					return 1;
				} catch (Exception e) {
					Log.e("YCY", e.getMessage(), e);
				}
			}
		}
		return 0;
	}

	// 下载图片到本地
	public static void downImageToLocal(String imageUrl) {
		// When storage is unmounted this is "", so the write fails and downImageToFile returns 0.
		String localpath = getLocalPath(imageUrl);
		File localFile = new File(localpath);

		// Only a successful download (1) leads to the gallery scan broadcast.
		int rstcode = downImageToFile(imageUrl, localFile);
		if (rstcode == 1) {
			// notify gallery
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(localpath)));
			MyApplication.getCurrent().sendBroadcast(intent);
		}
	}

	public static long getCacheSize() {
		long totalSize = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String cachePath = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getCacheDir();
			String tmpPath = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getTmpDir();

			// Breadth-first walk: a directory enqueues its children, a file adds its length, and a
			// null from listFiles adds nothing. A missing root is not a directory and has length
			// 0, so it also counts as 0.
			LinkedList<File> queue = new LinkedList<File>();
			queue.offer(new File(cachePath));
			queue.offer(new File(tmpPath));

			while (queue.size() > 0) {
				File f = queue.poll();
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							queue.offer(files[i]);
						}
					}
				} else {
					totalSize += f.length();
				}
			}
		}

		return totalSize;
	}

	public static void clearCache() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String cachePath = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getCacheDir();
			File f = new File(cachePath);
			// Only direct children are deleted; delete fails on non-empty subdirectories, so
			// nested files stay. ImageCache keeps its entries, but getCachedImage treats the
			// deleted files as misses.
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists()) {
						files[i].delete();
					}
				}
			}
		}
	}

	public static void clearTmp() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String tmpPath = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getTmpDir();
			File f = new File(tmpPath);
			// Same as clearCache: only the tmp dir's direct children are removed.
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists()) {
						files[i].delete();
					}
				}
			}
		}
	}

	// 将文件另存为本地图片，并通知图库
	public static void saveAsToLocal(File file, String imageUrl) {
		// When storage is unmounted the path is "", so opening the output stream throws and the
		// error is logged, with no broadcast.
		String localPath = getLocalPath(imageUrl);

		try (InputStream inStream = new FileInputStream(file);
				FileOutputStream fs = new FileOutputStream(localPath)) {
			int byteread = 0;

			// Copies in 4 KB chunks, writing only the byteread bytes actually read, so a short
			// final chunk is not padded.
			byte[] buffer = new byte[4096];
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}

			inStream.close();
			fs.flush();
			fs.close();

			// notify gallery
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(localPath)));
			MyApplication.getCurrent().sendBroadcast(intent);
		} catch (Exception e) {
			Log.e("YCY", e.getMessage(), e);
		}
	}

	/**
	 * Replaces any file already at the cache path, then records the path in ImageCache only after
	 * the write succeeds, so later downImageToFile calls for this URL skip the download. Does
	 * nothing when storage is unmounted.
	 */
	public static void saveToCache(byte[] bytes, String imageUrl) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String path = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getCacheDir();
			File destDir = new File(path);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}

			String filename, fileext;
			// Unlike getLocalPath, the extension is kept verbatim, without lowercasing or a
			// whitelist; it is taken from the URL's last segment, and a segment without one
			// gives none. The path is joined without a separator, so getCacheDir must end with one.
			fileext = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
			fileext = fileext.lastIndexOf('.') < 0 ? "" : fileext.substring(fileext.lastIndexOf('.'));
			filename = path + MD5Util.getMD5String(imageUrl) + fileext;

			File f = new File(filename);
			if (f.exists()) {
				f.delete();
			}
			try {
				f.createNewFile();
				FileOutputStream out = new FileOutputStream(f);
				out.write(bytes);
				out.flush();
				out.close();

				// update cache map
				ImageCache.getInstance().addImage(imageUrl, filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The extension follows the format: PNG gives .png and every other format, WEBP included,
	 * gives .jpg. The image is compressed at quality 100.
	 */
	public static void saveToCache(Bitmap bitmap,
			Bitmap.CompressFormat format, String imageUrl) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String path = Environment.getExternalStorageDirectory()
					+ Global.getInstance().getCacheDir();
			String fileext;
			if (Bitmap.CompressFormat.PNG == format) {
				fileext = ".png";
			} else {
				fileext = ".jpg";
			}
			String cacheFile = path + MD5Util.getMD5String(imageUrl) + fileext;

			File file = new File(cacheFile);
			if (file.exists()) {
				file.delete();
			}

			try {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bitmap.compress(format, 100, fos);
				fos.flush();
				fos.close();

				// update cache map
				ImageCache.getInstance().addImage(imageUrl, cacheFile);

				// Recycled only after a successful write, so callers must not draw the bitmap
				// afterwards; if an exception is thrown, it stays usable.
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static File saveToTmp(Bitmap bitmap) {
		// Defaults to JPEG, which also picks the .jpg extension.
		return saveToTmp(bitmap, Bitmap.CompressFormat.JPEG);
	}

	public static File saveToTmp(Bitmap bitmap,
			Bitmap.CompressFormat fileformat) {
		// Returns the File even when writing it failed, because the overload below only logs
		// errors; the result is null only if the tmp directory could not be created.
		File photoFile = getTmpFile(fileformat == Bitmap.CompressFormat.PNG ? ".png"
				: ".jpg");
		if (photoFile == null) {
			Log.d("YCY", "Error creating media file");
		} else {
			saveToTmp(bitmap, fileformat, photoFile.getPath());
		}

		return photoFile;
	}

	public static void saveToTmp(Bitmap bitmap,
			Bitmap.CompressFormat fileformat, String outFile) {
		try {
			FileOutputStream fos = new FileOutputStream(outFile);
			bitmap.compress(fileformat, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d("YCY", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("YCY", "Error accessing file: " + e.getMessage());
		}
	}
}
