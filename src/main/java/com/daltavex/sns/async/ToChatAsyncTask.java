/*
 * Sends the single-send request in the background, then records the conversation in the local msg
 * and news tables keyed by msgIdentity. newsId is the one value passed from onAnswer to onResult
 * and decides between opening the detail screen and a failure toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the chat with one person (map: loginId, qyescode, name). The server is asked for the
 * conversation (shangtan/saveMessage with sendType singleSend and the person as the only
 * receiver; content {msgIdentity, serverCode, msgId}); it is stored in msg and news once, as
 * TeamInfoActivity does for a group chat, and NewsDetailActivity opens on it.
 */
public class ToChatAsyncTask extends ResultAsyncTask {

	private Map<String, String> person;
	/**
	 * Set only in onAnswer; it stays null when the server refused or the msg row could not be
	 * written.
	 */
	private String newsId;

	public ToChatAsyncTask(Activity activity, Map<String, String> person) {
		super(activity, true);
		this.person = person;
	}

	@Override
	protected HttpResponse request() throws Exception {
		JSONObject receiver = new JSONObject();
		receiver.put("tLoginId", "");
		receiver.put("tQyescode", "");
		receiver.put("loginId", person.get("loginId"));
		receiver.put("qyescode", person.get("qyescode"));
		receiver.put("name", person.get("name"));
		receiver.put("type", "1");
		receiver.put("position", "");
		Map<String, Object> datas = new HashMap<String, Object>();
		// receiverInfo is sent as the text of a JSON array holding one object, e.g.
		// [{"loginId":…,"qyescode":…,"name":…,…}].
		datas.put("receiverInfo", new JSONArray().put(receiver).toString());
		// singleSend 单发, groupSend 群发, groupChat 群聊
		datas.put("sendType", "singleSend");
		datas.put("fromType", "1");
		return ApplicationServiceInvoker.requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
	}

	@Override
	protected void onAnswer() throws Exception {
		// Nothing is stored and newsId stays null, so onResult shows the failed toast.
		if (!isSuccess) {
			return;
		}
		// getJSONObject and getString throw when content or one of these fields is missing. The
		// base class catches this and shows its failed text instead of calling onResult.
		JSONObject content = jsonObj.getJSONObject("content");
		String rootid = content.getString("msgIdentity");
		String serverCode = content.getString("serverCode");
		String now = String.valueOf(System.currentTimeMillis());
		String chat = mActivity.getResources().getString(R.string.dialog);
		MsgService msgService = new MsgService(mActivity);
		String msgId;
		// rootid identifies the conversation, so opening the same chat again reuses the stored msg
		// row instead of adding a second one.
		if (msgService.notExist(rootid)) {
			Map<String, String> msgMap = new HashMap<String, String>();
			// The stored receiverInfo is the person map itself as a one-element JSON array, not
			// the request's receiver object.
			msgMap.put("receiverInfo", new JSONArray().put(new JSONObject(person)).toString());
			msgMap.put("cpcode", serverCode);
			msgMap.put("fromType", "1");
			msgMap.put("title", "");
			msgMap.put("location", "");
			msgMap.put("status", "normal");
			msgMap.put("sendStatus", "true");
			msgMap.put("createTime", now);
			msgMap.put("username", person.get("name"));
			msgMap.put("summary", "");
			msgMap.put("content", "");
			msgMap.put("createUser", person.get("loginId"));
			msgMap.put("favorite", "false");
			msgMap.put("lock", "false");
			msgMap.put("attachment", "[]");
			msgMap.put("messageId", content.optString("msgId"));
			msgMap.put("rootid", rootid);
			msgMap.put("bizType", chat);
			msgId = String.valueOf(msgService.saveMsg(msgMap));
		} else {
			// The existing row's id, so a new news row links to the same msg row.
			msgId = msgService.getMsgByRootMsgIdentity(rootid).get("id");
		}
		NewsService newsService = new NewsService(mActivity);
		if (newsService.newsExists(rootid)) {
			newsId = newsService.getNewsByRootMsgIdentity(rootid).get("id");
		} else if (!"-1".equals(msgId)) {
			Map<String, String> newsMap = new HashMap<String, String>();
			newsMap.put("sendStatus", "true");
			newsMap.put("status", "normal");
			newsMap.put("unread", "0");
			newsMap.put("reply", "");
			newsMap.put("summary", "");
			newsMap.put("createUserName", person.get("name"));
			newsMap.put("smry", chat);
			// Unlike the msg row, whose cpcode is the serverCode, the news row's cpcode is the
			// person's qyescode.
			newsMap.put("cpcode", person.get("qyescode"));
			newsMap.put("updateTime", now);
			newsMap.put("createTime", now);
			newsMap.put("createUser", person.get("loginId"));
			newsMap.put("external", "2");
			newsMap.put("lock", "false");
			newsMap.put("rootid", rootid);
			newsMap.put("msgId", msgId);
			newsMap.put("serverCode", serverCode);
			newsId = String.valueOf(newsService.saveNews(newsMap));
		}
	}

	@Override
	protected void onResult() {
		// null when nothing was stored, "-1" when saveNews returned -1; both end in the toast
		// without opening the chat.
		if (newsId == null || "-1".equals(newsId)) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(mActivity, NewsDetailActivity.class);
		intent.putExtra("newsid", newsId);
		intent.putExtra("fromBizcardShowActivity", true);
		mActivity.startActivity(intent);
	}
}
