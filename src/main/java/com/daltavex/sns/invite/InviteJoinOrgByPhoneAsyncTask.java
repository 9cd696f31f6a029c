package com.daltavex.sns.invite;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Records invitations to join an organisation for phone numbers that have no account yet
 * (company/inviteJoinCompanyByPhone, comma separated numbers); then SearchResultActivity opens the
 * SMS composer for them.
 */
public class InviteJoinOrgByPhoneAsyncTask extends ResultAsyncTask {

	private String tqyescode;
	private String phones;

	public InviteJoinOrgByPhoneAsyncTask(SearchResultActivity activity, String tqyescode, String phones) {
		super(activity, true);
		this.tqyescode = tqyescode;
		this.phones = phones;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.inviteJoinCompanyByPhone(phones, tqyescode);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((SearchResultActivity) mActivity).setInviteJoinByPhone();
		} else if ("10.101".equals(msg)) {
			Toast.makeText(mActivity, R.string.not_authority, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
