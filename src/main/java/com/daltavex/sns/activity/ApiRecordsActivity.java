package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.util.ApiUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A DlkHeart screen that shows what one AppApiService call answers: each record of the content (a
 * JSON object or an array of them) as "name: value" lines.
 */
public abstract class ApiRecordsActivity extends BaseActivity {

	private LinearLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			private ApiMsg msg;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ApiRecordsActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				msg = load();
				return ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(ApiRecordsActivity.this, result, Toast.LENGTH_SHORT).show();
				} else if (msg.getOrContent() != null) {
					showContent(msg.getOrContent());
				}
			}
		}.execute();
	}

	/** The layout, with a LinearLayout contentLayout for the records. */
	protected abstract int getLayoutId();

	/** The server call, made in the background. */
	protected abstract ApiMsg load();

	/**
	 * One text block per record: the content is a JSON object or an array of them, and each field
	 * is shown as "name: value".
	 */
	private void showContent(String content) {
		JSONArray records;
		if (content.trim().startsWith("[")) {
			records = ApiUtil.initJsonArray(content);
		} else {
			records = new JSONArray();
			try {
				records.put(new JSONObject(content));
			} catch (Exception e) {
				records.put(content);
			}
		}
		for (int i = 0; i < records.length(); i++) {
			TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
			JSONObject record = records.optJSONObject(i);
			if (record == null) {
				item.setText(records.optString(i));
			} else {
				StringBuilder sb = new StringBuilder();
				Iterator<?> keys = record.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(key).append(": ").append(record.optString(key));
				}
				item.setText(sb.toString());
			}
			contentLayout.addView(item);
		}
	}
}
