/*
 * Builds URLs on the application file server for a company code and posts multipart uploads to it.
 * Every URL starts with the base URL that the current environment gives for that code. The upload
 * methods pass the entity to HttpUtil with the same two numeric arguments, 30 and 300. The general
 * uploadFile first asks ApplicationServiceInvoker for a request token and returns null when that
 * token is not valid. The path getters only join fixed folder names onto the base URL.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

@SuppressWarnings("all")
public class ApplicationFileServiceInvoker {

	public static String getApplicationFileServerURL(String qyescode) {
	
		return EnvironmentManager.getInstance().getCurrentEnvironment()
				.getApplicationFileServerURL(qyescode);
	}

	public static HttpResponse uploadUserHeadIcon(MultipartEntity multipartEntity, String qyescode)
			throws Exception {

		String url = getApplicationFileServerURL(qyescode)
				+ "/file/uploadpicture.do?action=personPicture";

		// No post map is passed, so the request carries only what the caller put in the multipart
		// entity.
		return HttpUtil.postMultipartEntityOfPost(url, null, multipartEntity,
				30, 300);
	}

	public static HttpResponse uploadOrgHeadIcon(MultipartEntity multipartEntity, String qyescode)
			throws Exception {

		String url = getApplicationFileServerURL(qyescode)
				+ "/file/uploadpicture.do?action=companyPicture";

		return HttpUtil.postMultipartEntityOfPost(url, null, multipartEntity,
				30, 300);
	}

	public static HttpResponse uploadFile(String type,
			MultipartEntity multipartEntity, String qyescode, String filePath) throws Exception {

		// Delegates with a null post map.
		return uploadFile(type, null, multipartEntity, qyescode, filePath);
	}

	public static HttpResponse uploadFile(String type,
			Map<String, Object> postMap, MultipartEntity multipartEntity, String qyescode, String filePath)
			throws Exception {
		// Stays null when the token check fails, so callers must handle a null response.
		HttpResponse httpResponse = null;

		String token = ApplicationServiceInvoker.getRequestToken(qyescode);

		if (ApplicationServiceInvoker.isValidableToken(token)) {

			// Only the token is URL-encoded; the company code and the current account from
			// QyesApp.curAccount are appended as they are.
			String url = getApplicationFileServerURL(qyescode)
					+ "/file/fileUpload.do?token="
					+ URLEncoder.encode(token)
					+ "&companyName="
					+ qyescode
					+ "&type=" + type + "&uploadName=" + QyesApp.curAccount + "&mobile=true";

			// 视频附带同名的 .jpg 缩略图
			if (filePath.endsWith(".mp4")) {
				// String.replace swaps every ".mp4" in the path, so "/sd/v.mp4" becomes
				// "/sd/v.jpg".
				File f = new File(filePath.replace(".mp4", ".jpg"));
				if (f.exists()) {
					FileBody fileBody = new FileBody(f);
					// The thumbnail is added to the caller's own entity, which therefore holds the
					// extra part after this call.
					multipartEntity.addPart("mp4_thumb", fileBody);
				}
			}
			httpResponse = HttpUtil.postMultipartEntityOfPost(url, postMap,
					multipartEntity, 30, (int) 300);
		}

		return httpResponse;
	}

	/**
	 * @param relativePath
	 *            相对路径
	 */
	public static String getImagePath(String qyesCode, String relativePath) {	
		String url = null;
		url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + relativePath;
		return url;
	}

	public static String getVideoThumbnailPath(String qyesCode, String relativePath) {
		String url = null;
		url = getApplicationFileServerURL(qyesCode) + "/videoThumb/" + relativePath;
		return url;
	}
	
	public static String getFilePath(String relativePath, String qyescode){
		String url = getApplicationFileServerURL(qyescode)+"/"+relativePath;
		return url;
	}

	/**
	 * 根据qyesCode，userLoginId获得用户头像路径
	 * 
	 * @param qyesCode
	 *            用户所属企业代码
	 * @param userLoginId
	 *            用户
	 */
	public static String getUserHeadIcon(String qyesCode, String userLoginId) {

		// For code "abc" and user "u1" this gives base + "/uploadImage/abc/header/u1".
		String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/"
				+ qyesCode + "/header/" + userLoginId;
		return url;

	}
	
	public static String getUserHeadIconSmall(String qyesCode, String userLoginId) {

		// The same path as getUserHeadIcon with "_min" appended.
		String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/"
				+ qyesCode + "/header/" + userLoginId +"_min";
		return url;

	}
	
	public static String getOrgHeadIcon(String qyesCode) {

		// The company code serves as both the folder and the file name, e.g.
		// "/uploadImage/abc/header/abc".
		String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/"
				+ qyesCode + "/header/" + qyesCode;
		return url;

	}
	
	public static String getOrgHeadIconSmall(String qyesCode) {

		String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/"
				+ qyesCode + "/header/" + qyesCode +"_min";
		return url;

	}
}
