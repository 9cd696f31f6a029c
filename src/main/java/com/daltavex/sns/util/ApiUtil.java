package com.daltavex.sns.util;

import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the application server that answer {"result", "msg", "content"}, wrapped as ApiMsg.
 */
public class ApiUtil {

	private static final String TAG = "ApiUtil";

	/**
	 * GETs url through HttpUtil and wraps the JSON reply. A failed request or an unreadable reply
	 * gives a failed ApiMsg with the request_failed text; a failure answer gives the text of its
	 * "message", or of its "msg" code.
	 */
	public static ApiMsg processResultMsg(String url) {
		String failed = QYESApplication.getInstance().getResources().getString(R.string.request_failed);
		try {
			HttpResponse response = HttpUtil.postDataOfGet(url);
			if (!HttpUtil.isAvaliable(response)) {
				return new ApiMsg(false, failed, null);
			}
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			boolean result = "true".equals(json.optString("result"));
			String content = null;
			if (json.has("content") && !json.isNull("content")) {
				content = json.get("content").toString();
			}
			String errMsg = null;
			if (!result) {
				String message = json.optString("message", "");
				String code = json.optString("msg", "");
				if (message.length() > 0 && !"null".equals(message)) {
					errMsg = message;
				} else if (code.length() > 0 && !"null".equals(code)) {
					errMsg = ErrorCode.getErrorDetails(code);
				} else {
					errMsg = failed;
				}
			}
			return new ApiMsg(result, errMsg, content);
		} catch (Exception e) {
			Log.e(TAG, "request " + url, e);
			return new ApiMsg(false, failed, null);
		}
	}

	/** True when the call failed (no answer or result false). */
	public static boolean checkErr(ApiMsg msg) {
		return msg == null || !msg.isResult();
	}

	/** The JSON array in str; an empty array when str is not one. */
	public static JSONArray initJsonArray(String str) {
		if (str == null) {
			return new JSONArray();
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			Log.e(TAG, "not a JSON array: " + str);
			return new JSONArray();
		}
	}

	/** Element i of arr when it is an object, otherwise null. */
	public static JSONObject getJSONObject(JSONArray arr, int i) {
		return arr == null ? null : arr.optJSONObject(i);
	}

	/** The string value of key, "" when obj is null or has no such value. */
	public static String getString(JSONObject obj, String key) {
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}
}
