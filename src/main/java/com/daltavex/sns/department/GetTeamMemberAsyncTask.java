package com.daltavex.sns.department;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ResultAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the members of a team (company/listGroupMember) or, with a company id and no team, the
 * members at the top of that company (company/listDepartmentMember). Each member of content[]
 * {loginId, name, position, pyszm, qyescode, tLoginId, rank, name_ver, avatar_ver} is handed to
 * TeamInfoActivity.setAllMembersResult both as a table_teammember row and as a list row.
 */
public class GetTeamMemberAsyncTask extends ResultAsyncTask {

	private String tqyescode;
	private String teamid;
	private String companyId;
	private List<TeamMemberInfo> teamMembers = new ArrayList<TeamMemberInfo>();
	private List<TeamMemberInfoUI> membersUI = new ArrayList<TeamMemberInfoUI>();

	public GetTeamMemberAsyncTask(TeamInfoActivity activity, String tqyescode, String teamid, String companyId) {
		super(activity, true);
		this.tqyescode = tqyescode;
		this.teamid = teamid;
		this.companyId = companyId;
	}

	@Override
	protected HttpResponse request() throws Exception {
		if (teamid != null) {
			return ApplicationServiceInvoker.listGroupMember(tqyescode, teamid, "0", "");
		}
		return ApplicationServiceInvoker.listDepartmentMember(companyId, null, tqyescode, "0");
	}

	@Override
	protected void onAnswer() throws Exception {
		JSONArray jsonArray = jsonObj.optJSONArray("content");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			TeamMemberInfo member = new TeamMemberInfo();
			member.setTeamid(teamid);
			member.setTloginid(obj.optString("tLoginId"));
			member.setTqyescode(tqyescode);
			teamMembers.add(member);

			TeamMemberInfoUI memberUI = new TeamMemberInfoUI();
			memberUI.setLoginId(obj.optString("loginId"));
			memberUI.setName(obj.optString("name"));
			memberUI.setPosition(obj.optString("position"));
			memberUI.setPyszm(obj.optString("pyszm"));
			memberUI.setQyescode(obj.optString("qyescode"));
			memberUI.settLoginId(obj.optString("tLoginId"));
			memberUI.setRank(obj.optInt("rank", 0));
			memberUI.setName_ver(obj.optString("name_ver", "0"));
			memberUI.setAvatar_ver(obj.optString("avatar_ver", "0"));
			membersUI.add(memberUI);
		}
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((TeamInfoActivity) mActivity).setAllMembersResult(teamMembers, membersUI);
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
