/*
 * Posts uploads to the website file server and builds image URLs on it. The base URL comes from
 * the current environment with no company code. Uploads need a token from WebsiteServiceInvoker.
 * They use the static QyesApp company code and account, and they return null when the token is not
 * valid.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

@SuppressWarnings("all")
public class WebsiteFileServiceInvoker {

	public static String getWebsiteFileServerURL() {

		return EnvironmentManager.getInstance().getCurrentEnvironment()
				.getWebsiteFileServerURL();
	}

	/**
	 * @param relativePath
	 *            相对路径
	 */
	public static String getImagePath(String relativePath) {
		String url = null;		
		url = getWebsiteFileServerURL() + "/uploadImage/" + relativePath;		
		return url;
	}

	public static HttpResponse uploadFile(String type,
			MultipartEntity multipartEntity) throws Exception {

		return uploadFile(type, null, multipartEntity);
	}

	public static HttpResponse uploadFile(String type,
			Map<String, Object> postMap, MultipartEntity multipartEntity)
			throws Exception {

		HttpResponse httpResponse = null;

		// When this token fails isValidableToken, the method returns null without sending
		// anything.
		String token = WebsiteServiceInvoker.getFileServerToken();

		if (WebsiteServiceInvoker.isValidableToken(token)) {

			// The token is appended without URL encoding, and the company comes from
			// QyesApp.qyescode rather than from a parameter.
			String url = getWebsiteFileServerURL()
					+ "/file/fileUpload.do?token=" + token + "&companyName="
					+ QyesApp.qyescode + "&type=" + type + "&uploadName=" + QyesApp.curAccount;

			httpResponse = HttpUtil.postMultipartEntityOfPost(url, postMap,
					multipartEntity, 30, (int) 300);
		}

		return httpResponse;
	}
}
