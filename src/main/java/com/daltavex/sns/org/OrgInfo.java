/*
 * Simple mutable holder for an organisation's name, qyescode and pteamNo. Each field starts null,
 * and the setters store values as given, with no checks.
 */
package com.daltavex.sns.org;

public class OrgInfo {
	private String name;
	private String qyescode;
	private String pteamNo;

	public OrgInfo() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public String getPteamNo() {
		return pteamNo;
	}

	public void setPteamNo(String pteamNo) {
		this.pteamNo = pteamNo;
	}

}
