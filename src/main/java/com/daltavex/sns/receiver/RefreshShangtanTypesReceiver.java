package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.NewsActivity;

/**
 * Reloads the note types (and their counts) of the note screen (action
 * com.daltavex.sns.receiver.RefreshShangtanTypesReceiver).
 */
public class RefreshShangtanTypesReceiver extends BroadcastReceiver {

	private NewsActivity activity;

	public RefreshShangtanTypesReceiver(NewsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.queryShangtanType(null);
	}
}
