package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.async.LoginAsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives the WeChat sign-in reply (action com.daltavex.sns.receiver.ReciverWEIXINReceiver, sent
 * by the WeChat entry with errCode, code, openid, unionid, access_token and nickname) and logs in
 * with it through LoginAsyncTask. A reply with errCode other than 0 (cancelled, denied) is ignored.
 * <p>
 * The map keeps the order openid, unionid, nickname, access_token, code: the WeChat login reads the
 * third value as the name, and ToBindActivity appends user and validCode after these five.
 */
public class ReciverWEIXINReceiver extends BroadcastReceiver {

	private static LinkedHashMap<String, String> lastAuthInfo;

	private LoginActivity activity;

	public ReciverWEIXINReceiver(LoginActivity activity) {
		this.activity = activity;
	}

	/** The values of the last successful WeChat sign-in, or null if there was none. */
	public static Map<String, String> getLastAuthInfo() {
		return lastAuthInfo;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("errCode", -1) != 0) {
			return;
		}
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("openid", intent.getStringExtra("openid"));
		map.put("unionid", intent.getStringExtra("unionid"));
		map.put("nickname", intent.getStringExtra("nickname"));
		map.put("access_token", intent.getStringExtra("access_token"));
		map.put("code", intent.getStringExtra("code"));
		lastAuthInfo = map;
		new LoginAsyncTask(activity, null, null, true, new LinkedHashMap<String, String>(map)).execute();
	}
}
