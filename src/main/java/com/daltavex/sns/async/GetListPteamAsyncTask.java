/*
 * Loads the followed teams in the background and turns them into OrgInfoBean entries. For an
 * unfiltered load these replace every stored team. A second request for recommended teams is made
 * only for MySubscriptionActivity, and its failure is ignored. doInBackground returns null on
 * success and an error text, possibly empty, on failure; onPostExecute then acts according to the
 * activity type.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the subscriptions (teams) the user follows (company/listPteamOfUser), optionally for one
 * main industry. The full list replaces table_pteam. MySubscriptionActivity also gets the
 * recommended ones (company/listRecommendedPteam); CreateNoteActivity is told the teams are stored.
 */
public class GetListPteamAsyncTask extends AsyncTask<Void, Integer, String> {

	private Activity mActivity;
	private String qyescode;
	private String mainIndustry;
	private List<OrgInfoBean> myList;
	private List<OrgInfoBean> recommendedList;

	public GetListPteamAsyncTask(Activity activity, String qyescode, String mainIndustry) {
		this.mActivity = activity;
		this.qyescode = qyescode;
		this.mainIndustry = mainIndustry;
	}

	@Override
	protected String doInBackground(Void... params) {
		ApiMsg msg = AppApiService.listPteamOfUser(qyescode, mainIndustry);
		if (msg == null || ApiUtil.checkErr(msg)) {
			// An empty string still signals failure, because onPostExecute tests for null.
			// MySubscriptionActivity later shows the generic failed string instead of the empty
			// text.
			return msg == null || msg.getErrMsg() == null ? "" : msg.getErrMsg();
		}
		myList = toPteams(msg);
		// A filtered list covers one industry only, so storing it would drop the other followed
		// teams. table_pteam is rewritten only when mainIndustry is null or empty.
		if (mainIndustry == null || mainIndustry.length() == 0) {
			IDatabaseManager.IDBMOrganization dbm = DatabaseManager.getInstance().getDBMOrganization();
			dbm.deleteAllPteam();
			dbm.batchedSavePteam(myList);
		}
		if (mActivity instanceof MySubscriptionActivity) {
			ApiMsg recommended = AppApiService.listRecommendedPteam(qyescode, mainIndustry);
			// recommendedList stays null when this call fails, and onPostExecute then skips
			// initMySubRemList.
			if (recommended != null && !ApiUtil.checkErr(recommended)) {
				recommendedList = toPteams(recommended);
			}
		}
		return null;
	}

	/**
	 * content[] {qyescode, pteamName, pteamNo}
	 */
	private List<OrgInfoBean> toPteams(ApiMsg msg) {
		List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
		// Missing content gives an empty list; for an unfiltered load that still clears
		// table_pteam.
		if (msg.getOrContent() == null) {
			return list;
		}
		JSONArray jsonArray = ApiUtil.initJsonArray(msg.getOrContent());
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = ApiUtil.getJSONObject(jsonArray, i);
			OrgInfoBean bean = new OrgInfoBean();
			bean.setQyescode(ApiUtil.getString(obj, "qyescode"));
			// pteamName fills the organisation name, the short name and the team name alike.
			bean.setOrgname(ApiUtil.getString(obj, "pteamName"));
			bean.setOrgShortName(ApiUtil.getString(obj, "pteamName"));
			bean.setPteamName(ApiUtil.getString(obj, "pteamName"));
			bean.setPteamNo(ApiUtil.getString(obj, "pteamNo"));
			list.add(bean);
		}
		return list;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// Failures are shown only on MySubscriptionActivity; other callers get no message.
			if (mActivity instanceof MySubscriptionActivity) {
				Toast.makeText(mActivity, result.length() > 0 ? result : mActivity.getResources().getString(R.string.failed),
						Toast.LENGTH_SHORT).show();
			}
		} else if (mActivity instanceof MySubscriptionActivity) {
			((MySubscriptionActivity) mActivity).initMySubscription(myList);
			if (recommendedList != null) {
				((MySubscriptionActivity) mActivity).initMySubRemList(recommendedList);
			}
		} else if (mActivity instanceof CreateNoteActivity) {
			((CreateNoteActivity) mActivity).pteamInitForm();
		}
	}
}
