package com.daltavex.sns.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.daltavex.sns.R;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.NewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Browsing history: the notes opened lately (table news_history, newest first), shown with the
 * common news rows. A row is shown from the news table when the note is still there, so a tap
 * opens it as in the news list.
 */
public class BrowingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browing_history_activity);
		LinearLayout historyLayout = (LinearLayout) findViewById(R.id.historyLayout);
		NewsService newsService = new NewsService(this);
		for (String rootid : getHistoryRootids()) {
			Map<String, String> news = newsService.getNewsByRootMsgIdentity(rootid);
			if (news != null) {
				historyLayout.addView(NewsUtils.buildNews(news, this, false));
			}
		}
	}

	private List<String> getHistoryRootids() {
		List<String> rootids = new ArrayList<String>();
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select rootid from news_history where rootid is not null order by id desc", null);
			while (cursor.moveToNext()) {
				rootids.add(cursor.getString(0));
			}
		} finally {
			DBHolder.closeCursor(cursor);
			DBHolder.closedb(db);
		}
		return rootids;
	}
}
