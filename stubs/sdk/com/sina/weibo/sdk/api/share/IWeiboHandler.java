/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the callback of IWeiboShareAPI.handleWeiboResponse.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {

		void onResponse(BaseResponse baseResp);
	}
}
