package com.daltavex.sns.service.environment;

/**
 * Every server on this machine: the stand-in server whose base URL (e.g. http://127.0.0.1:8080,
 * without a trailing "/") is given by the system property EnvironmentManager.SERVER_PROPERTY.
 * Same shape as DevelopmentEnvironment, with no ports of its own.
 */
public class LocalEnvironment extends Environment {

	private String baseURL;

	public LocalEnvironment(String baseURL) {
		this.baseURL = baseURL;
	}

	@Override
	public String getWebsiteNonHttpsBaseURL() {
		return this.baseURL;
	}

	@Override
	public String getWebsiteBaseURL() {
		return this.baseURL;
	}

	@Override
	public String getWebsiteServerURL() {
		return this.getWebsiteBaseURL() + "/daltavex";
	}

	@Override
	public String getWebsiteFileServerURL() {
		return this.getWebsiteNonHttpsBaseURL() + "/fileManager";
	}

	@Override
	public String getOperatingPlatformServerURL() {
		return this.getWebsiteBaseURL() + "/yypt";
	}
}
