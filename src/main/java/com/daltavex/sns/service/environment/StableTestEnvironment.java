/*
 * Supplies the stable-test URLs. The server and platform URLs are built from one plain-http host,
 * while the file-server URL is a separate fixed host.
 */
package com.daltavex.sns.service.environment;

public class StableTestEnvironment extends Environment {
	private String baseURL = "http://203.0.113.30";
	private String baseSecurityURL = "http://203.0.113.30";
	
	@Override
	public String getWebsiteNonHttpsBaseURL() {
		return this.baseURL;
	}

	@Override
	public String getWebsiteBaseURL() {
		return this.baseSecurityURL;
	}

	@Override
	public String getWebsiteServerURL() {
		return this.getWebsiteBaseURL()+ ":8008/daltavex";
	}

	@Override
	public String getWebsiteFileServerURL() {
		return "http://www.chat.example:8891/fileManager";
	}
	
	@Override
	public String getOperatingPlatformServerURL() {
		return this.getWebsiteBaseURL() + "/yypt";
	}
}
