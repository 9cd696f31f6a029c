package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.async.GetBusinessCardAsyncTask;

/**
 * Reloads the cards tab (action com.daltavex.sns.receiver.RefreshFriendReceiver) when a friend or
 * an organisation was added: its friends and the count of new card news are fetched again.
 */
public class RefreshFriendReceiver extends BroadcastReceiver {

	private BusinessCardActivity activity;

	public RefreshFriendReceiver(BusinessCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new GetBusinessCardAsyncTask(activity).execute();
	}
}
