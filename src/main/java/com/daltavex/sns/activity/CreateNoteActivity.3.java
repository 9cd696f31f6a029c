package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.MyPopupWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {

	private String TAG = "CreateNoteActivity";

	
	private LinearLayout inputLayout;
	/**
	 * This is shared by all instances and replaced at the start of initForm4Edit.
	 */
	public static JSONArray ttJsonAry = new JSONArray();

	public PopupWindow selectPopupWindow = null;

	public String msgId, formType;

	public String fid;
	public String systemCode;

	public String formName;

	// recipients shown in the people grid
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	public String qyescode;

	public PeopleGridViewAdapter peopleGridViewAdapter;

	// 提示Popupwindow
	private PopupWindow popupWindow;
	private ImageView imgBg;
	private Button btnSkip, btnNext, btnTaste;
	private LinearLayout ll_rootlayout;

	private WrapContentGridView peopleGriview;

	private String title;
	private TextView titleTextView;

	private Map<String, String> m;

	private String oldContent = "";



	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;

	private String modifyTimestamp = "0";
	private String formModifyTime = "0";

	private int count = 0;
	private void promptPopupwindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View showView = layoutInflater.inflate(R.layout.layout_prompt_note, null);

		popupWindow = MyPopupWindow.createPromptPopupWindow(CreateNoteActivity.this, ll_rootlayout, showView, false);
		imgBg = (ImageView) showView.findViewById(R.id.img_note_bg);
        imgBg.setBackgroundResource(R.drawable.bg_note01);
		imgBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Each tap on the image shows the next of five guide pages. From the fifth page, a
				// tap closes the guide and records it as seen. The buttons used here are assigned
				// below, before any tap can happen.
				count++;
				if(count==1){
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				}else if(count ==2){
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				}else if( count ==3){
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				}else if(count==4){
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}else{
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						
						MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
					}
				}
			}
		});

		btnTaste = (Button) showView.findViewById(R.id.btn_note_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					
					MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
				}
			}
		});
		btnSkip = (Button) showView.findViewById(R.id.btn_note_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					
					MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
				}
			}
		});
		
		btnNext = (Button) showView.findViewById(R.id.btn_note_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next only steps as far as the fifth page, where it hides itself and Skip and
				// shows the final button, so only the image tap or the buttons can close the
				// guide.
				count++;
				if(count==1){
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				}else if(count ==2){
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				}else if( count ==3){
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				}else if(count==4){
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		showView.setFocusable(true);
		showView.setFocusableInTouchMode(true);
		// The view must be focusable to receive the back key. Returning false leaves the event
		// unconsumed.
		showView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {

				if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						
						MyPreferences.setIsGuided(getApplicationContext(),CreateNoteActivity.this.getClass().getName());
					}
				}

				// Every way of closing the guide clears popupWindow and stores the guided flag
				// under this class name, so a later resume does not schedule it again.
				return false;
			}
		});
	}

	private Handler mHandler = new Handler() { 
		@Override  
	    public void handleMessage(Message msg) { 
			switch (msg.what) {  
			// The message is delayed, so the activity may be finishing when it arrives.
			case 0:
				if(!isFinishing())
					promptWindow();
			break;
			default:  
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on every resume at the fastest rate.
		_sensorManager.registerListener(this, mProximiny, android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
			// The prompt is scheduled 500 ms later only while no guide window is held.
			if(popupWindow==null&&!isFinishing()){
				mHandler.sendEmptyMessageDelayed(0 , 500);
			}

	}

	/**
	 * @param receiverInfo
	 *            该属性中存放的是之前用户选择的接收人员信息
	 */
	public void initPeopleGrid(JSONArray receiverInfo) {
		// Saved receivers are shown as selected. A JSONException stops the loop, keeping the
		// entries added so far.
		if (receiverInfo.length() > 0) {
			try {
				for (int i = 0; i < receiverInfo.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject json = receiverInfo.getJSONObject(i);
					if (json.has("type")) {
						map.put("type", json.getString("type"));
					}
					if (json.has("tLoginId")) {
						map.put("tLoginId", json.getString("tLoginId"));
					}
					if (json.has("tQyescode")) {
						map.put("tQyescode", json.getString("tQyescode"));
					}
					if (json.has("loginId")) {
						map.put("loginId", json.getString("loginId"));
					}
					if (json.has("qyescode")) {
						map.put("qyescode", json.getString("qyescode"));
					}
					if (json.has("name")) {
						map.put("name", json.getString("name"));
					}
					if (json.has("deptId")) {
						map.put("deptId", json.getString("deptId"));
					}
					if (json.has("type")) {
						map.put("type", json.getString("type"));
					}
					if (json.has("pyszm")) {
						map.put("pyszm", json.getString("pyszm"));
					}
					if (json.has("position")) {
						map.put("position", json.getString("position"));
					}
					if (json.has("id")) {
						map.put("id", json.getString("id"));
					}
					map.put("selected", "true");
					peopleList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Without saved receivers, recent contacts for qyescode are offered unselected.
			// qyescode must be non-null.
			FriendService friendService = new FriendService(this);
			List<Map<String, String>> recentList = friendService.getRecentContactsByTQyescode(qyescode);
			List<Map<String, String>> temp_List = new ArrayList<Map<String, String>>();

			// 外部用户
			if (!qyescode.equals(QyesApp.curAccount)) {
				List<Map<String, String>> orgFriendList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < recentList.size(); i++) {
					Map<String, String> map = recentList.get(i);
					if (map.get("type").equals("0")) {
						orgFriendList.add(map);
					}
				}
				// For another account's contacts, a type "1" entry is dropped when a type "0"
				// entry has the same loginId, so such a person is listed once, as type "0". Every
				// entry must carry "type" and "loginId", or this throws.
				for (int i = 0; i < recentList.size(); i++) {
					Map<String, String> map = recentList.get(i);
					if (map.get("type").equals("1")) {
						for (int j = 0; j < orgFriendList.size(); j++) {
							Map<String, String> map2 = orgFriendList.get(j);
							if (map.get("loginId").equals(map2.get("loginId"))) {
								temp_List.add(map);
							}
						}
					}
				}
			}

			// The remove uses Map equality, so it drops the first entry with the same contents.
			for (Map<String, String> map : temp_List) {
				recentList.remove(map);
			}
			for (Map<String, String> map : recentList) {
				map.put("selected", "false");
				peopleList.add(map);
			}
		}

		// An empty map is always the last grid item, after either branch, so the grid has at least
		// one cell even with no recipients.
		Map<String, String> addMap = new HashMap<String, String>();
		peopleList.add(addMap);
		peopleGridViewAdapter = new PeopleGridViewAdapter(this,peopleList);
		peopleGriview.setAdapter(peopleGridViewAdapter);
	}

	public void initForm4Edit(final Map<String, String> map) throws JSONException {
		// This resets the shared static array on every edit.
		ttJsonAry = new JSONArray();
		msgId = map.get("id");
		title =map.get("mobileSummary");
		// The title falls back to "summary" when "mobileSummary" is absent.
		if(title ==null){
			title =map.get("summary");
		}
		formName = title;
		fid = map.get("fid");
		systemCode = map.get("systemcode");
		// Missing timestamps keep their default "0".
		if (map.get("modifyTimestamp") != null) {
			modifyTimestamp = map.get("modifyTimestamp");
		}
		if (map.get("formModifyTime") != null) {
			formModifyTime = map.get("formModifyTime");
		}

		FormService formService = new FormService(this);
		Map<String, String> formMap = formService.getFormByIdAndQyescode(fid, qyescode);
		
		
		if (formMap == null) {
			new AsyncTask<String, Integer, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					return getFormType(fid, qyescode, "2", true);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					// 表单不存在或者表单没有权限
					if (result != null) {
						Toast.makeText(CreateNoteActivity.this, R.string.form_not_exsit, Toast.LENGTH_SHORT).show();
						return;
					} else {
						 try {
							// This rereads the local form store with the same message map. A
							// non-null result above means the form is missing or not permitted,
							// and editing stops.
							initForm4Edit(map);
						} catch (JSONException e) {
							if (QyesApp.debug) {
								Toast.makeText(CreateNoteActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}.execute();
		} else {
			String formPermission = formMap.get("formPermission");
			// With no permission, the fields are still built below, but saving and sending are
			// hidden and the template chooser opens. selectPopupWindow must already exist here.
			if ("0".equals(formPermission)) {
				Toast.makeText(this, getResources().getString(R.string.no_form_permission), Toast.LENGTH_SHORT).show();
				findViewById(R.id.save_btn).setVisibility(View.INVISIBLE);
				findViewById(R.id.send_btn).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
				titleTextView.setText(R.string.choose_note_template);
				selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
			}else{
				findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
			}
			
			formType = formMap.get("type");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// With no content, nothing is built, and only the toast shows.
			if (map.get("content") == null) {
				Toast.makeText(this, getResources().getString(R.string.note_cleared), Toast.LENGTH_SHORT).show();
			} else {
				// This snapshots four fields as one string. Absent fields appear as "null" in it.
				String oldMark = map.get("content") + map.get("attachment") + map.get("location") + map.get("receivers");
				oldContent = oldMark;
				JSONArray jarray = new JSONArray(map.get("content"));

				// content with all article fields is shown as a picture-and-text note
				if ((jarray.toString().contains(QyesApp.COVER) && jarray.toString().contains(QyesApp.ARTICLE_LINK) && jarray.toString().contains(QyesApp.RELATED_PRODUCT)
						&& jarray.toString().contains(QyesApp.SUMMARY) && jarray.toString().contains(QyesApp.PICTURE_LIST) && jarray.toString().contains(
						QyesApp.TITLE))) {
					formName = QyesApp.TUWEN;

				}
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobj = jarray.getJSONObject(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("id", jobj.has("id") ? jobj.getString("id") : "");
					// Without "display" the field must carry "label", or getString throws and the
					// whole edit aborts.
					m.put("display", jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
					m.put("value", jobj.has("value") ? jobj.getString("value") : "");
					m.put("showValue", jobj.has("showValue") ? jobj.getString("showValue") : "");
					if (jobj.has("parentKey")) {
						m.put("parentKey", jobj.getString("parentKey"));
					}
					if (jobj.has("mappingfield")) {
						m.put("mappingfield", jobj.getString("mappingfield"));
					}
					if (jobj.has("parentValue")) {
						m.put("parentValue", jobj.getString("parentValue"));
					}
					// A field without "notnull" is treated as "no".
					if (jobj.has("notnull")) {
						m.put("notnull", jobj.getString("notnull"));
					} else {
						m.put("notnull", "no");
					}
					String component = "";
					if (jobj.has("component")) {
						component = jobj.getString("component");
					}
					m.put("component", component);
					// EditText fields must carry "type", and Spinner and Employee fields must
					// carry "options". Otherwise getString throws.
					if ("EditText".equals(component)) {
						m.put("type", jobj.getString("type"));
					}
					if ("Spinner".equals(component) || "Employee".equals(component)) {
						m.put("options", jobj.getString("options"));
					}
					if (jobj.has("multiselect")) {
						m.put("multiselect", jobj.getString("multiselect"));
					}
					list.add(m);
				}
				buildForm4Edit(list, map.get("attachment"), map.get("location"), map.get("alarm"));

				FormService service = new FormService(this);
				Map<String, String> form_map = service.getFormDefine(fid, qyescode);
				if (form_map == null) {// 表单的定义,构造form_map
					// With no local definition, it is built from the network, and the null map is
					// passed on.
					buildFormFromNet4Edit(fid, qyescode, form_map);
				} else {
					if (form_map != null && form_map.containsKey("buttons")) {
						JSONArray buttons = new JSONArray(form_map.get("buttons"));
						for (int i = 0; i < buttons.length(); i++) {
							JSONObject btnJson = buttons.getJSONObject(i);
							String key = btnJson.getString("key");
							Button btn = (Button) getLayoutInflater().inflate(R.layout.process_btn_submit, null);
							// The last button in the list decides send_btn's final visibility,
							// because every iteration sets it: "" or "update" hides it, any other
							// optype shows it.
							if (btnJson.has("optype") && (btnJson.getString("optype").equals("") || btnJson.getString("optype").equals("update"))) {
								findViewById(R.id.send_btn).setVisibility(View.GONE);
								btn.setText(btnJson.getString("display"));
								btn.setPadding(0, 5, 0, 5);
								btn.setTextColor(Color.WHITE);
								btn.setGravity(Gravity.CENTER);

								inputLayout.addView(btn);
								// The params are read only after addView, because a view inflated
								// with a null root has no LayoutParams until the parent assigns
								// them, so the cast would get null earlier.
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
								params.topMargin = 20;
								setClickOnBtnOfButtonCode(btn, key, this);
							} else {
								findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
							}
						}
					}
					if (form_map != null && form_map.containsKey("thingTag")) {
						List<String> ttList = new ArrayList<String>();
						if(map.get("thingTag")!=null){
							JSONArray ttArray = new JSONArray(map.get("thingTag").toString());
							for (int i = 0; i < ttArray.length(); i++) {
								JSONObject obj =(JSONObject) ttArray.getJSONObject(i);
								ttList.add(obj.getString("id"));
							}
						}
						
						JSONArray tTag;
						tTag = new JSONArray(form_map.get("thingTag"));

						if (tTag.length() > 0) {
							LinearLayout thingtag_container = (LinearLayout) findViewById(R.id.thingtag_container);
							thingtag_container.setVisibility(View.VISIBLE);
							int width;
							// Fewer than five tags still get a fifth of the screen width each, and
							// more tags share it evenly. With a 1080 px screen, 3 tags get 216 px
							// each and 8 tags get 135 px each.
							if (tTag.length() < 5) {
								 width = getWindowManager().getDefaultDisplay().getWidth() / 5;
								thingtag_container.setWeightSum(width);	
							}else{
								 width = getWindowManager().getDefaultDisplay().getWidth() / tTag.length();
									thingtag_container.setWeightSum(width);
							}
							
							int height =  (int)getResources().getDimension(R.dimen.header_footer_left_right_padding);
							LinearLayout.LayoutParams params   ;


							for (int i = 0; i < tTag.length(); i++) {
								JSONObject tTagObj = (JSONObject) tTag.getJSONObject(i);
								final Button btn = (Button) getLayoutInflater().inflate(R.layout.thingtag_btn, null);
							    params = new LinearLayout.LayoutParams(width,height);
								params.leftMargin = 5;
								params.rightMargin = 5;
								btn.setLayoutParams(params);
								btn.setText(tTagObj.getString("tag"));
								thingtag_container.addView(btn);
								btn.setTag(tTagObj);
								// A tag is preselected when its id is among the ids saved with the
								// message.
								if(ttList.contains(tTagObj.get("id").toString())){
									btn.setFocusable(true);	
									btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_orange_color_selected));
								}
								// focusable marks the tag as selected
								btn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										if (btn.isFocusable()) {
											btn.setFocusable(false);
											btn.setBackgroundColor(getResources().getColor(R.color.white));
										} else {
											btn.setFocusable(true);
											btn.setBackgroundColor(getResources().getColor(R.color.btn_bg_orange_color_selected));
										}
									}
								});
							}
						}
					}
				}

			}
		}

		
	}
}
