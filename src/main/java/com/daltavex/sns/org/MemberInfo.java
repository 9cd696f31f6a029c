/*
 * Plain holder of three strings for one picker entry; the setters store values as given, without
 * checks, and the getters return them unchanged, null until set.
 */
package com.daltavex.sns.org;

/**
 * One person offered by the employee picker.
 */
public class MemberInfo {

	private String id;
	private String name;
	private String pyszm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPyszm() {
		return pyszm;
	}

	public void setPyszm(String pyszm) {
		this.pyszm = pyszm;
	}
}
