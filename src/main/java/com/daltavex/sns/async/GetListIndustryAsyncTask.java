/*
 * Fetches the industries in the background and rewrites t_mainindustry inside one transaction: all
 * rows are deleted, then each content entry is inserted. A failed or empty answer returns before
 * the database is opened, so the stored list stays as it is.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes the main industries offered when an organisation is created or searched
 * (account/listIndustry, content[] {code, name, level}); they replace the rows of t_mainindustry.
 * Runs after sign-in and reports nothing.
 */
public class GetListIndustryAsyncTask extends AsyncTask<Void, Integer, Void> {

	private String qyescode;

	/**
	 * The activity argument is not kept.
	 */
	public GetListIndustryAsyncTask(Activity activity, String qyescode) {
		this.qyescode = qyescode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ApiMsg msg = AppApiService.listIndustry(qyescode);
		if (msg == null || ApiUtil.checkErr(msg) || msg.getOrContent() == null) {
			return null;
		}
		JSONArray jsonArray = ApiUtil.initJsonArray(msg.getOrContent());
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			// setTransactionSuccessful is reached only after every insert. Without it
			// endTransaction rolls back, so an exception in the middle of the loop restores the
			// previous rows instead of leaving a partial table.
			db.beginTransaction();
			try {
				db.delete("t_mainindustry", null, null);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = ApiUtil.getJSONObject(jsonArray, i);
					ContentValues values = new ContentValues();
					values.put("code", ApiUtil.getString(obj, "code"));
					values.put("name", ApiUtil.getString(obj, "name"));
					values.put("level", ApiUtil.getString(obj, "level"));
					db.insert("t_mainindustry", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			DBHolder.closedb(db);
		}
		return null;
	}
}
