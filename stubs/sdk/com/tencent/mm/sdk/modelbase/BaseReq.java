/*
 * Stand-in for the WeChat SDK (not served by any registry): only the members this app calls;
 * the common part of the requests passed to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
