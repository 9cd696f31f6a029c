/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * the share request. IWXAPI.sendReq accepts it and keeps it as the last request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		/** Share into a chat with a friend. */
		public static final int WXSceneSession = 0;
		/** Share into the friends' timeline ("moments"). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
