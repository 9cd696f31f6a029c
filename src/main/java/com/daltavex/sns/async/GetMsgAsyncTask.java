package com.daltavex.sns.async;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

/**
 * Fetches a thing that is not stored on this device yet, for editing (shangtan/getMessageDetail
 * with the message). The message is stored in msg as NewsDetailAsyncTask stores it, the news row
 * is linked to it, and CreateNoteActivity fills its form and receivers from it, as it does for a
 * stored message.
 */
public class GetMsgAsyncTask extends ResultAsyncTask {

	private String rootid;
	private String fQyescode;
	private Map<String, String> msgMap;

	public GetMsgAsyncTask(CreateNoteActivity activity, String rootid, String fQyescode) {
		super(activity, true);
		this.rootid = rootid;
		this.fQyescode = fQyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.getMessageDetail(rootid, 0L, true, fQyescode, "");
	}

	@Override
	protected void onAnswer() throws Exception {
		if (!isSuccess || jsonObj.optJSONObject("content") == null || !jsonObj.getJSONObject("content").has("msg")) {
			return;
		}
		String sessionId = jsonObj.getJSONObject("content").optString("sessionId");
		NewsDetailAsyncTask.handleMSg(jsonObj.getJSONObject("content"), mActivity, fQyescode, rootid, sessionId);
		msgMap = new MsgService(mActivity).getMsgByRootMsgIdentity(rootid);
		if (msgMap != null && msgMap.size() > 0) {
			Map<String, String> newsMap = new HashMap<String, String>();
			newsMap.put("msgId", msgMap.get("id"));
			new NewsService(mActivity).updateNewsByRootId(rootid, newsMap);
		}
	}

	@Override
	protected void onResult() {
		if (msgMap == null || msgMap.size() == 0) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			return;
		}
		CreateNoteActivity activity = (CreateNoteActivity) mActivity;
		try {
			activity.msgId = msgMap.get("id");
			activity.initForm4Edit(msgMap);
			String receiverInfo = msgMap.get("receiverInfo");
			activity.receiverInfo = new JSONArray(receiverInfo);
			activity.setUpReceiverEmpty(receiverInfo);
			activity.initPeopleGrid(activity.receiverInfo);
			activity.setReceivers(activity.peopleList);
		} catch (Exception e) {
			Toast.makeText(mActivity, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
