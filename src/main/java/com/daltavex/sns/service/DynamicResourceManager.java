package com.daltavex.sns.service;

/**
 * 动态资源：the application server and its file server of the logged-in user, named by the login
 * answer (brmurl, brmfileurl) and set by LoginAsyncTask. Kept in memory for this run.
 */
public class DynamicResourceManager {

	private static String applicationServerURL;
	private static String applicationFileServerURL;

	public static void setApplicationServerURL(String url) {
		applicationServerURL = url;
	}

	/** 应用服务器地址 (ends with "/"); null before it is set. */
	public static String getApplicationServerURL() {
		return applicationServerURL;
	}

	public static void setApplicationFileServerURL(String url) {
		applicationFileServerURL = url;
	}

	/** 应用文件服务器地址; null before it is set. */
	public static String getApplicationFileServerURL() {
		return applicationFileServerURL;
	}
}
