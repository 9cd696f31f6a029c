/*
 * Lets a user edit a business card: their own personal card, and optionally the card a person has
 * inside an organization. onCreate loads the card from the local FriendService store using the
 * login id extra and fills the form through setPersonalData. When an organization login id is also
 * given, it loads the org fields through setBizcardDataInOrg and shows the admin, department and
 * position rows according to the current user's manager flags in OrgManager. The OK button copies
 * the form into instance fields, validates them, and runs an AsyncTask that sends the personal
 * card (only for oneself) and then the org card, updating the local store after each server
 * success. The head image goes through camera or gallery, a crop step and an upload; changeHead
 * and head_localpath are handed back to the caller on exit.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.ImgUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BizcardEditActivity extends BaseActivity {

	/**
	 * Back returns RESULT_OK with changeHead and head_localpath even when nothing was saved, so
	 * the caller can still refresh the avatar. The local head bitmap is detached from the
	 * ImageView before it is recycled, because a view that still draws a recycled bitmap would
	 * throw. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();

			intent.putExtra("changeHead", changeHead);

			intent.putExtra("head_localpath", head_localpath);

			setResult(Activity.RESULT_OK, intent);

			if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()) {
				headImage.setImageDrawable(null);
				headBitmapInLocal.recycle();
				System.gc();
			}
			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Intent extra key: when false, the personal fields are made read-only in onCreate and the
	 * background save skips the personal card, sending only the org card.
	 */
	public static final String IS_MYSELF = "isMyself"; // 是否修改自己的名片信息
	/**
	 * Extra key for the login id whose personal card is loaded; the same id is sent as fLoginId in
	 * the org update.
	 */
	public static final String F_LOGIN_ID = "fLoginId";
	/**
	 * Extra key for the organization-side login id; without it no org rows are set up and no org
	 * update is sent.
	 */
	public static final String T_LOGIN_ID = "tLoginId";
	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on these together with
	 * the result code, so all seven values must stay distinct.
	 */
	protected static final int OPEN_GALLERY_REQUEST_CODE = 4;
	protected static final int OPEN_CAMERA_REQUEST_CODE = 5;
	protected static final int TO_CHOSE_DEPT_REQUEST_CODE = 10;
	protected static final int TO_MAIL_MOBILE_CHANGE_REQUEST_CODE = 6;
	protected static final int TO_AREA_REQUEST_CODE = 0;
	protected static final int TO_SET_SUPER_MANAGER_REQUEST_CODE = 101;
	/**
	 * Request code for the crop step; both the camera and the gallery paths end here, and its
	 * result starts the upload of crop.jpg.
	 */
	protected static final int OPEN_CAMER_IMG_CODE = 60;

	/**
	 * External-storage directory holding temp.jpg (camera output) and crop.jpg (crop output);
	 * onCreate creates it.
	 */
	private File fileDir = null;

	private Button bizcardEditOk = null;

	/**
	 * Head image menu, built lazily by initPopupWindow on the first tap of the head area.
	 */
	private PopupWindow popupWindow = null;

	private Button useCameraBtnOfHead = null;

	private Button chooseBtnOfHead = null;

	private Button cancelBtnOfHead = null;

	private int outputX = 640;
	private int outputY = 640;

	private View bizcardInfoView = null;

	private ImageView headImage = null;
	private LinearLayout cardHeadImage_ll = null;

	private EditText nameText = null;

	private EditText positionTextView = null;

	private RelativeLayout genderLayout = null;
	private TextView genderText = null;

	private TextView isAdminTextView = null;
	private TextView isCompanyAdminTextView = null;

	private TextView deptTextView = null;

	private RelativeLayout mobileLayout = null;
	private TextView mobileText = null;

	private RelativeLayout mailLayout = null;
	private EditText mailText = null;

	private EditText qqText = null;

	private EditText telNumText = null;

	private EditText webSiteText = null;

	private EditText companyText = null;

	private RelativeLayout areaLayout = null;
	private TextView areaText = null;
	private EditText addressText = null;
	/**
	 * Department of the org card: loaded by setBizcardDataInOrg, replaced by the department
	 * chooser result, and sent with the org update.
	 */
	private String deptId;
	private String deptName;
	/**
	 * Admin flags as the "1"/"0" strings used in org data; isAdmin is changed by the admin dialog
	 * and sent with the org update.
	 */
	private String isAdmin = "";
	private String isCompanyAdmin = "";
	private String name = "";
	private String gender = "";
	private String position;
	private String companyName = "";
	private String area;
	private String address = "";
	private String mobileNum = "";
	private String telNum = "";
	private String mail = "";
	private String qq = "";
	private String webSite = "";
	private String company = "";
	/**
	 * Set to true by resetHeadImg and reported to the caller on back or after a successful save.
	 */
	public boolean changeHead = false;
	private String fLoginId;
	private String tLoginId;
	/**
	 * Org code read from the personal card map; used to build the head URL and sent in the local
	 * personal update.
	 */
	private String qyescode;
	private EditText editSignature;
	private String signature;
	/**
	 * Org code from the org card and company id from OrgManager; both are sent with the org
	 * update.
	 */
	private String tQyescode;
	private String tCompanyId;

	/**
	 * Absolute path of crop.jpg once a cropped head goes to upload; null until then. It is
	 * returned to the caller.
	 */
	private String head_localpath;

	/**
	 * Only the date picker assigns this, in unpadded "year-month-day" form; the text loaded into
	 * birthday_tv does not set it.
	 */
	private String birthday = "";
	private RelativeLayout disease_ll, birthdayLayout;
	private TextView disease_tv, birthday_tv;
	private String diseaseInfos;

	/**
	 * Bitmap decoded by resetHeadImg; recycled on back or after a successful save.
	 */
	private Bitmap headBitmapInLocal;

	private boolean isMyself = false;

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the logout flag is set in shared preferences, the activity closes before any layout
		// is built.
		super.onCreate(savedInstanceState);
		// 判断是否要求退出系统，如果是那么就直接退出Activity
		SharedPreferences sp = getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		boolean doLogout = sp.getBoolean("logout_flag", false);
		if (doLogout) {
			finish();
			return;
		}

		// The layout must be set before initUI, which looks up every view in it.
		setContentView(R.layout.bizcard_edit);
		// The temp directory is created up front so the camera and crop steps have a place to
		// write temp.jpg and crop.jpg.
		fileDir = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/shangtan_cn/temp/");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		final Intent bizcardEdit = this.getIntent();
		fLoginId = bizcardEdit.getStringExtra(BizcardEditActivity.F_LOGIN_ID);
		// initUI must run before setPersonalData, which writes into the views it finds, and before
		// the role checks below, which toggle those views' parents.
		initUI();
		final FriendService friendService = new FriendService(this);
		Map<String, String> map = friendService
				.getPersonalBizcardInfo(fLoginId);
		Log.i("tag", "edit_fLoginId=" + fLoginId);

		// A null map means the local store has no card for this id. finish() does not return from
		// onCreate, but the else branch is skipped, so nothing more runs.
		if (map == null) {
			// 暂无此账号的信息
			Toast.makeText(this, R.string.account_is_not_exist,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// qyescode must be set before setPersonalData, because it is used there to build the
			// head image URL.
			qyescode = map.get("qyescode");
			setPersonalData(map, true);
			// 设置有关组织的数据
			tLoginId = this.getIntent().getStringExtra(
					BizcardEditActivity.T_LOGIN_ID);

			if (tLoginId != null) {
				Map<String, String> bizInOrgMap = friendService
						.getBizcardInfoOfOrgByTLogindId(tLoginId);
				// The org code from the org card selects the in-memory organization; if OrgManager
				// has no entry for it, the screen closes.
				tQyescode = bizInOrgMap.get("tQyescode");
				// 从内存中获取当前组织的信息
				OrgManager orgManager = OrgManager.getInstance();
				OrgInfoBean org = orgManager.getOrgInfo(tQyescode);
				if (org == null) {
					finish();
					return;
				}
				tCompanyId = org.getCompanyId();

				// A super manager gets the admin, super admin, department and position rows; a
				// plain manager gets only department and position. Other users match neither
				// branch, so setBizcardDataInOrg is not called and the org fields keep their
				// initial values.
				final int isSuperManager = org.getIsSuperManager();
				final int isManager = org.getIsManager();
				if (isSuperManager == 1) {
					// 可以设置管理员和超级管理员
					((View) isAdminTextView.getParent())
							.setVisibility(View.VISIBLE);
					((View) isCompanyAdminTextView.getParent())
							.setVisibility(View.VISIBLE);
					((View) deptTextView.getParent()).setVisibility(View.VISIBLE);
					findViewById(R.id.separate_line_for_gender).setVisibility(
							View.VISIBLE);
					((View) positionTextView.getParent())
							.setVisibility(View.VISIBLE);
					setBizcardDataInOrg(bizInOrgMap);
					// 如果要编辑的超级管理员就是登录账号，则管理员和超级管理员被设置为不可编辑
					if (fLoginId != null && fLoginId.equals(QyesApp.curAccount)) {
						((View) isAdminTextView.getParent())
								.setVisibility(View.GONE);
						((View) isCompanyAdminTextView.getParent())
								.setVisibility(View.GONE);
					} else {
						// When someone else's card is edited, the mobile row is hidden, overriding
						// the visibility chosen in setPersonalData.
						mobileLayout.setVisibility(View.GONE);
					}

				} else if (isManager == 1) {
					// 可以设置部门
					((View) deptTextView.getParent()).setVisibility(View.VISIBLE);
					findViewById(R.id.separate_line_for_gender).setVisibility(
							View.VISIBLE);
					((View) positionTextView.getParent())
							.setVisibility(View.VISIBLE);
					setBizcardDataInOrg(bizInOrgMap);
					if (fLoginId != null && !fLoginId.equals(QyesApp.curAccount)) {
						mobileLayout.setVisibility(View.GONE);
					}
				}
			}
			// For another person's card, the personal fields lose focus and show a toast on click
			// instead. The position field and the org rows are not touched, so a manager can still
			// change them.
			isMyself = getIntent().getBooleanExtra(BizcardEditActivity.IS_MYSELF, false);
			if (!isMyself) {
				final OnClickListener onlySelfListenner = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(BizcardEditActivity.this,
								R.string.only_himself_modify_it,
								Toast.LENGTH_SHORT).show();
					}
				};
				nameText.setFocusable(false);
				nameText.setOnClickListener(onlySelfListenner);
				headImage.setFocusable(false);
				headImage.setOnClickListener(onlySelfListenner);
				genderLayout.setFocusable(false);
				genderLayout.setOnClickListener(onlySelfListenner);
				mobileText.setFocusable(false);
				mobileText.setOnClickListener(onlySelfListenner);
				mailText.setFocusable(false);
				mailText.setOnClickListener(onlySelfListenner);
				qqText.setFocusable(false);
				qqText.setOnClickListener(onlySelfListenner);
				telNumText.setFocusable(false);
				telNumText.setOnClickListener(onlySelfListenner);
				webSiteText.setFocusable(false);
				webSiteText.setOnClickListener(onlySelfListenner);
				areaText.setFocusable(false);
				areaText.setOnClickListener(onlySelfListenner);
				addressText.setFocusable(false);
				addressText.setOnClickListener(onlySelfListenner);
				areaLayout.setOnClickListener(onlySelfListenner);
			}
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. It opens MailMobileChangeOneActivity in
	 * super-admin mode with the org code, both login ids and the name; a RESULT_OK reply is
	 * handled in onActivityResult, which marks the person super admin and closes this screen.
	 */
	public void pupupSelectedSuperAdminWindow(View source) {
		Intent intent = new Intent(this, MailMobileChangeOneActivity.class);
		intent.putExtra("setSuperAdmin", true);
		intent.putExtra("setSuperAdmin_tQyescode", tQyescode);
		intent.putExtra("setSuperAdmin_fLoginId", fLoginId);
		intent.putExtra("setSuperAdmin_tLoginId", tLoginId);
		intent.putExtra("setSuperAdmin_name", name);
		startActivityForResult(intent, TO_SET_SUPER_MANAGER_REQUEST_CODE);
	}

	/** 选择是否为管理员 */
	public void pupupSelectedAdminWindow(View source) {
		// Builds a yes/no dialog where each choice sets isAdmin to "1" or "0" and updates the
		// label. The selected-flag drawable marks the current choice by comparing the label with
		// the yes string, so any other label marks "no".
		final Dialog dialog = new Dialog(this);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.item_for_radio_btn, null);
		layout.findViewById(R.id.yes).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View source) {
						dialog.dismiss();
						isAdmin = "1";
						isAdminTextView.setText(R.string.yes);
					}
				});

		layout.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				dialog.dismiss();
				isAdmin = "0";
				isAdminTextView.setText(R.string.no);
			}
		});

		if (isAdminTextView.getText().equals(getResources().getString(R.string.yes))) { 
			Resources res = getResources();
			Drawable img_arrow_up = res.getDrawable(R.drawable.option_selected_flag);
			img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
			((TextView) layout.findViewById(R.id.yes)).setCompoundDrawables(null, null, img_arrow_up, null); 
		} else {
			Resources res = getResources(); 
			Drawable img_arrow_up = res.getDrawable(R.drawable.option_selected_flag); 
			img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
			((TextView) layout.findViewById(R.id.no)).setCompoundDrawables(null, null, img_arrow_up, null);
		} 
		dialog.setTitle(R.string.set_admin_tip);
		dialog.setContentView(layout);
		dialog.show();
	}

	/** 弹出可以设置部门的窗口 */
	public void pupupDeptsWindow(View source) {
		// Passes the current department and org code to the chooser; the chosen id and name come
		// back under TO_CHOSE_DEPT_REQUEST_CODE.
		Intent intent = new Intent(this, BizcardEditChoosingDeptActivity.class);
		intent.putExtra("deptId", deptId);
		intent.putExtra("deptName", deptName);
		intent.putExtra("qyescode", tQyescode);
		startActivityForResult(intent, TO_CHOSE_DEPT_REQUEST_CODE);
	}

	/**
	 * Looks up every view, shows or hides rows for the app's patient and company modes, and wires
	 * all click handlers, including the save flow.
	 */
	private void initUI() {
		disease_ll = (RelativeLayout) this.findViewById(R.id.disease_ll);
		disease_tv = (TextView) this.findViewById(R.id.disease_tv);
		birthdayLayout = (RelativeLayout) this.findViewById(R.id.birthday);
		birthday_tv = (TextView) this.findViewById(R.id.birthday_tv);
		// In patient mode, the birthday and disease rows are shown.
		if (QyesApp.isPatient()) {
			birthdayLayout.setVisibility(View.VISIBLE);
			disease_ll.setVisibility(View.VISIBLE);
		}

		isAdminTextView = (TextView) findViewById(R.id.isAdminTextView);
		isCompanyAdminTextView = (TextView) findViewById(R.id.isSuperAdminTextView);
		bizcardEditOk = (Button) findViewById(R.id.bizcardEditOkBtn);
		bizcardInfoView = findViewById(R.id.bizcardEditContainer);
		headImage = (ImageView) findViewById(R.id.cardHeadImageViewEdit);
		cardHeadImage_ll = (LinearLayout) findViewById(R.id.cardHeadImage_ll);
		nameText = (EditText) findViewById(R.id.cardNameTextEdit);
		positionTextView = (EditText) findViewById(R.id.cardPositionTextEdit);
		genderLayout = (RelativeLayout) findViewById(R.id.bizcardGenderLayout);
		genderText = (TextView) findViewById(R.id.genderTextEdit);

		deptTextView = (TextView) findViewById(R.id.cardCompanyTextEdit);

		mobileLayout = (RelativeLayout) findViewById(R.id.bizcardMobileLayout);
		mobileText = (TextView) findViewById(R.id.bizcardMobileNumText);
		mailLayout = (RelativeLayout) findViewById(R.id.bizcardMailLayout);
		mailText = (EditText) findViewById(R.id.bizcardMailText);
		qqText = (EditText) findViewById(R.id.bizcardQqText);

		telNumText = (EditText) findViewById(R.id.cardTelNumTextEdit);
		webSiteText = (EditText) findViewById(R.id.cardWebSiteTextEdit);
		companyText = (EditText) findViewById(R.id.companyTextEdit);
		areaLayout = (RelativeLayout) findViewById(R.id.bizcardAreaLayout);

		if (QyesApp.isDlkHeart()) { // 对与某些企业隐藏所在公司和所在区域
			((View) companyText.getParent()).setVisibility(View.GONE);
			areaLayout.setVisibility(View.GONE);
		}

		// Opens the area picker, whose reply is matched in onActivityResult by result code 2
		// rather than RESULT_OK.
		areaLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View source) {
				Intent intent = new Intent();
				intent.setClass(BizcardEditActivity.this,
						SelectAreaActivity.class);

				startActivityForResult(intent, TO_AREA_REQUEST_CODE);

			}
		});

		areaText = (TextView) findViewById(R.id.cardAreaTextEdit);
		addressText = (EditText) findViewById(R.id.cardAddressTextEdit);

		// 点击头像显示弹出菜单的事件
		cardHeadImage_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is created on first use and then reused for every later tap.
				if (popupWindow == null) {
					initPopupWindow();
				}
				popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM, 0,
						0);
			}
		});
	
		
		// Starts the disease editor with the displayed birthday; it is not started for a result,
		// so nothing here refreshes the disease text.
		disease_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {  
				Intent intent = new Intent(BizcardEditActivity.this, ChangeDiseaseActivity.class);
				intent.putExtra("birthday", birthday_tv.getText().toString());
				startActivity(intent); 
			}
		});

		// OK按钮单击事件
		bizcardEditOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				// Every field is read into instance fields on the UI thread, and the background
				// task works from those copies.
				signature = editSignature.getText().toString();
				name = nameText.getText().toString();
				gender = genderText.getText().toString();
				position = positionTextView.getText().toString();
				companyName = deptTextView.getText().toString();
				area = areaText.getText().toString();
				address = addressText.getText().toString();
				mobileNum = mobileText.getText().toString();
				telNum = telNumText.getText().toString();
				mail = mailText.getText().toString();
				qq = qqText.getText().toString();
				webSite = webSiteText.getText().toString();
				company = companyText.getText().toString();

				// An empty website or QQ skips validation; a non-empty invalid value stops the
				// save with a toast before any network call.
				if (!webSite.trim().equals("")) {
					if (!Checker.isURL(webSite)) {
						Toast.makeText(BizcardEditActivity.this,
								R.string.url_wrong, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (!qq.trim().equals("")) {
					if (!checkQQ(qq)) {

						Toast.makeText(BizcardEditActivity.this,
								R.string.input_qq, Toast.LENGTH_SHORT).show();
						return;
					}

				}

				// deptName is taken from the label, so the local store gets whichever name is
				// shown, either loaded or returned by the chooser.
				deptName = deptTextView.getText().toString();

				// 提交修改数据到服务器并更新到本地
				new AsyncTask<Void, Void, String>() {

					// Shown in onPreExecute and dismissed in onPostExecute, on both success and
					// failure.
					private ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						progressDialog = new ProgressDialog(
								BizcardEditActivity.this);
						progressDialog.setMessage(getResources().getString(
								R.string.help_text_waitting));
						progressDialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						// The personal card is sent only when editing one's own card. An exception
						// in this block is logged and returns the failure string, so the
						// organization update below is not reached.
						if (isMyself){
							String genderFlag = ""; // 0为男，1为女
							// Only the exact female label maps to "1"; any other text maps to "0".
							if (gender.equals(getResources().getString(
									R.string.bizcard_female))) {
								genderFlag = "1";
							} else {
								genderFlag = "0";
							}
							HttpResponse response;
							String updateUserCardInfoResult;
							try {
								String areaTemp = areaText.getText().toString();
								// The area label is split on single spaces. Exactly two parts
								// become province and city; any other count leaves both empty. For
								// example, "A B" gives province A and city B, while a single word
								// gives two empty strings.
								String[]  areakey = areaTemp.split(" ");
								String province = "";
								String city = "";
								if (areakey.length == 2) {
									province = areakey[0];
									city = areakey[1];
								}
								HashMap<String, Object> datas = new HashMap<String, Object>();
								datas.put("website", webSite);
								// Joined as "province city,address", which setPersonalData later
								// splits at the first comma. For example, "P C,Street 1" shows
								// area "P C" and address "Street 1".
								String fulladdress = province + " " + city + "," + address;
								if (fulladdress.trim().equals(",")) {
								}
								datas.put("address", fulladdress);
								
								datas.put("name", name);
								datas.put("phone", telNum);
								datas.put("gender", genderFlag);
								datas.put("bindPhone", mobileNum);
								datas.put("email", position);
								datas.put("qq", qq);
								datas.put("company", company);
								datas.put("signature", signature);
								datas.put("birthday", birthday);
								response = WebsiteServiceInvoker
										.updateUserCardInfo(datas);
								// A response that is not available, or a result other than "true",
								// ends the task with failure before the local store is touched.
								if (!HttpUtil.isAvaliable(response)) {
									return getResources().getString(
											R.string.failed);
								}
	
								updateUserCardInfoResult = EntityUtils
										.toString(response.getEntity());
	
								JSONObject json = new JSONObject(
										updateUserCardInfoResult);
								String result = json.getString("result");
								if (!result.equals("true")) {
									return getResources().getString(
											R.string.failed);
								}
								
	
								// 附近圈成功返回结果后，再执行圈子的更新操作
	
								HashMap<String, String> datas2 = new HashMap<String,  String>();
								datas2.put("qyescode", qyescode);
								datas2.put("name", name);
								datas2.put("gender", genderFlag);
								datas2.put("loginId", fLoginId);
								datas2.put("address", fulladdress);
								datas2.put("mobile_phone", mobileNum);
								datas2.put("tel_phone", telNum);
								datas2.put("mail", position);
								datas2.put("qq", qq); 
								datas2.put("website", webSite); 
								datas2.put("company", company); 
								datas2.put("signature", signature);
								datas2.put("birthday", birthday);
	
								FriendService friendService = new FriendService(
										BizcardEditActivity.this);
								friendService.updateBizcardInfo(
										QyesApp.curAccount, datas2);
								// The in-memory name and name cache are updated only when the name
								// changed; the preference write below runs on every successful
								// personal save.
								if (QyesApp.employeeName != null
										&& name != null) {
									if (!QyesApp.employeeName.equals(name)) {
										QyesApp.employeeName = name;
										CacheUtil.updateCacheOfName(
												QyesApp.curAccount, name,
												BizcardEditActivity.this);
									}
								}
	
								SharedPreferences sp = getSharedPreferences(
										"shangtan_cn", Context.MODE_PRIVATE);
								sp.edit()
										.putString(
												"employeeName",
												QyesApp.employeeName)
										.commit();
	
							} catch (Exception e) {
								Log.e(BizcardEditActivity.this.getClass()
										.toString(), String.valueOf(e.getMessage()));
								return getResources().getString(
										R.string.failed);
							}
						}
						// The org update runs whenever an org login id was given, after a
						// successful personal save or on its own when not editing oneself.
						if (tLoginId != null) {
							try {
								// datas2 goes to the server; datas holds the fields written to the
								// local org card, and only after the server answers "true".
								HashMap<String, String> datas = new HashMap<String, String>();
								HashMap<String, Object> datas2 = new HashMap<String, Object>();
								datas2.put("fLoginId", fLoginId);
								datas2.put("tQyescode", tQyescode);
								datas2.put("tCompanyId", tCompanyId);
								datas2.put("depId", deptId);
								datas2.put("position", position);
								datas2.put("isAdmin", isAdmin);
								HttpResponse response = ApplicationServiceInvoker
										.updateUserCardInfoInCompany(datas2,
												tQyescode);
								if (HttpUtil.isAvaliable(response)) {
									String resultString = EntityUtils
											.toString(response.getEntity());
									JSONObject rt = new JSONObject(resultString);
									String result = rt.getString("result");
									// Only a "true" result updates the local org card, with
									// department id and name, position and admin flag.
									if (result.equals("true")) {
										datas.put("deptId", deptId);
										datas.put("deptName", deptName);
										datas.put("position", position);
										datas.put("isAdmin", isAdmin);

										FriendService friendService = new FriendService(
												BizcardEditActivity.this);
										friendService.updateBizcardInfoInOrg(
												tLoginId, datas);
										return null;
									} else {
										return getResources().getString(
												R.string.failed);
									}
								} else {
									return getResources().getString(
											R.string.failed);
								}
							} catch (Exception e) { // 任何异常都返回失败信息给onPostExecute
								Log.e(BizcardEditActivity.this.getClass()
										.toString(), String.valueOf(e.getMessage()));
								return getResources().getString(
										R.string.failed);
							}
						}
						// Without an org login id, reaching here means success.
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						// The progress dialog is closed first, so a failure toast is not hidden
						// behind it.
						progressDialog.dismiss();
						super.onPostExecute(result);
						// A non-null result is the failure message; the screen stays open so the
						// user can retry.
						if (result != null) {
							Toast.makeText(BizcardEditActivity.this, result,
									Toast.LENGTH_SHORT).show();
						} else {
							// 保存成功后返回结果并关闭页面
							Intent intent = new Intent();
							intent.putExtra("changeHead", changeHead);
							intent.putExtra("updated", true);
							intent.putExtra("head_localpath", head_localpath);
							setResult(Activity.RESULT_OK, intent);
							if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()){ 
								headImage.setImageDrawable(null);
								headBitmapInLocal.recycle(); 
								System.gc();
							}
							finish();
						}
					}

				}.execute(new Void[0]);

			}

		});

		// 男女选择
		genderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				// Reuses a two-option dialog layout and relabels its buttons male and female. Only
				// the label changes here; the numeric flag is derived from it on save.
				final Dialog dialog = new Dialog(BizcardEditActivity.this,
						R.style.confirm_dialog);
				LinearLayout genderChoiceDialog = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.dialog_from_del_or_update, null);

				((TextView) genderChoiceDialog
						.findViewById(R.id.modify_form_type))
						.setText(R.string.bizcard_male);

				((TextView) genderChoiceDialog
						.findViewById(R.id.delete_form_type))
						.setText(R.string.bizcard_female);

				dialog.setContentView(genderChoiceDialog);
				dialog.show();
				// 选择男
				genderChoiceDialog.findViewById(R.id.modify_form_type)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View source) {
								dialog.dismiss();
								genderText.setText(R.string.bizcard_male);
							}
						});

				// 选择女
				genderChoiceDialog.findViewById(R.id.delete_form_type)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View source) {
								dialog.dismiss();
								genderText.setText(R.string.bizcard_female);
							}
						});
			}
		});
		// 手机号修改
		mobileLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				// Opens MailMobileChangeOneActivity in mobile mode; on RESULT_OK the card is
				// reloaded from the local store without reloading the head image.
				Intent intent = new Intent();
				intent.putExtra("actionType", "mobile");
				intent.setClass(BizcardEditActivity.this,
						MailMobileChangeOneActivity.class);
				startActivityForResult(intent,
						TO_MAIL_MOBILE_CHANGE_REQUEST_CODE);

			}
		});
		
		//生日 
		birthdayLayout.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {  
				// The picker opens on today's date. Calendar and DatePicker months start at 0, so
				// the month is increased by one when formatted; picking 5 March 2000 gives month 2
				// and birthday "2000-3-5".
				Calendar cal = Calendar.getInstance(Locale.CHINA);
				Date date = new Date();  
		        cal.setTime(date);  
		        int year = cal.get(Calendar.YEAR);  
		        int mouth = cal.get(Calendar.MONTH);  
		        int day = cal.get(Calendar.DATE);  
		        DatePickerDialog datePicker = new DatePickerDialog(BizcardEditActivity.this,
		                        DatePickerDialog.THEME_HOLO_LIGHT,   
		                        new OnDateSetListener() {  
		                            public void onDateSet(DatePicker dp, int year, 
		                                    int month, int dayOfMonth) {  
		                                // month从0开始
		                                birthday = year + "-" + (month + 1) + "-" + dayOfMonth; 
		                                birthday_tv.setText(birthday);
		                            }  
		                        }  
		                        , year  
		                        , mouth  
		                        , day);  
		        datePicker.show();  
			}
		});

		// Must be found inside initUI, since setPersonalData and the OK handler both read it right
		// after.
		editSignature = (EditText) findViewById(R.id.editSignature);
	}

	/**
	 * Fills the position, department and admin rows from the org card, where "1" shows as yes.
	 * datas must contain isAdmin and isCompanyAdmin, because equals is called on both; the company
	 * row is then hidden.
	 */
	public void setBizcardDataInOrg(Map<String, String> datas) {
		positionTextView.setText(datas.get("position"));
		position = datas.get("position");
		deptTextView.setText(datas.get("deptName"));
		deptId = datas.get("deptId");
		deptName = datas.get("deptName");
		isAdminTextView
				.setText(datas.get("isAdmin").equals("1") ? getResources()
						.getString(R.string.yes) : getResources().getString(
						R.string.no));
		isCompanyAdminTextView.setText(datas.get("isCompanyAdmin")
				.equals(
				"1") ? getResources().getString(R.string.yes) : getResources()
				.getString(R.string.no));

		isAdmin = datas.get("isAdmin");
		isCompanyAdmin = datas.get("isCompanyAdmin");
		((View) companyText.getParent()).setVisibility(View.GONE);
	}

	private boolean checkEmail(String email) {
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Whole-string match of 4 to 20 digits: "12345" passes, while "123" and "12a45" fail.
	 */
	private boolean checkQQ(String qq) {
		Pattern pattern = Pattern.compile("^\\d{4,20}$");
		Matcher matcher = pattern.matcher(qq);
		return matcher.matches();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setPersonalData(Map<String, String> datas, boolean setHeadImg) {

		
		// The head image loads asynchronously with a placeholder and a failure image, using 2 MiB
		// and 20 MiB cache sizes; callers pass false when reloading after a mobile change, which
		// keeps the current image.
		if (setHeadImg) {
			String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(
					qyescode, fLoginId);

			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),
					1024 * 1024 * 2, 1024 * 1024 * 20, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(headImage, head_url);
		}
		// Values such as canSeePhone, mobile_phone, name and address must be present, since
		// methods are called on them. The literal text "null" is shown as an empty field.
		editSignature.setText(datas.get("signature"));
		name = datas.get("name");
		gender = datas.get("gender");
		address = datas.get("address");
		mobileNum = datas.get("mobile_phone");
		telNum = datas.get("tel_phone");
		mail = datas.get("mail");
		qq = datas.get("qq");
		webSite = datas.get("website");
		company = datas.get("company");

		// The mobile row shows when canSeePhone is "1" and a number exists; one's own card with a
		// number always shows it.
		if (datas.get("canSeePhone").equals("1") && !"".equals(mobileNum)) {
			((View) mobileText.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) mobileText.getParent()).setVisibility(View.GONE);
		}
		if (!"".equals(mobileNum) && fLoginId.equals(QyesApp.curAccount))  {
			((View) mobileText.getParent()).setVisibility(View.VISIBLE);
		} 

		nameText.setText(name.equals("null") ? "" : name);

		if (QyesApp.isPatient()){
			birthday_tv.setText(datas.containsKey("birthday") ? datas
					.get("birthday") : "");  
			disease_tv.setText(getIntent().getStringExtra("patient_disease"));
		}
		
		genderText.setText("1".equals(gender) ? getResources().getString(
				R.string.bizcard_female) : getResources().getString(
				R.string.bizcard_male));

		mobileText.setText(mobileNum.equals("null") ? "" : mobileNum);
		mailText.setText(mail.equals("null") ? "" : mail);
		qqText.setText(qq.equals("null") ? "" : qq);
		telNumText.setText(telNum.equals("null") ? "" : telNum);
		webSiteText.setText(webSite.equals("null") ? "" : webSite);
		companyText.setText(company.equals("null") ? "" : company);
		// For another person's card, the edit-arrow drawables are removed from the personal rows.
		if (fLoginId != null && !fLoginId.equals(QyesApp.curAccount)) {
			genderText.setCompoundDrawables(null, null, null, null);
			mobileText.setCompoundDrawables(null, null, null, null);
			mailText.setCompoundDrawables(null, null, null, null);
			telNumText.setCompoundDrawables(null, null, null, null);
			webSiteText.setCompoundDrawables(null, null, null, null);
			areaText.setCompoundDrawables(null, null, null, null);
			addressText.setCompoundDrawables(null, null, null, null);
		}
		// "null" substrings are stripped first. A stored "null null,null" becomes " ,", whose
		// comma at index 1 gives area " " and address "".
		address = address.replace("null", "");
		if (address != null && !"".equals(address.trim())
				&& !"null null".equals(address)) {
			// The area is split from the street at the first comma. A comma at position 0, or no
			// comma, puts the whole string in the address field.
			int index = address.indexOf(",");
			if (index > 0) {
				areaText.setText(address.substring(0, index));
				addressText.setText(address.substring(index + 1));
			} else {
				addressText.setText(address.equals("null") ? "" : address);
			}

		}

		positionTextView.setText(mail);
		// 病患的疾病信息
		diseaseInfos = datas.get("diseaseInfos");
	}

	/*
	 * 弹出的拍照和选择图片的菜单
	 */

	private void initPopupWindow() {
		// A full-screen popup; touching its content anywhere dismisses it, and returning false
		// lets the touched button still receive its click.
		View popUWindow = getLayoutInflater().inflate(
				R.layout.head_popup_window, null);

		// 点击菜单外的部位隐藏菜单
		popUWindow.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View source, MotionEvent event) {

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});

		useCameraBtnOfHead = (Button) popUWindow
				.findViewById(R.id.useCameraBtnOfHead);
		chooseBtnOfHead = (Button) popUWindow.findViewById(R.id.chooseBtnOfHead);
		cancelBtnOfHead = (Button) popUWindow.findViewById(R.id.cancelBtnOfHead);


		// 单击菜单里的第一项 ，打开照相机
		useCameraBtnOfHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View source) {
				popupWindow.dismiss();
				// The camera writes the full photo to temp.jpg through EXTRA_OUTPUT; the
				// OPEN_CAMERA_REQUEST_CODE result then crops it.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File photo = new File(fileDir, "temp.jpg");
				Uri imageUri = Uri.fromFile(photo);
				String replace = imageUri.toString();
				Log.i(".........", replace);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

				BizcardEditActivity.this.startActivityForResult(intent,
						OPEN_CAMERA_REQUEST_CODE);
			}
		});

		// 单击菜单里的第二项 ，打开图片本地路径
		chooseBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				popupWindow.dismiss();
				File file = new File(fileDir + "/crop.jpg");
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				BizcardEditActivity.this.startActivityForResult(intent,
						OPEN_GALLERY_REQUEST_CODE);
			}
		});

		// 单击菜单里的第三项 ， 关闭菜单
		cancelBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View source) {
				popupWindow.dismiss(); // 把弹出菜单消失
			}
		});

		// Focusable and outside-touchable, so a touch outside the menu or the back key can dismiss
		// it.
		popupWindow = new PopupWindow(this);
		popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(popUWindow);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The area branch expects result code 2 from the area picker; all other branches need
		// RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == TO_AREA_REQUEST_CODE && resultCode == 2) {
			String areaName = data.getStringExtra("areaName");
			// Commas become spaces and "null" is removed, and the cleaned name is what ends up in
			// the label; for example, "P,C" shows as "P C".
			areaName = areaName.replace(",", " ");
			areaName = areaName.replace("null", "");
			if (areaName != null && !"".equals(areaName.trim())
					&& !"null null".equals(areaName)) {
				int index = areaName.indexOf(",");
				if (index > 0) { 
					areaText.setText(areaName.substring(0, index));
					areaText.setText(areaName.substring(index + 1));
				} else { 
					areaText.setText(address.equals("null") ? "" : address);
				}
			}
			areaText.setText(areaName);
			
		} else if (resultCode == RESULT_OK
				&& requestCode == OPEN_CAMERA_REQUEST_CODE) {

			// The camera photo is cropped into crop.jpg rather than edited in place, and the crop
			// reply arrives as OPEN_CAMER_IMG_CODE.
			File picture = new File(fileDir, "temp.jpg");
			// 不能直接对获得的照片进行操作，否则会改变原图的部分内容（如朝向）
			File picture_cut = new File(fileDir, "crop.jpg");
			final Intent intent = ImgUtil.getImgCrop(Uri.fromFile(picture),
					Uri.fromFile(picture_cut));
			startActivityForResult(intent, OPEN_CAMER_IMG_CODE);

		} else if (resultCode == RESULT_OK && requestCode == OPEN_CAMER_IMG_CODE) {
			// 上传头像到服务器
			File image = new File(fileDir, "crop.jpg");
			// head_localpath is set when the upload starts, before its outcome is known.
			head_localpath = image.getAbsolutePath();
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}

			// HeadPicturePost uploads crop.jpg asynchronously, given this activity and the file's
			// name and path.
			HeadPicturePost headPicturePost = new HeadPicturePost(this,
					"crop.jpg", image.getAbsolutePath());
			headPicturePost.execute();

		} else if (resultCode == RESULT_OK
				&& requestCode == OPEN_GALLERY_REQUEST_CODE) {

			// ImgUtil.getPath turns the gallery's content Uri into a file path, which is then
			// cropped into crop.jpg as on the camera path.
			Uri src_locate = data.getData();
			File des = new File(fileDir, "crop.jpg");
			String src_path = ImgUtil.getPath(this, src_locate);
			File src = new File(src_path);

			final Intent intent = ImgUtil.getImgCrop(Uri.fromFile(src),
					Uri.fromFile(des));
			startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
		}
		// 手机号码修改
		else if (resultCode == RESULT_OK
				&& requestCode == TO_MAIL_MOBILE_CHANGE_REQUEST_CODE) {

			final FriendService friendService = new FriendService(this);

			// After a mobile change, the current account's card is re-read from the local store so
			// the new number shows.
			Map<String, String> map = friendService
					.getPersonalBizcardInfo(QyesApp.curAccount);
			setPersonalData(map, false);

		}
		// 选择部门修改
		else if (resultCode == RESULT_OK
				&& requestCode == TO_CHOSE_DEPT_REQUEST_CODE) {
			// The chooser's id and name replace the department; both are saved only when OK is
			// pressed.
			deptId = data.getStringExtra("deptId");
			deptName = data.getStringExtra("deptName");
			deptTextView.setText(deptName);
		}
		// 设置超级管理员
		else if (resultCode == RESULT_OK
				&& requestCode == TO_SET_SUPER_MANAGER_REQUEST_CODE) {
			isCompanyAdminTextView.setText(R.string.yes);
			// Once the super-admin transfer succeeds, the screen returns RESULT_OK and closes at
			// once.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Sets changeHead, shows the decoded local image, and removes the current account's small and
	 * large head URLs from FinalBitmap's caches so later loads fetch the new image. The URLs use
	 * QyesApp.qyescode and curAccount, not fLoginId.
	 */
	public void resetHeadImg(String path) {

		// 设置头像
		changeHead = true;
		String head_url_small = ApplicationFileServiceInvoker
				.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);

		String head_url_large = ApplicationFileServiceInvoker.getUserHeadIcon(
				QyesApp.qyescode, QyesApp.curAccount);
		headBitmapInLocal = Utils.loadImage(path);
		headImage.setImageBitmap(headBitmapInLocal);

		FinalBitmap fb = FinalBitmap.create(this);
		fb.clearCache(head_url_small);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url_small);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url_small);
		fb.clearMemoryCache(head_url_large);
	}
}
