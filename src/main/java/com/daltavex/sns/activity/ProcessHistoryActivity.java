/*
 * Fetches the history once in onCreate on an AsyncTask and builds the screen from it on the UI
 * thread. The background step keeps the content array in the task and returns null, or returns the
 * failure text; onPostExecute then shows a toast or adds one inflated item per step, in array
 * order.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow history of a form note: the steps of the form data "topicdataid" on the server
 * "serverCode" (shangtan/getWorkflowHistoryView), one block per step with its fields. The
 * "title" extra is the screen title.
 */
public class ProcessHistoryActivity extends BaseActivity {

	/** Read by WidgetUtil when it builds form rows for this screen. */
	public TextView locationTextView;

	private LinearLayout historyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_history);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		locationTextView = (TextView) findViewById(R.id.locationTextView);
		historyLayout = (LinearLayout) findViewById(R.id.historyLayout);
		final String topicdataid = getIntent().getStringExtra("topicdataid");
		final String serverCode = getIntent().getStringExtra("serverCode");
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			// Written in doInBackground and read in onPostExecute; it is set whenever the result
			// is null.
			private JSONArray steps;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ProcessHistoryActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = ApplicationServiceInvoker.getWorkflowHistoryView(topicdataid, serverCode);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// result must be the string "true" and content must be an array; a missing
						// key throws and ends in the failure text.
						if ("true".equals(json.getString("result"))) {
							steps = json.getJSONArray("content");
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
					Toast.makeText(ProcessHistoryActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				for (int i = 0; i < steps.length(); i++) {
					JSONObject step = steps.optJSONObject(i);
					// Entries that are not objects are skipped, so there can be fewer items than
					// array entries.
					if (step == null) {
						continue;
					}
					// Inflated without a parent, so addView gives it the LinearLayout's default
					// layout params.
					View item = getLayoutInflater().inflate(R.layout.process_history_item, null);
					StringBuilder sb = new StringBuilder();
					// Each key becomes one "key: value" line, e.g. {"step":"1","state":"done"}
					// gives "step: 1" and "state: done" on two lines, in the JSONObject's key
					// iteration order.
					Iterator<?> keys = step.keys();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						// The newline goes before every line but the first, so the text has no
						// trailing blank line.
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(key).append(": ").append(step.optString(key));
					}
					((TextView) item.findViewById(R.id.stepTextView)).setText(sb.toString());
					historyLayout.addView(item);
				}
			}
		}.execute();
	}
}
