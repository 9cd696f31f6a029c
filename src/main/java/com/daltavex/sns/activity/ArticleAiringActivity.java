/*
 * The send button stays disabled until the article arrives. A background task looks up the note's
 * cpcode locally and asks the server for the article. On success it fills article, summary and the
 * two text views, then enables the button. On failure it shows a toast and the button stays
 * disabled, so popupChooseScopeDialog never sees an unset article.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Rebroadcasts the article of a note ("msgIdentity") to the business circle: the article is read
 * from the note's server (shangtan/getArticleInfo) and shown by title and summary; the button
 * lets the user choose the column and posts it (CreateShangquanActivity.popupChooseScopeDialog).
 */
public class ArticleAiringActivity extends BaseActivity {

	/** The article as JSON text, read by popupChooseScopeDialog. */
	String article;
	/** The article's title, the post's summary. */
	String summary = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_to_square);
		final View airButton = findViewById(R.id.send_btn);
		// Disabled here and enabled only after a successful load, because popupChooseScopeDialog
		// reads article.
		airButton.setEnabled(false);
		airButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateShangquanActivity.popupChooseScopeDialog(ArticleAiringActivity.this);
			}
		});
		final String msgIdentity = getIntent().getStringExtra("msgIdentity");
		// Without a note id the screen makes no request and the button stays disabled.
		if (msgIdentity == null) {
			return;
		}
		Map<String, String> msg = new MsgService(this).getMsgByRootMsgIdentity(msgIdentity);
		// A note not stored locally gives a null qyescode, which is passed to the request
		// unchanged.
		final String qyescode = msg == null ? null : msg.get("cpcode");
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			private JSONObject content;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ArticleAiringActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = ApplicationServiceInvoker.getArticleInfo(msgIdentity, qyescode);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// A missing result key makes getString throw, which the catch turns into
						// the failure text.
						if ("true".equals(json.getString("result"))) {
							content = json.getJSONObject("content");
							return null;
						}
					}
				} catch (Exception e) {
				}
				// A non-null return means failure for onPostExecute, and null means content was
				// set.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(ArticleAiringActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// Both fields are set only on success; summary otherwise keeps its empty default.
				article = content.toString();
				summary = content.optString("title");
				((TextView) findViewById(R.id.title)).setText(summary);
				((TextView) findViewById(R.id.summary)).setText(content.optString("summary"));
				airButton.setEnabled(true);
			}
		}.execute();
	}
}
