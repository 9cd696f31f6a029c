/*
 * Sends one locally stored comment to the server. The constructor loads the comment row by id and
 * the news item found by its root message id. execute then uploads the attachment when a local
 * file path is present, posts the comment with the resulting file id, and broadcasts the outcome.
 * addSyncTask instead hands the comment to NewsService as an unhandled sync record.
 */
package com.daltavex.sns.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmtTaskHelper {
	String upLoadedFile = null;

	/**
	 * Static entry point that loads the comment with the given id and runs execute at once on the
	 * calling thread.
	 */
	public static boolean doTask(long cmtid, String fQyescode, String sessionId) {
		CmtTaskHelper inst = new CmtTaskHelper(String.valueOf(cmtid));
		return inst.execute(fQyescode, sessionId);
	}
	
	/**
	 * Builds a sync entry of type "comment" with status "unhandled" and passes it to tryAddSync.
	 */
	public static void addSyncTask(Activity activity, long cmtid, String msgId) {
		Map<String, String> syncMap = new HashMap<String, String>();
		syncMap.put("type", "comment");
		syncMap.put("cmtId", String.valueOf(cmtid));
		syncMap.put("status", "unhandled");
		syncMap.put("msgId", msgId);
		
		NewsService newsService = new NewsService(activity);
		newsService.tryAddSync(syncMap);
	}
	
	/**
	 * Leaves every field unset, so execute and sendCmt need the other constructor.
	 */
	public CmtTaskHelper()
	{
	
	}
	public CmtTaskHelper(String aCmtId) {
		context = QYESApplication.getInstance();
		
		CmtService service = new CmtService(context);
		cmtId = aCmtId;
		Map<String, String> cmt = service.getCmtById(aCmtId);
		
		filepath = cmt.get("localFilePath");
		String stimelong = cmt.get("timeLong");
		// An empty timeLong becomes 0, while a non-numeric value makes the constructor throw.
		if(StringUtil.isNull(stimelong)) {
			timelong = 0;
		} else {
			timelong = Integer.parseInt(stimelong);
		}
		
		messageContent = cmt.get("summary");
		rootMsgIdetity = cmt.get("rootMId");
		location = cmt.get("location");
		scene = cmt.get("scene");
		
		NewsService news = new NewsService(context);
		// If newsMap comes back null, execute skips the news list refresh.
		newsMap = news.getNewsByRootMsgIdentity(rootMsgIdetity);
	}
	
	
	public boolean execute(String fQyescode, String sessionId) {
		List<String> cmdIdList = null;
		if(StringUtil.isNull(filepath)) {
			cmdIdList = sendCmt(null, fQyescode, sessionId);
		}else {
			String type = getFileExt(filepath);
			String fileId = upload(context, type, filepath, timelong, cmtId, fQyescode);
			// A failed upload marks the comment as failed and leaves the list null, so success is
			// false, but the broadcast below still goes out.
			if(StringUtil.isNull(fileId)) {
				setCmtError();
			}else {
				cmdIdList = sendCmt(fileId, fQyescode, sessionId);
			}
		}
		
		// Success requires at least one returned id; a null list and an empty list both count as
		// failure.
		boolean success = (cmdIdList != null && !cmdIdList.isEmpty());
		//发送广播，更新本次动态刷新界面
		Intent intent = new Intent();
		intent.setAction("com.daltavex.sns.receiver.CmtReceiver");
		intent.putExtra("success", success);
		intent.putExtra("rootMsgIdetity", rootMsgIdetity);
		intent.putExtra("myCmtId", cmtId);
		// When the comment failed, the null list is sent as it is.
		intent.putExtra("cmtIdList", (Serializable)cmdIdList);
		context.sendBroadcast(intent);
		
		// The news list is told to refresh only after success, and only when the news row has an
		// id.
		if(success && newsMap != null) {
			String newsid = newsMap.get("id");
			if(!StringUtil.isNull(newsid)) {
				NewsUtils.sendBroadCastToNewsListActivityWithNewsId(context, newsid);
			}
		}
		
		return success;
	}

	/**
	 * "a/photo.tar.gz" gives "gz". A file name with no dot gives "", also under a folder like "a.b/".
	 */
	public String getFileExt(String path) {
		int pos = path.lastIndexOf(".");
		
		// With no dot and no slash, both indexes are -1, so the test fails and "" is returned;
		// "a." also gives "".
		return pos > path.lastIndexOf("/") ? path.substring(pos + 1) : "";
	}
	
    public String 
    upload(Context aContext, String aType, String aFilepath, int aTimelong, String aCmtId, String fQyescode) 
    {
    	CmtFileHelper fileHelper = new CmtFileHelper(aContext, aType, aFilepath, aTimelong, aCmtId,fQyescode);
    	return fileHelper.execute();
    }

    public List<String>
    sendCmt(String fileid, String fQyescode, String sessionId) {
		CommentHttpHelper httpHelper = new CommentHttpHelper(context, messageContent, "", rootMsgIdetity, newsMap, 
				fileid, location, cmtId, fQyescode, sessionId, scene);
		return httpHelper.execute();
	}
	
	/**
	 * Only the status column is changed, and it is set to "failed".
	 */
	private void setCmtError() {
		Map<String, String> cmtMap = new HashMap<String, String>();
		cmtMap.put("status", "failed");
		CmtService cmtService = new CmtService(context);
		cmtService.updateCmt(cmtId, cmtMap);
	}
	
	private Context context;
	private String cmtId;
	private String filepath;
	private int timelong;
	private String messageContent;
	private String rootMsgIdetity;
	private String location;
	private String scene;
	
	private Map<String, String> newsMap;
}
