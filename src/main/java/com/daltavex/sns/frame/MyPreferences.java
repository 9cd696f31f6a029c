package com.daltavex.sns.frame;

import android.content.Context;

/**
 * Whether the guide of a screen (named by its class) has been shown, kept in pref file
 * shangtan_cn.
 */
public class MyPreferences {

	private static final String PREFIX = "guided_";

	public static boolean activityIsGuided(Context context, String className) {
		return context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getBoolean(PREFIX + className, false);
	}

	public static void setIsGuided(Context context, String className) {
		context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit().putBoolean(PREFIX + className, true)
				.commit();
	}
}
