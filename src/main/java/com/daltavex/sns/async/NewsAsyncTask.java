/*
 * Drives one page load of the things list. onPreExecute shows the full-screen progress,
 * doInBackground fetches, parses and stores the page, and onPostExecute builds the row views.
 * doInBackground returns null on success and a failure text otherwise, which onPostExecute shows
 * as a toast. NewsActivity.pullupRowNumers is the shared paging cursor: it is read as the start
 * before the request and advanced by the number of rows shown afterwards.
 */
package com.daltavex.sns.async;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of things for NewsActivity (shangtan/listMessage with the screen's parameters).
 * A refresh starts at the first row and replaces the shown rows; a pull-up continues after the
 * rows already loaded (NewsActivity.pullupRowNumers). The rows are stored in news (pubmsg lists
 * also in mynews) before they are shown, since every row of the list is found by its news id.
 * refreshAllNews first drops the unlocked cached rows, so the cache holds the fresh list.
 */
public class NewsAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "NewsAsyncTask";
	private NewsActivity mActivity;
	private RelativeLayout progressLayout;
	private String paramters;
	private LinearLayout linearLayout;
	/**
	 * true restarts at row 0 and replaces the shown rows; false appends after them.
	 */
	private boolean isRefresh;
	private PullToRefreshBase pullToRefreshBase;
	private int count;
	private boolean refreshAllNews;
	private String fQyescode;
	/**
	 * Filled on the worker thread and read in onPostExecute after the task ends; batchSavingNews
	 * replaces it with the list it returns.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	public NewsAsyncTask(NewsActivity activity, RelativeLayout progressLayout, String paramters,
			LinearLayout linearLayout, boolean isRefresh, PullToRefreshBase pullToRefreshBase, int count,
			boolean refreshAllNews, String fQyescode) {
		this.mActivity = activity;
		this.progressLayout = progressLayout;
		this.paramters = paramters;
		this.linearLayout = linearLayout;
		this.isRefresh = isRefresh;
		this.pullToRefreshBase = pullToRefreshBase;
		this.count = count;
		this.refreshAllNews = refreshAllNews;
		this.fQyescode = fQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// While a pull gesture is running the pull control shows its own progress, so the overlay
		// stays hidden.
		if (progressLayout != null && pullToRefreshBase == null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// For example, after two pages of 20 rows the cursor is 40, so a pull-up asks for rows
		// from 40 on.
		int start = isRefresh ? 0 : mActivity.pullupRowNumers;
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listMessage(start, count, paramters, fQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				if ("true".equals(jsonObj.optString("result"))) {
					JSONArray jsonArray = jsonObj.optJSONArray("content");
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						list.add(newJson2Map(jsonArray.getJSONObject(i)));
					}
					NewsService newsService = new NewsService(mActivity);
					// Deleting before saving keeps the rows of this page from being dropped along
					// with the stale ones.
					if (refreshAllNews) {
						newsService.delUnLockNews();
					}
					// The shown list is the one the store returns, not the parsed maps.
					list = newsService.batchSavingNews(list);
					// A substring check on the raw parameter string decides whether the rows are
					// also mirrored into mynews.
					if (paramters.contains("type=pubmsg")) {
						for (Map<String, String> map : list) {
							Map<String, String> myNews = new HashMap<String, String>(map);
							// The copy drops the news-table id; in mynews rootid is the key, so an
							// existing row is updated and otherwise a new one is saved.
							myNews.remove("id");
							if (newsService.myNewsExists(map.get("rootid"))) {
								newsService.updateMyNews(map.get("rootid"), myNews);
							} else {
								newsService.saveMyNews(myNews);
							}
						}
					}
					// null means success; every other path falls through to the failure text.
					return null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		// Reached when the response is unusable, result is not "true", or any step throws,
		// including a row without rootid.
		return mActivity.getResources().getString(R.string.failed);
	}

	/**
	 * One thing of a list answer as a row of the news table. The reply is shown as
	 * "username:reply"; createName, when sent, is the name shown for the creator.
	 */
	public static Map<String, String> newJson2Map(JSONObject msg) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		// The isNull guards turn a JSON null into an empty string instead of the text "null" that
		// optString would give.
		String username = msg.isNull("username") ? "" : msg.optString("username");
		String reply = msg.isNull("reply") ? "" : msg.optString("reply");
		String createUserName = msg.isNull("createUserName") ? "" : msg.optString("createUserName");
		// A non-null createName overrides createUserName.
		if (!msg.isNull("createName")) {
			createUserName = msg.optString("createName");
		}
		// external defaults to "1"; only "2" marks the row as not sent, with sendStatus "false".
		String external = msg.optString("external", "1");
		// getString makes rootid required: a missing rootid throws JSONException, which fails the
		// whole page in doInBackground.
		map.put("rootid", msg.getString("rootid"));
		map.put("username", username);
		// With username "u1" and reply "hi" the stored reply is "u1:hi"; with both empty it is
		// just ":".
		map.put("reply", Utils.replaceHTMLChars(username + ":" + reply));
		map.put("smry", msg.optString("smry"));
		map.put("summary", Utils.replaceHTMLChars(msg.optString("summary")));
		map.put("external", external);
		map.put("sendStatus", "2".equals(external) ? "false" : "true");
		map.put("status", "normal");
		map.put("cpcode", msg.isNull("cpcode") ? "" : msg.optString("cpcode"));
		map.put("createUser", msg.optString("createUser"));
		map.put("createUserName", createUserName);
		map.put("ownerQyescode", msg.optString("ownerQyescode"));
		map.put("serverCode", msg.optString("serverCode"));
		// updateTime falls back to the current time in milliseconds only when the key is missing,
		// while createTime also falls back when the value is JSON null.
		map.put("updateTime", msg.optString("updateTime", String.valueOf(System.currentTimeMillis())));
		map.put("createTime", msg.isNull("createTime") ? String.valueOf(System.currentTimeMillis())
				: msg.optString("createTime"));
		map.put("lastUser", msg.optString("lastUser"));
		map.put("unread", String.valueOf(msg.optInt("unread", 0)));
		map.put("msgId", "-1");
		// lock "false" makes each parsed row one of the unlocked cached rows that a later
		// refreshAllNews deletes.
		map.put("lock", "false");
		map.put("name_ver", msg.optString("name_ver", "0"));
		map.put("avatar_ver", msg.optString("avatar_ver", "0"));
		map.put("msgHandleStatus", msg.optString("msgHandleStatus", "0"));
		// handle_status is copied only when present, so rows without it carry no such key.
		if (msg.has("handle_status")) {
			map.put("handle_status", msg.optString("handle_status"));
		}
		return map;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The pull control and the overlay are released before the result is checked, so a failure
		// also ends the wait.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		if (progressLayout != null) {
			progressLayout.setVisibility(View.INVISIBLE);
		}
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
			return;
		}
		// Clearing and resetting happen only on success, so a failed refresh keeps the old rows
		// and cursor.
		if (isRefresh) {
			linearLayout.removeAllViews();
			mActivity.pullupRowNumers = 0;
		}
		for (Map<String, String> map : list) {
			linearLayout.addView(NewsUtils.buildNews(map, mActivity, false));
		}
		// After a refresh that brings 20 rows the cursor becomes 0 + 20 = 20, which is where the
		// next pull-up starts.
		mActivity.pullupRowNumers += list.size();
	}
}
