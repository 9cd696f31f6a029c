package com.daltavex.sns.department;

/**
 * A department of an organization (one row of table_department).
 */
public class DepartmentInfoBean {

	private String departmentid;

	public String getDepartmentid() {
		return departmentid;
	}

	public void setDepartmentid(String departmentid) {
		this.departmentid = departmentid;
	}
}
