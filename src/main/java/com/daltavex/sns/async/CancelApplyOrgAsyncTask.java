/*
 * Sends the withdrawal request for one organisation code and passes the outcome flag and message
 * straight to OrgInfoActivity, which decides what to show. No local data is changed here.
 */
package com.daltavex.sns.async;

import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Withdraws the user's application to join an organisation (company/cancelApplyJoinCompany) and
 * reports to OrgInfoActivity.setCancelApplyOrgResult.
 */
public class CancelApplyOrgAsyncTask extends ResultAsyncTask {

	private String qyescode;

	public CancelApplyOrgAsyncTask(OrgInfoActivity activity, String qyescode) {
		super(activity, true);
		this.qyescode = qyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.cancelApplyOrg(qyescode);
	}

	@Override
	protected void onResult() {
		((OrgInfoActivity) mActivity).setCancelApplyOrgResult(isSuccess, msg);
	}
}
