/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the message of SendMultiMessageToWeiboRequest: a text and a media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public BaseMediaObject mediaObject;
}
