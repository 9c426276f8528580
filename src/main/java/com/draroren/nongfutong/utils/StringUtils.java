/*
 * String helpers: a blank-text test and an MD5 digest that turns each digest byte into two hex
 * digits.
 */
package com.draroren.nongfutong.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "123456" gives
	 * "e10adc3949ba59abbe56e057f20f883e". A null input is hashed as "".
	 */
	public static String md5(String str) {
		if (str == null) {
			str = "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking turns the signed byte into 0..255, e.g. (byte) -1 becomes 255 and gives
				// "ff" instead of "ffffffff".
				String hex = Integer.toHexString(b & 0xff);
				// Values under 16 give one digit, e.g. 10 gives "a", padded to "0a" so the result
				// is always 32 characters.
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
			// wrapped as unchecked ones.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
