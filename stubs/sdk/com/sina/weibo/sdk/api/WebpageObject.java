/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * a web page link in a Weibo message.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
