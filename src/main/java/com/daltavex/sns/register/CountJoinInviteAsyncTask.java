package com.daltavex.sns.register;

import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Counts the invitations to join organisations waiting for a new user (account/countJoinInvite,
 * content = the count) and hands the count to RegisterSuccessActivity.setCountJoinInviteResult.
 */
public class CountJoinInviteAsyncTask extends ResultAsyncTask {

	private String loginId;

	public CountJoinInviteAsyncTask(RegisterSuccessActivity activity, String loginId) {
		super(activity, false);
		this.loginId = loginId;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.countJoinInvite(loginId);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((RegisterSuccessActivity) mActivity).setCountJoinInviteResult(jsonObj.optInt("content", 0));
		}
	}
}
