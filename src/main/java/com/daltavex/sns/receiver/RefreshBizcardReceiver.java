package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.NewsActivity;

/**
 * Refreshes the contact counts shown on the note screen (action
 * com.daltavex.sns.receiver.RefreshBizcardReceiver): extra setCount shows the stored count of new
 * card news, extra setOrg reloads the organisations, otherwise the counts are fetched again.
 */
public class RefreshBizcardReceiver extends BroadcastReceiver {

	private NewsActivity activity;

	public RefreshBizcardReceiver(NewsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("setCount", false)) {
			activity.setCountText();
		} else if (intent.getBooleanExtra("setOrg", false)) {
			activity.leftCompanyDataLoad(null);
		} else {
			activity.refreshAllCount();
		}
	}
}
