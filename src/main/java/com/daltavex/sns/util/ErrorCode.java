package com.daltavex.sns.util;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码：the text of the error codes ("msg") that the servers answer with.
 */
public class ErrorCode {

	private static final Map<String, Integer> DETAILS = new HashMap<String, Integer>();
	static {
		DETAILS.put("10.101", R.string.no_permission);
		DETAILS.put("10.105", R.string.no_permission_for_msg_content);
		DETAILS.put("10.106", R.string.user_not_exist);
		DETAILS.put("10.108", R.string.user_out_of_date);
		DETAILS.put("10.109", R.string.pwd_wrong);
		DETAILS.put("11.102", R.string.org_has_been_dismissed_or_uncreated);
		DETAILS.put("11.104", R.string.user_has_been_the_member_of_the_organization);
		DETAILS.put("12.102", R.string.apply_has_handled);
		DETAILS.put("12.106", R.string.apply_has_been_canceled);
		DETAILS.put("13.101", R.string.he_or_she_has_been_your_friend);
		DETAILS.put("81.101", R.string.shangquan_not_exist);
		DETAILS.put("81.105", R.string.tip_has_praised);
		DETAILS.put("81.106", R.string.not_praised);
	}

	/** The text for an error code; anything that is not a known code (e.g. a message) is returned as it is. */
	public static String getErrorDetails(String code) {
		if (code == null) {
			return null;
		}
		Integer resId = DETAILS.get(code.trim());
		if (resId == null) {
			return code;
		}
		return QYESApplication.getInstance().getResources().getString(resId);
	}
}
