/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * a web page link shared through WeChat.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
