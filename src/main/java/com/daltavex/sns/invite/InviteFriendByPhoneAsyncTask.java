package com.daltavex.sns.invite;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Records friend invitations for phone numbers that have no account yet (user/inviteFriendByPhone,
 * comma separated numbers); then SearchResultActivity opens the SMS composer for them.
 */
public class InviteFriendByPhoneAsyncTask extends ResultAsyncTask {

	private String phones;

	public InviteFriendByPhoneAsyncTask(SearchResultActivity activity, String phones) {
		super(activity, true);
		this.phones = phones;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.inviteFriendByPhone(phones);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((SearchResultActivity) mActivity).setInviteFriendByPhone();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
