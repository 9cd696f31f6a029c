package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;

import java.util.Map;

/**
 * Shows the outcome of a comment sent in the background (action
 * com.daltavex.sns.receiver.CmtReceiver, extras success, rootMsgIdetity, myCmtId): the sending
 * spinner of that comment stops; a sent comment shows its time again, a failed one gets the error
 * icon that offers to resend it.
 */
public class CmtReceiver extends BroadcastReceiver {

	private NewsDetailActivity activity;

	public CmtReceiver(NewsDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String rootMsgIdetity = intent.getStringExtra("rootMsgIdetity");
		String cmtId = intent.getStringExtra("myCmtId");
		if (rootMsgIdetity == null || !rootMsgIdetity.equals(activity.rootMsgIdetity) || cmtId == null) {
			return;
		}
		View cmtView = activity.findTheCmtView(cmtId);
		if (!(cmtView instanceof LinearLayout)) {
			return;
		}
		LinearLayout cmtLayout = (LinearLayout) cmtView;
		ImageView statusImg = (ImageView) cmtLayout.findViewById(R.id.send_status);
		if (statusImg != null && statusImg.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) statusImg.getBackground()).stop();
			statusImg.setBackgroundDrawable(null);
		}
		if (intent.getBooleanExtra("success", false)) {
			if (statusImg != null) {
				statusImg.setVisibility(View.GONE);
			}
			cmtLayout.findViewById(R.id.time).setVisibility(View.VISIBLE);
		} else {
			Map<String, String> cmt = new CmtService(activity).getCmtById(cmtId);
			if (cmt != null) {
				activity.setCmtError(cmtLayout, cmt.get("localFilePath"), cmt.get("timeLong"), cmtId,
						cmt.get("summary"), cmt.get("location"), cmt.get("cmtType"));
			}
		}
	}
}
