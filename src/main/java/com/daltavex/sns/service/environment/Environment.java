package com.daltavex.sns.service.environment;

import com.daltavex.sns.service.DynamicResourceManager;

/**
 * 服务器环境：网站服务器、网站文件服务器与运营平台的地址。
 * <p>
 * The application server and its file server are not fixed by the environment: the login answer
 * names them (brmurl, brmfileurl) and LoginAsyncTask keeps them in DynamicResourceManager.
 */
public abstract class Environment {

	public abstract String getWebsiteNonHttpsBaseURL();

	public abstract String getWebsiteBaseURL();

	public abstract String getWebsiteServerURL();

	public abstract String getWebsiteFileServerURL();

	public abstract String getOperatingPlatformServerURL();

	/**
	 * 是否通过网站服务器登录。Every environment logs in through the website server; an environment
	 * that does not would name its fixed user in getUserInfoWhenDoNotUseWebsite().
	 */
	public boolean useWebsite() {
		return true;
	}

	/**
	 * The fixed user of an environment that does not log in through the website server, as JSON
	 * (bindPhone, loginname, qyescode, brmurl, brmfileurl, companyname, brmcompanyid, xingming).
	 * Environments that use the website have none: an empty object.
	 */
	public String getUserInfoWhenDoNotUseWebsite() {
		return "{}";
	}

	/**
	 * 应用服务器地址 (ends with "/"), as set at login; null before the first login of this run.
	 */
	public String getApplicationServerURL(String qyescode) {
		return DynamicResourceManager.getApplicationServerURL();
	}

	/**
	 * 应用文件服务器地址, as set at login; null before the first login of this run.
	 */
	public String getApplicationFileServerURL(String qyescode) {
		return DynamicResourceManager.getApplicationFileServerURL();
	}
}
