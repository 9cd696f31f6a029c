package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.NewsDetailAsyncTask;

/**
 * Loads the new comments of the open thread when a push reports one (action
 * com.daltavex.sns.comment.receiver, extra rootMsgIdentity): the comments after the newest one
 * stored are fetched and shown at the top, as when the thread opens.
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
			new NewsDetailAsyncTask(activity, activity.progressBar, activity.rootMsgIdetity, activity.frameLayout, null,
					activity.linearLayout, 1, activity.serverCode, activity.getIntent().getStringExtra("scene")).execute(false);
		}
	}
}
