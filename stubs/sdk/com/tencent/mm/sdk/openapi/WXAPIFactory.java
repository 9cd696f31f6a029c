/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * makes the IWXAPI object. WeChat counts as installed. A share request (SendMessageToWX.Req) is
 * accepted and kept as the last request. A sign-in request (SendAuth.Req) is answered for the
 * WeChat user set with setSignedInUser, the way the app's WeChat entry would pass it on: a broadcast
 * with the action ACTION_AUTH_REPLY and the extras EXTRA_* (errCode 0 with a new code and access
 * token; errCode ERR_USER_CANCEL and no user fields when no user is signed in).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

	/** The action of the sign-in reply, the one the app's ReciverWEIXINReceiver is registered for. */
	public static final String ACTION_AUTH_REPLY = "com.daltavex.sns.receiver.ReciverWEIXINReceiver";

	public static final String EXTRA_ERR_CODE = "errCode";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_OPENID = "openid";
	public static final String EXTRA_UNIONID = "unionid";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_NICKNAME = "nickname";

	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = -2;

	private static String signedInOpenid;
	private static String signedInUnionid;
	private static String signedInNickname;

	private static BaseReq lastRequest;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context.getApplicationContext());
	}

	/** Sets the WeChat user who answers sign-in requests; a null openid signs the user out. */
	public static synchronized void setSignedInUser(String openid, String unionid, String nickname) {
		signedInOpenid = openid;
		signedInUnionid = unionid;
		signedInNickname = nickname;
	}

	/** The last request accepted by any IWXAPI object, or null. */
	public static synchronized BaseReq getLastRequest() {
		return lastRequest;
	}

	private static synchronized void accept(Context context, BaseReq req) {
		lastRequest = req;
		if (req instanceof SendAuth.Req) {
			Intent reply = new Intent(ACTION_AUTH_REPLY);
			reply.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
			if (signedInOpenid == null) {
				reply.putExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
			} else {
				reply.putExtra(EXTRA_ERR_CODE, ERR_OK);
				reply.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
				reply.putExtra(EXTRA_OPENID, signedInOpenid);
				reply.putExtra(EXTRA_UNIONID, signedInUnionid);
				reply.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
				reply.putExtra(EXTRA_NICKNAME, signedInNickname);
			}
			context.sendBroadcast(reply);
		}
	}

	private static class WXApi implements IWXAPI {

		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		/** There is no WeChat app to register with here. */
		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public void unregisterApp() {
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			accept(context, req);
			return true;
		}
	}
}
