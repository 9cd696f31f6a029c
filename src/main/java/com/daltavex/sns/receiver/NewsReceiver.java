package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.NewsService;

import java.util.Map;

/**
 * Keeps the note list up to date (action com.daltavex.sns.receiver.NewsReceiver): extra newsid
 * (or rootid) rebuilds that row, extra refreshOrgnizations reloads the organisations of the drawer.
 */
public class NewsReceiver extends BroadcastReceiver {

	private NewsActivity activity;

	public NewsReceiver(NewsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("refreshOrgnizations", false)) {
			activity.leftCompanyDataLoad(null);
		}
		String newsid = intent.getStringExtra("newsid");
		String rootid = intent.getStringExtra("rootid");
		if (newsid == null && rootid != null) {
			Map<String, String> news = new NewsService(activity).getNewsByRootMsgIdentity(rootid);
			if (news != null) {
				newsid = news.get("id");
			}
		}
		if (newsid != null && NewsActivity.linearLayout != null) {
			NewsUtils.addOrUpdateItem(activity, newsid, false);
		}
	}
}
