/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * the API object made by WXAPIFactory.createWXAPI (see WXAPIFactory for what it does).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	void unregisterApp();

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);
}
