/*
 * Reads a whole file into a byte array sized from File.length(), returning null when the file does
 * not exist or opening or reading throws; the String overload just wraps the path in a File.
 */
package com.talvitia.ycy.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {

	public static byte[] getData(String filename) {
		return FileUtil.getData(new File(filename));
	}

	public static byte[] getData(File file) {
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				// The buffer size is taken from length() at this moment; an existing empty file
				// yields a zero-length array, not null.
				byte[] buffer = new byte[(int) file.length()];
				in.read(buffer, 0, buffer.length);
				return buffer;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
