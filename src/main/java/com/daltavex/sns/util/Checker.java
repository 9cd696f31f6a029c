package com.daltavex.sns.util;

import java.util.regex.Pattern;

/**
 * 格式校验。
 */
public class Checker {

	/** A web address, with or without scheme, e.g. "www.a.com", "http://a.com:8080/x?y=1". */
	private static final Pattern URL = Pattern.compile(
			"^((https?|ftp)://)?([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[\\w\\-./?%&=#~+:@!,;]*)?$",
			Pattern.CASE_INSENSITIVE);

	public static boolean isURL(String str) {
		return str != null && URL.matcher(str.trim()).matches();
	}

	/** True when every character is a Chinese (CJK) character. */
	public static boolean isChinese(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(str.charAt(i));
			if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					&& block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					&& block != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
				return false;
			}
		}
		return true;
	}

	/** True when the text is only English letters and spaces. */
	public static boolean strIsEnglishOrSpace(String str) {
		return str != null && str.matches("[a-zA-Z ]+");
	}
}
