/*
 * Requests the meeting credentials for the given company through the ResultAsyncTask steps
 * request, onAnswer and onResult. onAnswer stores them in the shared QyesApp fields, and onResult
 * asks NewsDetailActivity to start the meeting or shows a failure toast.
 */
package com.daltavex.sns.async;

import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Fetches the user's meeting account (user/getZmCode, content {userId, userToken, userCode}) into
 * QyesApp.zhumuUserId/zhumuUserToken/zhumuUserCode, then starts the meeting.
 */
public class GetUserZhumuInfoAsyncTask extends ResultAsyncTask {

	private String meetingId;
	private String tQyescode;
	/**
	 * Stays false when the answer failed or had no content object, so credentials left in QyesApp
	 * from an earlier run do not count for this one.
	 */
	private boolean fetched;

	public GetUserZhumuInfoAsyncTask(NewsDetailActivity activity, String meetingId, String tQyescode) {
		super(activity, true);
		this.meetingId = meetingId;
		this.tQyescode = tQyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.getUserZhumuCode(tQyescode);
	}

	@Override
	protected void onAnswer() throws Exception {
		// optJSONObject yields null for a missing or non-object content, and the fields are then
		// left untouched.
		JSONObject content = jsonObj.optJSONObject("content");
		if (isSuccess && content != null) {
			QyesApp.zhumuUserId = content.optString("userId");
			QyesApp.zhumuUserToken = content.optString("userToken");
			QyesApp.zhumuUserCode = content.optString("userCode");
			fetched = true;
		}
	}

	@Override
	protected void onResult() {
		// A failed fetch and a successful one with an empty userId both end in the failure toast
		// instead of starting the meeting.
		if (!fetched || QyesApp.zhumuUserId == null || QyesApp.zhumuUserId.length() == 0) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			return;
		}
		((NewsDetailActivity) mActivity).startMeeting(meetingId);
	}
}
