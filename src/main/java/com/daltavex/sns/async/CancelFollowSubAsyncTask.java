/*
 * Runs the unfollow call on a background thread behind a progress dialog, then acts according to
 * the calling activity's type. doInBackground returns either an error text or null, and it changes
 * local tables only after the server has accepted the call. onPostExecute dismisses the dialog
 * first, then either shows the error or updates or closes the screen.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

/**
 * Stops following a subscription (company/exitPteam). The team leaves table_pteam; from
 * OrgInfoActivity the followed organisation also leaves table_organization and the screen closes,
 * from MySubscriptionActivity its row leaves the "mine" list, from SubInfoActivity the screen
 * closes. A null result means success.
 */
public class CancelFollowSubAsyncTask extends AsyncTask<Void, Integer, String> {

	private Activity mActivity;
	private ProgressDialog dialog;
	private String qyescode;
	private String pteamNo;

	public CancelFollowSubAsyncTask(Activity activity, String qyescode, String pteamNo) {
		this.mActivity = activity;
		this.qyescode = qyescode;
		this.pteamNo = pteamNo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		// The user cannot dismiss the dialog, so it stays until onPostExecute closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		ApiMsg msg = AppApiService.exitPteam(qyescode, pteamNo);
		// A missing answer and an answer flagged as an error both count as failure. The server's
		// errMsg is preferred, otherwise the generic failed string is used, so the result is never
		// null on failure.
		if (msg == null || ApiUtil.checkErr(msg)) {
			String err = msg == null ? null : msg.getErrMsg();
			return err != null ? err : mActivity.getResources().getString(R.string.failed);
		}
		// An empty pteamNo skips the table_pteam delete, but the task still counts as a success.
		if (pteamNo != null && pteamNo.length() > 0) {
			DatabaseManager.getInstance().getDBMOrganization().deletePteam(pteamNo);
		}
		if (mActivity instanceof OrgInfoActivity) {
			OrgManager.getInstance().deleteOrgInfoByQyescode(qyescode);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		} else if (mActivity instanceof MySubscriptionActivity) {
			((MySubscriptionActivity) mActivity).processSubscription(pteamNo, qyescode, false);
		} else if (mActivity instanceof OrgInfoActivity) {
			Toast.makeText(mActivity, R.string.cancel_follow_sub_success, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			// The refresh broadcast is sent by action name. The FINISH extra in the result tells
			// the calling screen that this one closed after unfollowing.
			intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			mActivity.sendBroadcast(intent);
			Intent data = new Intent();
			data.putExtra(OrgInfoActivity.FINISH, true);
			mActivity.setResult(Activity.RESULT_OK, data);
			mActivity.finish();
		} else if (mActivity instanceof SubInfoActivity) {
			Toast.makeText(mActivity, R.string.cancel_follow_sub_success, Toast.LENGTH_SHORT).show();
			mActivity.finish();
		}
	}
}
