/*
 * Decodes bitmaps with BitmapFactory from a file path, an open stream or a file descriptor. It
 * returns null rather than throwing when the file is absent, reading fails or memory runs out. The
 * path overloads open the file and delegate to the stream decoder.
 */
package com.talvitia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	public static Bitmap getBitmapFromFile(String filename) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		return getBitmapFromFile(filename, opts);
	}

	public static Bitmap getBitmapFromFile(String filename,
			BitmapFactory.Options opts) {

		Bitmap bmp = null;
		File file = new File(filename);
		if (file.exists()) {
			// try-with-resources closes the stream after decoding, even if decoding throws.
			try (FileInputStream fis = new FileInputStream(file)) {
				bmp = getBitmapFromStream(fis, opts);
			} catch (IOException ex) {
				Log.e("YCY", ex.getMessage());
			}
		}

		return bmp;
	}

	public static Bitmap getBitmapFromStream(InputStream stream,
			BitmapFactory.Options opts) {

		Bitmap bmp = null;

		try {
			bmp = BitmapFactory.decodeStream(stream, null, opts);
		} catch (OutOfMemoryError e) {
			System.gc();
			System.runFinalization();
		}

		return bmp;
	}
	
	public static Bitmap getBitmapFromFile(FileDescriptor fd,
			BitmapFactory.Options opts) {

		Bitmap bmp = null;

		try {
			bmp = BitmapFactory.decodeFileDescriptor(fd, null, opts);
		} catch (OutOfMemoryError e) {
			System.gc();
			System.runFinalization();
		}

		return bmp;
	}
	
}
