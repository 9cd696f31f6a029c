package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.LoginActivity;

/**
 * Closes the login screen once another screen has finished logging in
 * (action com.daltavex.sns.receiver.FinishLoginActivityReceiver).
 */
public class FinishLoginActivityReceiver extends BroadcastReceiver {

	private LoginActivity activity;

	public FinishLoginActivityReceiver(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
