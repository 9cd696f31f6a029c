package com.daltavex.sns.invite;

import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Invites one or more users (comma separated login ids) to join an organisation
 * (company/inviteJoinCompany, answered per login id). SearchResultActivity.setInviteJoinResult
 * gets, for each login id, a one-entry map from result to msg.
 */
public class InviteJoinOrgAsyncTask extends ResultAsyncTask {

	private String tqyescode;
	private String loginIds;
	private Map<String, Map<String, String>> results = new LinkedHashMap<String, Map<String, String>>();

	public InviteJoinOrgAsyncTask(SearchResultActivity activity, String tqyescode, String loginIds) {
		super(activity, true);
		this.tqyescode = tqyescode;
		this.loginIds = loginIds;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.inviteJoinCompany(loginIds, tqyescode);
	}

	@Override
	protected void onAnswer() throws Exception {
		for (Map.Entry<String, JSONObject> entry : resultsByKey(loginIds).entrySet()) {
			Map<String, String> resultAndMsg = new HashMap<String, String>();
			resultAndMsg.put(entry.getValue().optString("result"), entry.getValue().optString("msg"));
			results.put(entry.getKey(), resultAndMsg);
		}
	}

	@Override
	protected void onResult() {
		((SearchResultActivity) mActivity).setInviteJoinResult(results);
	}
}
