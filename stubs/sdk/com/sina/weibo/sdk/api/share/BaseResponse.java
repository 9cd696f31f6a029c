/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the answer to a share request, passed to IWeiboHandler.Response.onResponse.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	/** One of WBConstants.ErrorCode. */
	public int errCode;
	public String errMsg;
}
