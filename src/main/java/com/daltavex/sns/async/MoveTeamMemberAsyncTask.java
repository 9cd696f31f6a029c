/*
 * Sends the removal of one team member and reports the outcome on TeamInfoActivity. request passes
 * the company code, the team id and the member's loginId; onResult hands the same TeamMemberInfo
 * back on success, so the activity knows which local row to drop.
 */
package com.daltavex.sns.async;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;

import org.apache.http.HttpResponse;

/**
 * Removes a member from a team (company/moveGroupMember). On success
 * TeamInfoActivity.setMoveTeamMemberResult drops the local row and reloads the list.
 */
public class MoveTeamMemberAsyncTask extends ResultAsyncTask {

	private String tqyescode;
	private String teamid;
	private String loginId;
	/**
	 * Not sent to the server; it is kept only so it can be passed back on success.
	 */
	private TeamMemberInfo teamMember;

	public MoveTeamMemberAsyncTask(TeamInfoActivity activity, String tqyescode, String teamid, String loginId,
			TeamMemberInfo teamMember) {
		super(activity, true);
		this.tqyescode = tqyescode;
		this.teamid = teamid;
		this.loginId = loginId;
		this.teamMember = teamMember;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.moveTeamMember(tqyescode, teamid, loginId);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((TeamInfoActivity) mActivity).setMoveTeamMemberResult(teamMember);
		} else if ("10.101".equals(msg)) {
			Toast.makeText(mActivity, R.string.not_authority, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
