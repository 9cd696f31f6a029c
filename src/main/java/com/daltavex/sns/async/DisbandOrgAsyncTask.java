package com.daltavex.sns.async;

import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Disbands an organisation or dismisses a subscription (company/disbandCompany) and reports to
 * OrgInfoActivity.setUnbindOrgResult, which clears the local tables.
 */
public class DisbandOrgAsyncTask extends ResultAsyncTask {

	private String qyescode;

	public DisbandOrgAsyncTask(OrgInfoActivity activity, String qyescode) {
		super(activity, true);
		this.qyescode = qyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.disbandOrg(qyescode);
	}

	@Override
	protected void onResult() {
		((OrgInfoActivity) mActivity).setUnbindOrgResult(isSuccess, msg);
	}
}
