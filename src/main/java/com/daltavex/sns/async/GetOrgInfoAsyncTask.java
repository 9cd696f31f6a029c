/*
 * Loads one organisation's details off the main thread and routes the parsed bean to whichever of
 * two screens started the task. doInBackground skips the request for an empty code, reads the JSON
 * answer and converts its content through json2OrgInfo; an exception or an unusable answer yields
 * null instead. onPostExecute then picks the receiver by the activity's runtime type, so any other
 * activity receives nothing.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Loads one organisation's details from the website server (company/getCompanyInfo). The result
 * goes to OrgInfoActivity.setWebData (null when it could not be loaded) or, for a card, its name
 * to BizcardShowActivity.setCompany.
 */
public class GetOrgInfoAsyncTask extends AsyncTask<Void, Integer, OrgInfoBean> {

	private static final String TAG = "GetOrgInfoAsyncTask";
	private Activity mActivity;
	private String qyescode;

	public GetOrgInfoAsyncTask(Activity activity, String qyescode) {
		this.mActivity = activity;
		this.qyescode = qyescode;
	}

	@Override
	protected OrgInfoBean doInBackground(Void... params) {
		// A null or empty code sends no request, but onPostExecute still runs with null, so an
		// OrgInfoActivity receives setWebData(null).
		if (qyescode == null || qyescode.length() == 0) {
			return null;
		}
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.getOrgInfo(qyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				// getString throws JSONException when result is missing, and the catch turns that
				// into a null result. content must be present and not JSON null, because
				// getJSONObject would throw on either.
				if ("true".equals(jsonObj.getString("result")) && jsonObj.has("content") && !jsonObj.isNull("content")) {
					return json2OrgInfo(jsonObj.getJSONObject("content"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}

	/**
	 * The fields of a company as the website server names them (the same names searchCompany
	 * answers with).
	 */
	static OrgInfoBean json2OrgInfo(JSONObject json) {
		OrgInfoBean orgInfo = new OrgInfoBean();
		orgInfo.setQyescode(json.optString("qyescode"));
		orgInfo.setOrgname(json.optString("name"));
		orgInfo.setOrgShortName(json.optString("shortName"));
		orgInfo.setProvince(json.optString("province"));
		orgInfo.setCity(json.optString("city"));
		orgInfo.setAddress(json.optString("address"));
		orgInfo.setMainIndustry(json.optString("mainIndustry"));
		orgInfo.setSubIndustry(json.optString("subIndustry"));
		orgInfo.setCompanyId(json.optString("companyId"));
		orgInfo.setBrmurl(json.optString("brmurl"));
		orgInfo.setBrmfileurl(json.optString("brmfileurl"));
		orgInfo.setInviteAuthority(json.optString("invitePermission"));
		// allowSeePhone and allowSeeMember fall back to "1" when the key is missing, while every
		// other field falls back to an empty string.
		orgInfo.setAllowSeePhone(json.optString("allowSeePhone", "1"));
		orgInfo.setAllowSeeMember(json.optString("allowSeeMember", "1"));
		orgInfo.setOrgType(json.optString("orgType"));
		orgInfo.setIsSubscriber(json.optString("isSubscriber"));
		orgInfo.setIsEc(json.optString("isEc"));
		orgInfo.setSummary(json.optString("summary"));
		// These two checks can only raise the flags to 1; any other value leaves the bean's flags
		// as OrgInfoBean starts them.
		if ("1".equals(json.optString("isCompanyAdmin"))) {
			orgInfo.setIsSuperManager(1);
		}
		if ("1".equals(json.optString("isAdmin"))) {
			orgInfo.setIsManager(1);
		}
		return orgInfo;
	}

	@Override
	protected void onPostExecute(OrgInfoBean orgInfo) {
		super.onPostExecute(orgInfo);
		// Only OrgInfoActivity is told about a failure; a BizcardShowActivity gets just the
		// organisation name, and only when loading succeeded.
		if (mActivity instanceof OrgInfoActivity) {
			((OrgInfoActivity) mActivity).setWebData(orgInfo);
		} else if (mActivity instanceof BizcardShowActivity) {
			if (orgInfo != null) {
				((BizcardShowActivity) mActivity).setCompany(orgInfo.getOrgname());
			}
		}
	}
}
