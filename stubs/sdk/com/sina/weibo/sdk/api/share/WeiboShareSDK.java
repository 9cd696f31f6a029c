/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * makes the IWeiboShareAPI object. The Weibo app counts as installed and supports multi-object
 * messages (API level SUPPORT_API). sendRequest accepts a request and keeps it as the last request;
 * handleWeiboResponse passes on an answer carried in an intent's extras EXTRA_ERR_CODE and
 * EXTRA_ERR_MSG, and returns false for an intent without one.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	/** The API level of the Weibo app stood in for: it takes WeiboMultiMessage (10351 and above). */
	public static final int SUPPORT_API = 10351;

	public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";

	private static BaseRequest lastRequest;

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareAPI();
	}

	/** The last request accepted by any IWeiboShareAPI object, or null. */
	public static synchronized BaseRequest getLastRequest() {
		return lastRequest;
	}

	private static synchronized void accept(BaseRequest request) {
		lastRequest = request;
	}

	private static class WeiboShareAPI implements IWeiboShareAPI {

		/** There is no Weibo app to register with here. */
		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return true;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return true;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendRequest(Activity activity, BaseRequest request) {
			accept(request);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			handler.onResponse(response);
			return true;
		}
	}
}
