/*
 * Encrypts and decrypts strings with the RC4 stream cipher. Text is encoded as UTF-8, XORed with a
 * keystream derived from the key, and Base64 encoded; decryption reverses those steps. Because XOR
 * is its own inverse, the same RC4 routine serves both directions.
 */
package com.talvitia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class RC4Util {
	// 加密，将字符串encryptString基于key使用RC4算法加密，并返回base64编码过的字符串
	public static String encryptString(String encryptString, String key) {
		String outString = "";
		try {
			byte[] outBytes = RC4(encryptString.getBytes("UTF-8"), key);
			outString = Base64.encodeToString(outBytes, Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return outString;
	}

	// 解密，将base64编码的字符串decryptString基于key使用RC4算法解密，并返回
	public static String decryptString(String decryptString, String key) {
		String outString = "";

		byte[] inBytes = Base64.decode(decryptString, Base64.DEFAULT);
		byte[] outBytes = RC4(inBytes, key);
		try {
			outString = new String(outBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return outString;
	}

	private static byte[] RC4(byte[] inputData, String key)

	{
		int[] iS = new int[256];

		int[] iK = new int[256];

		for (int i = 0; i < 256; i++)

		{

			iS[i] = i;

			// Key characters repeat to fill 256 slots, e.g. key "ab" gives a, b, a, b and so on.
			// Char values are used directly, not UTF-8 bytes.
			iK[i] = key.charAt(i % key.length());

		}

		int j = 0;

		for (int i = 0; i < 256; i++) {

			j = (j + iS[i] + iK[i]) % 256;

			int temp = iS[i];

			iS[i] = iS[j];

			iS[j] = temp;

		}

		int i = 0;

		j = 0;

		byte[] outputData = new byte[inputData.length];

		for (int x = 0; x < inputData.length; x++) {

			// Each input byte advances i and j, swaps two state entries, and is XORed with the
			// entry at their sum mod 256.
			i = (i + 1) % 256;

			j = (j + iS[i]) % 256;

			int temp = iS[i];

			iS[i] = iS[j];

			iS[j] = temp;

			int t = (iS[i] + iS[j]) % 256;

			int k = iS[t];

			outputData[x] = (byte) (inputData[x] ^ k);

		}

		return outputData;

	}

}
