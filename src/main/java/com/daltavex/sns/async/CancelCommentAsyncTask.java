/*
 * Withdraws a comment on the server and then, only on success, reads the local comment by cmtId
 * before deleting it by cmtIdentity. The stored createUser, createTime and summary are therefore
 * still at hand to rebuild the view tag. onResult either shows a failure toast or removes the view
 * with that tag from the window's view tree.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Withdraws one of the user's own comments (shangtan/cancelComment). On success the comment leaves
 * the cmt table and its row, found by its cmt tag, leaves the screen.
 */
public class CancelCommentAsyncTask extends ResultAsyncTask {

	private String fQyescode;
	private String msgIdentity;
	private String cmtIdentity;
	private String cmtId;
	private Map<String, String> cmtMap;

	public CancelCommentAsyncTask(String fQyescode, String msgIdentity, String cmtIdentity, Activity activity,
			String cmtId) {
		super(activity, true);
		this.fQyescode = fQyescode;
		this.msgIdentity = msgIdentity;
		this.cmtIdentity = cmtIdentity;
		this.cmtId = cmtId;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.cancelComment(fQyescode, msgIdentity, cmtIdentity);
	}

	@Override
	protected void onAnswer() throws Exception {
		// A null or empty cmtIdentity skips the local cleanup, so cmtMap stays null and no row is
		// removed from the screen.
		if (isSuccess && cmtIdentity != null && cmtIdentity.length() > 0) {
			CmtService cmtService = new CmtService(mActivity);
			// This read must come before the delete below; swapping the two lines would lose the
			// fields the tag is built from.
			cmtMap = cmtService.getCmtById(cmtId);
			cmtService.delCmtByCmtIdentity(cmtIdentity);
		}
	}

	@Override
	protected void onResult() {
		if (!isSuccess) {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (cmtMap != null) {
			String tag = NewsCmtUtil.getCmtTag(cmtId, cmtMap.get("createUser"), cmtMap.get("createTime"),
					cmtMap.get("summary"));
			View row = mActivity.getWindow().getDecorView().findViewWithTag(tag);
			// A view not found under the tag, or one whose parent is not a ViewGroup, is left as
			// it is.
			if (row != null && row.getParent() instanceof ViewGroup) {
				((ViewGroup) row.getParent()).removeView(row);
			}
		}
	}
}
