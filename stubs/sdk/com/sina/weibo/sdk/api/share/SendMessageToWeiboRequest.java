/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * a share request with a single-object message.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}
