/*
 * Loads the user's own posts once when the screen is created and shows each one as a text row. The
 * background step returns null on success and an error text otherwise. On success, onPostExecute
 * adds one row per post, and that row's listener opens the post's detail.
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
 * The user's own business-circle posts (square/listMessage, type "pub"), newest first. A row
 * opens the post in NewsDetailActivity.
 */
public class ShangquangroupActivity extends BaseActivity {

	/**
	 * This fills the query, so the request string is "&type=pub&start=0&count=20".
	 */
	private static final int COUNT = 20;
	private LinearLayout postsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquangroup);
		postsLayout = (LinearLayout) findViewById(R.id.postsLayout);
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			private JSONArray posts;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ShangquangroupActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Any failure, whether an unreachable server, a result other than "true" or an
					// exception, falls through to the "failed" toast.
					HttpResponse response = WebsiteServiceInvoker.listMessage("&type=pub&start=0&count=" + COUNT);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							posts = json.getJSONArray("content");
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
					Toast.makeText(ShangquangroupActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// The layout is not cleared first, because this task runs only once, from
				// onCreate.
				for (int i = 0; i < posts.length(); i++) {
					JSONObject post = posts.optJSONObject(i);
					if (post != null) {
						addPost(post);
					}
				}
			}
		}.execute();
	}

	private void addPost(final JSONObject post) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
		row.setText(post.optString("companyName") + ": " + post.optString("summary"));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShangquangroupActivity.this, NewsDetailActivity.class);
				intent.putExtra(ShangquanActivity.FROM_SHANGQUAN, true);
				// Besides the post's ids, the summary and company name travel as "cpSummary" and
				// "cpName".
				intent.putExtra("msgId", post.optString("msgId"));
				intent.putExtra("serverCode", post.optString("companyCode"));
				intent.putExtra("cpSummary", post.optString("summary"));
				intent.putExtra("cpName", post.optString("companyName"));
				startActivity(intent);
			}
		});
		postsLayout.addView(row);
	}
}
