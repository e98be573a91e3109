package com.ralnotor.reader.utils;

/**
 * Standard Base64 (with padding, no line breaks).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * NO_WRAP keeps the output on one line, without a trailing newline.
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException if s is not valid Base64
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
	}

	public static String decodeString(String s) {
		// The bytes are turned into text with the platform default charset.
		return new String(decode(s));
	}
}
