/*
 * Sends one comment to the server and then brings the local comment, message and news tables in
 * line with the comment list the server returns. execute runs onPreExecute, doInBackground and
 * onPostExecute in that order, synchronously on the calling thread. doInBackground posts the
 * request and, on success, keeps the raw body in resultStr and returns null. onPostExecute parses
 * resultStr only when it gets that null. It then updates the row for the sent comment, stores the
 * other returned comments, renames downloaded attachment files to their server fileNum and
 * refreshes the news entries. The result is a list of local comment ids, or null on any failure.
 */
package com.daltavex.sns.service;

import android.content.Context;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:发送评论并同步本地数据
 */
public class CommentHttpHelper {
    private static final String TAG = "CommentAsyncTask";
    private Context context;
    private Map<String, String> newsmap;
    private String messageContent;
    private String parentMsgIdentity;
    private String rootMsgIdetity;
    private String attach;
    private String location;
    /**
     * Id of the local comment row for the comment being sent; that row is updated, not
     * re-inserted, once the server echoes the comment back.
     */
    private String cmtId;
    private String sessionId;
    private String scene;
    /**
     * Raw response body. It is set only when doInBackground succeeds and is read only by
     * onPostExecute.
     */
    private String resultStr;

    private String fQyescode;

    /**
     * Only stores the arguments; no request or database work happens until execute is called.
     */
    public CommentHttpHelper(Context context, String messageContent, String parentMsgIdentity, String rootMsgIdetity,
                                 Map<String, String> newsmap, String attach, String location, String cmtId,String fQyescode,String sessionId,String scene) {
        this.context = context;
        this.messageContent = messageContent;
        this.parentMsgIdentity = parentMsgIdentity;
        this.rootMsgIdetity = rootMsgIdetity;
        this.newsmap = newsmap;
        this.attach = attach;
        this.location = location;
        this.cmtId = cmtId;
        this.fQyescode = fQyescode;
        this.sessionId = sessionId;
        this.scene = scene;
    }

    /**
     * Whether a local download's name belongs to the old fileNum: it starts with it and no digit
     * follows, so "12" matches "12_a.jpg" but not "123_b.jpg".
     */
    public static boolean isLocalCopyOf(String name, String oldFileNum) {
        // An empty oldFileNum matches any name that does not start with a digit, because the check
        // falls through to charAt(0).
        return name.startsWith(oldFileNum)
                && (name.length() == oldFileNum.length() || !Character.isDigit(name.charAt(oldFileNum.length())));
    }

    /**
     * Returns null when the request or the parsing fails, otherwise the ids collected by
     * onPostExecute, which may be an empty list.
     */
    public List<String> execute() {
    	this.onPreExecute();
    	String exceptionStr = this.doInBackground();
    	List<String> ret = this.onPostExecute(exceptionStr);
        return ret;
    }

    protected void onPreExecute() {
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps
     * a sibling such as "downloads/abcd" from matching "downloads/abc". A canonicalisation error
     * counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null on success, with the body kept in resultStr, or else a message explaining the
     * failure; the network check runs first so no database work is done offline.
     */
    protected String doInBackground(Void... params) {
        if (!Utils.networkAvailable(context)) {
            return this.context.getResources().getString(R.string.check_network);
        }
        CmtService cmtService = new CmtService(this.context);
        
        // The local value for this root message goes to the server as lastCmtId.
        long lastCmtId = cmtService.getLastCmtId(rootMsgIdetity);
        
        Map<String, Object> datas = new HashMap<String, Object>();
        // Only the comment text is URL-encoded at this step; every other value is put in as is.
        datas.put("messageContent", URLEncoder.encode(messageContent));
        datas.put("parentMsgIdentity", parentMsgIdentity);
        datas.put("msgIdentity", rootMsgIdetity);
        datas.put("fromType", "1");
        datas.put("user", QyesApp.employeeName);
        datas.put("fromQyescode", QyesApp.qyescode);
        datas.put("attachmentInfo", attach);
        datas.put("location", location);
        datas.put("lastCmtId", lastCmtId);
        datas.put("fQyescode", fQyescode);
        datas.put("sessionId", sessionId);
        datas.put("creatorName", QyesApp.employeeName);
        // scene is sent only when non-empty; otherwise the key is left out entirely.
        if(!Utils.isEmpty(scene)){
        	datas.put("scene", scene);
        }

        try {
            HttpResponse response = ApplicationServiceInvoker.saveComment(datas,fQyescode);

            if (HttpUtil.isAvaliable(response)) {
                this.resultStr = EntityUtils.toString(response.getEntity());
                return null;
            }
        } catch (IOException e) {
            // Uses the exception text when there is one, else the localised "failed" string.
            String msg = e.getMessage() != null ? e.getMessage()
                    : context.getResources().getString(R.string.failed);
            Log.e(TAG, msg);
            return msg;
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
                return e.getMessage();
            } else {
                return context.getResources().getString(R.string.failed);
            }
        }
        // Reached when HttpUtil rejects the response, so an unusable reply still yields an error
        // message rather than null.
        return this.context.getResources().getString(R.string.failed);
    }

