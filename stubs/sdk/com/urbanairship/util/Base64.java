// Stand-in for the old Urban Airship SDK's com.urbanairship.util.Base64 (standard alphabet, no line breaks).
package com.urbanairship.util;

public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
