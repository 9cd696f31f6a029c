/*
 * Holds the app's process-wide state as public static fields that any screen reads and writes
 * directly: the signed-in account and company, the role and privacy flags, the tab and form
 * configuration, the request locale and the build flavour. The configuration takes two steps.
 * getAppConfig fetches it from the server and stores its text in the shangtan_cn preferences.
 * setAppConfig then turns such text into tabMenuList and formList. The static predicates answer
 * flavour and role questions by comparing strings.
 */
package com.daltavex.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.LinearLayout;

import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide session, configuration and flavour state shared by the screens.
 */
public class QyesApp {

	/** Build flavour; the flavour predicates below compare against it. */
	public static final String FLAVOR = "dlk_xb";

	public static final int GETUI = 0;
	public static final int JPUSH = 1;
	/**
	 * Selects the push channel from the two constants above and starts as GETUI (0).
	 */
	public static int PUSH_TYPE = GETUI;

	/**
	 * The login id of the signed-in user, which getPushAlias also returns as the push alias.
	 */
	public static String curAccount;
	public static String token;
	public static String qyescode;
	public static String daltavexCompanyId;
	public static String employeeName;
	public static String mainCompany;
	public static String ownerCompany;
	public static String mainCompanyRole;
	/** "doctor", "patient" or "assistant". */
	public static String isDoctor;

	public static String autoMatchContact;
	public static String allowSearchPhone;
	public static String autoSyncContacts;

	public static boolean isHasCompanyList = false;
	public static boolean isLogout = false;
	public static boolean stopPush = false;
	public static int firstLogin = 0;
	/**
	 * The checked tab's button id, which AbsActivityGroup both reads and updates; it starts on the
	 * first tab's button.
	 */
	public static int radioBtnId = R.id.activity_group_radioButton0;

	public static JSONArray squreArray = new JSONArray();
	/**
	 * Both lists are replaced as a whole by setAppConfig rather than appended to.
	 */
	public static List<Map<String, String>> tabMenuList = new ArrayList<Map<String, String>>();
	public static List<Map<String, String>> formList = new ArrayList<Map<String, String>>();
	/** loginId to remark name. */
	public static Map<String, String> memoCache = new HashMap<String, String>();

	/**
	 * Copied into loc by addLanguage only when non-null.
	 */
	public static String language;
	/** Appended to every request as loc. */
	public static String loc = "zh_CN";
	/** "release" or "dev". */
	public static String devMode = "release";
	public static boolean debug = false;
	public static String defaultEnvironment = "dev";
	public static boolean american = false;

	public static String rootMsgIdentity;
	public static LinearLayout newsSearchLayout;
	public static MediaPlayer player;

	public static String zhumuUserId;
	public static String zhumuUserToken;
	public static String zhumuUserCode;

	public static String dlkHeartName = "";

	public static final String TUWEN = "图文";
	public static final String ARTICLE_LINK = "文章链接";
	public static final String COVER = "封面";
	public static final String PICTURE_LIST = "图片列表";
	public static final String RELATED_PRODUCT = "相关产品";
	public static final String SUMMARY = "摘要";
	public static final String TITLE = "标题";
	public static final String CHAT = "chats";
	public static String TJBRsourceCode = "";

	private static String myPhoneNumber;

	public static String getAppDir() {
		// Built fresh from the external storage root on each call; unlike getImagesDir, this and
		// getCacheDir do not create the folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "shangtan_cn";
	}

	public static String getCacheDir() {
		return getAppDir() + File.separator + "cache";
	}

	public static String getImagesDir() {
		File dir = new File(getAppDir(), "images");
		// Creates the images folder and any missing parents before the path is returned, so each
		// call makes sure it exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Takes the language chosen at start-up as the loc sent with each request. */
	public static void addLanguage() {
		// A null language keeps the current loc, which is zh_CN at start.
		if (language != null) {
			loc = language;
		}
	}

	/** Fetches the UI configuration and keeps its content in pref tabMenuList. */
	public static void getAppConfig(Context context) {
		try {
			// A null response ends the call and leaves the stored configuration as it was.
			HttpResponse response = HttpUtil.postDataOfGet(WebsiteServiceInvoker.getAppConfig());
			if (response == null) {
				return;
			}
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			// The content is stored only when result is the text "true" and a content key exists,
			// so a failed answer keeps the previous stored value.
			if ("true".equals(json.optString("result")) && json.has("content")) {
				SharedPreferences.Editor ed = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit();
				ed.putString("tabMenuList", json.get("content").toString());
				// commit writes synchronously, so the value is on disk before getAppConfig
				// returns.
				ed.commit();
			}
		} catch (Exception e) {
			// Network and parse failures are only printed, and the caller gets no signal.
			e.printStackTrace();
		}
	}

	/** Fills tabMenuList (key tabMenu) and formList (key formList) from the stored configuration. */
	public static void setAppConfig(String json, Context context) {
		try {
			// Text that is not a JSON object throws here, and both lists keep their old values; a
			// missing tabMenu or formList key yields null, which toList turns into an empty list.
			JSONObject config = new JSONObject(json);
			tabMenuList = toList(config.optJSONArray("tabMenu"));
			formList = toList(config.optJSONArray("formList"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each object in the array into a map of its keys to their values as text; a null array
	 * gives an empty list.
	 */
	private static List<Map<String, String>> toList(JSONArray array) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				// optString renders every value as text, so {"id":3,"on":true} becomes id to "3"
				// and on to "true", and nested objects become their JSON text.
				map.put(key, obj.optString(key));
			}
			list.add(map);
		}
		return list;
	}

	public static String getMyPhoneNumber() {
		return myPhoneNumber;
	}

	public static void setMyPhoneNumber(String phone) {
		myPhoneNumber = phone;
	}

	/** The push alias is the login id. */
	public static String getPushAlias() {
		return curAccount;
	}

	/**
	 * Each flavour predicate compares the constant FLAVOR, so with "dlk_xb" only isXianBei returns
	 * true.
	 */
	public static boolean isDlkHeart() {
		return "dlk_heart".equals(FLAVOR);
	}

	public static boolean isDoulaikan() {
		return "doulaikan".equals(FLAVOR);
	}

	public static boolean isWeiSha() {
		return "dlk_weisha".equals(FLAVOR);
	}

	public static boolean isXianBei() {
		return "dlk_xb".equals(FLAVOR);
	}

	public static boolean isShangTan() {
		return "shangtan".equals(FLAVOR);
	}

	/**
	 * The role predicates compare the isDoctor string, so a null role makes all three return
	 * false.
	 */
	public static boolean isDoctor() {
		return "doctor".equals(isDoctor);
	}

	public static boolean isPatient() {
		return "patient".equals(isDoctor);
	}

	public static boolean isAssistant() {
		return "assistant".equals(isDoctor);
	}
}