    /**
     * A non-null result means doInBackground failed, and null is returned. Otherwise the body must
     * have result "true". Each content.cmt entry whose mid equals msgId updates the local cmtId
     * row. Entries with any other mid are saved as new rows. The last entry drives the news
     * updates.
     */
    protected List<String> onPostExecute(String result) {
    	List<String> ret = new ArrayList<String>();
    	CmtService cmtService = new CmtService(this.context);
        if (result != null) {
            Log.e(TAG, result);
            ret = null;
        } else {
            NewsService service = new NewsService(this.context);

            try {
				JSONObject jsonObj = new JSONObject(resultStr);
				// The flag is compared as the string "true", so a JSON boolean field is read
				// through getString.
				if (jsonObj.getString("result").equals("true")) {
					jsonObj = jsonObj.getJSONObject("content");
					// 对应消息的sessionId也要相应更新
					if (jsonObj.has("sessionId")) {
						// Applied to every local message under rootMsgIdetity through
						// updateMsgByRootid.
						String sessionId = jsonObj.getString("sessionId");
						MsgService msgService = new MsgService(this.context);
						Map<String, String> updateMsgMap = new HashMap<String, String>();
						updateMsgMap.put("sessionId", sessionId);
						msgService.updateMsgByRootid(rootMsgIdetity, updateMsgMap);
					}

					String msgId = jsonObj.getString("msgId");
					JSONArray cmt = jsonObj.getJSONArray("cmt");
					for (int i = 0; i < cmt.length(); i++) {
						JSONObject json = cmt.getJSONObject(i);
						// Entries without "mid" are neither updated nor saved, but the last one
						// still feeds the news update below.
						if (json.has("mid")) {
							// The numeric mid is compared as text; for example, msgId "57" matches
							// mid 57.
							if (msgId.equals(String.valueOf(json.getInt("mid")))) {
								cmtService.getCmtById(cmtId);
								Map<String, String> cmtMap = new HashMap<String, String>();
								cmtMap.put("mid",
										String.valueOf(json.getInt("mid")));
								cmtMap.put(
										"cmtIdentity",
										String.valueOf(json
												.getString("midentity")));
								// The local cmtId, not the server mid, is what the caller gets
								// back for the sent comment.
								ret.add(cmtId);
								cmtMap.put("createTime",
										json.getString("createTime"));
								// 附件转存
								JSONArray attArray = json
										.getJSONArray("attachment");
								for (int n = 0; n < attArray.length(); n++) {
									JSONObject jobj = attArray
											.getJSONObject(n);
									String path = jobj.getString("path");
									// The text between the last "/" and the last "."; for example,
									// "a/b/12.jpg" gives "12".
									final String oldFileNum = path.substring(
											path.lastIndexOf("/") + 1,
											path.lastIndexOf("."));// 旧的fileNum

									// Downloads are kept per account, under the app dir at
									// downloads/<curAccount>.
									String downloadsPath = QyesApp
											.getAppDir()
											+ File.separator
											+ "downloads"
											+ File.separator
											+ QyesApp.curAccount;
									File downloadsFile = new File(
											downloadsPath);
									if (downloadsFile.exists()) {
										FilenameFilter filenameFilter = new FilenameFilter() {

											@Override
											public boolean accept(File dir,
													String filename) {
												return isLocalCopyOf(filename, oldFileNum);
											}
										};

										File downloadsDir = new File(
												downloadsPath);
										File[] files = downloadsDir
												.listFiles(filenameFilter);
										// Only the first file whose name starts with the old
										// fileNum followed by a non-digit is renamed. Any other
										// matches stay untouched.
										if (files.length > 0) {
											File file = files[0];// 取其中一个
											String name = jobj
													.getString("name");
										
											String newFileNum = jobj
													.getString("fileNum");// 真实的新的fileNum
											// The new name is fileNum, then "_", then the name,
											// e.g. "90" and "a.jpg" give "90_a.jpg". This keeps
											// the form that isLocalCopyOf later matches.
											final String destFilePath = downloadsPath
													+ File.separator
													+ newFileNum + "_" + name;
											File destFile = new File(
													destFilePath);
											if (isWithinDir(downloadsDir, destFile)) {
												// The rename happens only when the resolved target
												// stays inside the downloads directory, so
												// separators or ".." in the response's name or
												// fileNum cannot move the file elsewhere.
												file.renameTo(destFile);
											}
											
										}
									}

								}
								// The attachment array is stored as its raw JSON text.
								cmtMap.put("attachment",
										json.getString("attachment"));
								cmtMap.put("status", "sent");

								cmtService.updateCmt(cmtId, cmtMap);

							} else {
								// Any entry whose mid differs from msgId becomes a new local row,
								// and saveCmt's returned id is added to the result.
								Map<String, String> cmtMap = new HashMap<String, String>();
								cmtMap.put("rootMId", rootMsgIdetity);
								cmtMap.put("cpcode",
										json.getString("companycode"));
								cmtMap.put("createUser",
										json.getString("createUser"));
								cmtMap.put("mid",
										String.valueOf(json.getInt("mid")));
								cmtMap.put("summary",
										json.getString("summary"));
								cmtMap.put("location",
										json.getString("location"));
								cmtMap.put("username",
										json.getString("username"));
								cmtMap.put("createTime",
										json.getString("createTime"));
								cmtMap.put("fromType",
										json.getString("fromType"));
								cmtMap.put("attachment",
										json.getJSONArray("attachment")
												.toString());
								// article is stored only when it is present and not JSON null.
								if (json.has("article")
										&& !json.isNull("article")) {
									cmtMap.put("article",
											json.getString("article"));
								}
								// Uses the sessionId given to the constructor, not the one the
								// response may carry.
								cmtMap.put("sessionId", this.sessionId);
								if (json.has("midentity")) {
									cmtMap.put("cmtIdentity",
											String.valueOf(json
													.getString("midentity")));
								}
								String newCmtId = String.valueOf(cmtService.saveCmt(cmtMap));
								ret.add(newCmtId);
							}
						}
						// Only the last array entry updates the news tables. An empty cmt array
						// skips them and returns an empty list.
						if (i == cmt.length() - 1) {
							// 加入news更新
							Map<String, String> newsMa = new HashMap<String, String>();
							newsMa.put("updateTime",
									json.getString("createTime"));
							newsMa.put("username",
									json.getString("username"));
							// An existing news row gets reply set to "username:summary"; for
							// example, "u1" and "ok" give "u1:ok". Its unread count is reset to
							// "0".
							if (service.newsExists(rootMsgIdetity)) {
								String newReply = json.getString("username")
										+ ":" + json.getString("summary");

								newsMa.put("reply", newReply);
								newsMa.put("updateTime",
										json.getString("createTime"));
								newsMa.put("username",
										json.getString("username"));
								newsMa.put("unread", "0");
								service.updateNews(rootMsgIdetity, newsMa);
							} else {
								// With no news row, the constructor's map is filled in and saved,
								// which changes the caller's map. If that map is null, no row is
								// created.
								if (this.newsmap != null) {

									newsmap.put("updateTime",
											json.getString("createTime"));
									newsmap.put("username", json.getString("username"));
									newsmap.put("unread", "0");
									newsmap.put("reply", json.getString("username")
											+ ":" + json.getString("summary"));
									service.saveNews(newsmap);
								}
							}
							// Checked separately from the news table, so both updates run when
							// both rows exist; by now newsMa holds the same values.
							if (service.myNewsExists(rootMsgIdetity)) {
								String newReply = json.getString("username")
										+ ":" + json.getString("summary");
								newsMa.put("reply", newReply);
								newsMa.put("updateTime",
										json.getString("createTime"));
								newsMa.put("username",
										json.getString("username"));
								newsMa.put("unread", "0");
								service.updateMyNews(rootMsgIdetity, newsMa);
							}
						}
					}
				} else {
					// A result other than "true" yields null.
					cmtService.getCmtById(cmtId);
					ret = null;
				}
			} catch (JSONException e) {
				// Any missing or mistyped JSON field ends the whole update and returns null.
				// Rows already written stay written.
				Log.e(TAG, String.valueOf(e.getMessage()), e);
				// The update stops at the first bad field, and the rows already written are kept.
				ret = null;
			}
        }
		return ret;
        
    }
}
