/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the text of a Weibo message.
 */
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {

	public String text;
}
