/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * the sign-in request. IWXAPI.sendReq answers it for the WeChat user set with
 * WXAPIFactory.setSignedInUser (see WXAPIFactory).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}
}
