package com.daltavex.sns.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

/**
 * 时间戳：the server time of the last fetch of a list (e.g. listFormType), kept per account, list,
 * company and an extra key in pref file shangtan_cn, so that the next fetch asks only for
 * changes.
 */
public class TimeStampUtil {

	private static final String PREFIX = "timestamp_";

	private String key(String account, String name, String qyescode, String extra) {
		return PREFIX + account + "_" + name + "_" + qyescode + "_" + extra;
	}

	/** The saved time stamp, "" when there is none (fetch everything). */
	public String getTimeStamp(Context context, String account, String name, String qyescode, String extra) {
		return prefs(context).getString(key(account, name, qyescode, extra), "");
	}

	public void saveTimeStamp(Context context, String account, String name, String qyescode, String extra,
			String time) {
		prefs(context).edit().putString(key(account, name, qyescode, extra), time).commit();
	}

	/** Forgets the time stamps of the list name of account for every company. */
	public void removeTimeStamp(Context context, String account, String name) {
		SharedPreferences sp = prefs(context);
		String prefix = PREFIX + account + "_" + name + "_";
		SharedPreferences.Editor editor = sp.edit();
		for (Iterator<String> it = sp.getAll().keySet().iterator(); it.hasNext();) {
			String k = it.next();
			if (k.startsWith(prefix)) {
				editor.remove(k);
			}
		}
		editor.commit();
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
	}
}
