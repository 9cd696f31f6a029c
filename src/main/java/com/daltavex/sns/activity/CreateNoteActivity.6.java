package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {

	public LinearLayout alarmLayout;
	public LinearLayout attachImgLayout;
	public LinearLayout attachVideoLayout;
	public LinearLayout attachmentLayout;
	public ImageButton audioBtn;
	public String fid;
	public String formName;
	public String formType;
	public String msgId;
	public String qyescode;

	public void typeClick(View v) {
		// The keyboard is only hidden when some view has focus, since the window token comes from
		// it.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// The chosen form code is reset before the template picker is rebuilt.
		cur_form_code = null;
		recordLayout.setVisibility(View.VISIBLE);
		createSelectPopwindow();
		selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
		titleTextView.setText(R.string.choose_note_template);
		findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
		rebuildContentViewOfFormTypePopWindow(null);
		expandListView(qyescode);
	}

	private void saveDataToDatabase(JSONArray contentValue, String location,
			boolean fromSaveBtn, boolean recentContact, String key,
			String current_node) {
		Map<String, String> msgMap = new HashMap<String, String>();
		Map<String, String> newsMap = new HashMap<String, String>();
		Map<String, String> myNewsMap = new HashMap<String, String>();

		msgMap.put("receiverInfo", receiverInfo.toString());
		msgMap.put("cpcode", qyescode);
		msgMap.put("fromType", "1");
		msgMap.put("fid", fid);
		msgMap.put("title", title);
		msgMap.put("location", location);
		msgMap.put("modifyTimestamp", modifyTimestamp);
		msgMap.put("formModifyTime", formModifyTime);
		msgMap.put("scene", scene);

		FormService formService = new FormService(this);
		Map<String, String> formMap = formService
				.getFormByIdAndQyescode(fid, qyescode);
		// The extra alarm handling below runs only for forms whose stored systemcode is exactly
		// "10.22".
		boolean isVideoMeeting = "10.22".equals(formMap.get("systemcode"));
		org.json.JSONObject vmAlarm = null;
		int count = alarmLayout.getChildCount();
		JSONArray alarmJsonArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			// A child whose tag does not parse as a JSON object is left out of the saved alarm
			// list.
			try {
				JSONObject jobj = new JSONObject(alarmLayout.getChildAt(i)
						.getTag().toString());
				// If several alarms carry noticeType "1", the last one in layout order is the one
				// reused below.
				if (isVideoMeeting && jobj.has("noticeType")
						&& "1".equals(jobj.getString("noticeType"))) {
					vmAlarm = jobj;
				}
				alarmJsonArray.put(jobj);
			} catch (JSONException e1) {
			}
		}
		if (isVideoMeeting) { // 获取 视频会议的两个必填字段
			try {
				// If the form has no field with either label, content or time stays "".
				String content = "", time = "", uuid = UUID.randomUUID()
						.toString();
				for (int i = 0; i < contentValue.length(); i++) {
					JSONObject field = contentValue.getJSONObject(i);
					String label = field.getString("display");
					if ("会议名称".equals(label)) {
						content = field.getString("value");
					} else if ("会议开始时间".equals(label)) {
						time = field.getString("value");
					}
				}
				// Drops trailing seconds, so "10:15:00" is stored as "10:15".
				if (time != null && time.endsWith(":00")) {
					time = time.substring(0, time.length() - 3);
				}
				// With no existing alarm, a new one is added to both the saved array and the
				// visible alarm list. Otherwise only its time is refreshed and its content is
				// kept.
				if (vmAlarm == null) {
					vmAlarm = new JSONObject();
					vmAlarm.put("content", content);
					vmAlarm.put("time", time);
					vmAlarm.put("uuid", uuid);
					vmAlarm.put("noticeType", "1");
					alarmJsonArray.put(vmAlarm);
					createAlarmItem(vmAlarm);
				} else {
					String oldTime = vmAlarm.getString("time");
					if (!oldTime.equals(time)) {
						// vmAlarm is the same object already held in alarmJsonArray, so this
						// change reaches the saved alarm string. The layout tag it came from is
						// not updated.
						vmAlarm.put("time", time);
					}
				}
			} catch (JSONException e1) {
				Log.e("", "", e1);
			}

		}
		msgMap.put("alarm",
				alarmJsonArray.toString());

		msgMap.put("status", "working");
		newsMap.put("status", "working");
		myNewsMap.put("status", "working");

		if (!fromSaveBtn) {
			msgMap.put("sendStatus", "true");
			newsMap.put("sendStatus", "true");
			myNewsMap.put("sendStatus", "true");
		} else {
			// When a stored message is saved again from the button, no sendStatus is put in any of
			// the three maps.
			if (msgId == null || "-1".equals(msgId)) {
				msgMap.put("sendStatus", "false");
				newsMap.put("sendStatus", "false");
				myNewsMap.put("sendStatus", "false");
			}
			// A draft with no rootid, or whose original receiver list was empty, is stored with no
			// receivers.
			if (StringUtil.isNull(rootid) || isOriginalReceiverEmpty) {
				msgMap.put("receiverInfo", "[]");
			}
		}
		msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		msgMap.put("username", QyesApp.employeeName);
		msgMap.put("summary", titleTextView.getText().toString());
		msgMap.put("content", contentValue.toString());
		msgMap.put("createUser", QyesApp.curAccount);
		msgMap.put("favorite", "false");
		msgMap.put("lock", "true");
		// 创建说说附件的JSONArray
		JSONArray attarr = new JSONArray();
		try {
			// 获取所有的文件附件
			int attach_count = attachmentLayout.getChildCount();
			for (int i = 0; i < attach_count; i++) {
				Object obj = attachmentLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取所有的图像附件
			int img_count = attachImgLayout.getChildCount();
			for (int i = 0; i < img_count; i++) {
				Object obj = attachImgLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取所有的视频附件
			int video_count = attachVideoLayout.getChildCount();
			for (int i = 0; i < video_count; i++) {
				Object obj = attachVideoLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			// 获取音频附件
			Object obj = audioBtn.getTag();
			if (obj != null) {
				if (obj instanceof String) {
					JSONObject jobj = new JSONObject();
					jobj.put("un_upload", true);
					String str = obj.toString();
					// The audio tag string must be "path,duration". For example "a.amr,12" gives
					// path "a.amr" and timeLong "12".
					jobj.put("path", str.substring(0, str.indexOf(",")));
					jobj.put("timeLong", str.substring(str.indexOf(",") + 1));
					attarr.put(jobj);
				} else if (obj instanceof Map) {
					JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
					attarr.put(jobj);
				}
			}
		} catch (JSONException e1) {
			Log.e("CreateNoteActivity", e1.getMessage());
			Toast.makeText(this, "创建附件JSONArray失败", Toast.LENGTH_SHORT).show();
			// A failure building attachments stops the save before anything is written.
			return;
		}
		String theNewsSummary = title;
		msgMap.put("attachment", attarr.toString());
		newsMap.put("unread", "0");
		// The reply preview is only set for a message with no rootid.
		if (rootid == null || "".equals(rootid)) {
			newsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
			myNewsMap
					.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
		}
		newsMap.put("summary", theNewsSummary);
		newsMap.put("createUserName", QyesApp.employeeName);
		newsMap.put("smry", titleTextView.getText().toString());
		// cpcode comes from the app-wide code, while serverCode below uses this activity's
		// qyescode.
		newsMap.put("cpcode", QyesApp.qyescode);
		newsMap.put("updateTime",
				String.valueOf(System.currentTimeMillis()));
		newsMap.put("createTime",
				String.valueOf(System.currentTimeMillis()));
		newsMap.put("createUser", QyesApp.curAccount);
		newsMap.put("serverCode", qyescode);

		myNewsMap.put("unread", "0");
		myNewsMap.put("summary", theNewsSummary);
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("createUserName", QyesApp.employeeName);
		myNewsMap.put("smry", titleTextView.getText().toString());
		myNewsMap.put("cpcode", QyesApp.qyescode);
		myNewsMap.put("updateTime",
				String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createTime",
				String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("serverCode", qyescode);

		MsgService msgService = new MsgService(this);
		NewsService newsService = new NewsService(this);
		// Only formType "0" is written locally here. Any other type is handed to DoTaskAsyncTask.
		if (formType.equals("0")) {
			newsMap.put("external", "2");
			myNewsMap.put("external", "2");
			if (formName.equals(QyesApp.TUWEN)) {
				newsMap.put("external", "4");
				myNewsMap.put("external", "4");
			}

			newsMap.put("lock", "true");
			myNewsMap.put("lock", "true");
			syncMap = new HashMap<String, String>();
			syncMap.put("type", "message");
			// An existing msgId means update in place. Otherwise a new row is inserted.
			if (msgId != null && !"-1".equals(msgId)) {
				msgService.getMsgById(msgId);
				msgService.updateMsg(msgId, msgMap);
				newsMap.put("msgId", String.valueOf(msgId));
				Log.i("time",
						"saveDataToDatabase+++++++++"
								+ System.currentTimeMillis());
				newsService.updateNewsByMsgId(msgId, newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				newsService.updateMyNewsByMsgId(msgId, myNewsMap);

			} else {
				long temp = msgService.saveMsg(msgMap);
				// saveMsg returns -1 on an insert error. Returning here skips news, sync and
				// broadcasts.
				if (temp == -1) {
					Toast.makeText(this, "保存失败,插入时发生数据库错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Keeping the new row id makes a later save in this activity update that row
				// instead of inserting again.
				msgId = String.valueOf(temp);
				newsMap.put("msgId", String.valueOf(msgId));
				newsService.saveNews(newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				// 保存到"我的"
				newsService.saveMyNews(myNewsMap);
				// Form news is only written for a newly inserted message that has a typecode.
				if (typecode != null) {
					FormNewsService formNewsService = new FormNewsService();
					Map<String, String> map = new HashMap<String, String>();
					map.putAll(newsMap);
					map.put("typecode", typecode);
					formNewsService.saveFormNews(map);
				}
			}
			syncMap.put("msgId", String.valueOf(msgId));
			syncMap.put("status", "unhandled");

			newsService.tryAddSync(syncMap);
			// Recent contacts are only updated when peopleList holds more than one entry. Only
			// entries marked selected "true" get a fresh usedTime.
			if (peopleList.size() > 1) {

				if (recentContact) {
					List<Map<String, String>> recentList = new ArrayList<>();
					for (Map<String, String> map : peopleList) {
						if (!map.isEmpty() && map.containsKey("selected")
								&& "true".equals(map.get("selected"))) {
							map.put("usedTime", String.valueOf(System
									.currentTimeMillis()));
							recentList.add(map);
						}
					}
					FriendService friendService = new FriendService(this);
					friendService.batchUpdatingFriend(recentList);
				}
			}
			setResult(RESULT_OK);
			// 向newslistActivity发送广播刷新界面
			NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
			Intent intent2 = new Intent();
			intent2.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent2.putExtra("msgId", msgId);
			sendBroadcast(intent2);
			// Bitmaps are recycled after all saving is done and just before leaving the screen,
			// since they cannot be drawn afterwards.
			recycleBitmap();
			if (fromOtherApps) {
				if (shareFromMySelf) {
					// Clearing the flag keeps a later share from being treated as coming from this
					// app.
					getSharedPreferences("shangtan_cn",
							Activity.MODE_PRIVATE).edit()
							.remove("shareFromMySelf").commit();
					Intent intent = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());
					// Relaunches the app's own start screen, clearing activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					final Dialog dialog = new Dialog(this,
							R.style.confirm_dialog);
					LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.dialog_from_del_or_update, null);
					TextView tv = (TextView) layout
							.findViewById(R.id.modify_form_type);
					tv.setText(R.string.go_back_to_other_app);
					tv = (TextView) layout
							.findViewById(R.id.delete_form_type);
					tv.setText(R.string.stay_in_thingtalk);
					dialog.setContentView(layout);
					dialog.show();
					layout.findViewById(R.id.modify_form_type)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									SharedPreferences sharedPref = getSharedPreferences(
											"shangtan_cn", Activity.MODE_PRIVATE);
									// Sets "logined" before finishing, so the flow returns to the
									// other app.
									sharedPref.edit()
											.putBoolean("logined", true)
											.commit();
									finish();
								}
							});
					layout.findViewById(R.id.delete_form_type)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent intent = getBaseContext().getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext().getPackageName());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							});
				}
			} else {
				finish();
			}
		} else {
			newsMap.put("external", "3");
			myNewsMap.put("external", "3");
			newsMap.put("lock", "false");
			myNewsMap.put("lock", "false");
			msgMap.put("bizType", "流程表单");
			msgMap.put("lock", "false");
			// Without a network the user is only told so, and nothing is saved.
			if (Utils.networkAvailable(this)) {
				DoTaskAsyncTask doTask = new DoTaskAsyncTask(this, fid, null,
						location, key, current_node, msgMap, newsMap,
						myNewsMap, title, "new", null, qyescode,
						assignedEmpsStr, "0", this.scene);
				doTask.execute(contentValue.toString());

			} else {
				// 提示无网络
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	private LinearLayout ll_rootlayout;

	/**
	 * 释放控件引用的bitmap防止内存溢出
	 */
	public void recycleBitmap() {
		// Null or already recycled bitmaps are skipped, so calling this twice is harmless.
		for (Bitmap bm : recycleBitmapList) {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		System.gc();
	}

	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();
	public PopupWindow selectPopupWindow = null;

	private TextView titleTextView;

	/**
	 * Takes the first field's value, cut to 30 characters, so a 45-character value keeps its first
	 * 30. An empty array or a missing value gives "".
	 */
	private String getSmaryFromContent(JSONArray arr) {
		String string = "";
		try {
			string = arr.getJSONObject(0).getString("value");
			if (string.length() >= 30) {
				string = string.substring(0, 30);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	/***
	 * 从用户最终填写的表单中获取数据映射表
	 * 
	 * @param contentValue
	 * @return
	 * @throws org.json.JSONException
	 */
	private HashMap<String, String> getContentMap(JSONArray contentValue) throws JSONException {
		// Maps each field id to its value. If an id repeats, the later field wins. A field lacking
		// id or value throws.
		HashMap<String, String> contentMap = new HashMap<String, String>();
		for (int i = 0; i < contentValue.length(); i++) {
			JSONObject o = (JSONObject) contentValue.get(i);
			contentMap.put(o.getString("id"), o.getString("value"));
		}
		return contentMap;
	}

	public JSONArray receiverInfo = new JSONArray(); // 收件人信息
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	private boolean isOriginalReceiverEmpty = true;
	public boolean fromOtherApps = false;
	private boolean shareFromMySelf;

	private String modifyTimestamp = "0";
	private String formModifyTime = "0";
	private String typecode;

	Map<String, String> syncMap = null;
	private String assignedEmpsStr = "";
	private String title;

	private String rootid;
	private String cur_form_code;

	private RelativeLayout recordLayout;
	private String scene;

}
