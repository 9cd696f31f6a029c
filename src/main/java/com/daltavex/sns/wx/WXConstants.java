package com.daltavex.sns.wx;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 微信开放平台常量：the app ids registered with WeChat.
 */
public class WXConstants {

	/** App id of the SJYJ build. */
	public static final String APP_ID_FOR_SJYJ = "wx_app_id_sjyj";

	private static final String APP_ID = "wx_app_id";

	public static String getAPP_ID() {
		return APP_ID;
	}

	/** 微信已安装且支持开放接口 */
	public static boolean isWXAppInstalledAndSupported(IWXAPI api) {
		return api.isWXAppInstalled() && api.isWXAppSupportAPI();
	}
}
