package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity  implements OnOptionsSelectedLinstener, SensorEventListener {

	public String fid;
	public String formName;
	public String formType;
	public JSONArray globalComponents = null;
	private LinearLayout ll_rootlayout;
	public PopupWindow selectPopupWindow = null;
	private List<Map<String, String>> formlist;
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();
	private TextView titleTextView;
	private WrapContentGridView peopleGriview;
	private String title;
	private boolean showFormsOfCompany = false;
	public String qyescode;

	public String systemCode;
	private String typecode;
	/**
	 * location status; 1 while locating
	 */
	private int locate_status = 0;//初始状态
	public boolean fromOtherApps = false;
	public String fileTypeFromOtherApps;
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();
	/**
	 * Shared by every instance of this activity and reset by buildForm.
	 */
	public static JSONArray ttJsonAry = new JSONArray();
	public static String squareTagstr;

	private List<TextView> locationTextViewListOfWorkflow;

	/**
	 * Passed to the employee picker, which receives it as a Serializable extra.
	 */
	private Map<String, String> assignedEmps = new HashMap<String, String>();
	private LinearLayout inputLayout;
	private PopupWindow popupWindow1;

	public LinearLayout alarmLayout;
	public LinearLayout attachImgLayout;
	public LinearLayout attachVideoLayout;
	public LinearLayout attachmentLayout;
	public ImageButton audioBtn;
	public RelativeLayout audioLayout;
	public HorizontalScrollView imgScroll;
	private LinearLayout locationLayout;
	public TextView locationTextView;

	/**
	 * The form list comes from the first source that applies: shared content from other apps, then
	 * typecode, then the given company code, then the latest used company. When no company code is
	 * found, the method returns and leaves the layout untouched.
	 */
	public void initTypes(String qyescode_) {
		FormService service = new FormService(this);
		if(fromOtherApps){
			qyescode = service.getQyescodeUsedOfNormalFormLatest();
			if(qyescode == null){
				return ;
			}
			formlist = service.getFormsByTypeAndQyescode("0", qyescode);
		}else if (typecode != null) {
			formlist = new ArrayList<Map<String, String>>();
			Map<String, String> map = service.getFormsByTypecode(typecode);
			if (map != null) {
				formlist.add(map);
			}
		} else if (qyescode_ != null) {
			qyescode = qyescode_;
			formlist = service.getFormsByQyescode(qyescode);
		} else {
			// When showFormsOfCompany is set, the current qyescode is kept instead of the latest
			// used one.
			if (!showFormsOfCompany) {
				qyescode = service.getQyescodeUsedLatest();
				if(qyescode == null)
				{	
					return;
				}
			}
			formlist = service.getFormsByQyescode(qyescode);
		}
		
		// An empty list clears the layout with no fid and an empty title.
		if (formlist.size() == 0) {
			clearFormLayout(null, "");
		}
		if (formlist.size() > 0) {
			// Only the first form is built, and its qyescode replaces whatever was chosen above.
			Map<String, String> map = formlist.get(0);
			fid = map.get("fid");
			qyescode = map.get("qyescode");
			// A form definition not stored locally is fetched from the network instead.
			if (!service.formDefineExists(fid, qyescode)) {
				buildFormFromNet(fid, qyescode, false);
			} else {
				Map<String, String> formMap = service.getFormByIdAndQyescode(fid, qyescode);
				buildForm(fid, formMap.get("name"), formMap.get("type"), formMap.get("qyescode"));
			}
		}
	}
	private void buildForm(final String fid, String name, String formType, String qyescode) {
		// This static array is shared by every instance and is emptied each time a form is built.
		ttJsonAry = new JSONArray();//重新初始化
		this.fid = fid;
		formName = name;
		this.title= formName;
		this.formType=formType;
		titleTextView.setText(title);
		this.qyescode = qyescode;
		clearFormLayout(fid, formName);
		FormService formService = new FormService(this);
		Map<String, String> map = formService.getFormDefine(this.fid, this.qyescode);
		if (map != null) {
			systemCode = map.get("systemcode");
			if ("1".equals(formType)) {// 1系统表单
				// These hides must come after clearFormLayout, which makes the tools, send button
				// and people grid visible again.
				findViewById(R.id.toolsLayout).setVisibility(View.GONE);
				findViewById(R.id.save_btn).setVisibility(View.GONE);
				findViewById(R.id.send_btn).setVisibility(View.GONE);
				findViewById(R.id.people_gridview).setVisibility(View.GONE);
				buildTaskForm(map);
				findViewById(R.id.sendTo).setVisibility(View.GONE);
			} else {
				String formPermission=map.get("formPermission");
				// Permission "0" hides saving and sending and reopens the template chooser.
				// selectPopupWindow must already exist here.
				if("0".equals(formPermission)){
					Toast.makeText(this, getResources().getString(R.string.no_form_permission),Toast.LENGTH_SHORT).show();
					findViewById(R.id.save_btn).setVisibility(View.GONE);
					findViewById(R.id.send_btn).setVisibility(View.GONE);
					findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
					titleTextView.setText(R.string.choose_note_template);
					selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
				}
				else
				{
					findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
				}
				// Non-system forms never show the save button. Only send is offered.
				findViewById(R.id.save_btn).setVisibility(View.GONE);
				JSONArray components=null;
				try {
					if (map.containsKey("thingTag")) {
						JSONArray tTag=new JSONArray(map.get("thingTag"));
						if(tTag.length()>0){
							LinearLayout thingtag_container=(LinearLayout) findViewById(R.id.thingtag_container);
							thingtag_container.setVisibility(View.VISIBLE);
							int width;

							// With fewer than 5 tags each button still takes a fifth of the
							// display width, so a few tags don't stretch. For example, at 1080 px
							// wide, 3 tags get 216 px each and 8 tags get 135 px each. The same
							// number is also used as the weight sum.
							if(tTag.length()<5) {
								width = getWindowManager().getDefaultDisplay().getWidth() / 5;
								thingtag_container.setWeightSum(width);
							} else {
								width = getWindowManager().getDefaultDisplay().getWidth() / tTag.length();
								thingtag_container.setWeightSum(width);
							}
							int height= (int) getResources().getDimension(R.dimen.header_footer_left_right_padding);
							for(int i=0;i<tTag.length();i++) {
								JSONObject tTagObj = tTag.getJSONObject(i);
								final Button btn = (Button) CreateNoteActivity.this.getLayoutInflater().inflate(R.layout.thingtag_btn, null);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
								params.leftMargin = 5;
								params.rightMargin = 5;
								btn.setLayoutParams(params);
								btn.setText(tTagObj.getString("tag"));
								thingtag_container.addView(btn);
								btn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										// The focusable flag stands for the tag's selected state.
										// A focusable button is selected and shown orange, and a
										// click flips it back to white.
										if (btn.isFocusable()){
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

					if (map.containsKey("topictype")) {
						if (map.get("topictype")!=null){

							JSONObject obj=new JSONObject(map.get("topictype").toString());
							// isMsg "0" hides the people grid, and any other value shows it. A
							// missing isMsg throws and goes to the catch below.
							String isMsg=obj.getString("isMsg");
							if (isMsg!=null && isMsg.equals("0")){
								peopleGriview.setVisibility(View.GONE);
							}else{
								peopleGriview.setVisibility(View.VISIBLE);
							}
						}
					}
					components = new JSONArray(map.get("components"));
					globalComponents = components;
					WidgetUtil.createComponent(components, inputLayout,CreateNoteActivity.this,this.qyescode);
					if ("dlk_xb".equals("dlk_weisha")){
						JSONObject typename= null;
						typename = new JSONObject(map.get("topictype"));
						if (typename.get("typename").equals("新发布")){
							final LinearLayout layout=(LinearLayout) findViewById(R.id.my_news_type);

							layout.setVisibility(View.VISIBLE);
							ImageView imageViewmore=(ImageView) layout.findViewById(R.id.icon);

							final EditText tGroupsView = (EditText) layout.findViewById(R.id.value_type);
							tGroupsView.setEnabled(false);
							imageViewmore.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									getPopupWindowfortape(CreateNoteActivity.this, (EditText) layout.findViewById(R.id.value_type));

									popupWindow1.showAsDropDown(v);

								}
							});
						}
					}
					// Recording recent use and adding shared files only happen when all parsing
					// above succeeded.
					setRecentUsedForm();
					if(fromOtherApps){
						createFileItemFromOtherApp();
					}
				} catch (JSONException e) {
					// The raw components are written to file only in debug builds. The toast
					// always shows.
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
								"Client",components!=null? components.toString() : "null",null);
					}
					Toast.makeText(this, R.string.create_from_failed,Toast.LENGTH_SHORT).show();
				}
				// 创建规范码表单的按钮
				buildBttonCodeForm(map);

			}
		}
	}

	/**
	 * 显示或关闭类型选择弹窗
	 */

	private void getPopupWindowfortape(Activity activity,EditText eText) {

		// The caller shows popupWindow1 right after this returns, so the field must be non-null
		// here.
		if (popupWindow1 != null) {
			popupWindow1.dismiss();
		}else {
			initPopuptWindow(activity,eText);

		}
	}

	private void initPopuptWindow(Activity activity,EditText eText) {

		// 获取布局文件activity_thing_type的视图
		final View popupWindow_view = activity.getLayoutInflater().inflate(R.layout.activity_thing_type,null, false);
		// 创建PopupWindow实例,宽高自适应内容
		popupWindow1 = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow_view.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Picking an option copies its label into the field and into the static
						// squareTagstr. Clearing the field makes the next open build a fresh
						// popup.
						eText.setText(((TextView)popupWindow_view.findViewById(R.id.delete)).getText());
						popupWindow1.dismiss();
						popupWindow1 = null;
						squareTagstr=eText.getText().toString();

					}
				});
		popupWindow_view.findViewById(R.id.replace).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						eText.setText(((TextView)popupWindow_view.findViewById(R.id.replace)).getText());
						popupWindow1.dismiss();
						popupWindow1 = null;
						squareTagstr=eText.getText().toString();
					}
				});
		// 自定义view添加触摸事件
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (popupWindow1 != null && popupWindow1.isShowing()) {
					popupWindow1.dismiss();
					popupWindow1 = null;
				}
				// Returning false leaves the touch unconsumed after dismissing.
				return false;
			}
		});

	}


	private void buildBttonCodeForm(Map<String, String> map) {
		// A missing, "null" or empty buttons value adds nothing and leaves the send button as it
		// is.
		if (map.get("buttons") != null && !"null".equals(map.get("buttons")) && !"".equals(map.get("buttons"))) {
			try {
				JSONArray buttons = new JSONArray(map.get("buttons"));
				for (int i = 0; i < buttons.length(); i++) {
					JSONObject btnJson = buttons.getJSONObject(i);
					Button btn = (Button) this.getLayoutInflater().inflate(R.layout.process_btn_submit, null);
					String key = btnJson.getString("key");
					if(btnJson.has("optype") && (btnJson.getString("optype").equals("") || btnJson.getString("optype").equals("add"))){//添加规范码
						btn.setText(btnJson.getString("display"));
						// Add-type buttons encode the key as key###optype###display. For example,
						// "k1###add###New code". Other buttons keep the plain key and no display
						// text.
						key = key+"###"+btnJson.getString("optype")+"###"+btnJson.getString("display");

					}
					btn.setPadding(0, 5, 0, 5);
					btn.setTextColor(Color.WHITE);
					btn.setGravity(Gravity.CENTER);
					inputLayout.addView(btn);
					((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
					setClickOnBtnOfButtonCode(btn, key,this);
				}
				// Any code button replaces the send button. An empty array brings it back.
				if (buttons.length() > 0) {
					findViewById(R.id.send_btn).setVisibility(View.GONE);
				} else {
					findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Client",map.get("current_node") + "\n" + map.get("components") + "\n" + map.get("buttons"),null);
				}
				Toast.makeText(this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setClickOnBtnOfButtonCode(Button btn, final String key, final CreateNoteActivity ac) {
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 禁止快速重复点击
				if (Utils.isFastClick())
					return;
				if (formName != null && !QyesApp.TUWEN.equals(formName)) {
					if(QyesApp.isDlkHeart()){
					}

				}
				// Text-and-image notes are checked first, and a non-null result is the message to
				// show.
				if (formName != null && QyesApp.TUWEN.equals(formName)) {
					String ret = checkTuwen();
					if (ret != null) {
						Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The button stays disabled while save runs on this thread and is enabled again
				// when save returns.
				v.setEnabled(false);
				setRecentUsedForm();
				// Default note values are stored before save reads the form.
				CreateNodeActivityHelper.maintainDefaultNoteValue(ac,ac.inputLayout, ac.attachImgLayout,
						ac.attachVideoLayout, ac.attachmentLayout, ac.audioBtn, ac.locationTextView);
				save(key, null,true,true);
				v.setEnabled(true);

			}
		});
	}

	public void createFileItemFromOtherApp(){
		// Images take only the new paths. Other files pair new path i with shared path i and skip
		// any index the shared list lacks. fileTypeFromOtherApps must not be null.
		if(fileTypeFromOtherApps.startsWith("image/")){//图片
			for (String path : newFilePathListFromOtherApps) {
				createImgItem(path);
			}
		} else {//文件
			for (int i=0;i<newFilePathListFromOtherApps.size();i++){
				if(filePathList4ShareFromOtherApps.size()>i){
					createFileItem(newFilePathListFromOtherApps.get(i),filePathList4ShareFromOtherApps.get(i));
				}
			}
		}
	}

	private void clearFormLayout(String fid, String name) {
		// The title view's tag holds the current fid, which is null when no form was found.
		titleTextView.setTag(fid);
		// While the chooser popup is showing, its prompt title is kept.
		if (selectPopupWindow != null && !selectPopupWindow.isShowing()) {
			titleTextView.setText(name);
		}
		this.title= name;
		findViewById(R.id.toolsLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.people_gridview).setVisibility(View.VISIBLE);
		inputLayout.removeAllViews();
		attachmentLayout.removeAllViews();
		attachImgLayout.removeAllViews();
		attachVideoLayout.removeAllViews();
		imgScroll.setVisibility(View.GONE);
		attachList.clear();
		locationLayout.setVisibility(View.GONE);
		locationTextView.setText("");
		audioBtn.setTag(null);
		audioLayout.setVisibility(View.GONE);
		// Playback is stopped because the audio attachment is being cleared.
		Utils.stopPlayAudio();
		alarmLayout.removeAllViews();
		alarmLayout.setVisibility(View.GONE);
	}
	private void buildTaskForm(Map<String, String> map) {
		try {
			
			// All five fields must be present, not "null" and not empty. Otherwise no task widgets
			// or buttons are built and the form is not recorded as recently used.
			if (map.get("buttons") != null && !"null".equals(map.get("buttons")) && !"".equals(map.get("buttons")) && map.get("type") != null
					&& !"null".equals(map.get("type")) && !"".equals(map.get("type")) && map.get("current_node") != null
					&& !"null".equals(map.get("current_node")) && !"".equals(map.get("current_node"))&& map.get("islocation") != null
					&& !"null".equals(map.get("islocation")) && !"".equals(map.get("islocation"))&& map.get("isrequired") != null
					&& !"null".equals(map.get("isrequired")) && !"".equals(map.get("isrequired"))) {
				// 任务类型表单当前节点
				String current_node = map.get("current_node");
				JSONArray input_items = new JSONArray(map.get("components"));
				// The returned location views are kept for the workflow location fill.
				locationTextViewListOfWorkflow = WidgetUtil.createComponent(input_items, inputLayout, this,this.qyescode);
				//判断流程任务是否进行定位操作
				if(map.get("islocation").equals("true")){
					locate(1);
				}
				
				final String chooseEmpsStr = map.get("chooseEmpsStr");
				if (chooseEmpsStr != null && !"null".equals(chooseEmpsStr) && !"".equals(chooseEmpsStr.trim())) {
					final LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.spinner, null);
					// Tagged "skip", presumably so this row is left out when component values are
					// read back.
					layout.setTag("skip");
					((TextView) layout.findViewById(R.id.display)).setText(R.string.assign_to);
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CreateNoteActivity.this, SelectEmployeeActivity.class);
							intent.putExtra("assignMap", (Serializable) assignedEmps);
							intent.putExtra("TYPE",3);
							// split drops trailing empty parts. "a,b" gives two names, but ","
							// gives none, so no employee screen is opened.
							String[] ss = chooseEmpsStr.split(",");
							if (ss.length > 0) {
								List<String> list = new ArrayList<String>();
								for (String s : ss) {
									list.add(s);
								}
								intent.putExtra("spannerList", (Serializable) list);
								// Request code 2103 identifies this assignee selection in the
								// result.
								startActivityForResult(intent, 2103);

							}
						}
					});

					inputLayout.addView(layout);
				}

				JSONArray buttons = new JSONArray(map.get("buttons"));
				String formPermission=map.get("formPermission");
				// Without permission no task buttons are added, but the form is still recorded as
				// recently used.
				if("0".equals(formPermission)){
					Toast.makeText(this, getResources().getString(R.string.no_form_permission),Toast.LENGTH_SHORT).show();
					findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
					titleTextView.setText(R.string.choose_note_template);
					selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
				}
				else {

					for (int i = 0; i < buttons.length(); i++) {
						final JSONObject btnJson = buttons.getJSONObject(i);
						final Button btn = (Button) this.getLayoutInflater().inflate(R.layout.process_btn_submit,
								null);
						final String key = btnJson.getString("key");
						btn.setText(btnJson.getString("display"));
						btn.setPadding(0, 5, 0, 5);
						inputLayout.addView(btn);
						((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
						setClickOnBtnOfTaskForm(btn, key, current_node, map.get("isrequired").equals("true") ? true : false);
					}
				}
				setRecentUsedForm();
			}
		} catch (JSONException e) {
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Client",map.get("current_node") + "\n" + map.get("components") + "\n" + map.get("buttons"),null);
			}
			Toast.makeText(this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void setClickOnBtnOfTaskForm(Button btn, final String key, final String current_node, final boolean isrequired) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 必须确定定位正常后才能提交
				if (isrequired) {
					// A required location blocks submit while the location text is blank. The
					// message says whether locating is still running (status 1) or has failed.
					if (locationTextView.getText() == null || locationTextView.getText().toString().trim().equals("")) {
						if (locate_status == 1) {
							Toast.makeText(CreateNoteActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				setRecentUsedForm();
				save(key, current_node,true,false);

			}
		});

	}

}
