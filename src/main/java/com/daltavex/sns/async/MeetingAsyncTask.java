/*
 * Opens a video meeting through the ResultAsyncTask steps. request posts a comment built from the
 * detail screen's serverCode and sessionId and the signed-in user's QyesApp values; onAnswer picks
 * the meeting id out of the answer; onResult records it on the activity and joins it. Without an
 * id the user sees a failure toast instead.
 */
package com.daltavex.sns.async;

import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Starts a video meeting in a thing: a comment is saved with act=startVideoMeeting
 * (shangtan/saveComment), the server answers with the new meeting's content.videoMeetingId, and
 * the user starts that meeting (NewsDetailActivity.goMeeting).
 */
public class MeetingAsyncTask extends ResultAsyncTask {

	private String parentMsgIdentity;
	private String rootMsgIdentity;
	private String meetingId;

	public MeetingAsyncTask(NewsDetailActivity activity, String parentMsgIdentity, String rootMsgIdentity) {
		super(activity, true);
		this.parentMsgIdentity = parentMsgIdentity;
		this.rootMsgIdentity = rootMsgIdentity;
	}

	@Override
	protected HttpResponse request() throws Exception {
		NewsDetailActivity activity = (NewsDetailActivity) mActivity;
		Map<String, Object> datas = new HashMap<String, Object>();
		// The comment text is empty, and the root message identity is sent under the key
		// msgIdentity.
		datas.put("messageContent", "");
		datas.put("parentMsgIdentity", parentMsgIdentity);
		datas.put("msgIdentity", rootMsgIdentity);
		datas.put("fromType", "1");
		datas.put("user", QyesApp.employeeName);
		datas.put("fromQyescode", QyesApp.qyescode);
		// serverCode goes into the body as fQyescode and is also the invoker's second argument.
		datas.put("fQyescode", activity.serverCode);
		datas.put("sessionId", activity.sessionId);
		return ApplicationServiceInvoker.saveCommentMeeting(datas, activity.serverCode);
	}

	@Override
	protected void onAnswer() throws Exception {
		JSONObject content = jsonObj.optJSONObject("content");
		// isNull skips a missing key or a JSON null, so meetingId stays null and onResult reports
		// failure.
		if (isSuccess && content != null && !content.isNull("videoMeetingId")) {
			meetingId = content.getString("videoMeetingId");
		}
	}

	@Override
	protected void onResult() {
		if (meetingId == null || meetingId.length() == 0) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			return;
		}
		NewsDetailActivity activity = (NewsDetailActivity) mActivity;
		// curMeetingId is set before goMeeting, so the activity already holds the id of the
		// meeting it joins.
		activity.curMeetingId = meetingId;
		activity.goMeeting(meetingId);
	}
}
