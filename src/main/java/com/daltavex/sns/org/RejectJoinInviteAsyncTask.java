package com.daltavex.sns.org;

import android.content.Intent;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Declines an invitation to join an organisation (company/rejectJoinInvite); on success the
 * organisation, which the invitation screen stored when it read it, is dropped, the cards tab
 * is refreshed, so the invitation is no longer counted, and OrgInfoActivity closes.
 */
public class RejectJoinInviteAsyncTask extends ResultAsyncTask {

	private String qyescode;

	public RejectJoinInviteAsyncTask(OrgInfoActivity activity, String qyescode) {
		super(activity, true);
		this.qyescode = qyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.rejectApplyOrg(qyescode);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			OrgManager.getInstance().deleteOrgInfoByQyescode(qyescode);
			Intent intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
			mActivity.sendBroadcast(intent);
			((OrgInfoActivity) mActivity).setRejectJoinResult();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
