/*
 * Builds query-string fragments that request URLs append. Each fragment begins with "&", so it
 * must follow a query parameter that is already present. The methods read the app version and the
 * static QyesApp account and token fields at call time, so their output changes after login. The
 * variants differ in whether they include the account and the token.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

public class RequestInvokeHelper {

	
	public static String getNoLoginFixedParams(String loginId) {
		if(loginId != null && loginId.trim().length() == 0) {
		}
		// The loginId argument has no effect on the result: the fragment always carries the
		// literal loginId=null.
		String params = "&loginId=null&versionID=" + QYESApplication.getInstance().getVersionName() + "&mobile="
				+ "true";
		return params;
	}

	public static String getNoLoginFixedParams() {
		String params = "&versionID=" + QYESApplication.getInstance().getVersionName() + "&mobile="
				+ "true";
		return params;
	}

	public static String getLoginFixedParams() {
		String params = "&loginId=" + QyesApp.curAccount + "&versionID=" + QYESApplication.getInstance().getVersionName() + "&mobile="
				+ "true";
		return params;
	}

	public static String getSimpleFixedParams() {
		// custID repeats the account sent as loginId, and mobile=true appears twice.
		String params = "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount + "&mobile=" + "true"
				+ "&versionID=" + QYESApplication.getInstance().getVersionName() + "&custID=" + QyesApp.curAccount
				+ "&mobile=" + "true";
		return params;
	}

	public static String getFixedParams() {
		// Produces exactly the same string as getSimpleFixedParams.
		String params = "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount + "&mobile=" + "true"
				+ "&versionID=" + QYESApplication.getInstance().getVersionName() + "&custID=" + QyesApp.curAccount
				+ "&mobile=" + "true";
		return params;
	}
}
