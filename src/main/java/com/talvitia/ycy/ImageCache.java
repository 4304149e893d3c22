/*
 * Maps remote image URLs to local file paths in one process-wide instance; ImageManager's
 * saveToCache fills it and downImageToFile consults it before downloading.
 */
package com.talvitia.ycy;

import java.io.File;
import java.util.HashMap;

public class ImageCache {
	private static ImageCache imageCache = null;

	private HashMap<String, String> imgMap = new HashMap<String, String>();

	private ImageCache() {
	}

	public static ImageCache getInstance() {
		if (imageCache == null) {
			imageCache = new ImageCache();
		}

		return imageCache;
	}

	public void Clear() {
		imgMap.clear();
	}

	public void addImage(String imageUrl, String localFile) {
		imgMap.put(imageUrl, localFile);
	}

	/**
	 * Returns null when the URL is unrecorded or its recorded file has since been deleted, so both
	 * read as a miss.
	 */
	public File getCachedImage(String imageUrl) {
		if (imgMap.containsKey(imageUrl)) {
			File file = new File(imgMap.get(imageUrl));
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
}
