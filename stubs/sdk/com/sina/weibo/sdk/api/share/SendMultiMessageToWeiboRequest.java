/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * a share request with a text and a media object.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {

	public WeiboMultiMessage multiMessage;
}
