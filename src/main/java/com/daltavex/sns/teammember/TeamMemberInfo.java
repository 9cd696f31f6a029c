package com.daltavex.sns.teammember;

/**
 * One row of table_teammember: a member (tloginid) of a team (teamid) in an organization
 * (tqyescode).
 */
public class TeamMemberInfo {

	private String teamid;
	private String tloginid;
	private String tqyescode;

	public String getTeamid() {
		return teamid;
	}

	public void setTeamid(String teamid) {
		this.teamid = teamid;
	}

	public String getTloginid() {
		return tloginid;
	}

	public void setTloginid(String tloginid) {
		this.tloginid = tloginid;
	}

	public String getTqyescode() {
		return tqyescode;
	}

	public void setTqyescode(String tqyescode) {
		this.tqyescode = tqyescode;
	}
}
