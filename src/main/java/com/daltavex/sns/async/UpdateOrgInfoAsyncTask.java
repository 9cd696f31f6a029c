package com.daltavex.sns.async;

import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Saves the edited details of an organisation (company/updateCompany). OrgInfoActivity.saveOrgInfo
 * gets the bean to store locally, or null when the server refused the change.
 */
public class UpdateOrgInfoAsyncTask extends ResultAsyncTask {

	private OrgInfoBean orgInfo;

	public UpdateOrgInfoAsyncTask(OrgInfoActivity activity, OrgInfoBean orgInfo) {
		super(activity, true);
		this.orgInfo = orgInfo;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.updateOrgInfo(orgInfo);
	}

	@Override
	protected void onResult() {
		((OrgInfoActivity) mActivity).saveOrgInfo(isSuccess ? orgInfo : null);
	}
}
