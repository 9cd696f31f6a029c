/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * makes the unique identifiers of media objects.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public final class Utility {

	private Utility() {
	}

	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
