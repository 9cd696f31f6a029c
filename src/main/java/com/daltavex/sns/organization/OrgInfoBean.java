/*
 * Carries one organization's or public team's data as plain fields, with no logic beyond get and
 * set. OrganizationActivity takes companyId, loginId, orgname and inviteAuthority from it.
 * SubInfoActivity shows a name and summary from it and passes pteamNo on when unfollowing.
 */
package com.daltavex.sns.organization;

import java.io.Serializable;

/**
 * One row of table_organization (or table_pteam), as DBMOrganization reads and writes it. It is
 * serializable so that it can travel in intent extras.
 */
public class OrgInfoBean implements Serializable {

	/**
	 * Fixed, so a bean written into an intent extra reads back with this class; changing it makes
	 * beans serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String qyescode;
	/**
	 * Used by OrganizationActivity as its title and passed as ORGNAME when inviting.
	 */
	private String orgname;
	private String orgShortName;
	private String brmurl;
	private String brmfileurl;
	/**
	 * OrganizationActivity sends this to listAllDepartment and to the department and card screens;
	 * when no bean is stored, it sends an empty string instead.
	 */
	private String companyId;
	private String pinyin;
	private String province;
	private String city;
	private String address;
	private String mainIndustry;
	private String subIndustry;
	/**
	 * OrganizationActivity shows the invite button to ordinary members only when this is exactly
	 * "y"; any other value, null included, leaves it to managers.
	 */
	private String inviteAuthority;
	private long createdate;
	private long modifydate;
	/**
	 * Passed by OrganizationActivity to DepartmentInfoActivity as "tloginid".
	 */
	private String loginId;
	private int isSuperManager;
	private int isManager;
	private String allowSeePhone;
	private String allowSeeMember;
	private String orgType;
	private String isSubscriber;
	private String isEc;
	/**
	 * Shown as the description on SubInfoActivity.
	 */
	private String summary;
	/**
	 * SubInfoActivity passes this to CancelFollowSubAsyncTask when unfollowing.
	 */
	private String pteamNo;
	/**
	 * SubInfoActivity shows this name first and falls back to orgname, then orgShortName, only
	 * when it is null; an empty string is not skipped.
	 */
	private String pteamName;

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}

	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}

	public String getBrmurl() {
		return brmurl;
	}

	public void setBrmurl(String brmurl) {
		this.brmurl = brmurl;
	}

	public String getBrmfileurl() {
		return brmfileurl;
	}

	public void setBrmfileurl(String brmfileurl) {
		this.brmfileurl = brmfileurl;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMainIndustry() {
		return mainIndustry;
	}

	public void setMainIndustry(String mainIndustry) {
		this.mainIndustry = mainIndustry;
	}

	public String getSubIndustry() {
		return subIndustry;
	}

	public void setSubIndustry(String subIndustry) {
		this.subIndustry = subIndustry;
	}

	public String getInviteAuthority() {
		return inviteAuthority;
	}

	public void setInviteAuthority(String inviteAuthority) {
		this.inviteAuthority = inviteAuthority;
	}

	public long getCreatedate() {
		return createdate;
	}

	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}

	public long getModifydate() {
		return modifydate;
	}

	public void setModifydate(long modifydate) {
		this.modifydate = modifydate;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public int getIsSuperManager() {
		return isSuperManager;
	}

	public void setIsSuperManager(int isSuperManager) {
		this.isSuperManager = isSuperManager;
	}

	public int getIsManager() {
		return isManager;
	}

	public void setIsManager(int isManager) {
		this.isManager = isManager;
	}

	public String getAllowSeePhone() {
		return allowSeePhone;
	}

	public void setAllowSeePhone(String allowSeePhone) {
		this.allowSeePhone = allowSeePhone;
	}

	public String getAllowSeeMember() {
		return allowSeeMember;
	}

	public void setAllowSeeMember(String allowSeeMember) {
		this.allowSeeMember = allowSeeMember;
	}

	public String getOrgType() {
		return orgType;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	public String getIsSubscriber() {
		return isSubscriber;
	}

	public void setIsSubscriber(String isSubscriber) {
		this.isSubscriber = isSubscriber;
	}

	public String getIsEc() {
		return isEc;
	}

	public void setIsEc(String isEc) {
		this.isEc = isEc;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPteamNo() {
		return pteamNo;
	}

	public void setPteamNo(String pteamNo) {
		this.pteamNo = pteamNo;
	}

	public String getPteamName() {
		return pteamName;
	}

	public void setPteamName(String pteamName) {
		this.pteamName = pteamName;
	}
}
