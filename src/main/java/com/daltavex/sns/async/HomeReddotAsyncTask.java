package com.daltavex.sns.async;

import android.os.AsyncTask;
import android.view.View;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Asks how many things of the company are unread, per handle status
 * (shangtan/getUnreadCountByStatus, content {status: count}), and shows the red dot of the
 * "my things" drawer button when any is.
 */
public class HomeReddotAsyncTask extends AsyncTask<Void, Integer, Integer> {

	private NewsActivity mActivity;
	private String fQyescode;

	public HomeReddotAsyncTask(NewsActivity activity, String fQyescode) {
		this.mActivity = activity;
		this.fQyescode = fQyescode;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		ApiMsg msg = AppApiService.getUnreadCountByStatus(fQyescode);
		if (msg == null || ApiUtil.checkErr(msg) || msg.getOrContent() == null) {
			return null;
		}
		try {
			JSONObject counts = new JSONObject(msg.getOrContent());
			int total = 0;
			Iterator<String> keys = counts.keys();
			while (keys.hasNext()) {
				total += counts.optInt(keys.next(), 0);
			}
			return total;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer total) {
		super.onPostExecute(total);
		View redDot = mActivity.findViewById(R.id.left_red_img);
		if (total != null && redDot != null) {
			redDot.setVisibility(total > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
