/*
 * Supplies the development server URLs. Both base URLs hold the same plain-http host, and the
 * other URLs add fixed ports and context paths to it.
 */
package com.daltavex.sns.service.environment;

public class DevelopmentEnvironment extends Environment {
	
	 private String baseURL = "http://203.0.113.10";
	 private String baseSecurityURL = "http://203.0.113.10";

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
		return this.getWebsiteBaseURL() + ":48008" + "/daltavex";
	}

	@Override
	public String getWebsiteFileServerURL() {
		return this.getWebsiteNonHttpsBaseURL() + ":48889/fileManager";
	}
	
	@Override
	public String getOperatingPlatformServerURL() {
		return this.getWebsiteBaseURL() + "/yypt";
	}
}
