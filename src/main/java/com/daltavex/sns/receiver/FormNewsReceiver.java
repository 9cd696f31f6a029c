package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ShangtanShowByGroupActivity;

/**
 * Reloads the notes of a form type when a note was sent, changed or pushed (action
 * com.daltavex.sns.receiver.FormNewsReceiver).
 */
public class FormNewsReceiver extends BroadcastReceiver {

	private ShangtanShowByGroupActivity activity;

	public FormNewsReceiver(ShangtanShowByGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.reload();
	}
}
