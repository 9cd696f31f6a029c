package com.daltavex.sns.async;

import android.app.Activity;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

/**
 * Pins a comment to its thing (shangtan/appendCommentToMessage). On success the thing is loaded
 * again, which rebuilds its pinned comments, as NewsDetailActivity does after a share.
 */
public class AppendComToMsgAsyncTask extends ResultAsyncTask {

	private String fQyescode;
	private String msgIdentity;
	private String cmtIdentity;

	/**
	 * cmtId, companycode, attachment, newsMap, path and type describe the comment as the share
	 * popup shows it; the pinned section is rebuilt from the server.
	 */
	public AppendComToMsgAsyncTask(String fQyescode, String msgIdentity, String cmtIdentity, Activity activity,
			String cmtId, String companycode, JSONArray attachment, Map<String, String> newsMap, String path,
			String type) {
		super(activity, true);
		this.fQyescode = fQyescode;
		this.msgIdentity = msgIdentity;
		this.cmtIdentity = cmtIdentity;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.appendCommentToMessage(fQyescode, msgIdentity, cmtIdentity);
	}

	@Override
	protected void onResult() {
		if (!isSuccess) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		} else if (mActivity instanceof NewsDetailActivity) {
			NewsDetailActivity activity = (NewsDetailActivity) mActivity;
			new NewsDetailAsyncTask(activity, activity.progressBar, activity.rootMsgIdetity, activity.frameLayout,
					null, activity.linearLayout, -1, activity.serverCode, activity.getIntent().getStringExtra("scene"))
					.execute(false);
		}
	}
}
