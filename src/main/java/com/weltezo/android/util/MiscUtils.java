/*
 * Small helpers: random alphanumeric strings and bounded ints from one shared SecureRandom, UTF-8
 * decoding of byte arrays, copying plain text to the clipboard, and parsing numeric query
 * parameters from a Uri.
 */
package com.weltezo.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class MiscUtils {
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Each character is drawn uniformly from the 62 letters and digits. A length of 0 gives an
	 * empty string, and a negative length throws from the StringBuilder constructor.
	 */
	public static String randomString(int length) {
		String data = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			int index = random.nextInt(data.length());
			char ch = data.charAt(index);
			b.append(ch);
		}
		return b.toString();
	}

	/**
	 * The bound must be positive, or SecureRandom throws IllegalArgumentException.
	 */
	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void copyToClipboard(Context context, String str) {
		// The clip is given an empty label; only the text matters.
		ClipData myClip = ClipData.newPlainText("", str);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(myClip);
	}

	/**
	 * A missing parameter gives 0, so it cannot be told apart from an explicit 0. A value that is
	 * not a number throws NumberFormatException to the caller.
	 */
	public static long getQueryLong(Uri uri, String key) {
		String v = uri.getQueryParameter(key);
		if (v != null) {
			return Long.parseLong(v);
		}
		return 0L;
	}

	/**
	 * Same rules as getQueryLong, with int range: a value outside int range also throws
	 * NumberFormatException.
	 */
	public static int getQueryInt(Uri uri, String key) {
		String v = uri.getQueryParameter(key);
		if (v != null) {
			return Integer.parseInt(v);
		}
		return 0;
	}
}
