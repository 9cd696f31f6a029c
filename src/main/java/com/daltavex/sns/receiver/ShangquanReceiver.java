package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ShangquanActivity;

/**
 * Refreshes the business circle (action com.daltavex.sns.receiver.ShangquanReceiver): extra
 * refreshSubscription reloads the subscription columns, otherwise (a new reply) the count of
 * unread replies is fetched again.
 */
public class ShangquanReceiver extends BroadcastReceiver {

	private ShangquanActivity activity;

	public ShangquanReceiver(ShangquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("refreshSubscription", false)) {
			activity.setSubscriptions();
		} else {
			activity.refreshUnReadCount();
		}
	}
}
