/*
 * Runs a background Android service that works through a database sync queue of message (note)
 * tasks and comment tasks on its own thread. onCreate first resets rows left half-done by an
 * earlier run, then starts run(). run() loops over three steps: getSync claims the next queued row
 * under the shared obj lock, doTask carries it out, and postDoTask deletes the row and marks the
 * related msg, news and mynews or cmt rows as normal or failed. A message without a rootid is sent
 * as new by doSaving, and one with a rootid is sent as an update by doEditing. Both upload form
 * attachments and then message attachments, saving the rewritten JSON after each step, before
 * updateSync4SnsAction calls the server and writes its reply back into the local tables.
 */
package com.daltavex.sns.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.upload.CustomMultiPartEntity;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that the service instance itself is the body of the worker thread started
 * in onCreate.
 */
public class SyncNoteService extends Service implements Runnable {
	private static final String TAG = "SyncNoteService";
	/**
	 * Zero-length array used only as a monitor. It guards claiming queue rows, deleting them, and
	 * the hasMessage wait/notify handshake between the worker and callers of setHasMessage.
	 */
	public static final byte[] obj = new byte[0];
	/**
	 * getSync clears this flag before it waits, and setHasMessage sets it. The wait loop re-checks
	 * the flag, so a wakeup without a setHasMessage call goes back to waiting.
	 */
	static boolean hasMessage = true;
	/**
	 * Used by the postDoTask paths. run() and doNewsTask create their own local NewsService
	 * instances.
	 */
	NewsService service = null;
	MsgService msgService = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = new NewsService(this);
		msgService = new MsgService(this);
		// Runs before the worker thread starts, so leftover rows are cleaned up before any new
		// claim is made.
		maintainErrorTaskWork();
		Thread t = new Thread(this);
		t.start();
	}

	private void maintainErrorTaskWork() {
		new NewsService(this);
		new MsgService(this);
		// A row still marked handling was claimed by a worker that never finished. Deleting it
		// drops that task instead of retrying it, and the updates below then mark its target rows
		// failed.
		DBHolder.execSQL("delete from syncqueue where status='handling'");
		// A news row still "working" with no remaining message task in the queue can no longer
		// complete, so it is set to failed. The parameters bind in order: failed, working,
		// message. Tasks still waiting in the queue keep their rows at working.
		DBHolder.execSQL("update news"
				+ " set status=? where status=? and msgId not in "
				+ "(select msgId from syncqueue"
				+ " where type=?)", new String[] { "failed",
				"working", "message" });
		DBHolder.execSQL("update mynews"
				+ " set status=? where status=? and msgId not in "
				+ "(select msgId from syncqueue"
				+ " where type=?)", new String[] { "failed",
				"working", "message" });
		DBHolder.execSQL("update msg"
				+ " set status=? where status=? and id not in "
				+ "(select msgId from syncqueue"
				+ " where type=?)", new String[] { "failed",
				"working", "message" });
		// Comments use un_send instead of working and are matched on cmtId against queued comment
		// tasks.
		DBHolder.execSQL("update cmt"
				+ " set status=? where status=? and id not in "
				+ "(select cmtId from syncqueue"
				+ " where type=?)", new String[] { "failed",
				"un_send", "comment" });
	}

	/**
	 * Uploads one file, registers it as an attachment and copies it into the account's downloads
	 * folder. It returns the file's metadata, or null if any step fails. It throws only on a token
	 * reply or on an exception from the HTTP calls. With fieldFile true the map holds fileNum,
	 * cloudPath, cloudType and localPath for a form field. Otherwise it holds name, type, path,
	 * fileNum, attachSize, localPath, id and timeLong for a message attachment.
	 */
	public static Map<String, String> uploadFile(String filepath, int timeLong,
			boolean fieldFile, String fieldType, List<String> filesToDelete,
			String fQyescode) throws Exception {
		// The progress listener is empty, so no upload progress is reported anywhere.
		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {

					}
				});
		File file = new File(filepath);
		multipartContent.addPart("uploaded_file", new FileBody(file));
		filepath.substring(filepath.lastIndexOf(".") + 1);
		// The extension test ignores case. For example, "photo.JPG" gives type "1" and "notes.pdf"
		// keeps "2". This type is sent with the upload and returned in the attachment map.
		String type = "2";
		if (filepath.toLowerCase().endsWith(".jpg")
				|| filepath.toLowerCase().endsWith(".png")
				|| filepath.toLowerCase().endsWith(".gif")
				|| filepath.toLowerCase().endsWith(".jpeg")) {
			type = "1";
		}

		HttpResponse httpResponse = ApplicationFileServiceInvoker.uploadFile(
				type, multipartContent, fQyescode, filepath);

		if (!HttpUtil.isAvaliable(httpResponse)) {
			return null;
		}
		String result = EntityUtils.toString(httpResponse.getEntity());
		// A body of exactly "1" is raised as an exception, so the callers' catch blocks turn it
		// into a failed task.
		if (result.equals("1")) {
			throw new Exception("token is wrong");
		}
		// The expected reply has three comma-separated fields, for example "a,b,c", giving fileNum
		// "a" and cloudPath "b". Any other field count returns null. The full reply string is
		// passed on to saveAttachment.
		String[] ss = result.split(",");
		if (ss.length != 3) {
			return null;
		}
		String cloudFileNum = result.split(",")[0];
		String cloudPath = result.split(",")[1];
		String s1 = result.split(",")[2];
		httpResponse = ApplicationServiceInvoker.saveAttachment(result,
				"message", file.getName(), file.length(), timeLong,
				fQyescode);
		if (!HttpUtil.isAvaliable(httpResponse)) {
			return null;
		}
		result = EntityUtils.toString(httpResponse.getEntity());
		JSONObject jsonId = new JSONObject(result);
		// Processing continues only when the JSON reply has result "true". Its content field
		// becomes the attachment id.
		if ("true".equals(jsonId.getString("result"))) {
			String id = jsonId.getString("content");
			try {
				// The local copy goes to downloads/<curAccount>/<fileNum>_<name>. For example,
				// fileNum 42 and a.jpg give ".../42_a.jpg". The folder is created on first use,
				// and null is returned if it cannot be created.
				String newPath = QyesApp.getAppDir() + File.separator
						+ "downloads" + File.separator
						+ QyesApp.curAccount;
				if (!new File(newPath).exists()) {
					if (!new File(newPath).mkdirs()) {
						return null;
					}
				}
				newPath += File.separator + cloudFileNum + "_" + file.getName();
				if (FileUtil.copyFile(filepath, newPath)) {
					String attachSize = String.valueOf(file.length());
					String tempDir = QyesApp.getAppDir() + File.separator
							+ "downloads" + File.separator
							+ QyesApp.curAccount + File.separator + "temp";
					// An original stored under the account's temp folder is queued for deletion.
					// The caller deletes it only after saving the new paths. Files stored
					// elsewhere are left in place.
					if (file.getAbsolutePath().startsWith(tempDir)) {
						filesToDelete.add(file.getAbsolutePath());
					}
					Map<String, String> map = new HashMap<String, String>();
					if (fieldFile) {
						map.put("fileNum", cloudFileNum);
						map.put("cloudPath", cloudPath);
						map.put("cloudType", fieldType);
						map.put("localPath", newPath);
					} else {
						map.put("name", file.getName());
						map.put("type", type);
						map.put("path", cloudPath);
						map.put("fileNum", cloudFileNum);
						map.put("attachSize", attachSize);
						map.put("localPath", newPath);
						map.put("id", id);
						map.put("timeLong", String.valueOf(timeLong));
					}
					return map;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("shangtan_sync__svc");
		NewsService service = new NewsService(this);
		Map<String, String> map = null;
		boolean success;
		// Each pass handles one task. Catching Throwable means a crash leaves success false, so
		// the task is marked failed and the thread keeps running.
		while (true) {
			success = false;
			try {
				// The network wait happens both before claiming and before running, because the
				// claim may block for a long time.
				Utils.waitTailNetworkAvailable(this);
				map = getSync(service);
				Utils.waitTailNetworkAvailable(this);
				success = doTask(map);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// postDoTask runs even after an exception, and returns at once when map is null.
			postDoTask(success, map);
		}
	}

	/**
	 * The queue row is deleted whether the task succeeded or failed; a failed task is not
	 * requeued, only marked failed. Holding obj keeps this work from overlapping a claim in
	 * getSync.
	 */
	private void postDoTask(boolean success, Map<String, String> map) {
		if (map == null) {
			return;
		}
		synchronized (obj) {
			// 任务完成，把对应的任务从任务队列里删除
			service.delSync(map.get("id"));

			String taskType = map.get("type");
			if ("comment".equals(taskType)) {
				postDoCmtTask(success, map);
			} else {
				postDoMsgTask(success, map);
			}
		}
	}

	/**
	 * Only a failure changes the comment row here; on success this method leaves it as it is.
	 */
	private void postDoCmtTask(boolean success, Map<String, String> map) {
		String cmtid = map.get("cmtId");
		if (!success) {
			Map<String, String> cmtMap = new HashMap<String, String>();
			cmtMap.put("status", "failed");
			new CmtService(this).updateCmt(cmtid, cmtMap);
		}
	}

	private void postDoMsgTask(boolean success, Map<String, String> map) {
		try {
			String msgid = map.get("msgId");
			if (success) { // 成功完成动作，更新状态
				Map<String, String> m = new HashMap<String, String>();
				// postDoTask has already deleted this task's row, so a count below 1 means no
				// other task remains for the message. Only then are msg, news and mynews unlocked
				// and set to normal. The send broadcast below goes out either way.
				if (service.getCountOfSyncByMsgId(msgid) < 1) { // 除了自己，没有其它事务了，把状态更新成正常
					m.put("lock", "false");
					m.put("status", "normal");
					msgService.updateMsg(msgid, m);
					Log.i("time", "postDoMsgTask+++++++++"
							+ System.currentTimeMillis());
					service.updateNewsByMsgId(msgid, m);
					service.updateMyNewsByMsgId(msgid, m);
				}
				sendBroadcastToSendActivity(this, msgid);
			} else { // 失败了，更新状态
				Map<String, String> m = new HashMap<String, String>();
				m.put("status", "failed");
				msgService.updateMsg(msgid, m);
				service.updateNewsByMsgId(msgid, m);
				service.updateMyNewsByMsgId(msgid, m);
			}
			// The news list is notified whether the task succeeded or failed.
			NewsUtils.sendBroadCastToNewsListActivity(this, msgid);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Blocks until a queue row is available. The row is claimed by setting handling both in the
	 * database and in the returned map, under obj, so a second claim cannot pick the same row.
	 * When the queue is empty it waits on obj until setHasMessage notifies, then loops back to
	 * wait for the network and query again. An InterruptedException is ignored.
	 */
	private Map<String, String> getSync(NewsService service) {
		while (true) {
			Map<String, String> map;
			Utils.waitTailNetworkAvailable(this);
			synchronized (obj) {
				map = service.getSync();
				if (map != null) {
					service.updateStatusOfSync(map.get("id"),
							"handling");
					map.put("status", "handling");
					return map;
				}
				hasMessage = false;
				while (!hasMessage) {
					try {
						obj.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Comment tasks need the parent message's cpcode and sessionId, read from the msg row. Every
	 * other task type goes to doNewsTask.
	 */
	public boolean doTask(Map<String, String> map) {
		String taskType = map.get("type");
		if ("comment".equals(taskType)) {
			MsgService msgService = new MsgService(this);
			String msgId = map.get("msgId");
			String fQyescode = msgService.getMsgById(msgId)
					.get("cpcode");
			String sessionId = msgService.getMsgById(msgId).get(
					"sessionId");
			return doCmtTask(map, fQyescode, sessionId);
		}
		return doNewsTask(map);
	}

	private boolean doCmtTask(Map<String, String> map, String fQyescode,
			String sessionId) {
		String cmtId = map.get("cmtId");
		// A task without a cmtId fails, and postDoCmtTask then tries to mark that comment id
		// failed.
		if (StringUtil.isNull(cmtId)) {
			Log.e(TAG, "cmt is null");
			return false;
		}
		return CmtTaskHelper.doTask(Long.parseLong(cmtId), fQyescode, sessionId);
	}

	private boolean doNewsTask(Map<String, String> map) {
		try {
			NewsService service = new NewsService(this);
			String id = map.get("id");
			String msgId = map.get("msgId");
			String s = map.get("type");
			MsgService msgService = new MsgService(this);
			Map<String, String> msgMap = msgService.getMsgById(msgId);
			String rootid = msgMap.get("rootid");
			String type;
			// The rootid decides the mode. No rootid means the server has never issued an identity
			// for this message, so it is sent as new ("saving"); otherwise it is an update
			// ("editing"). The same type string later picks the branch that handles the reply. Any
			// exception makes the task fail.
			if (StringUtil.isNull(rootid)) {
				type = "saving";
			} else {
				type = "editing";
			}

			if (type.equals("saving")) {
				return doSaving(service, msgService, msgId, msgMap, id, type);
			} else {
				return doEditing(service, msgService, msgId, msgMap, id, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs in this order: upload form attachments, save content, delete temp files; then upload
	 * message attachments, save, delete; then build an update request keyed by rootid. If any
	 * upload fails the method returns false. Because each step is saved before the next one
	 * starts, uploads from a finished step stay recorded.
	 */
	private boolean doEditing(NewsService service, MsgService msgService,
			String msgId, Map<String, String> msgMap, String id, String type) {
		String rootid = msgMap.get("rootid");
		if (rootid == null) {
			return false;
		}
		List<String> filesToDelete = new ArrayList<String>();
		String fQyescode = msgMap.get("cpcode");
		Map<String, String> otherPar = new HashMap<String, String>();
		// 上传表单中的附件
		List attach_field_list = uploadFormAttach(service, msgId, msgService,
				msgMap.get("content"), null, filesToDelete, fQyescode,
				otherPar);
		if (attach_field_list == null) {
			return false;
		}
		msgMap.put("content", JSON.toJSON(attach_field_list).toString());
		Map<String, String> updateMsgMap = new HashMap<String, String>();
		String content = JSON.toJSON(attach_field_list).toString();
		msgMap.put("content", content);
		updateMsgMap.put("content", content);
		msgService.updateMsg(msgId, updateMsgMap, 2);
		// Temp originals are deleted only after the content pointing at the new local copies has
		// been saved.
		deleteFiles(filesToDelete);
		filesToDelete.clear();

		// 上传消息附件
		StringBuilder attachment = new StringBuilder();
		StringBuilder keepAttachment = new StringBuilder();
		List<Map<String, String>> list_attach = uploadMsgAttach(service, msgId,
				msgService, msgMap.get("attachment"), attachment,
				keepAttachment, filesToDelete, fQyescode);
		if (list_attach == null) {
			return false;
		}
		String attachmentJson = JSON.toJSON(list_attach).toString();
		msgMap.put("attachment", attachmentJson);
		Map<String, String> updateMsgMap1 = new HashMap<String, String>();
		updateMsgMap1.put("attachment", attachmentJson);
		msgService.updateMsg(msgId, updateMsgMap1, 2);
		deleteFiles(filesToDelete);
		filesToDelete.clear();

		String formId = msgMap.get("formId");
		// 给表单内容添加topicdataid
		JSONArray synJsonObj;
		// Appends {"topicdataid": formId} as the last element of the form array sent to the
		// server. For example, [f1,f2] becomes [f1,f2,{"topicdataid":"F1"}]. If the content cannot
		// be parsed, the task fails.
		try {
			synJsonObj = new JSONArray(content);
			JSONObject jobj = new JSONObject();
			jobj.put("topicdataid", formId);
			synJsonObj.put(jobj);
			content = synJsonObj.toString();
		} catch (JSONException e1) {
			return false;
		}

		// 处理地点和闹钟
		String location = msgMap.get("location");
		String alarm = msgMap.get("alarm");
		String fid = msgMap.get("fid");
		String title = msgMap.get("title");
		String status = msgMap.get("status");
		String summary = msgMap.get("summary");

		String receiverInfoStr = msgMap.get("receiverInfo");
		boolean sendJiaMi = true;

		// 构造接收人信息
		String buttonCode = null;
		// Each receiver that has a deptId also gets an id equal to it. A receiverInfo that cannot
		// be parsed leaves the array empty, but the task carries on.
		JSONArray reciverArray = new JSONArray();
		try {
			if (sendJiaMi) {
				if (otherPar.containsKey("buttonCode")) {
					buttonCode = otherPar.get("buttonCode");
				}
				JSONArray receiverInfo = new JSONArray(receiverInfoStr);
				for (int i = 0; i < receiverInfo.length(); i++) {
					JSONObject json = receiverInfo.getJSONObject(i);
					if (json.has("deptId")) {
						json.put("id", json.getString("deptId"));
					}
					reciverArray.put(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("messageContent", "");
		// tQyescode is sent only when the message's cpcode differs from the app's own code.
		// updateSync4SnsAction reuses it for the refresh done on some error codes.
		if (!QyesApp.qyescode.equals(msgMap.get("cpcode"))) {
			datas.put("tQyescode", msgMap.get("cpcode"));
		}

		datas.put("sendType", "update");
		datas.put("msgIdentity", rootid);
		datas.put("location", location);
		datas.put("alarm", alarm);
		datas.put("fromQyescode", QyesApp.qyescode);
		datas.put("messageType", "2");
		if (sendJiaMi && buttonCode != null) {
			datas.put("buttonCode", buttonCode);
		}
		// An update includes receivers only when the message's sendStatus is "true".
		if (sendJiaMi
				&& msgMap.containsKey("sendStatus")
				&& msgMap.get("sendStatus") != null
				&& "true".equals(msgMap.get("sendStatus"))) {
			datas.put("receiverInfo", reciverArray.toString());
		}
		// A missing timestamp is sent as "0".
		datas.put(
				"modifyTimestamp",
				msgMap.get("modifyTimestamp") == null ? "0" : msgMap
						.get("modifyTimestamp"));
		datas.put(
				"formModifyTime",
				msgMap.get("formModifyTime") == null ? "0" : msgMap
						.get("formModifyTime"));
		datas.put("user", QyesApp.employeeName);

		datas.put("formTypeId", fid);
		datas.put("fromType", "1");
		datas.put("formContent", content);
		datas.put("title", title);
		// The builders hold ids that each start with a comma. substring(1) drops the first one, so
		// ",7,9" becomes "7,9". An edit sends kept and new attachments separately.
		datas.put("keepAttachmentInfo",
				keepAttachment.length() > 0 ? keepAttachment.toString()
						.substring(1) : "");
		datas.put("attachmentInfo", attachment.length() > 0 ? attachment
				.toString().substring(1) : "");
		// 增加场景标志
		datas.put("scene", msgMap.get("scene"));

		Utils.waitTailNetworkAvailable(this);
		boolean flag = updateSync4SnsAction(service, "saveMessage", datas, id,
				msgId, type, reciverArray.toString(), rootid, summary);
		return flag;
	}

	/**
	 * Deletes each file and then tries its parent folder. Deleting a folder that still has files
	 * in it fails, so the folder is removed only once it is empty. The results of the deletions
	 * are not checked.
	 */
	public static void deleteFiles(List<String> filesToDelete) {
		for (String fullPath : filesToDelete) {
			File file = new File(fullPath);
			try {
				file.delete();
				file.getParentFile().delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same upload sequence as doEditing, but fills dataMap with the flattened field
	 * values, which become formContent. It also merges the button fields from otherPar into the
	 * request. sendType is "new" and no rootid is passed, so the reply is handled by the saving
	 * branch.
	 */
	private boolean doSaving(NewsService service, MsgService msgService,
			String msgId, Map<String, String> msgMap, String id, String type) {
		StringBuilder attachment = new StringBuilder();
		StringBuilder keepAttachment = new StringBuilder();
		// LinkedHashMap keeps the form fields in order in the formContent array.
		Map<String, String> dataMap = new LinkedHashMap<String, String>();
		List<String> filesToDelete = new ArrayList<String>();
		String fQyescode = msgMap.get("cpcode");
		Map<String, String> otherPar = new HashMap<String, String>();
		// 上传表单中的附件
		List attach_field_list = uploadFormAttach(service, msgId, msgService,
				msgMap.get("content"), dataMap, filesToDelete, fQyescode,
				otherPar);
		if (attach_field_list == null) {
			return false;
		}
		// 处理表单数据
		String sendMessageParams;
		JSONArray synJsonObj = new JSONArray();
		try {
			Set<Entry<String, String>> entry = dataMap.entrySet();
			Iterator<Entry<String, String>> it = entry.iterator();
			JSONObject json;
			while (it.hasNext()) {
				json = new JSONObject();
				Entry<String, String> en = it.next();
				String sss = en.getValue();
				// Values are stored as "show@@@value". "Red@@@r" gives showValue "Red" and value
				// "r". "Red@@@" splits to one element because split drops trailing empty strings,
				// so both become "Red". "@@@" splits to none, so both become "". A value without
				// "@@@" gets only its id.
				if (sss.contains("@@@")) {
					String[] str = sss.split("@@@");
					if (str.length > 1) {
						String showValue = str[0];
						String value = str[1];
						json.put("showValue", showValue);
						json.put("value", value);
					} else if (str.length == 1) {
						String showValue = str[0];
						json.put("showValue", showValue);
						json.put("value", showValue);
					} else {
						json.put("value", "");
						json.put("showValue", "");
					}
				}
				json.put("id", en.getKey());
				synJsonObj.put(json);
			}
			sendMessageParams = synJsonObj.toString();
		} catch (JSONException e1) {
			return false;
		}

		Map<String, String> updateMsgMap = new HashMap<String, String>();
		String content = JSON.toJSON(attach_field_list).toString();
		msgMap.put("content", content);
		updateMsgMap.put("content", content);
		msgService.updateMsg(msgId, updateMsgMap, 2);
		deleteFiles(filesToDelete);
		filesToDelete.clear();

		// 上传消息附件
		List<Map<String, String>> list_attach = uploadMsgAttach(service, msgId,
				msgService, msgMap.get("attachment"), attachment,
				keepAttachment, filesToDelete, fQyescode);
		if (list_attach == null) {
			return false;
		}
		String attachmentJson = JSON.toJSON(list_attach).toString();
		msgMap.put("attachment", attachmentJson);
		Map<String, String> updateMsgMap1 = new HashMap<String, String>();
		updateMsgMap1.put("attachment", attachmentJson);
		msgService.updateMsg(msgId, updateMsgMap1, 2);
		deleteFiles(filesToDelete);
		filesToDelete.clear();

		String location = msgMap.get("location");
		String alarm = msgMap.get("alarm");
		String fid = msgMap.get("fid");
		String title = msgMap.get("title");
		String summary = msgMap.get("summary");

		// 构造接收人信息
		JSONArray reciverArray = new JSONArray();
		try {
			String receiverInfoStr = msgMap.get("receiverInfo");
			JSONArray receiverInfo = new JSONArray(receiverInfoStr);
			for (int i = 0; i < receiverInfo.length(); i++) {
				JSONObject json = receiverInfo.getJSONObject(i);
				if (json.has("deptId")) {
					json.put("id", json.getString("deptId"));
				}
				reciverArray.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("messageContent", "");
		datas.put("sendType", "new");
		// Same tQyescode rule as in doEditing.
		if (!QyesApp.qyescode.equals(msgMap.get("cpcode"))) {
			datas.put("tQyescode", msgMap.get("cpcode"));
		}
		datas.put("location", location);
		datas.put("alarm", alarm);
		datas.put("fromQyescode", QyesApp.qyescode);
		datas.put("messageType", "2");
		datas.put("user", QyesApp.employeeName);

		datas.put("formTypeId", fid);
		JSONObject jobj = new JSONObject();
		datas.put("receiverInfo", reciverArray.toString());
		datas.put("fromType", "1");
		datas.put("formContent", sendMessageParams);

		datas.put("title", title);
		datas.put(
				"modifyTimestamp",
				msgMap.get("modifyTimestamp") == null ? "0" : msgMap
						.get("modifyTimestamp"));
		datas.put(
				"formModifyTime",
				msgMap.get("formModifyTime") == null ? "0" : msgMap
						.get("formModifyTime"));
		// New ids come before kept ids, and the first comma is removed, so ",1,2" plus ",3"
		// becomes "1,2,3".
		String str = attachment.toString() + keepAttachment.toString();
		if (str.length() > 0) {
			str = str.substring(1);
		}
		datas.put("attachmentInfo", str);
		datas.put("scene", msgMap.get("scene"));
		// The otherPar keys (buttonCode, key, optype, display, normalBillHasButton, principalInfo)
		// go at the top level of a new message; an edit uses only buttonCode.
		if (otherPar.size() > 0) {
			datas.putAll(otherPar);
		}
		Utils.waitTailNetworkAvailable(this);
		boolean flag = updateSync4SnsAction(service, "saveMessage", datas, id,
				msgId, type, reciverArray.toString(), null, summary);
		return flag;
	}

	private HashMap getSendUserAndReceivers(Map<String, String> msgMap) {
		String r = "", u = "";
		String sendStatus = msgMap.get("sendStatus");
		if (sendStatus == null || sendStatus.equals("")) {
			Log.e(TAG, "sendstatus should not be null");
			if (r != null && !"".equals(r)) {
				sendStatus = "true";
			} else {
				sendStatus = "false";
			}
		}
		if (sendStatus.equals("true")) {
			r = msgMap.get("receivers");
			if (r != null && !"".equals(r)) {
				u = msgMap.get("sendUsers");
				String[] ss = r.split(",");
				StringBuilder sb = new StringBuilder();
				for (String s : ss) {
					if (s.contains("-")) {
						s = s.substring(0, s.indexOf("-"));
					}
					if (s.contains("<>")) {
						s = s.replace("<>", "");
					}
					sb.append("," + s);
				}
				if (sb.length() > 1) {
					r = sb.substring(1);
				}
			}
		}
		HashMap map = new HashMap<String, String>();
		map.put("r", r);
		map.put("u", u);
		return map;
	}

	/**
	 * Parses the attachment list and handles entries marked un_upload. An existing file is
	 * uploaded and its entry is replaced by the server metadata plus _local_uuid, with the new id
	 * added to attachment. A missing file or a malformed path removes the entry. Entries with
	 * companyCode go to keepAttachment and all others to attachment. A failed upload returns null.
	 * Each i-- after a removal revisits the element that shifted into that index.
	 */
	private List<Map<String, String>> uploadMsgAttach(NewsService service,
			String msgId, MsgService msgService, String attachmentStr,
			StringBuilder attachment, StringBuilder keepAttachment,
			List<String> filesToDelete, String fQyescode) {
		List<Map<String, String>> list_attach = JSON.parseObject(attachmentStr,
				new TypeReference<List<Map<String, String>>>() {
				});
		for (int i = 0; i < list_attach.size(); i++) {
			Map<String, String> m = list_attach.get(i);
			if (m.containsKey("un_upload")) {
				// 上传文件
				String extendedPath = m.get("path");
				int timeLong = -1;
				if (m.containsKey("timeLong")) {
					timeLong = Integer.parseInt(m.get("timeLong"));
				}
				String[] patharr = extendedPath.split(",");
				if (patharr.length != 2) {
					list_attach.remove(m);
					i--;
					continue;
				}
				String fileLocalID = patharr[0];
				String path = patharr[1];
				try {
					File f = new File(path);
					if (f.exists()) {
						Map<String, String> resultMap = uploadFile(path,
								timeLong, false, null, filesToDelete, fQyescode);
						if (resultMap == null) {
							return null;
						}
						resultMap.put("_local_uuid", fileLocalID);
						m.clear();
						m.putAll(resultMap);
						attachment.append("," + m.get("id"));
					} else {
						list_attach.remove(m);
						i--;
					}
				} catch (Exception e) {
					return null;
				}
			} else if (m.containsKey("companyCode")) {
				keepAttachment.append("," + m.get("id"));
			} else {
				attachment.append("," + m.get("id"));
			}
		}
		return list_attach;
	}

	/**
	 * Walks the form field list. Button fields are copied into otherPar and then removed from the
	 * list. Attachment and Images fields upload each pending item and rewrite the field's value. A
	 * Record field uploads its single file. Other components only add an entry to dataMap. A
	 * failed upload or a JSON error returns null.
	 */
	private List uploadFormAttach(NewsService service, String msgId,
			MsgService msgService, String content,
			Map<String, String> dataMap, List<String> filesToDelete,
			String fQyescode, Map<String, String> otherPar) {
		List attach_field_list = JSON.parseObject(content,
				new TypeReference<List>() {
				});
		for (int i = 0; i < attach_field_list.size(); i++) {
			Map attach_map = (Map) attach_field_list.get(i);
			Log.e(">>>>>>>|||||||", attach_map.toString());
			// The button code is stored under both buttonCode and key.
			if (otherPar != null && attach_map.containsKey("buttonCode")) {
				otherPar.put("buttonCode", attach_map.get("buttonCode")
						.toString());
				otherPar.put("key", attach_map.get("buttonCode").toString());
				otherPar.put("optype",
						attach_map.containsKey("optype") ? attach_map.get(
								"optype").toString() : "");
				otherPar.put("display",
						attach_map.containsKey("display") ? attach_map.get(
								"display").toString() : "");
				otherPar.put("normalBillHasButton", "1");
			}
			// For a field with dealType "1", principalInfo is built from the field's value (as
			// id), showValue (as value) and options (as serviceUri), each defaulting to "".
			if (otherPar != null && attach_map.containsKey("dealType")
					&& attach_map.get("dealType").toString().equals("1")) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("id",
							attach_map.containsKey("value") ? attach_map
									.get("value") : "");
					obj.put("value",
							attach_map.containsKey("showValue") ? attach_map
									.get("showValue") : "");
					obj.put("serviceUri",
							attach_map.containsKey("options") ? attach_map
									.get("options") : "");
					otherPar.put("principalInfo", obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The button field is removed from the returned list, which becomes the saved content,
			// but it is still processed below; i-- makes up for the removal.
			if (attach_map.containsKey("buttonCode")) {
				attach_field_list.remove(i);
				i--;
			}
			String component = (String) attach_map.get("component");
			if(component == null)
			{
				continue;
			}
			if (component.equals("Attachment")
					|| component.equals("Images")) {
				// 上传附件和图片
				String str = attach_map.get("value").toString();
				if (Utils.isEmpty(str)) {
					continue;
				}
				List<Map> list2 = JSON.parseArray(str, Map.class);
				JSONArray valueJsonArray = new JSONArray();
				for (int j = 0; j < list2.size(); j++) {
					Map<String, String> m = list2.get(j);
					if (m.containsKey("un_upload")) {
						String[] patharr = m.get("path").split(",");
						if (patharr.length != 2) {
							list2.remove(m);
							j--;
							continue;
						}
						String fileLocalID = patharr[0];
						String path = patharr[1];
						String type_attach = m.get("type");
						try {
							File f = new File(path);
							if (f.exists()) {
								Map<String, String> resultMap = uploadFile(
										path, -1, true, type_attach,
										filesToDelete, fQyescode);
								if (resultMap == null) {
									return null;
								}
								resultMap.put("_local_uuid", fileLocalID);
								m.clear();
								m.putAll(resultMap);

								if (dataMap != null) {
									JSONObject json = new JSONObject();
									Iterator<Entry<String, String>> it = resultMap
											.entrySet().iterator();
									while (it.hasNext()) {
										Entry<String, String> en = it.next();
										json.put(en.getKey(), en.getValue());
									}
									valueJsonArray.put(json);
								}

							} else {
								list2.remove(m);
								j--;
							}

						} catch (Exception e) {
							return null;
						}
					} else {
						if (dataMap != null) {
							try {
								JSONObject json = new JSONObject();
								for (Iterator<Entry<String, String>> it = m
										.entrySet().iterator(); it.hasNext();) {
									Entry<String, String> en = it.next();
									json.put(en.getKey(), en.getValue());
								}
								valueJsonArray.put(json);
							} catch (JSONException e) {
								return null;
							}

						}
					}
				}

				// The dataMap value is the JSON array followed by "@@@", so doSaving's split sets
				// both showValue and value to the array.
				if (dataMap != null) {
					dataMap.put(attach_map.get("id").toString(),
							valueJsonArray.toString() + "@@@");
				}
				// The field value is rewritten with the uploaded metadata, so the saved content
				// points at the server files and the local copies.
				attach_map.put("value", JSON.toJSONString(list2));
			} else if (component.equals("Record")) {
				// 上传录音
				String str;
				// showValue is read before value for a recording.
				if (attach_map.containsKey("showValue")) {
					str = attach_map.get("showValue").toString();
				} else {
					str = attach_map.get("value").toString();
				}
				if (Utils.isEmpty(str)) {
					continue;
				}
				Map<String, String> m = JSON.parseObject(str, Map.class);
				if (m.containsKey("un_upload")) {
					String[] patharr = m.get("path").split(",");
					if (patharr.length != 2) {
						// A malformed path leaves the recording field as an empty object instead
						// of failing the task.
						attach_map.put("value", "{}");
						continue;
					}
					String fileLocalID = patharr[0];
					String path = patharr[1];
					String type_attach = m.get("type").toString();
					try {
						File f = new File(path);
						if (f.exists()) {
							Map<String, String> resultMap = uploadFile(path,
									-1, true, type_attach, filesToDelete,
									fQyescode);
							if (resultMap == null) {
								return null;
							}
							resultMap.put("_local_uuid", fileLocalID);
							// value is replaced before selectedKey is read below, so selectedKey
							// ends up being this uploaded JSON.
							attach_map.put("value",
									JSON.toJSONString(resultMap));

							if (dataMap != null) {
								JSONObject json = new JSONObject();
								Iterator<Entry<String, String>> it = resultMap
										.entrySet().iterator();
								while (it.hasNext()) {
									Entry<String, String> en = it.next();
									json.put(en.getKey(), en.getValue());
								}

								String selectedKey;
								if (attach_map.containsKey("value")) {
									selectedKey = attach_map.get("value")
											.toString();
								} else {
									selectedKey = "";
								}
								dataMap.put(attach_map.get("id").toString(),
										json.toString() + "@@@" + selectedKey);
							}
						} else {
							// If the recording file is gone, the whole field is removed from the
							// list.
							attach_field_list.remove(attach_map);
							i--;
						}
					} catch (Exception e) {
						return null;
					}
				} else {
					if (dataMap != null) {
						try {
							JSONObject json = new JSONObject();
							for (Iterator<Entry<String, String>> it = m
									.entrySet().iterator(); it.hasNext();) {
								Entry<String, String> en = it.next();
								json.put(en.getKey(), en.getValue());
							}

							String selectedKey;
							if (attach_map.containsKey("value")) {
								selectedKey = attach_map.get("value")
										.toString();
							} else {
								selectedKey = "";
							}

							dataMap.put(attach_map.get("id").toString(),
									json.toString() + "@@@" + selectedKey);
						} catch (JSONException e) {
							return null;
						}
					}
				}
			} else {
				// Other components are stored as "showValue@@@value", where value defaults to "".
				// The field must have id and showValue.
				if (dataMap != null) {
					String s = attach_map.containsKey("value") ? attach_map
							.get("value").toString() : "";
					dataMap.put(attach_map.get("id").toString(), attach_map
							.get("showValue").toString() + "@@@" + s);
				}
			}
		}
		return attach_field_list;
	}

	/**
	 * Sends datas to the server with requestSnsWithRetry, using fromQyescode. When the server
	 * answers result false, it broadcasts an error text and returns false, except for the refresh
	 * codes handled below. When it answers true, it writes the returned data into the local tables
	 * according to type and returns true. A transport error or a malformed reply returns false.
	 */
	private boolean updateSync4SnsAction(NewsService service, String action,
			Map<String, Object> datas, String id, String msgId, String type,
			String receivers, String rootid, String summary) {
		HttpResponse httpResponse;
		try {
			Utils.waitTailNetworkAvailable(this);
			// CreateNoteActivity's static tag values are read at send time, not when the task was
			// queued.
			datas.put("tag", CreateNoteActivity.ttJsonAry.toString());
			if (CreateNoteActivity.squareTagstr != null) {
				datas.put("squareTag", CreateNoteActivity.squareTagstr);
			}
			httpResponse = ApplicationServiceInvoker.requestSnsWithRetry(
					action, datas, datas.get("fromQyescode").toString());
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}

		if (HttpUtil.isAvaliable(httpResponse)) {
			String exInfo = "";
			JSONObject jsonObj;
			try {
				String str = EntityUtils.toString(httpResponse.getEntity());
				exInfo = str;
				jsonObj = new JSONObject(str);
				String result = jsonObj.getString("result");

				// Codes without a fixed text here are looked up with ErrorCode.getErrorDetails.
				// The text is broadcast with the msgstatus action.
				if ("false".equals(result)) {
					try {
						Intent intent_ = new Intent();
						intent_.setAction("com.daltavex.sns.msgstatus.receiver");
						String msg = jsonObj.getString("msg");
						if (msg.equals("201.101")) {
							intent_.putExtra("text", "事情类型所属组织已解散");
							sendBroadcast(intent_);
						} else if (msg.equals("201.102")) {
							intent_.putExtra("text", "你已经不是事情类型所属组织的成员");
							sendBroadcast(intent_);
						} else if (msg.equals("22.104")) {
							intent_.putExtra("text", "结束时间要晚于开始时间");
							sendBroadcast(intent_);
						} else if (msg.equals("61.105") || msg.equals("51.105")) {
							String fQyescode;
							if (datas.containsKey("tQyescode")) {
								fQyescode = datas.get("tQyescode").toString();
							} else {
								fQyescode = QyesApp.qyescode;
							}
							boolean flag = NewsDetailAsyncTask.updateMsg(rootid,
									this, fQyescode, rootid);
							if (flag) {
								Message message = new Message();
								message.arg1 = -300;
								message.obj = rootid + "," + summary;
								QYESApplication.getGlobalHandler().sendMessage(
										message);
								return true;
							}
							return false;
						} else {
							intent_.putExtra("text", ErrorCode.getErrorDetails(msg));
							sendBroadcast(intent_);
						}
					} catch (JSONException e) {
					}
					return false;
				} else if ("true".equals(result)) {
					// 写入表单数据到service
					try {
						JSONObject content = jsonObj.getJSONObject("content");
						// The server's msgIdentity becomes the rootid, so the next sync of this
						// message runs as an edit. videoMeetingId, postStatus, the form id and the
						// parsed content go into the msg row.
						if (type.equals("saving")) {
							Map<String, String> m = new HashMap<String, String>();
							Map<String, String> m2 = new HashMap<String, String>();
							String rootid2 = content.getString("msgIdentity");
							String messageId = content.getString("msgId");
							String meetingId = content
									.getString("videoMeetingId");
							String postStatus = content
									.getString("postStatus");
							m.put("rootid", rootid2);
							m2.put("rootid", rootid2);
							m2.put("meetingId", meetingId);
							m2.put("postStatus", postStatus);
							// external stays "4" if the news row already had it; otherwise it is
							// set to "1". This is set only when there are receivers.
							if (!receivers.equals("") && !receivers.equals("[]")
									&& msgId != null) {
								Map<String, String> newsMap = service
										.getNewsByMsgId(msgId);
								String external = newsMap.get("external");
								if (external != null && "4".equals(external)) {
									m.put("external", "4");
								} else {
									m.put("external", "1");
								}
							}
							m2.put("info", "normal");
							m2.put("messageId", messageId);
							JSONObject mobileContentJobj;
							String formId;
							// mobileContent is read as an object, or as a string holding JSON if
							// that fails.
							try {
								mobileContentJobj = content
										.getJSONObject("mobileContent");
							} catch (Exception e) {
								mobileContentJobj = new JSONObject(
										content.getString("mobileContent"));
							}
							formId = mobileContentJobj.getString("topicdataid");
							String content2 = WidgetUtil
									.getContentFromMobileContent(mobileContentJobj);
							m2.put("content", content2);
							m2.put("formId", formId);
							if (mobileContentJobj.has("thingTag")) {
								m2.put("thingTag",
										mobileContentJobj.getString("thingTag"));
							}
							MsgService msgService = new MsgService(this);
							String fileids = "";
							JSONArray fileArray = content
									.getJSONArray("messageFiles");
							JSONArray array1 = new JSONArray(
									msgService.getMsgById(msgId).get(
											"attachment"));
							JSONArray array = new JSONArray();
							StringBuilder sb = new StringBuilder();
							// For each server file, its id is added to fileids and it is matched
							// to a local attachment by the joined name, path, type, timeLong and
							// attachSize, for example "a.jpg"+"/p"+"1"+"-1"+"20". The matching
							// local copy is renamed to <server fileNum>_<name> and that path is
							// stored. A file with no match gets no localPath.
							for (int n = 0; n < fileArray.length(); n++) {
								JSONObject jobj = fileArray.getJSONObject(n);
								sb.append("," + jobj.getString("id"));
								jobj.remove("fileManagerUrl");

								String s1 = jobj.getString("name")
										+ jobj.getString("path")
										+ jobj.getString("type")
										+ jobj.getString("timeLong")
										+ jobj.getString("attachSize");

								for (int j = 0; j < array1.length(); j++) {
									JSONObject jobj2 = array1.getJSONObject(j);
									String s2 = jobj2.getString("name")
											+ jobj2.getString("path")
											+ jobj2.getString("type")
											+ jobj2.getString("timeLong")
											+ jobj2.getString("attachSize");
									if (s1.equals(s2)
											&& jobj2.has("localPath")) {
										String localPath = jobj2
												.getString("localPath");
										File f = new File(localPath);
										if (f.exists()) {
											File destFile = new File(
													f.getParentFile(),
													jobj.getString("fileNum")
															+ "_"
															+ jobj2.getString("name"));
											if (f.renameTo(destFile)) {
												jobj.put(
														"localPath",
														destFile.getAbsolutePath());
											}
										}
										// The search stops at the first match, even if the rename
										// failed.
										break;
									}
								}
								array.put(jobj);
							}
							if (sb.length() > 1) {
								fileids = sb.substring(1);
							}
							m2.put("fileids", fileids);
							m2.put("attachment", array.toString());
							String modify_time = "0", form_modify_time = "0";
							if (content.has("modifyTimestamp")) {
								modify_time = content
										.getString("modifyTimestamp");
							}
							if (mobileContentJobj.has("formModifyTime")) {
								form_modify_time = mobileContentJobj
										.getString("formModifyTime");
							}
							m2.put("modifyTimestamp", modify_time);
							m2.put("formModifyTime", form_modify_time);
							Log.i("time",
									"updatesync4snsaction+++++++++"
											+ System.currentTimeMillis());
							service.updateNewsByMsgId(msgId, m);
							service.updateMyNewsByMsgId(msgId, m);
							msgService.updateMsg(msgId, m2, 2);

							NewsUtils
									.sendBroadCastToNewsListActivity(this, msgId);
							// 更新闹钟
							if (!receivers.equals("")) {
								sendBroadcastToSendActivity(this, msgId);
								Log.e("ffff", "发送消息成功");
							} else {
								Log.e("ffff", "保存消息成功");
							}
							Map<String, String> map = msgService
									.getMsgById(msgId);
							String receiverInfo = map.get("receiverInfo");
							String alarm = map.get("alarm");
							// Alarms are set only when receiverInfo is a non-empty JSON array and
							// the reply has alarmContent. Each alarm gets that content and is
							// registered under the new rootid.
							if (!(receiverInfo == null
									|| "".equals(receiverInfo.trim()) || "null"
										.equals(receiverInfo))
									&& new JSONArray(receiverInfo).length() > 0
									&& content.has("alarmContent")) {
								JSONArray alarmArray = new JSONArray(alarm);
								for (int i = 0; i < alarmArray.length(); i++) {
									JSONObject json = alarmArray.getJSONObject(i);
									json.put("content",
											content.getString("alarmContent"));
								}
								TimeUtils.setAlarms(alarmArray.toString(),
										rootid2, QyesApp.employeeName, this);
							}
						}

						if (type.equals("editing")) {
							// The queue row is deleted here already; postDoTask deletes it again
							// after this method returns.
							service.delSync(id);
							Map<String, String> m = new HashMap<String, String>();
							Map<String, String> m2 = new HashMap<String, String>();
							if (!receivers.equals(""))
								m.put("external", "1");
							String fileids = "";
							MsgService msgService = new MsgService(this);
							JSONArray fileArray = content
									.getJSONArray("messageFiles");
							JSONArray array1;
							// Both the existing news row and the local attachment list are looked
							// up by root identity when a rootid is known, and by msgId otherwise.
							if (rootid != null) {
								Map<String, String> newsMap = service
										.getNewsByRootMsgIdentity(rootid);
								String external = newsMap.get("external");
								if (external != null && "4".equals(external)) {
									m.put("external", "4");
								} else {
									m.put("external", "1");
								}
								array1 = new JSONArray(
										msgService
												.getMsgByRootMsgIdentity(rootid)
												.get("attachment"));

							} else {
								Map<String, String> newsMap = service
										.getNewsByMsgId(msgId);
								String external = newsMap.get("external");
								if (external != null && "4".equals(external)) {
									m.put("external", "4");
								} else {
									m.put("external", "1");
								}
								array1 = new JSONArray(msgService.getMsgById(
										msgId).get("attachment"));
							}

							if (!m.isEmpty()) {
								service.updateNewsByRootId(rootid, m);
								service.updateMyNewsByRootId(rootid, m);
							}

							JSONArray array = new JSONArray();
							StringBuilder sb = new StringBuilder();
							for (int n = 0; n < fileArray.length(); n++) {
								JSONObject jobj = fileArray.getJSONObject(n);
								sb.append("," + jobj.getString("id"));
								jobj.remove("fileManagerUrl");
								String s1 = jobj.getString("name")
										+ jobj.getString("path")
										+ jobj.getString("type")
										+ jobj.getString("timeLong")
										+ jobj.getString("attachSize");
								for (int j = 0; j < array1.length(); j++) {
									JSONObject jobj2 = array1.getJSONObject(j);
									// Local entries are checked for all five fields first, because
									// entries still marked un_upload may not have them. An edit
									// copies the local path across without renaming the file.
									if (jobj2.has("name")
											&& jobj2.has("path")
											&& jobj2.has("type")
											&& jobj2.has("timeLong")
											&& jobj2.has("attachSize")) {
										String s2 = jobj2.getString("name")
												+ jobj2.getString("path")
												+ jobj2.getString("type")
												+ jobj2.getString("timeLong")
												+ jobj2.getString("attachSize");
										if (s1.equals(s2)
												&& jobj2.has("localPath")) {
											jobj.put("localPath",
													jobj2.getString("localPath"));
											break;
										}
									}
								}
								array.put(jobj);
							}
							// 加上未上传的附件
							for (int j = 0; j < array1.length(); j++) {
								JSONObject jobj2 = array1.getJSONObject(j);
								if (jobj2.has("un_upload")
										&& jobj2.has("path")) {
									array.put(jobj2);
								}
							}
							if (sb.length() > 1) {
								fileids = sb.substring(1);
							}
							m2.put("fileids", fileids);
							m2.put("attachment", array.toString());
							String modify_time = "0", form_modify_time = "0";
							if (content.has("modifyTimestamp")) {
								modify_time = content
										.getString("modifyTimestamp");
							}
							JSONObject mobileContentJobj;
							try {
								mobileContentJobj = content
										.getJSONObject("mobileContent");
							} catch (Exception e) {
								mobileContentJobj = new JSONObject(
										content.getString("mobileContent"));
							}
							if (mobileContentJobj.has("formModifyTime")) {
								form_modify_time = mobileContentJobj
										.getString("formModifyTime");
							}
							m2.put("modifyTimestamp", modify_time);
							m2.put("formModifyTime", form_modify_time);
							// The update is applied to every msg row with this rootid, not just to
							// msgId.
							msgService.updateMsgByRootid(rootid, m2, 2);

							NewsUtils
									.sendBroadCastToNewsListActivity(this, msgId);
							// 更新闹钟
							if (!receivers.equals("")) {
								sendBroadcastToSendActivity(this, msgId);
								Log.e("ffff", "发送消息成功");
							} else {
								Log.e("ffff", "编辑消息成功");
							}

							Map<String, String> msgMap = msgService
									.getMsgByRootMsgIdentity(rootid);

							String receiverInfo = msgMap.get("receiverInfo");
							String alarm = msgMap.get("alarm");
							if (!(receiverInfo == null
									|| "".equals(receiverInfo.trim()) || "null"
										.equals(receiverInfo))
									&& new JSONArray(receiverInfo).length() > 0
									&& content.has("alarmContent")) {
								JSONArray alarmArray = new JSONArray(alarm);
								for (int i = 0; i < alarmArray.length(); i++) {
									JSONObject json = alarmArray.getJSONObject(i);
									json.put("content",
											content.getString("alarmContent"));
								}
								TimeUtils.setAlarms(alarmArray.toString(),
										rootid, QyesApp.employeeName, this);
							}
						}

						return true;
					} catch (JSONException e) {
						// A malformed success reply falls through to return false. In debug builds
						// the error is also broadcast and saved to a file along with the raw
						// reply.
						Log.e(TAG, e.getMessage());
						if (QyesApp.debug) {
							Intent intent_ = new Intent();
							intent_.setAction("com.daltavex.sns.msgstatus.receiver");
							intent_.putExtra(
									"text",
									type + "--"
											+ "服务端返回数据异常："
											+ e.getMessage());
							sendBroadcast(intent_);
							ExceptionHandler.saveExceptionInfo2File(
									e.getMessage(), "Server", exInfo, "");
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return false;
	}

	private String getNewsIdFromMsgId(NewsService service, String msgId) {
		return null;
	}

	/**
	 * Wakes the worker after new work has been queued. Call it after the queue row is inserted so
	 * that getSync's next query finds it.
	 */
	public static void setHasMessage() {
		synchronized (obj) {
			hasMessage = true;
			obj.notifyAll();
		}
	}

	/**
	 * The MsgSentReceiver broadcast carries the news id, so it is sent only when a news row exists
	 * for the message.
	 */
	private void sendBroadcastToSendActivity(Context context, String msgid) {
		NewsService service = new NewsService(context);
		Map<String, String> newsMap = service.getNewsByMsgId(msgid);
		if (newsMap != null) {
			Intent data = new Intent();
			data.putExtra("msgHasSent", true);
			data.putExtra("msgId", msgid);
			data.putExtra("newsid", newsMap.get("id"));
			data.setAction("com.daltavex.sns.receiver.MsgSentReceiver");
			context.sendBroadcast(data);
		}
	}
}
