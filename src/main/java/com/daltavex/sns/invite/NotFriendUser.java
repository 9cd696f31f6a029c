package com.daltavex.sns.invite;

import java.io.Serializable;

/**
 * A searched phone number that belongs to a registered user who is not a friend yet.
 */
public class NotFriendUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginId;
	private String qyescode;
	private String name;
	private String phone;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
