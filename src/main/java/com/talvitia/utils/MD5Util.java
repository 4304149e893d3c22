package com.talvitia.utils;

import java.security.MessageDigest;

public class MD5Util {
	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of str; null counts as "null" (ANDROID_ID may be null).
	 */
	public static String getMD5String(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned, so each byte gives exactly two hex digits,
				// e.g. -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
