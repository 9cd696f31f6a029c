/*
 * Runs the recommended-organisation request through ResultAsyncTask with a non-cancelable progress
 * dialog. On the background thread it turns each element of the content array into a bean, and on
 * the UI thread it hands the collected list to the activity. The list is filled only in onAnswer
 * and read only in onResult, which the base class runs after the background work ends.
 */
package com.daltavex.sns.async;

import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

/**
 * Loads the recommended organisations (company/listRecommendedCompany) and lists them on
 * SearchOrgActivity under the "recommended" heading.
 */
public class SearchOrgReCompanyAsyncTask extends ResultAsyncTask {

	private List<OrgInfoBean> orgInfoList = new ArrayList<OrgInfoBean>();

	public SearchOrgReCompanyAsyncTask(SearchOrgActivity activity) {
		super(activity, true);
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.searchOrgReCompany();
	}

	@Override
	protected void onAnswer() throws Exception {
		// A success answer may lack content or carry JSON null; the list then stays empty. If
		// content is not an array, the thrown exception is caught by the base class, which shows
		// the failed text.
		if (isSuccess && jsonObj.has("content") && !jsonObj.isNull("content")) {
			JSONArray jsonArray = jsonObj.getJSONArray("content");
			for (int i = 0; i < jsonArray.length(); i++) {
				orgInfoList.add(GetOrgInfoAsyncTask.json2OrgInfo(jsonArray.getJSONObject(i)));
			}
		}
	}

	@Override
	protected void onResult() {
		// With an empty list the heading and list on screen are left as they were.
		if (orgInfoList.size() > 0) {
			((SearchOrgActivity) mActivity).setRecommendTxt();
			((SearchOrgActivity) mActivity).setWebData(orgInfoList);
		}
	}
}
