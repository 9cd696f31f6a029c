package com.daltavex.sns.util;

public class StringUtil {

	/** True for null, "", blank text and the text "null". */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
