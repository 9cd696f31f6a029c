package com.daltavex.sns.service.environment;

public class SimulateEnvirment extends Environment{
	
	/**
	 * Every URL except the file server resolves to this one value, which already ends in "/daltavex"
	 * and has no port.
	 */
	private String baseURL = "https://203.0.113.20/daltavex";
	private String guangchang = "https://203.0.113.20/fileManager";
	
	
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
		return this.baseURL;
	}
	
	
	@Override
	public String getWebsiteFileServerURL() {
		// The file server shares the host of baseURL but uses the "/fileManager" path.
		return this.guangchang;
	}
	
	@Override
	public String getOperatingPlatformServerURL() {
		return this.baseURL;
	}

}
