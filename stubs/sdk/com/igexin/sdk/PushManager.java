/*
 * Stand-in for the Getui push SDK (not served by any registry): only the members this app calls;
 * keeps the on/off state and the bound alias in memory and delivers no push messages.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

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
}
