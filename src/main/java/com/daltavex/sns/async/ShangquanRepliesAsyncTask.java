/*
 * Fetches a message's detail and reply sessions, stores them, and redraws either the replies
 * screen or the news detail comments, depending on the calling activity. Every constructor goes
 * through init, which reuses a given ProgressDialog or creates one. The dialog is shown only when
 * there is no pull-to-refresh view and isShowDialog is true. doInBackground calls getMessageDetail
 * and passes the message to NewsDetailAsyncTask.handleMSg. It then saves the sessions through
 * ShangquanService for ShangquanRepliesActivity, or passes the cmt array to handleCmt for
 * NewsDetailActivity. onPostExecute stops the indicators, then builds the header from MsgService
 * and lists the sessions.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看商圈回复
 * 
 */
public class ShangquanRepliesAsyncTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "ShangquanRepliesAsyncTask";
	private ProgressDialog dialog;
	private Activity mActivity;
	private PullToRefreshBase pullToRefreshBase;// 顶部刷新的控件
	private String msgId;
	private String sessionId;
	/**
	 * Filled by handleCmt, then cleared and set to null in onPostExecute.
	 */
	private List<Map<String, String>> cmtList = new ArrayList<Map<String, String>>();
	/**
	 * Set only when ShangquanRepliesActivity is the caller and the response has "sessions"; it
	 * holds what batchSaveShangquanSession returns, not the parsed maps.
	 */
	private List<Map<String, String>> list;// 用于存储会话信息的Map列表
	private ProgressBar progressBar;
	/**
	 * Defaults to true, so the first constructor shows the dialog unless a pull-to-refresh view is
	 * given.
	 */
	private boolean isShowDialog = true;// 是否显示进度框

	public ShangquanRepliesAsyncTask(Activity activity, PullToRefreshBase pullToRefreshBase, String msgId, ProgressDialog dialog, String sessionId) {
		init(activity, pullToRefreshBase, msgId, dialog, sessionId);
	}

	public ShangquanRepliesAsyncTask(Activity activity, boolean isShowDialog, String msgId, String sessionId) {
		this.isShowDialog = isShowDialog;
		init(activity, null, msgId, null, sessionId);
	}

	public ShangquanRepliesAsyncTask(Activity activity, boolean isShowDialog, String msgId, String sessionId, ProgressBar progressBar) {
		this.isShowDialog = isShowDialog;
		this.progressBar = progressBar;
		init(activity, null, msgId, null, sessionId);
	}

	private void init(Activity activity, PullToRefreshBase pullToRefreshBase, String msgId, ProgressDialog dialog, String sessionId) {
		mActivity = activity;
		this.pullToRefreshBase = pullToRefreshBase;
		this.msgId = msgId;
		this.sessionId = sessionId;
		// Ensures dialog is never null, so onPostExecute can dismiss it even when it was never
		// shown.
		if (dialog == null) {
			this.dialog = new ProgressDialog(mActivity);
		} else {
			this.dialog = dialog;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// With pull-to-refresh the dialog is skipped entirely, because the header shows progress.
		if (pullToRefreshBase == null) {
			this.dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
			dialog.setCancelable(false);
			if (isShowDialog) {
				dialog.show();
			}
		}
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// execute must get at least one argument; with none, the
			// ArrayIndexOutOfBoundsException is caught by the generic handler and the failure text
			// is returned.
			String serverCode = params[0];
			HttpResponse httpResponse = ApplicationServiceInvoker.getMessageDetail(msgId, true, serverCode, 0, sessionId, 500);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = new JSONObject(result);
				// "result" is compared as a string, so a JSON boolean true and the string "true"
				// both match.
				if (jsonObject.has("result") && "true".equals(jsonObject.getString("result"))) {
					JSONObject contentJson = jsonObject.getJSONObject("content");
					if (contentJson.has("msg")) {
						// sessionId is replaced before handleMSg, so that call and handleCmt use
						// the id from the response.
						if (contentJson.has("sessionId") && !contentJson.isNull("sessionId")) {
							sessionId = contentJson.getString("sessionId");
						}
						NewsDetailAsyncTask.handleMSg(contentJson, mActivity, serverCode, msgId, sessionId);
					}

					// Class name strings are compared, which amounts to exact class equality.
					if (mActivity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
						if (contentJson.has("sessions")) {
							JSONArray sessionsJSONArray = contentJson.getJSONArray("sessions");
							list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < sessionsJSONArray.length(); i++) {
								JSONObject sessionJSON = sessionsJSONArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("sessionId", sessionJSON.getString("sessionId"));
								map.put("serverCode", sessionJSON.getString("serverCode"));
								map.put("lastUser", sessionJSON.getString("lastUser"));
								map.put("lastUserName", sessionJSON.getString("lastUserName"));
								map.put("createTime", sessionJSON.getString("createTime"));
								map.put("lastContent", sessionJSON.getString("lastContent"));
								map.put("msgId", msgId);

								if (sessionJSON.has("receivers")) {
									map.put("receiverInfo", sessionJSON.getString("receivers"));
								}
								list.add(map);
							}
							// delShangquanSession runs before the batch save, and list becomes the
							// save's return value.
							ShangquanService db = new ShangquanService(mActivity);
							db.delShangquanSession();
							list = db.batchSaveShangquanSession(list);

						}
						// Success for the replies screen even when no sessions came back.
						return null;
					} else if (mActivity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
						JSONArray cmtArray = contentJson.getJSONArray("cmt");
						NewsDetailAsyncTask.handleCmt("true", cmtArray, new ArrayList<Long>(), mActivity, cmtList, sessionId);
						return null;
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}
		// Shared failure text: reached after caught exceptions outside debug, a failed HTTP check,
		// a false result, or a caller that is neither activity.
		return mActivity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// cmtList is emptied and set to null after every run, whether or not it succeeded.
		cmtList.clear();
		cmtList = null;
		if (progressBar != null) {
			this.progressBar.setVisibility(View.INVISIBLE);
		}
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		} else {
			// Old reply views are removed before they are rebuilt.
			if (mActivity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
				((ShangquanRepliesActivity) mActivity).linearLayout.removeAllViews();
			}
			// 顶部显示商圈回复详情内容
			try {
				MsgService db = new MsgService(mActivity);

				// The root message is read from the local database; when it is absent, the early
				// return also skips listing the replies.
				Map<String, String> map = db.getMsgByRootMsgIdentity(msgId);
				if (map == null || map.isEmpty())
					return;

				// createShangquan draws the header and returns the cover string, which the replies
				// activity keeps.
				String cover = ShangquanRepliesActivity.createShangquan(map.get("companyName"), map.get("mobileSummary"), map.get("createTime"), map.get("content"), map.get("location"),
						map.get("attachment"), mActivity, map.get("cpcode"), map.get("rootid"), map.get("praiseListStr"), map.get("username"));

				if (mActivity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
					((ShangquanRepliesActivity) mActivity).cover = cover;
				}
				// 底部列出商圈回复
				if (list != null && mActivity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
					((ShangquanRepliesActivity) mActivity).createItemOfReplies(list);
					WidgetUtil.scrollToBottom(((ShangquanRepliesActivity) mActivity).mScrollView, ((ShangquanRepliesActivity) mActivity).linearLayout);
				}
			} catch (JSONException e) {
				// A JSONException thrown while building the header is logged and the remaining
				// drawing is skipped.
				Log.e(TAG, e.getMessage());
			}

		}
	}
}
