/*
 * Stand-in for the ZhuMu meeting SDK (not served by any registry): only the members this app calls;
 * the callback that receives the result of ZhuMuSDK.initSDK.
 */
package com.android.zhumu;

public interface ZhuMuSDKInitializeListener {

	void onZhuMuSDKInitializeResult(int errorCode, int internalErrorCode);
}
