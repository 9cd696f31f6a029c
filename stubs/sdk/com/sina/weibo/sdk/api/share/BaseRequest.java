/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the common part of the requests passed to IWeiboShareAPI.sendRequest.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	public String transaction;
}
