/*
 * Stand-in for the Getui push SDK (not served by any registry): only the members this app calls;
 * keeps the on/off state and the bound alias in memory. deliver(context, payload) hands a
 * pass-through message to the app while push is on, the way the SDK does: a broadcast to the app's
 * package with the action ACTION_PREFIX + package name and the extras action=GET_MSG_DATA and
 * payload (the bytes of the message).
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

public class PushManager {

	public static final String ACTION_PREFIX = "com.igexin.sdk.action.";
	/** The "action" extra of a pass-through message. */
	public static final int GET_MSG_DATA = 10001;

	private static PushManager instance;

	private boolean pushTurnedOn;
	private String alias;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void turnOnPush(Context context) {
		pushTurnedOn = true;
	}

	public void turnOffPush(Context context) {
		pushTurnedOn = false;
	}

	public boolean isPushTurnedOn(Context context) {
		return pushTurnedOn;
	}

	/** Binds the alias that pushes for this device are addressed to; false for an empty alias. */
	public boolean bindAlias(Context context, String alias) {
		if (alias == null || alias.length() == 0) {
			return false;
		}
		this.alias = alias;
		return true;
	}

	/** The alias last bound with bindAlias, or null. */
	public String getAlias() {
		return alias;
	}

	/** Delivers a pass-through message (JSON text) to the app; false when push is off. */
	public boolean deliver(Context context, String payload) {
		if (!pushTurnedOn) {
			return false;
		}
		Intent intent = new Intent(ACTION_PREFIX + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_MSG_DATA);
		intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
		context.sendBroadcast(intent);
		return true;
	}
}
