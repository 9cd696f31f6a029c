package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.BizcardShowActivity;

/**
 * Reloads the shown business card when a push reports a change of that account (action
 * com.daltavex.sns.receiver.BizcardInfoReceiver, extra accountid).
 */
public class BizcardInfoReceiver extends BroadcastReceiver {

	private BizcardShowActivity activity;

	public BizcardInfoReceiver(BizcardShowActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String accountid = intent.getStringExtra("accountid");
		if (accountid != null && accountid.equals(activity.fLoginId)) {
			activity.setDataAndUpdate(false, false);
		}
	}
}
