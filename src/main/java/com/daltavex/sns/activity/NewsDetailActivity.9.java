package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetUserZhumuInfoAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.android.zhumu.MeetOptions;
import com.android.zhumu.MeetServiceListener;
import com.android.zhumu.ZhuMuSDK;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Among other things, this activity handles sharing an article, joining or
// starting Zhumu meetings, posting meeting notices as comments, listing reply
// threads, and dialing the creator's phone number.
public class NewsDetailActivity extends DaltavexActivity implements
		View.OnClickListener, SensorEventListener, IWeiboHandler.Response,
		MeetServiceListener, Serializable {

	private String cover = "";
	public static String coverOfArticle;

	private IWeiboShareAPI mWeiboShareAPI;
	public LinearLayout linearLayout;
	public String rootMsgIdetity;
	public String serverCode;
	public EditText remarkEditText;
	private String createUserTelNumber;
	private String mCreateUser;
	private String msgId;

	public String summary = "";
	public String sessionId = "";
	public String title4Doulaikan = "";
	public String summary4Doulaikan = "";

	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {

		case 0:
			Toast.makeText(this, R.string.share_successfully, Toast.LENGTH_LONG)
					.show();
			break;
		case 1:
			Toast.makeText(this, R.string.cancel_share, Toast.LENGTH_LONG)
					.show();
			break;
		case 2:
			Toast.makeText(
					this,
					getString(R.string.share_unsuccessfully)
							+ "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Builds the share payload for the current article and opens the share window with it.
	 */
	public void shareDoulaikan(View v) {
		JSONObject jo = new JSONObject();

		// The short id is the text after the last "-", so "a-b-42" gives "42". With no "-",
		// lastIndexOf returns -1 and the whole identity is kept.
		String shortId = rootMsgIdetity.substring(rootMsgIdetity
				.lastIndexOf("-") + 1);
		String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/"
				+ serverCode + "/" + shortId;
		String titleOfArticle = title4Doulaikan;
		String summaryOfArticle = summary4Doulaikan;
		int w = 80;
		int h = 80;

		// The six fields are joined with one fixed separator in this order: url, title, cover,
		// summary, width, height. Whatever reads infoStr depends on that order.
		String infoStr = url + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ titleOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ coverOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ summaryOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + w
				+ "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + h;

		try {
			jo.put("title", titleOfArticle);
			jo.put("summary", summaryOfArticle);
			jo.put("qyescode", serverCode);
			jo.put("code", rootMsgIdetity);
			// The JSON cover comes from the instance field, while infoStr above uses the static
			// coverOfArticle.
			jo.put("cover", cover);
			jo.put("msgIdentity", rootMsgIdetity);

			NewsCmtUtil.popupShareWindow(infoStr, "thing", jo.toString(),
					serverCode, this, true, null, null, null, null, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The view tag is "<prefix>:<meetingId>". For "1:12345" the meeting "12345" is started, and
	 * any other prefix joins it. The first two characters are always dropped, so the tag must be
	 * at least two characters long. A null tag does nothing.
	 */
	public void meeting(View v) {
		String tag = (String) v.getTag();
		if (tag != null) {
			String meetingId = tag.substring(2);
			if (tag.startsWith("1:")) {
				// Without a Zhumu user id the meeting cannot be started yet, so the account info
				// is fetched first with the meeting id.
				if (Utils.isEmpty(QyesApp.zhumuUserId)) {
					GetUserZhumuInfoAsyncTask task = new GetUserZhumuInfoAsyncTask(
							this, meetingId, serverCode);
					task.execute();
				} else {
					startMeeting(meetingId);
				}
			} else {
				joinMeeting(meetingId);
			}
		}
	}

	/**
	 * Same start path as meeting() for a tag starting with "1:", for callers that already hold the
	 * meeting id.
	 */
	public void goMeeting(String meetingId) {
		if (Utils.isEmpty(QyesApp.zhumuUserId)) {
			GetUserZhumuInfoAsyncTask task = new GetUserZhumuInfoAsyncTask(
					this, meetingId, serverCode);
			task.execute();
		} else {
			startMeeting(meetingId);
		}
	}

	public void startMeeting(String meetingId) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(NewsDetailActivity.this, R.string.check_network,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The network and SDK checks both return early, so no notice is posted when either fails.
		ZhuMuSDK zhumusdk = ZhuMuSDK.getInstance();
		if (!zhumusdk.isInitialized()) {
			Toast.makeText(this,
					"Zhumu SDK has not been initialized successfully",
					Toast.LENGTH_LONG).show();
			return;
		}

		MeetOptions opts = new MeetOptions();
		opts.no_driving_mode = true;

		int ret = zhumusdk.startMeeting(this, QyesApp.zhumuUserId,
				QyesApp.zhumuUserToken, 101, meetingId, QyesApp.employeeName,
				opts);
		Log.d("", "ret=" + ret);
		// Only a return of 0 posts the join notice to the thread.
		if (ret == 0) {
			sendMeetingComment(QyesApp.employeeName + "加入会议");
		}
	}

	public void joinMeeting(String meetingId) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(NewsDetailActivity.this, R.string.check_network,
					Toast.LENGTH_SHORT).show();
			return;
		}

		ZhuMuSDK zhumusdk = ZhuMuSDK.getInstance();
		if (!zhumusdk.isInitialized()) {
			Toast.makeText(this,
					"Zhumu SDK has not been initialized successfully",
					Toast.LENGTH_LONG).show();
			return;
		}

		MeetOptions opts = new MeetOptions();
		opts.no_driving_mode = true;

		int ret = zhumusdk.joinMeeting(this, meetingId, QyesApp.employeeName,
				opts);
		Log.d("", "ret=" + ret);
		if (ret == 0) {
			sendMeetingComment(QyesApp.employeeName + "加入会议");
		}
	}

	/**
	 * Posts an automatic text comment on the root message. It is saved locally first, and it is
	 * shown only if the save returns an id other than -1.
	 */
	private void sendMeetingComment(String remark) {
		Long createTime = System.currentTimeMillis();

		Map<String, String> comment = new HashMap<String, String>();
		comment.put("scene", "autoSystem");
		comment.put("rootMId", rootMsgIdetity);
		comment.put("cpcode", QyesApp.qyescode);
		comment.put("createUser", QyesApp.curAccount);
		comment.put("status", "un_send");
		comment.put("summary", remark);
		comment.put("location", "");
		comment.put("username", QyesApp.employeeName);
		comment.put("createTime", String.valueOf(createTime));
		comment.put("fromType", "1");
		comment.put("attachment", "");
		comment.put("cmtType", "text");

		comment.put("sessionId", sessionId);

		CmtService service = new CmtService(this);
		try {

			// Online, the comment is saved as "un_send", shown, and queued for sync under the root
			// message's local id. Offline, it is saved as "failed" and only shown, and no sync
			// task is added.
			if (Utils.networkAvailable(this)) {
				long cmtId = service.saveCmt(comment);
				if (cmtId != -1) {
					if (NewsCmtUtil.buildCmt(
							"system", "system", "系统", remark, null,
							String.valueOf(createTime), -1, null, 1,
							remarkEditText.getTag(), null, "un_send",
							String.valueOf(cmtId), "text", this, "0", "0", null) != null) {
						MsgService consultationService = new MsgService(this);
						String scopeCode = (String) consultationService
								.getMsgByRootMsgIdentity(rootMsgIdetity).get(
										"id");
						CmtTaskHelper.addSyncTask(this, cmtId, scopeCode);
					}
				}
			} else {
				comment.put("status", "failed");
				long cmtId = service.saveCmt(comment);
				if (cmtId != -1) {

					NewsCmtUtil.buildCmt("system", "system", "系统", remark, null,
							String.valueOf(createTime), -1, null, 1,
							remarkEditText.getTag(), null, "failed",
							String.valueOf(cmtId), "text", this, "0", "0", null);
				}
			}

		} catch (JSONException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("NewsDetailActivity", e.getMessage());
		}
	}

	@Override
	public void onMeetingEvent(int meetingEvent, int errorCode,
			int internalErrorCode) {
		Log.i("onMeetingEvent", "meetingEvent=" + meetingEvent);
		// Event 3 with error 4 is reported as an SDK that is too old. Other errors are only
		// logged.
		if (meetingEvent == 3) {
			if (errorCode == 4) {
				Toast.makeText(this, "Version of SDK is too low!",
						Toast.LENGTH_LONG).show();
			}
		}

		// Event 0 posts the matching "left meeting" notice, pairing with the join notice from
		// start or join.
		if (meetingEvent == 0) {
			sendMeetingComment(QyesApp.employeeName + "离开会议");
		}
	}

	/**
	 * Adds one row per reply session to linearLayout. Null or empty lists add nothing.
	 */
	public void createItemOfReplies(List<Map<String, String>> replies) {
		if (replies != null && replies.size() > 0) {
			try {
				for (int i = 0; i < replies.size(); i++) {
					Map<String, String> replyMap = replies.get(i);
					final String sessionId = replyMap.get("sessionId");
					// The session being viewed is not listed among its own replies.
					if(this.sessionId.equals(sessionId)){
						continue;
					}
					LinearLayout contentLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.item_shangquanreply, null);
					final String serverCode = replyMap.get("serverCode");
					String theUserName;
					String head_url;
					String lastUser = replyMap.get("lastUser");
					String lastUserName = replyMap.get("lastUserName");

					String lastContent = replyMap.get("lastContent");

					contentLayout.setTag(replyMap);
					head_url = ApplicationFileServiceInvoker
							.getUserHeadIconSmall(serverCode, lastUser);
					theUserName = lastUserName;

					ImageView headImg = (ImageView) contentLayout
							.findViewById(R.id.head);

					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.showImageOnLoading(R.drawable.myhead)
							.showImageOnFail(R.drawable.myhead)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(head_url, headImg,
							options);

					TextView textView = (TextView) contentLayout
							.findViewById(R.id.theUserName);
					textView.setText(theUserName);

					// The "~~##" marker is stripped before the length check, so it does not count
					// toward the 15 characters.
					lastContent = lastContent.replace("~~##", "");

					// Previews longer than 15 characters are cut, so 20 characters become the
					// first 15 plus "...".
					if (lastContent != null && lastContent.length() > 15) {
						lastContent = lastContent.substring(0, 15) + "...";
					}
					((TextView) contentLayout.findViewById(R.id.summary))
							.setText(lastContent);

					// The literal text "null" or a blank preview shows the placeholder instead.
					if ("null".equals(lastContent)

							|| "".equals(lastContent.trim())) {
						((TextView) contentLayout.findViewById(R.id.summary))
								.setText("暂时还没有悄悄话");
					}

					// A tap opens another NewsDetailActivity on the same root message, scoped to
					// that reply's session and server code.
					contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NewsDetailActivity.this,
									NewsDetailActivity.class);
							intent.putExtra("summary",
									NewsDetailActivity.this.summary4Doulaikan);
							intent.putExtra("serverCode", serverCode);
							intent.putExtra("msgId",
									NewsDetailActivity.this.rootMsgIdetity);
							intent.putExtra("sessionId", sessionId);

							intent.putExtra("come_from_shangquan", true);

							intent.putExtra("fromClass",
									NewsDetailActivity.class.toString());
							NewsDetailActivity.this.startActivityForResult(
									intent, 0);
						}

					});
					// Each row is inserted at index 1, which keeps the child at index 0 first.
					// Later replies end up above earlier ones.
					linearLayout.addView(contentLayout, 1);
				}
			} catch (Resources.NotFoundException e) {
				if (QyesApp.debug){
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
				else{
					Toast.makeText(this, R.string.data_wrong, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Dials the creator's bound phone. The locally cached business card is checked first. Nothing
	 * happens if mCreateUser is null or empty.
	 */
	void dialPhone() {
		if (mCreateUser != null && !mCreateUser.equals("")) {
			FriendService friendService = new FriendService(this);
			Map<String, String> bizInfo = friendService
					.getPersonalBizcardInfo(mCreateUser);
			if (bizInfo != null && !bizInfo.get("bindPhone").equals("")) {
				createUserTelNumber = bizInfo.get("bindPhone");
				if (!Utils.isEmpty(createUserTelNumber)) {
					Uri uri = Uri.parse("tel:" + createUserTelNumber);
					// ACTION_VIEW with a tel: URI opens the dialer with the number filled in. It
					// does not place the call.
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			} else {
				// Card not cached locally: fetch the phone number from the server
				new AsyncTask<Void, Void, String>() {
					private ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(NewsDetailActivity.this);
						dialog.setMessage(getResources().getString(
								R.string.waiting)
								+ "...");
						// The dialog cannot be cancelled, so it stays up until onPostExecute
						// dismisses it.
						dialog.setCancelable(false);
						dialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							HttpResponse response = WebsiteServiceInvoker
									.getUserCardInfo(mCreateUser, "");
							if (HttpUtil.isAvaliable(response)) {
								String soString = EntityUtils.toString(response
										.getEntity());
								JSONObject jsonObj = new JSONObject(soString);
								if (jsonObj.has("result")
										&& "true".equals(jsonObj
												.getString("result"))) {
									String contentStr = jsonObj
											.getString("content");
									JSONObject contentJson = new JSONObject(
											contentStr);
									// The number is passed back through the field, not the task
									// result, and a JSON null becomes "".
									createUserTelNumber = contentJson
											.isNull("bindPhone") ? "" : contentJson
											.getString("bindPhone");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The result is always null, so onPostExecute dials whenever a non-empty
						// number was stored.
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.dismiss();
						if (result == null) {
							if (!Utils.isEmpty(createUserTelNumber)) {
								Uri uri = Uri
										.parse("tel:" + createUserTelNumber);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
							}
						} else {
							Toast.makeText(
									NewsDetailActivity.this,
									getResources().getString(R.string.failed),
									Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		}
	}
}
