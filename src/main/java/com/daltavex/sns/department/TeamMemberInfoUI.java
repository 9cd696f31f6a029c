/*
 * Holds one member's fields with a getter and a setter each and no logic; GetTeamMemberAsyncTask
 * fills every field from one member of the server's content array.
 */
package com.daltavex.sns.department;

/**
 * One member as the team member list shows it. rank 1 is a super manager, 2 a manager.
 */
public class TeamMemberInfoUI {

	private String loginId;
	private String name;
	private String position;
	private String pyszm;
	private String qyescode;
	private String tLoginId;
	/**
	 * Set from the server with optInt, so a member without a rank gets 0, neither super manager
	 * nor manager.
	 */
	private int rank;
	/**
	 * name_ver and avatar_ver stay strings and become "0" when the server leaves them out.
	 */
	private String name_ver;
	private String avatar_ver;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPyszm() {
		return pyszm;
	}

	public void setPyszm(String pyszm) {
		this.pyszm = pyszm;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public String gettLoginId() {
		return tLoginId;
	}

	public void settLoginId(String tLoginId) {
		this.tLoginId = tLoginId;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getName_ver() {
		return name_ver;
	}

	public void setName_ver(String name_ver) {
		this.name_ver = name_ver;
	}

	public String getAvatar_ver() {
		return avatar_ver;
	}

	public void setAvatar_ver(String avatar_ver) {
		this.avatar_ver = avatar_ver;
	}
}
