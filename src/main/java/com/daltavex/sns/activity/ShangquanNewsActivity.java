/*
 * Lists the business-circle news in a vertical layout and can clear it. One AsyncTask class,
 * NewsTask, does both jobs: its Boolean argument picks between listing and hiding, and its
 * onPostExecute rebuilds the rows either way. A row opens the related post in NewsDetailActivity.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News of the business circle: replies and praises on the user's posts (square/listMessageNews).
 * A row opens the post; the clear button hides all news (square/hideMessageNews). The screen
 * finishes with RESULT_OK so the circle reloads.
 */
public class ShangquanNewsActivity extends BaseActivity {

	/**
	 * This is the second argument of listMessageNews(0, COUNT). The screen loads only once and has
	 * no paging.
	 */
	private static final int COUNT = 50;
	private LinearLayout newsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan_news);
		// The result is set before anything else, so every exit, the back key included, reports
		// RESULT_OK.
		setResult(RESULT_OK);
		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task runs for each tap, because an AsyncTask can execute only once.
				new NewsTask().execute(true);
			}
		});
		new NewsTask().execute(false);
	}

	/** With false it lists the news; with true it hides all of them. */
	private class NewsTask extends AsyncTask<Boolean, Void, String> {
		private ProgressDialog dialog;
		private boolean clear;
		private JSONArray news;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ShangquanNewsActivity.this);
			dialog.setMessage(getResources().getString(R.string.waiting));
			dialog.show();
		}

		@Override
		protected String doInBackground(Boolean... params) {
			clear = params[0];
			try {
				// The Boolean picks the request: hideMessageNews("", "all") on a clear, and
				// listMessageNews otherwise.
				HttpResponse response = clear ? WebsiteServiceInvoker.hideMessageNews("", "all")
						: WebsiteServiceInvoker.listMessageNews(0, COUNT);
				if (HttpUtil.isAvaliable(response)) {
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					if ("true".equals(json.getString("result"))) {
						// After a successful clear the list becomes an empty array, so
						// onPostExecute removes every row without a second request.
						news = clear ? new JSONArray() : json.getJSONArray("content");
						return null;
					}
				}
			} catch (Exception e) {
			}
			return getResources().getString(R.string.failed);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				Toast.makeText(ShangquanNewsActivity.this, result, Toast.LENGTH_SHORT).show();
				return;
			}
			// Old rows go first, so a clear leaves the screen empty instead of keeping stale
			// entries.
			newsLayout.removeAllViews();
			for (int i = 0; i < news.length(); i++) {
				// The item is final because the click listener below captures it.
				final JSONObject item = news.optJSONObject(i);
				if (item == null) {
					continue;
				}
				TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
				row.setText(item.optString("createUserName") + ": " + item.optString("content"));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ShangquanNewsActivity.this, NewsDetailActivity.class);
						intent.putExtra(ShangquanActivity.FROM_SHANGQUAN, true);
						// The news item's "msgIdentity" and "companyCode" are passed on as "msgId"
						// and "serverCode", the keys that NewsDetailActivity is given here.
						intent.putExtra("msgId", item.optString("msgIdentity"));
						intent.putExtra("serverCode", item.optString("companyCode"));
						startActivity(intent);
					}
				});
				newsLayout.addView(row);
			}
		}
	}
}
