package com.daltavex.sns.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.async.GetOrgInfoAsyncTask;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.org.OrgInfoActivity;

/**
 * Reloads an organisation screen when a push reports a change of that organisation (action
 * com.daltavex.sns.receiver.RefreshOrgReceiveer, extra tqyescode): OrgInfoActivity fetches the
 * organisation again, TeamInfoActivity is rebuilt and so reloads its members.
 */
public class RefreshOrgReceiveer extends BroadcastReceiver {

	private Activity activity;

	public RefreshOrgReceiveer(OrgInfoActivity activity) {
		this.activity = activity;
	}

	public RefreshOrgReceiveer(TeamInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String tqyescode = intent.getStringExtra("tqyescode");
		if (tqyescode == null) {
			return;
		}
		if (activity instanceof OrgInfoActivity) {
			if (tqyescode.equals(((OrgInfoActivity) activity).getQyescode())) {
				new GetOrgInfoAsyncTask(activity, tqyescode).execute();
			}
		} else if (activity instanceof TeamInfoActivity) {
			if (tqyescode.equals(((TeamInfoActivity) activity).getTqyescode())) {
				activity.recreate();
			}
		}
	}
}
