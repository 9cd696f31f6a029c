/*
 * Turns a string into the lower-case hex MD5 digest of its UTF-8 bytes; null input gives null.
 */
package com.daltavex.sns.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {

	/** Lower-case hex MD5 digest of the UTF-8 bytes of str, e.g. "a" gives "0cc175b9c0f1b6a831c399e269772661". */
	public static String encryptToMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0..255, and values under 16 get a leading 0 so
				// every byte is two characters, e.g. 0x0c gives "0c".
				String hex = Integer.toHexString(b & 0xff);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are standard on Java platforms, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
