package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.db.NewsService;

import java.util.Map;

/**
 * Outbox entry: a note of the user's that is still being sent (news row "newsid" with status
 * "working"). It shows the note and its state. Leaving the screen after the sync service has sent
 * the note returns "msgHasSent" with the "newsid", so the caller opens the note's detail.
 */
public class SendNoteActivity extends BaseActivity {

	private String newsid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_note);
		newsid = getIntent().getStringExtra("newsid");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Map<String, String> news = new NewsService(this).getNewsById(newsid);
		if (news == null) {
			return;
		}
		((TextView) findViewById(R.id.summary)).setText(news.get("summary"));
		int statusText = isSent(news) ? R.string.send_success : R.string.sending;
		((TextView) findViewById(R.id.status)).setText(statusText);
	}

	private boolean isSent(Map<String, String> news) {
		String rootid = news.get("rootid");
		return "normal".equals(news.get("status")) && rootid != null && rootid.length() > 0;
	}

	@Override
	public void onBackPressed() {
		Map<String, String> news = new NewsService(this).getNewsById(newsid);
		if (news != null && isSent(news)) {
			Intent data = new Intent();
			data.putExtra("msgHasSent", true);
			data.putExtra("newsid", newsid);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
}
