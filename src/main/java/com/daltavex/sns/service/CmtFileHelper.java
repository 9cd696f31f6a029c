/*
 * Uploads one local file as a multipart post, registers it as a message attachment, and copies it
 * into the current account's download folder, returning the server's numeric file id or null.
 * execute runs the steps in a fixed order. It uploads through one of two invokers chosen by the
 * context's class, parses a three-field comma-separated upload reply, calls saveAttachment with
 * that reply, and then checks the JSON answer. The id is returned only when external storage is
 * mounted and the local copy succeeds. Every thrown failure is caught here, logged when it has a
 * message, and ends in a null result.
 */
package com.daltavex.sns.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.upload.CustomMultiPartEntity;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 附件处理
 */
public class CmtFileHelper {
	private static final String TAG = "CmtHelper";
	
	Context context;
	String type;
	String filepath;
	String cmtId;
	int timeLong;
	
	/**
	 * Only stores its arguments; all the work happens in execute.
	 */
	public CmtFileHelper(Context aContext, String aType, String aFilepath, int aTimeLong, String aCmtId, String fQyescode) {
		context = aContext;
		type = aType;
		filepath = aFilepath;
		timeLong = aTimeLong;
		cmtId = aCmtId;
		this.fQyescode = fQyescode;
	}

	public String execute() {
		String uploadResult = null;
		
		try {
			
			// Set up the multipart post
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						// Upload progress is reported here but ignored.
						public void transferred(long num) {

						}
					});

			File file = new File(filepath);
			FileBody fileBody = new FileBody(file);
			multipartContent.addPart("uploaded_file", fileBody);
			multipartContent.getContentLength();
			HttpResponse uploadHttpResponse = null;
			// This is exact class equality, so only a CreateShangquanActivity context itself, not
			// a subclass, goes to the website upload service.
			if (context.getClass().equals(CreateShangquanActivity.class)) {
				uploadHttpResponse = WebsiteFileServiceInvoker.uploadFile(type, multipartContent);
			} else {
				uploadHttpResponse = ApplicationFileServiceInvoker.uploadFile(type, 
						multipartContent, fQyescode, filepath);
			}
			
			// Checking response
			if (HttpUtil.isAvaliable(uploadHttpResponse)) {
				String uploadResponseStr = EntityUtils.toString(uploadHttpResponse.getEntity());

				// A reply body of exactly "1" is treated as a bad token.
				if(uploadResponseStr.equals("1")){
					throw new Exception("token is wrong");
				}else{
					String[] result = uploadResponseStr.split(",");
					// A reply such as "12,x,y" splits into three parts and cloudFileNum becomes
					// "12", while saveAttachment receives the whole unsplit reply. Any other part
					// count is rejected below.
					if(result.length==3) 
					{
						String cloudFileNum = uploadResponseStr.split(",")[0];
						String cloudPath = uploadResponseStr.split(",")[1];
						String cloudType = uploadResponseStr.split(",")[2];
						HttpResponse response = ApplicationServiceInvoker.saveAttachment(
								uploadResponseStr, "message", file.getName(), file.length(), timeLong, fQyescode);

						if(HttpUtil.isAvaliable(response)) {
							String e = EntityUtils.toString(response.getEntity());
							JSONObject jsonObj = new JSONObject(e);
							if("true".equals(jsonObj.getString("result"))){
								String fileId = jsonObj.getString("content");
								
								try{
									// The content must parse as an int, so "abc" or a number
									// beyond the int range is rejected even when the server
									// answered true.
									Integer.parseInt(fileId);
								} catch (Exception ex) {
									throw new Exception("fileId is wrong:"+fileId);
								}

						         boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
						         if   (sdCardExist)   
						         {                               
							           	  // Copies land under the app directory in
							           	  // downloads/<current account>.
							           	  String fileDownLoadPath = QyesApp.getAppDir()+File.separator+"downloads"+File.separator+QyesApp.curAccount;
							           	  File fileDownLoad = new File(fileDownLoadPath);
							           	  if(!fileDownLoad.exists()){
							             	    // If the folder cannot be created, uploadResult
							             	    // stays null even though the attachment was already
							             	    // saved on the server.
							             	    if(fileDownLoad.mkdirs()){
							             	    	// With cloudFileNum "12" and a file named a.jpg, the
							             	    	// copy is named 12_a.jpg in that folder.
							             	    	fileDownLoadPath = fileDownLoadPath + File.separator +
							             	    			cloudFileNum + "_" + file.getName();
							             	    	if(FileUtil.copyFile(filepath, fileDownLoadPath)){
							             	    		// filepath now names the local copy, and the id is
							             	    		// set only after the copy succeeds.
							             	    		filepath = fileDownLoadPath;
							     		     			uploadResult = fileId;
							             	    	}
							               	    }
							           	  }else{
							           		fileDownLoadPath = fileDownLoadPath + File.separator +
			             	    			cloudFileNum + "_" + file.getName();
							           		if(FileUtil.copyFile(filepath, fileDownLoadPath)){
							           			filepath = fileDownLoadPath;
				     		     				uploadResult = fileId;
				             	    		}
							           	  }
						         } 
							}else {
								throw new Exception("result is "+e);
							}
						}
					}else {
						if (QyesApp.debug) {
							ExceptionHandler.saveExceptionInfo2File("上传文件失败（cloudFileNum，cloudPath，cloudType）"
									+"result is "+uploadResponseStr, "Server", "", "");
						}
						throw new Exception("result is "+uploadResponseStr);
					}
				}
			} 
		} catch (Exception e) {
			// Exceptions without a message, such as a NullPointerException with no text, are
			// swallowed without any log line.
			if(e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		if(uploadResult == null) {
			uploadResult = null;
		}

		return uploadResult;
	}
	
	/**
	 * Code passed to both the upload call and the saveAttachment call.
	 */
	private String fQyescode;
}
