/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls;
 * the single-object message of SendMessageToWeiboRequest (the app sends it empty).
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
}
