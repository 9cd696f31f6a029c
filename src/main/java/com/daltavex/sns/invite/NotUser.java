package com.daltavex.sns.invite;

import java.io.Serializable;

/**
 * A searched phone number that belongs to no registered user; it can be invited by SMS.
 */
public class NotUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phone;
	private String name;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
