package com.daltavex.sns.org;

import android.content.Intent;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Accepts an invitation to join an organisation (company/acceptJoinInvite). On success the card
 * lists and the cards tab are refreshed, so the new organisation is fetched and the invitation no
 * longer counted, and OrgInfoActivity closes.
 */
public class AcceptJoinIviteAsyncTask extends ResultAsyncTask {

	private String qyescode;

	public AcceptJoinIviteAsyncTask(OrgInfoActivity activity, String qyescode) {
		super(activity, true);
		this.qyescode = qyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.acceptJoinInvite(qyescode);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			Intent intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			mActivity.sendBroadcast(intent);
			intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
			mActivity.sendBroadcast(intent);
			((OrgInfoActivity) mActivity).setAcceptJoinResult();
		} else if ("11.102".equals(msg)) {
			Toast.makeText(mActivity, R.string.org_notexist_or_notcreate, Toast.LENGTH_SHORT).show();
		} else if ("11.104".equals(msg)) {
			Toast.makeText(mActivity, R.string.is_org_member, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
