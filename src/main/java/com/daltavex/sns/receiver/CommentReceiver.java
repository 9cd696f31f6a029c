package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.sns.activity.NewsDetailActivity;

import org.json.JSONException;

/**
 * Loads the new comments of the open thread when a push reports one (action
 * com.daltavex.sns.comment.receiver, extra rootMsgIdentity).
 */
public class CommentReceiver extends BroadcastReceiver {

	private NewsDetailActivity activity;

	public CommentReceiver(NewsDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String rootMsgIdentity = intent.getStringExtra("rootMsgIdentity");
		if (rootMsgIdentity != null && rootMsgIdentity.equals(activity.rootMsgIdetity)) {
			try {
				activity.pageBuildingCmt(-1, null);
			} catch (JSONException e) {
				Log.e("CommentReceiver", e.getMessage());
			}
		}
	}
}
