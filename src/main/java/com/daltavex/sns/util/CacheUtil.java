package com.daltavex.sns.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import net.tsz.afinal.FinalBitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称缓存：the newest known name of each user with the versions of name and head picture that
 * rows from the server carry (name_ver, avatar_ver). Kept in memory and in pref file shangtan_cn
 * under "nameCache_" + loginId, as JSON {name, name_ver, avatar_ver}.
 */
public class CacheUtil {

	private static final String PREF_PREFIX = "nameCache_";

	/** loginId to {name, name_ver, avatar_ver}; filled from the prefs on first use of each id. */
	private static final Map<String, JSONObject> nameCache = new HashMap<String, JSONObject>();

	/**
	 * The name to show for loginId. A row whose name_ver is newer than the cached one (or a user
	 * not cached yet) updates the cache and its name is returned; otherwise the cached name is.
	 * A newer avatar_ver drops the cached head pictures of the user at company cpcode.
	 */
	public static synchronized String getNameCache(String loginId, String nameVer, String name, String avatarVer,
			String cpcode, Context context) {
		if (loginId == null) {
			return name;
		}
		JSONObject entry = getEntry(loginId, context);
		try {
			if (entry == null) {
				entry = new JSONObject();
				entry.put("name", name);
				entry.put("name_ver", nameVer);
				entry.put("avatar_ver", avatarVer);
				saveEntry(loginId, entry, context);
				return name;
			}
			boolean changed = false;
			if (isNewer(nameVer, entry.optString("name_ver")) && name != null) {
				entry.put("name", name);
				entry.put("name_ver", nameVer);
				changed = true;
			}
			if (isNewer(avatarVer, entry.optString("avatar_ver"))) {
				entry.put("avatar_ver", avatarVer);
				changed = true;
				if (cpcode != null) {
					FinalBitmap fb = FinalBitmap.create(context);
					fb.clearCache(ApplicationFileServiceInvoker.getUserHeadIcon(cpcode, loginId));
					fb.clearCache(ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId));
				}
			}
			if (changed) {
				saveEntry(loginId, entry, context);
			}
		} catch (JSONException e) {
			return name;
		}
		String cached = entry.optString("name", null);
		return cached != null ? cached : name;
	}

	/** The user changed the name here: later rows of an older name_ver show the new name. */
	public static synchronized void updateCacheOfName(String loginId, String name, Context context) {
		if (loginId == null) {
			return;
		}
		JSONObject entry = getEntry(loginId, context);
		try {
			if (entry == null) {
				entry = new JSONObject();
				entry.put("name_ver", "0");
				entry.put("avatar_ver", "0");
			}
			entry.put("name", name);
			saveEntry(loginId, entry, context);
		} catch (JSONException e) {
		}
	}

	/** Forgets every cached name and the remark names of the session (on logout). */
	public static synchronized void clearCache() {
		nameCache.clear();
		QyesApp.memoCache.clear();
		QYESApplication app = QYESApplication.getInstance();
		if (app != null) {
			SharedPreferences sp = app.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			for (Iterator<String> it = sp.getAll().keySet().iterator(); it.hasNext();) {
				String key = it.next();
				if (key.startsWith(PREF_PREFIX)) {
					editor.remove(key);
				}
			}
			editor.commit();
		}
	}

	private static JSONObject getEntry(String loginId, Context context) {
		JSONObject entry = nameCache.get(loginId);
		if (entry == null) {
			String json = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE)
					.getString(PREF_PREFIX + loginId, null);
			if (json != null) {
				try {
					entry = new JSONObject(json);
					nameCache.put(loginId, entry);
				} catch (JSONException e) {
					entry = null;
				}
			}
		}
		return entry;
	}

	private static void saveEntry(String loginId, JSONObject entry, Context context) {
		nameCache.put(loginId, entry);
		context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit()
				.putString(PREF_PREFIX + loginId, entry.toString()).commit();
	}

	/** True when version is a number greater than the cached one (a missing cached one counts as 0). */
	private static boolean isNewer(String version, String cachedVersion) {
		long v = parse(version);
		return v > 0 && v > parse(cachedVersion);
	}

	private static long parse(String version) {
		if (version == null) {
			return 0;
		}
		try {
			return Long.parseLong(version.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
