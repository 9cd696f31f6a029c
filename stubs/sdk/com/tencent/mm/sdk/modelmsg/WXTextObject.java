/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * a text shared through WeChat.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}
