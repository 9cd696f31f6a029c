package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.async.ShangquanRepliesAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies to one of the user's own business-circle posts ("rootMsgIdentity" on "serverCode"):
 * the post on top and one row per reply session below, loaded by ShangquanRepliesAsyncTask. A row
 * opens that session in NewsDetailActivity.
 */
public class ShangquanRepliesActivity extends BaseActivity {

	/** Article of the post, set by the share window before a share to the circle. */
	public String article;
	/** Cover picture of the post, set by ShangquanRepliesAsyncTask from createShangquan. */
	public String cover;
	public LinearLayout linearLayout;
	public ScrollView mScrollView;
	/** The post's summary ("summary" extra), used as the title of a share to the circle. */
	String summary;

	private String rootMsgIdentity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan_replies);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		linearLayout = (LinearLayout) findViewById(R.id.repliesLayout);
		rootMsgIdentity = getIntent().getStringExtra("rootMsgIdentity");
		summary = getIntent().getStringExtra("summary");
		new ShangquanRepliesAsyncTask(this, true, rootMsgIdentity, "").execute(getIntent().getStringExtra("serverCode"));
	}

	/**
	 * Fills the post header of the given screen (views companyName, time and titleTextView, and the
	 * post's pictures in pictures_gridview, where present) and returns the address of the post's
	 * first picture, or "" without one.
	 */
	public static String createShangquan(String companyName, String mobileSummary, String createTime, String content,
			String location, String attachment, Activity activity, String cpcode, String rootid, String praiseListStr,
			String username) throws JSONException {
		TextView companyNameView = (TextView) activity.findViewById(R.id.companyName);
		if (companyNameView != null) {
			companyNameView.setText(username == null ? companyName : companyName + " " + username);
		}
		TextView timeView = (TextView) activity.findViewById(R.id.time);
		if (timeView != null && createTime != null) {
			try {
				timeView.setText(DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(createTime)));
			} catch (NumberFormatException e) {
				timeView.setText(createTime);
			}
		}
		TextView titleView = (TextView) activity.findViewById(R.id.titleTextView);
		if (titleView != null) {
			boolean structured = content == null || content.trim().startsWith("[") || content.trim().startsWith("{");
			titleView.setText(structured ? mobileSummary : content);
		}
		List<String> pictures = new ArrayList<String>();
		JSONArray files = attachment == null || attachment.length() == 0 ? new JSONArray() : new JSONArray(attachment);
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			String path = file.optString("path");
			if ("1".equals(file.optString("type")) || path.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$")) {
				pictures.add(ApplicationFileServiceInvoker.getImagePath(cpcode, path));
			}
		}
		GridView picturesView = (GridView) activity.findViewById(R.id.pictures_gridview);
		if (picturesView != null) {
			picturesView.setAdapter(new PicturesGridViewAdapter(activity, pictures));
			picturesView.setVisibility(pictures.isEmpty() ? View.GONE : View.VISIBLE);
		}
		return pictures.isEmpty() ? "" : pictures.get(0);
	}

	/** One row per reply session: the last writer's head and name and the last words. */
	public void createItemOfReplies(List<Map<String, String>> replies) {
		for (final Map<String, String> reply : replies) {
			View row = getLayoutInflater().inflate(R.layout.item_shangquanreply, null);
			ImageLoader.getInstance().displayImage(
					ApplicationFileServiceInvoker.getUserHeadIconSmall(reply.get("serverCode"), reply.get("lastUser")),
					(ImageView) row.findViewById(R.id.head));
			((TextView) row.findViewById(R.id.theUserName)).setText(reply.get("lastUserName"));
			String lastContent = reply.get("lastContent");
			((TextView) row.findViewById(R.id.summary)).setText(lastContent == null ? "" : lastContent.replace("~~##", ""));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShangquanRepliesActivity.this, NewsDetailActivity.class);
					intent.putExtra("summary", summary);
					intent.putExtra("serverCode", reply.get("serverCode"));
					intent.putExtra("msgId", rootMsgIdentity);
					intent.putExtra("sessionId", reply.get("sessionId"));
					intent.putExtra("come_from_shangquan", true);
					startActivity(intent);
				}
			});
			linearLayout.addView(row);
		}
	}
}
