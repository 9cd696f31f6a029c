package com.daltavex.sns.async;

import android.app.Activity;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Unpins a comment from its thing (shangtan/cancelAppendCommentToMessage); the caller has already
 * hidden the pinned view, so only a failure is reported.
 */
public class CancelAppendComToMsgAsyncTask extends ResultAsyncTask {

	private String fQyescode;
	private String msgIdentity;
	private String cmtIdentity;

	public CancelAppendComToMsgAsyncTask(String fQyescode, String msgIdentity, String cmtIdentity, Activity activity) {
		super(activity, false);
		this.fQyescode = fQyescode;
		this.msgIdentity = msgIdentity;
		this.cmtIdentity = cmtIdentity;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.cancelAppendCommentToMessage(fQyescode, msgIdentity, cmtIdentity);
	}

	@Override
	protected void onResult() {
		if (!isSuccess) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
