/*
 * Shows one person's card: avatar, name, gender, contact fields, signature, album and recent
 * messages. It offers controls to chat, add a friend, answer friend or organization-join requests,
 * set a memo name and edit one's own card. onCreate picks the bizcard_show2 layout when flag_int
 * is 2, building sections through initUImodified and addItem, and otherwise the bizcard_show
 * layout wired by initUI. Account loads started there and in setDataAndUpdate feed
 * setPersonalData, which fills fields that later click handlers read. Album edits go through
 * saveMyphoto, which queues uploads and then startAsyncTask to post the card; onKeyDown returns
 * edit flags to the caller.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.activity.xinyuan.MedicalRecordsActivity;
import com.daltavex.sns.adapter.BizcardHeadAdapter;
import com.daltavex.sns.adapter.BizcardOrderAdapter;
import com.daltavex.sns.async.DataForBizcardAsyncTask;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.async.GetAccoutInfoAsyncTask;
import com.daltavex.sns.async.GetAccoutInfoForNewBizAsyncTask;
import com.daltavex.sns.async.GetMyThingAsync;
import com.daltavex.sns.async.GetOrgInfoAsyncTask;
import com.daltavex.sns.async.GetShopPicAnsycTask;
import com.daltavex.sns.async.MyPubAsyncTask;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.cs.interf.DataForBizcardInterface;
import com.daltavex.sns.cs.interf.GetAccoutInfoInterface;
import com.daltavex.sns.cs.interf.GetListInterface;
import com.daltavex.sns.cs.interf.MyPubInterface;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MemoService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.invite.FriendUser;
import com.daltavex.sns.invite.NotFriendUser;
import com.daltavex.sns.invite.NotUser;
import com.daltavex.sns.invite.SearchUserByPhonesAsyncTask;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.receiver.BizcardInfoReceiver;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.view.NoScrollVP;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields shared between onCreate, the async callbacks and the click listeners. A
 * handler that runs before its callback has filled a field reads that field's initial value, such
 * as null for MyInfomap.
 */
public class BizcardShowActivity extends BaseActivity {

	/**
	 * Intent extra read in onCreate. Its value, PERSONAL_BIZCARD or BIZCARD_IN_ORGANIZATION, picks
	 * the branch only when COME_FROM_CLASS names none of the organization pages and not
	 * BizcardNewsActivity.
	 */
	public static final String BICARD_TYPE = "bizcard_type";

	/**
	 * Set from BICARD_TYPE and then reassigned by the onCreate and initUImodified branches, so it
	 * ends up as the type that matches how the card was opened.
	 */
	private String bizcardType;

	/**
	 * Views of the bizcard_show2 layout sections. They are assigned when initUImodified and
	 * addItem inflate the matching section and stay null until then. That is why the async
	 * callbacks test my_pub_content_lin, my_thing_content_lin and count_myorder for null before
	 * writing to them.
	 */
	GridView bizcard_show2_item05_gv;
	RelativeLayout my_thing;
	RelativeLayout my_pub;
	RelativeLayout my_photo;
	RelativeLayout my_subscription;
	TextView count_myorder;
	LinearLayout my_thing_content_lin;
	LinearLayout my_pub_content_lin;
	TextView count_mypub_tv;
	TextView patient_disease;
	View header_item;
	View mything_item;
	View mypub_item;
	View my_subscription_item;
	View photo_item;
	NoScrollVP photo_item_vp;
	public static final String PERSONAL_BIZCARD = "person_bizcard";
	public static final String BIZCARD_IN_ORGANIZATION = "bizcard_in_org";
	/**
	 * Request codes for startActivityForResult. onActivityResult reloads the card for any request
	 * that ends with RESULT_OK, and reads the returned data for TO_EDIT_REQUEST_CODE and
	 * EDIT_SIGNATURE.
	 */
	private static final int BUSINESSCARD_TO_ORGINFO = 110;
	private static final int REQUEST_CODE_ORGINFO = 100;
	private static final int TO_EDIT_REQUEST_CODE = 101;
	protected static final int EDIT_SIGNATURE = 8;
	public static final String COME_FROM_CLASS = "come_from_class";
	/**
	 * Passed to WidgetUtil.choosePicDialog by the image menu's replace action as the two request
	 * codes for picking pictures.
	 */
	public static final int GALLERY_REQUEST_CODE = 400;
	public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;
	public static final int PICTURES_REQUEST_CODE = 200;

	/**
	 * Intent extra keys. F_LOGIN_ID and F_QYESCODE identify the person whose card is shown.
	 * T_QYESCODE is the code looked up in OrgManager for organization rights, T_LOGIN_ID keys the
	 * cached organization card, and T_COMPANY_ID supplies tCompanyId.
	 */
	public static final String T_COMPANY_ID = "tCompanyId";
	public static final String F_LOGIN_ID = "fLoginId";
	public static final String T_LOGIN_ID = "tLoginId";
	public static final String T_QYESCODE = "tQyescode";
	public static final String F_QYESCODE = "fQyescode";

	/**
	 * Organization bean for tQyescode, loaded when the card is opened with STATUS_CHECKED. Its
	 * manager flags set isSuperManager and isManager.
	 */
	private OrgInfoBean org_2;
	private LinearLayout hospital_name;
	private LinearLayout address_name;
	private LinearLayout shop;
	private LinearLayout rest_disease_ll;
	private TextView rest_disease;
	private View seperate_line;
	LinearLayout content_lin;
	
	/**
	 * Static, so one value is shared by every instance of this activity. setPersonalData writes it
	 * from the map's hasShop entry, defaulting to "0", and showShop reads it as one of the
	 * conditions for showing the shop row.
	 */
	public static String hasShop = "0";

	/**
	 * Values of the STATUS extra. onCreate and initUImodified read it with STATUS_UNCHECKED as
	 * default, while setPersonalData reads it with STATUS_CHECKED as default. An intent without
	 * the extra therefore counts as unchecked for the first two and as checked for the last.
	 */
	public static final int STATUS_CHECKED = 1;
	public static final int STATUS_UNCHECKED = 2;

	/**
	 * Intent extra naming the local new-friend record. After a successful call, handleApply marks
	 * that record as agreed ("1") or refused ("2").
	 */
	public static final String ID = "id";

	public static final String STATUS = "status";

	/**
	 * Registered near the end of the bizcard_show path of onCreate and released in onDestroy.
	 * isRegisted records whether registration happened, because the bizcard_show2 path returns
	 * before it.
	 */
	private BizcardInfoReceiver receiver;

	private Button sendBtn;

	private Button agreeBtn;
	private Button disagreeBtn;
	private TextView agreeTipTextView;

	/**
	 * Made visible by setPersonalData when the account status is "0", and hidden again by
	 * cancelFriendRequest after the server accepts the cancellation.
	 */
	private Button cancelFriendRequestBtn;

	private OrgInfoBean mOrgInfo;

	private Button new_friend_btn;

	/**
	 * Extra keys read in onCreate when the card is opened from BizcardNewsActivity.
	 * SHOW_BTN_NEW_FRIEND takes one of the SHOW_*_NEW_FRIEND values below, and
	 * SHOW_TIP_TEXT_NEW_FRIEND carries the text for the tip mode. setPersonalData also compares
	 * that text with R.string.refused.
	 */
	public static final String SHOW_BTN_NEW_FRIEND = "showBtnNewFriend";
	public static final String SHOW_TIP_TEXT_NEW_FRIEND = "showTextTipNewFriend";

	/**
	 * Modes for SHOW_BTN_NEW_FRIEND: nothing, the agree and disagree buttons, the chat button, or
	 * the tip text. A missing or unknown value takes the last else branch in onCreate, which hides
	 * all four controls.
	 */
	public static final int SHOW_NOTHING_NEW_FRIEND = 1;
	public static final int SHOW_AGREE_DISAGREE_NEW_FRIEND = 2;
	public static final int SHOW_SEND_BTN_NEW_FRIEND = 3;
	public static final int SHOW_TIP_NEW_FRIEND = 4;

	public static final String TYPE_NEW_FRIEND = "newFriendType";

	/**
	 * Read from TYPE_NEW_FRIEND and passed to hideNewFriendRequest when a request from the news
	 * list is refused.
	 */
	private String newFriendType;

	/**
	 * The image menu (initPopuptWindow) and the "more" menu (showPopupWIndow) both store their
	 * window here. getPopupWindow dismisses any window still held before it builds a new one.
	 */
	private PopupWindow popupWindow = null;

	/**
	 * Content of the "more" menu, rebuilt by showPopupWIndow on each tap of bizcardShowMore.
	 */
	private LinearLayout popupWindowLayout;

	private Button bizcardShowMore = null;

	private ImageView headImg = null;

	private TextView medicalRecord;

	private ImageView sexImg = null;

	private TextView signatureET;

	private TextView title_name;
	private RelativeLayout medicalRecord_rl;
	private RelativeLayout conmunicate_his;
	private RelativeLayout visit_Record;

	TextView nameTextView = null;
	TextView positionTextView = null;
	TextView addressTextView = null;
	TextView mobilePhoneTextView = null;
	TextView companyTextView = null;
	private TextView telPhoneTextView = null;
	private TextView mailTextView = null;
	private TextView qqTextView = null;
	/**
	 * Copied from the editor's result in onActivityResult and handed back to the caller by
	 * onKeyDown.
	 */
	private boolean updated = false;

	private TextView websiteTextView = null;

	private Bitmap headBitmapInLocal = null;

	/**
	 * Account status string from the last setPersonalData call. showPopupWIndow hides the
	 * talk-records entry and a separator when it is "3".
	 */
	private String status;

	private boolean isRegisted = false;

	/**
	 * Gender code from the account map. setPersonalData shows the male icon for "0" and the female
	 * icon for any other value.
	 */
	private String gender = "1";

	/**
	 * Set from the OrgInfoBean flags (value 1) when the card is opened within an organization.
	 * Either flag lets the viewer edit the card and adds T_LOGIN_ID to the editor intent.
	 */
	private boolean isSuperManager = false;
	private boolean isManager = false;

	public static final String USER_INFO_MAP = "userInfoMap";
	/**
	 * Controls the add entry of the "more" menu. setPersonalData sets it true and, on the
	 * bizcard_show path, back to false when the account status is "2".
	 */
	private boolean showAddTa = false;

	/**
	 * Disease names after the first, joined with trailing spaces by setPersonalData.
	 * dlkHeartUnique hides the row when it is still empty.
	 */
	public String restDisease = "";
	/**
	 * Layout switch. A value of 2 selects bizcard_show2 with GetAccoutInfoForNewBizAsyncTask and
	 * sectioned content; any other value selects bizcard_show with GetAccoutInfoAsyncTask.
	 * setDataAndUpdate and setPersonalData branch on it too.
	 */
	private int flag_int = 1;
	private String company, age;

	/**
	 * Reads whose card this is and how it was opened, sets the action buttons, starts the account
	 * loads and wires the row listeners. The flag_int 2 path returns early, so the receiver, the
	 * history rows and the shangtan adjustments further down are set up for bizcard_show only.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("dlk_xb".equals("doulaikan") || "dlk_xb".equals("dlk_weisha")) {
			flag_int = 2;
		}

		if (flag_int == 2) {
			setContentView(R.layout.bizcard_show2);
			// TABFLAG is present when the card is opened from the main tabs. In that case the tab
			// host is set up; otherwise the bottom tab bar is hidden.
			String fromMain = getIntent().getStringExtra(TabUtil.TABFLAG);
			if (fromMain == null) {
				findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
			} else {
				TabUtil.initHost(this);
			}
			Utils.initUserConfig(this);
			fLoginId = getIntent().getStringExtra(F_LOGIN_ID);
			fQyescode = getIntent().getStringExtra(F_QYESCODE);
			tQyescode = getIntent().getStringExtra(T_QYESCODE);
			// toString needs a non-null F_QYESCODE extra on this path.
			Log.e("BizcardshowActivity", fQyescode.toString());
			// isMyself must be known before initUImodified runs. initUImodified passes it to
			// DataForBizcardAsyncTask and uses it to choose the publish query and the header
			// entries.
			isMyself = QyesApp.curAccount != null && fLoginId != null && QyesApp.curAccount.equals(fLoginId);
			content_lin = (LinearLayout) findViewById(R.id.content_lin); // 滚动区域布局
			callMobilePhone_iv = (ImageView) findViewById(R.id.callMobilePhone_iv);
			// content_lin has to be bound first, because initUImodified inflates the header
			// section into it.
			initUImodified();
			// 去掉自己打电话功能
			if (isMyself) {
				callMobilePhone_iv.setVisibility(View.GONE);
			}
			// On one's own card, the info block opens BizcardEditActivity with the current
			// signature. The result comes back as TO_EDIT_REQUEST_CODE.
			if (isMyself) {
				findViewById(R.id.person_infomation).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("signature", signatureET.getText().toString());
						intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
						intent.putExtra(F_LOGIN_ID, fLoginId);
						if (isSuperManager || isManager) {
							intent.putExtra(T_LOGIN_ID, tLoginId);
						}
						if (isMyself) {
							intent.putExtra("isMyself", true);
						} else {
							intent.putExtra("isMyself", false);
						}
						startActivityForResult(intent, TO_EDIT_REQUEST_CODE);
					}
				});
			}
			// tel is filled from mobile_phone by setPersonalData. Before that, or when the number
			// is empty, a tap just shows a toast with the current value.
			callMobilePhone_iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!Utils.isStrictlyEmpty(tel)) {
						Uri uri = Uri.parse("tel:" + tel);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else {
						Toast.makeText(BizcardShowActivity.this, "号码为" + tel, Toast.LENGTH_SHORT).show();
					}
				}
			});
			// 判断是否为组织页面跳转而来
			// 若是否则显示只能修该自己的个人信息卡片
			// 若为组织页面则显示全部修改项
			come_from_class = getIntent().getStringExtra(COME_FROM_CLASS);
			// Same test as isFromOrgPage. For a checked member, organization managers get an edit
			// listener on the info block that replaces the one set above for the own card. This
			// listener sends no signature extra and reads isMyself from the view tag.
			if (come_from_class != null
					&& (come_from_class.equals(OrganizationActivity.class.toString())
					|| come_from_class.equals(DepartmentInfoActivity.class.toString())
					|| come_from_class.equals(TeamInfoActivity.class.toString()))) {
				int status = getIntent().getIntExtra(STATUS, STATUS_UNCHECKED);
				if (status == STATUS_CHECKED) {
					// Requires an OrgManager entry for tQyescode. The bean's manager flags decide
					// whether the edit listener is installed.
					OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
					isSuperManager = (org.getIsSuperManager() == 1);
					isManager = (org.getIsManager() == 1);
					if (isSuperManager || isManager) {
						findViewById(R.id.person_infomation).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
								intent.putExtra(F_LOGIN_ID, fLoginId);
								if (isSuperManager || isManager) {
									intent.putExtra(T_LOGIN_ID, tLoginId);
								}
								if (v.getTag() != null && "isMyself".equals(v.getTag().toString())) {
									intent.putExtra("isMyself", true);
								} else {
									intent.putExtra("isMyself", false);
								}
								startActivityForResult(intent, TO_EDIT_REQUEST_CODE);
							}
						});
					}
				}
			}
			// Ends onCreate for the bizcard_show2 layout. No receiver is registered, so isRegisted
			// stays false, and none of the listeners below are installed.
			return;
		}

		setContentView(R.layout.bizcard_show);
		String fromMain = getIntent().getStringExtra(TabUtil.TABFLAG);
		if (fromMain == null) {
			findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		} else {
			TabUtil.initHost(this);
		}
		Utils.initUserConfig(this);

		fLoginId = getIntent().getStringExtra(F_LOGIN_ID);

		// initUI binds sendBtn and the request buttons, which the following lines show or hide.
		initUI();

		bizcardType = getIntent().getStringExtra(BICARD_TYPE);
		// F_LOGIN_ID is required here. The chat button is hidden on one's own card.
		if(fLoginId.equals(QyesApp.curAccount)){
			sendBtn.setVisibility(View.GONE);
		}else{
			sendBtn.setVisibility(View.VISIBLE);
		}
		// The request controls start hidden. The branches below show the ones that fit how the
		// card was opened.
		agreeBtn.setVisibility(View.GONE);
		disagreeBtn.setVisibility(View.GONE);
		agreeTipTextView.setVisibility(View.GONE);
		come_from_class = getIntent().getStringExtra(COME_FROM_CLASS);
		fQyescode = getIntent().getStringExtra(F_QYESCODE);
		tQyescode = getIntent().getStringExtra(T_QYESCODE);
		qyescode = getIntent().getStringExtra("qyescode");
		if (come_from_class != null
				&& (come_from_class.equals(OrganizationActivity.class.toString())
				|| come_from_class.equals(DepartmentInfoActivity.class.toString())
				|| come_from_class.equals(TeamInfoActivity.class.toString()))) {

			// Without a network, this branch shows a toast and closes the screen before anything
			// is loaded.
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			sendBtn.setVisibility(View.GONE);
			int status = getIntent().getIntExtra(STATUS, STATUS_UNCHECKED);

			// A checked member: no request buttons, and the organization card is loaded as well
			// through setDataAndUpdate(true, true). tCompanyId first comes from the OrgManager
			// bean and is then replaced by the T_COMPANY_ID extra, so the extra wins even when it
			// is missing and null.
			if (status == STATUS_CHECKED) {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
				tLoginId = getIntent().getStringExtra(T_LOGIN_ID);
				fQyescode = getIntent().getStringExtra(F_QYESCODE);
				org_2 = OrgManager.getInstance().getOrgInfo(tQyescode);
				tCompanyId = org_2.getCompanyId();
				isSuperManager = (org_2.getIsSuperManager() == 1);
				isManager = (org_2.getIsManager() == 1);
				tCompanyId = getIntent().getStringExtra(T_COMPANY_ID);

				setDataAndUpdate(true, true);
				bizcardType = BIZCARD_IN_ORGANIZATION;

			} else {

				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.VISIBLE);
				disagreeBtn.setVisibility(View.VISIBLE);
				agreeTipTextView.setVisibility(View.GONE);
				fQyescode = getIntent().getStringExtra(F_QYESCODE);
				setDataAndUpdate(false, true);
				bizcardType = PERSONAL_BIZCARD;
			}
		} else if (come_from_class != null && come_from_class.equals(BizcardNewsActivity.class.toString())) {
			// Defaults to SHOW_NOTHING_NEW_FRIEND. For example, SHOW_TIP_NEW_FRIEND (4) hides the
			// three buttons and shows the SHOW_TIP_TEXT_NEW_FRIEND text.
			int showBtnNewFriend = getIntent().getIntExtra(SHOW_BTN_NEW_FRIEND, SHOW_NOTHING_NEW_FRIEND);
			newFriendType = getIntent().getStringExtra(TYPE_NEW_FRIEND);
			if (showBtnNewFriend == SHOW_AGREE_DISAGREE_NEW_FRIEND) {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.VISIBLE);
				disagreeBtn.setVisibility(View.VISIBLE);
				agreeTipTextView.setVisibility(View.GONE);
			} else if (showBtnNewFriend == SHOW_SEND_BTN_NEW_FRIEND) {
				sendBtn.setVisibility(View.VISIBLE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
			} else if (showBtnNewFriend == SHOW_TIP_NEW_FRIEND) {
				String showTextTipNewFriend = getIntent().getStringExtra(SHOW_TIP_TEXT_NEW_FRIEND);
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.VISIBLE);
				agreeTipTextView.setText(showTextTipNewFriend);
			} else {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
			}
			// Loads personal data only, not in organization mode. setPersonalData may later change
			// these buttons from the account status.
			setDataAndUpdate(false, false);
		} else if (bizcardType != null && bizcardType.equals(PERSONAL_BIZCARD)) {
			fQyescode = getIntent().getStringExtra(F_QYESCODE);
			bizcardType = PERSONAL_BIZCARD;
			setDataAndUpdate(false, false);
		} else if (bizcardType != null && bizcardType.equals(BIZCARD_IN_ORGANIZATION)) {
			bizcardType = BIZCARD_IN_ORGANIZATION;
			tLoginId = getIntent().getStringExtra(T_LOGIN_ID);
			tCompanyId = getIntent().getStringExtra(T_COMPANY_ID);
			OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
			tCompanyId = org.getCompanyId();
			isSuperManager = (org.getIsSuperManager() == 1);
			isManager = (org.getIsManager() == 1);
			setDataAndUpdate(true, false);
		}
		// Listens for the BizcardInfoReceiver action while the screen lives. onDestroy unregisters
		// it when isRegisted is true.
		receiver = new BizcardInfoReceiver(this);
		IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.BizcardInfoReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;
		// Recomputed from fLoginId. Owners and organization managers get the edit listener through
		// canEdit, and only the owner's info block carries the isMyself tag.
		isMyself = QyesApp.curAccount != null && fLoginId != null && QyesApp.curAccount.equals(fLoginId);
		if (isMyself) {
			canEdit();
		}
		if (isSuperManager || isManager) {
			canEdit();
		}
		// Another person's signature cannot gain focus by touch.
		if (!isMyself) {
			signatureET.setFocusableInTouchMode(false);
		}
		// Opens the received conversation history filtered by the shown person's login id.
		conmunicate_his.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent2 = new Intent(BizcardShowActivity.this, ShangtanShowByGroupActivity.class);
				intent2.putExtra("parameters", "&tag=" + fLoginId + "&type=receive");
				intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
				intent2.putExtra("ownerQyescode", QyesApp.qyescode);
				startActivity(intent2);
			}
		});
		// Forwards diseaseId, F_LOGIN_ID and F_QYESCODE straight from this screen's intent. It
		// does not use the fields, which setPersonalData may have changed.
		visit_Record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BizcardShowActivity.this, VisitRecordActivity.class);
				intent.putExtra("diseaseId", getIntent().getStringExtra("diseaseId"));
				intent.putExtra(F_LOGIN_ID, getIntent().getStringExtra(F_LOGIN_ID));
				intent.putExtra(F_QYESCODE, getIntent().getStringExtra(F_QYESCODE));
				startActivity(intent);
			}
		});
		// Uses the fields. The title is the medical-record label that dlkHeartUnique set by
		// gender.
		medicalRecord_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BizcardShowActivity.this, MedicalRecordsActivity.class);
				intent.putExtra(F_QYESCODE, fQyescode);
				intent.putExtra(F_LOGIN_ID, fLoginId);
				intent.putExtra("title", medicalRecord.getText().toString());
				startActivity(intent);
			}
		});
		// On a card whose F_QYESCODE equals the app's own qyescode, the publish, talk and
		// subscription rows appear. Any RESULT_OK from the subscription list (request 201) reloads
		// the card in onActivityResult.
		if (QyesApp.qyescode.equals(fQyescode)){
			my_publish.setVisibility(View.VISIBLE);
			my_shangtan.setVisibility(View.VISIBLE);
			my_subscription = (RelativeLayout) findViewById(R.id.my_subscription);
			my_subscription.setVisibility(View.VISIBLE);
			my_subscription.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(BizcardShowActivity.this, SubscriptionListActivity.class);
					startActivityForResult(intent, 201);
				}
			});
		}
		// In shangtan mode, the shop and publish rows are hidden and the history row is shown for
		// other people's cards. This runs after the block above, so it overrides my_publish there.
		if(QyesApp.isShangTan()){
			shop.setVisibility(View.GONE);
			if(!isMyself){
				conmunicate_his.setVisibility(View.VISIBLE);
			}
			my_publish.setVisibility(View.GONE);
		}
		if ("dlk_xb".equals("dlk_heart")) {
			isMyself = QyesApp.curAccount != null && fLoginId != null && QyesApp.curAccount.equals(fLoginId);
			GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, true, true,
					BizcardShowActivity.PERSONAL_BIZCARD, fromOrgnization, new GetAccoutInfoInterface() {
				@Override
				public void getAccoutInfo(Map<String, String> map) {
					if (map != null) {
						if (map.get("mobile_phone") != null) {
							intAllbtn(isMyself, map.get("mobile_phone"));
						}
						if (map.get("hasShop") != null) {
							if (map.get("hasShop").equals("1") && !QyesApp.isPatient()) {
								findViewById(R.id.shop).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.shop_text)).setText(R.string.service);
							} else {
								findViewById(R.id.shop).setVisibility(View.GONE);
							}
						}
					}
				}
			});
			getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
		}
	}

	/**
	 * Starts a phone-number search for tel with the "n" flag, using this activity as context.
	 */
	private void intAllbtn(final boolean isMyself, String tel) {
		SearchUserByPhonesAsyncTask asyncTask = new SearchUserByPhonesAsyncTask(BizcardShowActivity.this, tel, null,
				"n");
		asyncTask.execute();

	}

	/**
	 * Sets the chat and add buttons from the three result lists. The flags only switch from false
	 * to true, so a later call with empty lists keeps earlier findings. sendBtn is re-bound to
	 * R.id.sendBn and used when that view exists. Chat needs a friend match and add needs a
	 * non-friend match; both stay hidden on one's own card.
	 */
	public void setMyFriendResult(List<FriendUser> friends, List<NotFriendUser> noFriends, List<NotUser> notUsers) {
		if (friends != null && friends.size() > 0) {
			isFriends = true;
		}
		if (noFriends != null && noFriends.size() > 0) {
			notFriends = true;
		}
		if (notUsers != null && notUsers.size() > 0) {
			noUsers = true;
		}
		new_friend_btn = (Button) findViewById(R.id.new_friend_bn);
		sendBtn = (Button) findViewById(R.id.sendBn);
		if (sendBtn != null) {
			if (!isMyself && isFriends) {
				sendBtn.setVisibility(View.VISIBLE);
			} else {
				sendBtn.setVisibility(View.GONE);
			}
			sendBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.networkAvailable(BizcardShowActivity.this)) {
						Toast.makeText(BizcardShowActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						// MyInfomap is the account map stored by initUImodified. goToChat hands it
						// to ToChatAsyncTask.
						goToChat(MyInfomap);
					}
				}
			});
		}
		if (!isMyself && notFriends) {
			new_friend_btn.setVisibility(View.VISIBLE);
		} else {
			new_friend_btn.setVisibility(View.GONE);
		}
		// Adds the person as a friend through FavoriteCardAsyncTask with the "y" flag.
		new_friend_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FavoriteCardAsyncTask task = new FavoriteCardAsyncTask(BizcardShowActivity.this, fLoginId, "y");
				task.execute();
			}
		});

	}

	/**
	 * Reports an invitation result per login id. On "false", the msg codes 13.101 and 10.106 each
	 * get their own toast and other codes show nothing. On success, a toast appears and the add
	 * button is hidden. A missing result or msg key throws JSONException, which ends the loop at
	 * that entry.
	 */
	public void setInviteJoinFriendResult(Map<String, JSONObject> map) {

		try {
			Iterator<Map.Entry<String, JSONObject>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry entry = iter.next();
				@SuppressWarnings("unused")
				String loginId = (String) entry.getKey();
				JSONObject userObj = (JSONObject) entry.getValue();

				String result = userObj.getString("result");
				String msg = userObj.getString("msg");
				if (result.equals("false")) {

					if (msg.equals("13.101")) {
						Toast.makeText(this, getResources().getString(R.string.is_your_friend), Toast.LENGTH_SHORT)
								.show();
					} else if (msg.equals("10.106")) {
						Toast.makeText(this, getResources().getString(R.string.forget_password_account_error),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getResources().getString(R.string.invited), Toast.LENGTH_SHORT).show();
					new_friend_btn.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Boolean isFriends = false;
	private Boolean notFriends = false;
	private Boolean noUsers = false;

	private RelativeLayout org_msg;
	TextView companyTextViewLeft;
	/**
	 * Set from the account map's qyescode by initUImodified and passed to GetMyThingAsync. It is
	 * null until that callback runs.
	 */
	private String qyescode_fromaccuntInfo;

	/**
	 * Builds the bizcard_show2 screen. It binds the header views, sets the card type from the
	 * STATUS extra and inflates the header section. It then starts the account task and
	 * DataForBizcardAsyncTask, plus the first page of published items on one's own card. The
	 * header callback reads hasaShop, which only the account callback sets.
	 */
	private void initUImodified() {
		headImg = (ImageView) findViewById(R.id.headImg);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		sexImg = (ImageView) findViewById(R.id.gender);
		signatureET = (TextView) findViewById(R.id.signature);
		positionTextView = (TextView) findViewById(R.id.patient_disease);
		companyTextView = (TextView) findViewById(R.id.origanition_tv);

		// Same STATUS decision as the organization branch of onCreate, but without checking
		// come_from_class. A checked card also loads the organization card through
		// setDataAndUpdate(true, true).
		int status = getIntent().getIntExtra(STATUS, STATUS_UNCHECKED);
		if (status == STATUS_CHECKED) {
			tLoginId = getIntent().getStringExtra(T_LOGIN_ID);
			fQyescode = getIntent().getStringExtra(F_QYESCODE);
			org_2 = OrgManager.getInstance().getOrgInfo(tQyescode);
			tCompanyId = org_2.getCompanyId();
			isSuperManager = (org_2.getIsSuperManager() == 1);
			isManager = (org_2.getIsManager() == 1);
			tCompanyId = getIntent().getStringExtra(T_COMPANY_ID);

			setDataAndUpdate(true, true);
			bizcardType = BIZCARD_IN_ORGANIZATION;

		} else {
			fQyescode = getIntent().getStringExtra(F_QYESCODE);
			bizcardType = PERSONAL_BIZCARD;
		}
		// With content_lin as root, inflate attaches the section and returns content_lin itself.
		// header_item and the other *_item fields therefore refer to the scrolling container, and
		// findViewById on them searches every section already added.
		header_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item01, content_lin); // 上半部分信息布局
		final GridView headeritemGridView = (GridView) header_item.findViewById(R.id.bizcard_show2_item01_gv); // 通用功能布局
		// The account callback keeps the map in MyInfomap. It copies hasShop, zhuGongZhongHao and
		// mainCompany into fields that the section callback below reads, and starts the phone
		// search when a mobile number is present.
		GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, true, true,
				BizcardShowActivity.PERSONAL_BIZCARD, fromOrgnization, new GetAccoutInfoInterface() {
			@Override
			public void getAccoutInfo(Map<String, String> map) {
				MyInfomap = map;
				if (map != null) {
					setPersonalData(map, true, fromOrgnization);
					hasaShop = map.get("hasShop");
					zhuGongZhongHao = map.get("zhuGongZhongHao");
					mainCompany01 = map.get("mainCompany");
					if (map.get("qyescode") != null) {
						qyescode_fromaccuntInfo = map.get("qyescode");
					}
					if (map.get("mobile_phone") != null) {
						intAllbtn(isMyself, map.get("mobile_phone"));
					}
				}
				if ("dlk_xb".equals("dlk_weisha") && !isMyself) {
					String params01 = "&type=user&key=&spId=&createUser=" + MyInfomap.get("loginId");
					new MyPubAsyncTask(BizcardShowActivity.this, params01, 0, 10, "",
							MyInfomap.get("loginId"), new MyPubInterface() {

						@Override
						public void getMyPub(JSONArray contentArray) {
							if (my_pub_content_lin == null) {
								return;
							}
							count_mypub_tv.setText("" + contentArray.length());
							try {
								for (int i = 0; i < 2; i++) {
									JSONArray msgFiles = new JSONArray();
									JSONObject json = contentArray.getJSONObject(i);
									if (json.has("msgFiles") && !json.isNull("msgFiles")) {
										msgFiles = json.getJSONArray("msgFiles");
									}

									createItemOfShangquan(json, msgFiles, null, my_pub_content_lin);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).execute();
				}

			}
		});
		getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
		DataForBizcardAsyncTask myBizcarddataAsyncTask = new DataForBizcardAsyncTask(isMyself, this, new DataForBizcardInterface() {
			@Override
			public void getHeadData(List<Map<String, String>> headerList) {
				// Header entries. On another person's card the browsing entry is removed; the
				// myShop entry is kept only when hasaShop is "1". The iterator's remove lets the
				// list shrink while it is walked. Example: keys [browsing, myShop, workSpace], not
				// own card, hasaShop "0" gives [workSpace].
				if (headerList != null && headerList.size() > 0) {
					if (!isMyself) {
						// 去掉浏览记录
						Iterator<Map<String, String>> iterator = headerList.iterator();
						while (iterator.hasNext()) {
							Map<String, String> tempMap = iterator.next();
							if (tempMap.get("key").equals("browsing")) {
								iterator.remove();
							}
						}
					}
					// 去掉无店铺
					if (hasaShop.equals("1")) {
						headeritemGridView.setAdapter(new BizcardHeadAdapter(mainCompany01, BizcardShowActivity.this, headerList));
					} else {
						Iterator<Map<String, String>> iterator = headerList.iterator();
						while (iterator.hasNext()) {
							Map<String, String> tempMap = iterator.next();
							if (tempMap.get("key").equals("myShop")) {
								iterator.remove();
							}
						}
						headeritemGridView.setAdapter(new BizcardHeadAdapter(mainCompany01, BizcardShowActivity.this, headerList));
					}
				} else if (!"dlk_xb".equals("dlk_weisha") && isMyself) {
					List<Map<String, String>> headerList_false = new ArrayList<Map<String, String>>();
					Map<String, String> headmap;
					if (isMyself) {
						headmap = new HashMap<String, String>();
						headmap.put("key", "browsing");
						headmap.put("text", "浏览记录");
						headerList_false.add(headmap);
					}
					headmap = new HashMap<String, String>();
					headmap.put("key", "myFavorites");
					headmap.put("text", "我的收藏");
					headerList_false.add(headmap);
					headmap = new HashMap<String, String>();
					headmap.put("key", "myOrder");
					headmap.put("text", "我的订单");
					headerList_false.add(headmap);
					if (hasaShop.equals("1")) {
						headmap = new HashMap<String, String>();
						headmap.put("key", "myShop");
						headmap.put("text", "我的店铺");
						headerList_false.add(headmap);
					}
					headmap = new HashMap<String, String>();
					headmap.put("key", "workSpace");
					headmap.put("text", "工作空间");
					headerList_false.add(headmap);
					headeritemGridView.setAdapter(new BizcardHeadAdapter(zhuGongZhongHao, BizcardShowActivity.this, headerList_false));
				}
			}

			@Override
			public void getBodyData(List<Map<String, String>> bodyList_false) {
				Log.e("BizcardShowActivity.bodyList", bodyList_false.toString());
				if (bodyList_false != null && bodyList_false.size() > 0) {
					addItem(bodyList_false);
					getOrderInfo();

				} else if (!"dlk_xb".equals("dlk_weisha")) {
					List<Map<String, String>> bodyList = new ArrayList<Map<String, String>>();
					Map<String, String> headmap;
					headmap = new HashMap<String, String>();
					headmap.put("index", "1");
					headmap.put("key", "photo");
					headmap.put("title", "工作照");
					bodyList.add(headmap);

					headmap = new HashMap<String, String>();
					headmap.put("index", "2");
					headmap.put("key", "myThings");
					headmap.put("title", "我的事情");
					bodyList.add(headmap);

					headmap = new HashMap<String, String>();
					headmap.put("index", "3");
					headmap.put("key", "myPublic");
					headmap.put("title", "我的发布");
					bodyList.add(headmap);

					headmap = new HashMap<String, String>();
					headmap.put("index", "4");
					headmap.put("key", "mySubscription");
					headmap.put("title", "我的订阅");
					bodyList.add(headmap);

					addItem(bodyList);
					getOrderInfo();
				}

			}
		});
		myBizcarddataAsyncTask.execute();
		// The publish query is the pub type for one's own card. Otherwise it filters by createUser
		// from MyInfomap, which only the account callback sets and which is null if that callback
		// has not run.
		String parameters = null;
		if (isMyself) {
			parameters = "&type=pub&key=&spId=";
		} else {
			if (MyInfomap != null) {
				parameters = "&type=user&key=&spId=&createUser=" + MyInfomap.get("loginId");
			}
		}
		// Only one's own card fetches here: a page of 10 starting at start, which is 0 until
		// create changes it.
		if (isMyself) {

			new MyPubAsyncTask(this, parameters, start, 10, "", "pub", new MyPubInterface() {

				@Override
				public void getMyPub(JSONArray contentArray) {
					if (my_pub_content_lin == null) {
						return;
					}
					// The label shows how many items came back, while at most two are drawn. With
					// fewer than two, getJSONObject throws and the catch keeps the rows already
					// added. Example: 5 items give label "5" and two rows.
					count_mypub_tv.setText("" + contentArray.length());
					try {
						for (int i = 0; i < 2; i++) {
							JSONArray msgFiles = new JSONArray();
							JSONObject json = contentArray.getJSONObject(i);
							if (json.has("msgFiles") && !json.isNull("msgFiles")) {
								msgFiles = json.getJSONArray("msgFiles");
							}

							createItemOfShangquan(json, msgFiles, null, my_pub_content_lin);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).execute();

		}
	}

	private String getFilePath(String attach) {
		// 若是本地文件，直接返回
		File file = new File(attach);
		if (file.exists()) {
			return attach;
		}
		String url;
		url = WebsiteFileServiceInvoker.getImagePath(attach);
		return url;
	}

	/**
	 * Paths or URLs of album images in display order. It is shared by the image viewers, the image
	 * menu, addItem, the photo-section click and ImageAdapter. getMyPhotoPathList refills and
	 * returns this same list, so assigning its result back keeps one instance.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	private ArrayList<String> localLmageList = new ArrayList<String>();

	/**
	 * Adds one image cell to imgLayout while it holds at most six children before the add, so the
	 * strip stops at seven: a seventh cell is added, an eighth is not. The cell's tag holds the
	 * path, which saveMyphoto and the delete action read back.
	 */
	private void createImgItem(final Boolean isMe, final LinearLayout imgLayout, final String path) {
		if (imgLayout.getChildCount() <= 6) {
			final FrameLayout itemLayouyt;
			itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
			ImageView img_item = (ImageView) itemLayouyt.findViewById(R.id.img);
			if ("dlk_xb".equals("dlk_weisha")) {
				itemLayouyt.findViewById(R.id.del).setVisibility(View.GONE);
			}

			final String url;
			url = path;
			// Strings starting with "http" load through FinalBitmap into the app cache dir. Other
			// strings are treated as local files and passed to Utils.createThumbnail with 150.
			if (url.startsWith("http")) {
				// 路径为http开头的从服务器下载图片
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				fb.display(img_item, url);
			} else {
				// 路径为本地路径的直接创建缩略图
				Bitmap bm = Utils.createThumbnail(url, 150);
				img_item.setImageBitmap(bm);
			}

			// Another person's image opens the viewer with every entry of imageList, starting at
			// position 0, with the tapped path as url.
			if (!isMe) {
				img_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);
						List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
						for (String str : imageList) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("large", str);
							map.put("small", str);
							pathes.add(map);
						}
						intent.putExtra("position", 0);
						intent.putExtra("pathes", (Serializable) pathes);
						intent.putExtra("url", path);

						startActivity(intent);
					}
				});
			}

			// On one's own card, a tap opens the image menu below the cell. getPopupWindow builds
			// the menu fresh for this cell and path.
			if (isMe) {
				img_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPopupWindow(imgLayout, itemLayouyt, path);
						popupWindow.showAsDropDown(v);
					}
				});
			}

			// The delete control removes the cell from imgLayout. saveMyphoto rebuilds the album
			// from the cells that remain, by their tags.
			if (!"dlk_xb".equals("dlk_weisha")) {
				itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						imgLayout.removeView(itemLayouyt);

					}
				});
			}
			itemLayouyt.setTag(url);
			imgLayout.addView(itemLayouyt);
		}
	}

	/**
	 * Builds the image menu for one cell and stores it in popupWindow, created focusable so a tap
	 * outside closes it. Enlarge opens the viewer. Delete removes the cell and every imageList
	 * entry equal to the cell's tag, then saves the album. Replace removes the cell and opens the
	 * picker. A touch on the menu's own view also dismisses it.
	 */
	protected void initPopuptWindow(final LinearLayout imgLayout, final FrameLayout itemLayouyt, final String path) {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.bizcard_popuwindow_memu, null, false);
		popupWindow_view.findViewById(R.id.enlarge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);

				List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
				for (String str : imageList) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("large", str);
					map.put("small", str);
					pathes.add(map);
				}
				intent.putExtra("position", 0);
				intent.putExtra("pathes", (Serializable) pathes);
				intent.putExtra("url", path);
				startActivity(intent);

			}
		});
		popupWindow_view.findViewById(R.id.delete)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						imgLayout.removeView(itemLayouyt);
						for (Iterator<String> iterator = imageList.iterator(); iterator.hasNext();) {
							String str = iterator.next();
							if (str.equals(itemLayouyt.getTag())) {
								iterator.remove();
							}
						}
						// popupWindow is cleared after dismissing, so getPopupWindow finds nothing
						// left to dismiss. saveMyphoto then posts the album without this image.
						popupWindow.dismiss();
						popupWindow = null;
						saveMyphoto(imgLayout);
					}
				});
		popupWindow_view.findViewById(R.id.replace).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// i is the number of cells that remain once this one is gone. Below nine, i and
				// the limit 9 go to WidgetUtil.choosePicDialog, so a strip of 4 cells passes i =
				// 3. At nine or more, a toast reports the limit and nothing is removed.
				int i = imgLayout.getChildCount() - 1;
				if (i < 9) {
					WidgetUtil.choosePicDialog(PICTURES_REQUEST_BY_INTENT_CODE, GALLERY_REQUEST_CODE,
							i, BizcardShowActivity.this, "intent",
							picPath, 9);
					imgLayout.removeView(itemLayouyt);
					for (Iterator<String> iterator = imageList.iterator(); iterator.hasNext();) {
						String str = iterator.next();
						if (str.equals(itemLayouyt.getTag())) {
							iterator.remove();
						}
					}

				} else {
					Toast.makeText(BizcardShowActivity.this,
							I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{9}), Toast.LENGTH_SHORT)
							.show();
				}
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
		popupWindow = new PopupWindow(popupWindow_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;

				}
				return false;
			}
		});

	}

	/**
	 * Handed to every SyncNoteService.uploadFile call made by saveMyphoto.
	 */
	private List<String> filesToDelete = new ArrayList<String>();

	private void getPopupWindow(LinearLayout imgLayout, FrameLayout itemLayouyt, String path) {
		// A window that is still held is dismissed, and every tap builds a new window bound to
		// the item and path that were tapped.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		initPopuptWindow(imgLayout, itemLayouyt, path);
	}

	/**
	 * Album JSON built by saveMyphoto and sent by startAsyncTask as the album field. Upload tasks
	 * append to it from background threads and putRemoteAlbumEntry appends from the UI thread, so
	 * appends lock on the array. saveMyphoto replaces it with a new empty array at the start of
	 * each save.
	 */
	public JSONArray newValueArray = new JSONArray();
	/**
	 * Result of the latest SyncNoteService.uploadFile call. Upload tasks write it in turn, and
	 * each task then tests it for null.
	 */
	public Map<String, String> resultMap;

	/**
	 * Finds the saved album entry whose resolved path equals url and appends that original JSON
	 * object to newValueArray, stopping at the first match. With no match nothing is added. A
	 * parse failure of MyInfomap's album is only logged.
	 */
	private void putRemoteAlbumEntry(String url) {
		try {
			JSONArray ary = new JSONArray(MyInfomap.get("album"));
			for (int i = 0; i < ary.length(); i++) {
				JSONObject obj = ary.getJSONObject(i);
				if (url.equals(getFilePath(obj))) {
					synchronized (newValueArray) {
						newValueArray.put(obj);
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the album from the cells of imgLayout in order. A tag naming an existing local file
	 * starts an upload task, which appends its entry when it runs; any other tag copies its saved
	 * entry at once through putRemoteAlbumEntry. startAsyncTask is queued after the loop, and
	 * AsyncTask's default serial executor runs the uploads first. Copied entries therefore come
	 * first: cells [local A, remote B] give [B, uploaded A].
	 */
	private void saveMyphoto(final LinearLayout imgLayout) {
		if (imgLayout.getChildCount() > 0) {
			try {
				newValueArray = new JSONArray("[]");
				for (int i = 0; i < imgLayout.getChildCount(); i++) {
					imgLayout.getChildCount();
					final String filepath = imgLayout.getChildAt(i).getTag().toString();
					// 上传文件须是本地已存在的文件
					File f = new File(filepath);
					if (f.exists()) {
						// Each existing local file gets its own upload task. Entries whose tag is
						// a URL are not uploaded; their saved album entry is copied instead.
						new AsyncTask<Void, Void, String>() {

							private ProgressDialog progressDialog;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(BizcardShowActivity.this);
								progressDialog
										.setMessage(getResources().getString(R.string.is_save));
								progressDialog.show();

							}

							@Override
							protected String doInBackground(Void... params) {
								try {
									resultMap = SyncNoteService.uploadFile(filepath, -1, true, "1", filesToDelete,
											fQyescode);

									JSONObject resultJson = new JSONObject();
									resultMap.toString();
									if (resultMap == null) {
										return getResources().getString(R.string.failed);
									}
									// Renames the upload keys to the album format that
									// getFilePath(JSONObject) reads: cloudType to fileType,
									// cloudPath to filePath, localPath to imagePath. fileNum and
									// any other key are copied unchanged.
									for (Map.Entry<String, String> entry : resultMap.entrySet()) {
										if (entry.getKey().equals("cloudType")) {
											String sss = "fileType";
											resultJson.put(sss, entry.getValue());
										} else if (entry.getKey().equals("cloudPath")) {
											String sss = "filePath";
											resultJson.put(sss, entry.getValue());
										} else if (entry.getKey().equals("localPath")) {
											String sss = "imagePath";
											resultJson.put(sss, entry.getValue());
										} else if (entry.getKey().equals("fileNum")) {
											String sss = "fileNum";
											resultJson.put(sss, entry.getValue());
										} else {
											resultJson.put(entry.getKey(), entry.getValue());
										}

									}

									synchronized (newValueArray) {
										newValueArray.put(resultJson);
									}

								} catch (Exception e) {

								}
								if (resultMap == null) {
									return getResources().getString(R.string.failed);
								}
								return null;
							}

							// The returned text is not shown; this step just closes the progress
							// dialog.
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progressDialog.dismiss();
							}

						}.execute();
					} else if (MyInfomap != null) {
						putRemoteAlbumEntry(filepath);
					}

				}
			} catch (Exception e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			}
			startAsyncTask();
		} else {
			startAsyncTask();
		}
	}

	/**
	 * Posts the card fields to updateUserCardInfo, with newValueArray as the album. On a true
	 * result it updates the local card of the current account with signature and album. When name
	 * differs, it also updates QyesApp.employeeName and CacheUtil. It then writes employeeName to
	 * the shangtan_cn preferences. The email value is taken from positionTextView, which
	 * setPersonalData fills from mail or email.
	 */
	protected void startAsyncTask() {
		new AsyncTask<Void, Void, String>() {

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(BizcardShowActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.is_save));
				progressDialog.show();

			}

			@Override
			protected String doInBackground(Void... params) {

				if (gender.equals(getResources().getString(R.string.bizcard_female))) {
				}
				HashMap<String, Object> datas = new HashMap<String, Object>();
				datas.put("name", name);
				datas.put("gender", gender);
				datas.put("bindPhone", mobileNum);
				datas.put("company", company);
				datas.put("signature", signature);
				datas.put("address", address);
				datas.put("email", positionTextView.getText().toString());
				datas.put("album", newValueArray.toString());
				newValueArray.toString();
				try {
					HttpResponse response = WebsiteServiceInvoker.updateUserCardInfo(datas);

					if (HttpUtil.isAvaliable(response)) {
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("result").equals("true")) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("signature", signature);
							map.put("album", newValueArray.toString());
							newValueArray.toString();
							FriendService friendService = new FriendService(BizcardShowActivity.this);
							friendService.updateBizcardInfo(QyesApp.curAccount, map);
							if (QyesApp.employeeName != null && name != null) {
								if (!QyesApp.employeeName.equals(name)) {
									QyesApp.employeeName = name;
									CacheUtil.updateCacheOfName(QyesApp.curAccount, name, BizcardShowActivity.this);
								}
							}
							// commit writes synchronously, here on the background thread of
							// doInBackground.
							SharedPreferences sp = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
							sp.edit().putString("employeeName", QyesApp.employeeName).commit();

						} else {
							return jsonObject.getString("msg");
						}
					} else {
						return getResources().getString(R.string.failed);
					}
				} catch (Exception e) {
					return getResources().getString(R.string.failed);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (progressDialog != null)
					progressDialog.dismiss();
				// A null result means success and shows nothing. A server msg equal to the JSON
				// error object with code 11 gets a dedicated signature toast; any other text is
				// shown as is.
				if (result != null) {
					if (result.equals("{\"code\":\"" + 11 + "\",\"message\":null,\"solution\":null,\"subErrors\":[]}")) {
						Toast.makeText(BizcardShowActivity.this, "签名输入不合法", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
	}

	/**
	 * Inflates one section per body entry into content_lin, in list order. Handled keys are photo,
	 * myThings or Communicate, myPublic and mySubscription; entries with other keys are skipped.
	 * Each section's title comes from the entry's title, and the fields bound here are the ones
	 * the async callbacks fill later.
	 */
	public void addItem(List<Map<String, String>> bodyList_false) {
		for (int i = 0; i < bodyList_false.size(); i++) {
			if (bodyList_false.get(i).get("key").equals("photo")) {
				if ("dlk_xb".equals("dlk_weisha")) {
					photo_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item02_photo, content_lin);
					my_photo = (RelativeLayout) photo_item.findViewById(R.id.my_photo);
					ImageView add_img = (ImageView) photo_item.findViewById(R.id.add_img);
					if (!isMyself) {
						add_img.setVisibility(View.GONE);
					}
					((TextView) photo_item.findViewById(R.id.myPhoto_title)).setText(bodyList_false.get(i).get("title"));
					LinearLayout imLayout1 = (LinearLayout) photo_item.findViewById(R.id.imgLayout);
					imageList = getMyPhotoPathList(MyInfomap);
					for (String path : imageList) {
						createImgItem(isMyself, imLayout1, path);
					}
					((ImageView) photo_item.findViewById(R.id.add_img)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							name = nameTextView.getText().toString();
							address = address1;
							address = address.replace("()", " ");
							Intent intent = new Intent(BizcardShowActivity.this, EditSignatureActivity.class);
							intent.putExtra("fQyescode", fQyescode);
							intent.putExtra("name", name);
							intent.putExtra("address", address);
							intent.putExtra("gender", gender.equals(getResources().getString(R.string.bizcard_female)) ? "1" : "0");
							intent.putExtra("bindPhone", mobileNum);
							intent.putExtra("company", company);
							intent.putExtra("signature", signatureET.getText().toString());
							intent.putExtra("email", positionTextView.getText().toString());
							intent.putStringArrayListExtra("list", imageList);
							imageList.toString();
							startActivityForResult(intent, EDIT_SIGNATURE);
						}
					});
				} else {
					// Album shown as a pager. When MyInfomap has already arrived, its album fills
					// the pager now; otherwise setPersonalData fills it once photo_item_vp is set.
					photo_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item02, content_lin);
					my_photo = (RelativeLayout) photo_item.findViewById(R.id.my_photo);
					((TextView) photo_item.findViewById(R.id.myPhoto_title)).setText(bodyList_false.get(i).get("title"));
					photo_item_vp = (NoScrollVP) photo_item.findViewById(R.id.bizcard_show2_item02_vp);
					photo_item_vp.setPageMargin(0);
					if (MyInfomap != null) {
						showSigAndImage_new(MyInfomap, photo_item_vp);
					}
					// Tapping the photo section opens EditSignatureActivity with the current card
					// fields and imageList; the result comes back as EDIT_SIGNATURE. address is
					// rebuilt from address1 with "()" turned into a space, so "Road()" becomes
					// "Road ".
					my_photo.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							name = nameTextView.getText().toString();
							address = address1;
							address = address.replace("()", " ");
							Intent intent = new Intent(BizcardShowActivity.this, EditSignatureActivity.class);
							intent.putExtra("fQyescode", fQyescode);
							intent.putExtra("name", name);
							intent.putExtra("address", address);
							intent.putExtra("gender", gender.equals(getResources().getString(R.string.bizcard_female)) ? "1" : "0");
							intent.putExtra("bindPhone", mobileNum);
							intent.putExtra("company", company);
							intent.putExtra("signature", signatureET.getText().toString());
							intent.putExtra("email", positionTextView.getText().toString());
							intent.putStringArrayListExtra("list", imageList);
							imageList.toString();
							startActivityForResult(intent, EDIT_SIGNATURE);
						}
					});
				}
			}
			if (bodyList_false.get(i).get("key").equals("myThings")
					|| bodyList_false.get(i).get("key").equals("Communicate")) {
				// Shows up to two items. Local news from NewsService comes first; when there is
				// none, a server list is fetched with GetMyThingAsync and at most two of its items
				// are drawn. The server query uses a fixed tag chosen by
				// QyesApp.defaultEnvironment, and for another person's card it adds createUser
				// from MyInfomap.
				mything_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item03, content_lin);
				my_thing = (RelativeLayout) mything_item.findViewById(R.id.my_thing);
				((TextView) mything_item.findViewById(R.id.mythings_my)).setText(bodyList_false.get(i).get("title"));
				my_thing_content_lin = (LinearLayout) mything_item.findViewById(R.id.my_thing_content_lin);

				List<Map<String, String>> newsList = new NewsService(this).getMyNews();

				if (newsList.size() > 0) {
					if (my_thing_content_lin != null) {
						if (newsList.size() > 2) {
							for (int j = 0; j < 2; j++) {
								Map<String, String> news = newsList.get(j);
								View newsView = NewsUtils.buildNews(news, this, false);
								my_thing_content_lin.addView(newsView);
								newsView.setOnClickListener(new NewsUtils.MyOnClickListener(this));
							}
						} else {
							for (Map<String, String> news : newsList) {
								View newsView = NewsUtils.buildNews(news, this, false);
								my_thing_content_lin.addView(newsView);
								newsView.setOnClickListener(new NewsUtils.MyOnClickListener(this));
							}
						}
					}
				} else {
					String otherParams = null;
					if (QyesApp.defaultEnvironment.equals("dev")) {
						otherParams = "&tag=u1ygclc86h&type=pubmsg";
					} else {
						if (isMyself) {
							otherParams = "&tag=udku19pu2f&type=pubmsg";
						} else if (MyInfomap.size() > 0) {
							otherParams = "&tag=udku19pu2f&type=user&createUser=" + MyInfomap.get("loginId");
						}
					}
					new GetMyThingAsync(this, 0, 10, otherParams, qyescode_fromaccuntInfo, "", new GetListInterface() {
						@Override
						public void getListData(List<Map<String, String>> newsList) {
							if (my_thing_content_lin == null) {
								return;
							}
							if (newsList.size() > 2) {
								for (int j = 0; j < 2; j++) {
									Map<String, String> news = newsList.get(j);
									View newsView = NewsUtils.buildNews(news, BizcardShowActivity.this, false);
									my_thing_content_lin.addView(newsView);
									newsView.setOnClickListener(new NewsUtils.MyOnClickListener(
											BizcardShowActivity.this));
								}
							} else {
								for (Map<String, String> news : newsList) {
									View newsView = NewsUtils.buildNews(news, BizcardShowActivity.this, false);
									my_thing_content_lin.addView(newsView);
									newsView.setOnClickListener(new NewsUtils.MyOnClickListener(
											BizcardShowActivity.this));
								}
							}
						}
					}).execute();
				}
				// Opens the received conversation history of the current account, not of the shown
				// person, unlike the conmunicate_his row.
				my_thing.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent2 = new Intent(BizcardShowActivity.this, ShangtanShowByGroupActivity.class);
						intent2.putExtra("parameters", "&tag=" + QyesApp.curAccount + "&type=receive");
						intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
						intent2.putExtra("ownerQyescode", QyesApp.qyescode);
						startActivity(intent2);

					}
				});
			}
			// Keeps the list container and count label for the getMyPub callbacks. A tap sets the
			// static QyesApp.radioBtnId and then opens ShangquangroupActivity.
			if (bodyList_false.get(i).get("key").equals("myPublic")) {
				mypub_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item04, content_lin);
				my_pub = (RelativeLayout) mypub_item.findViewById(R.id.my_pub);
				((TextView) mypub_item.findViewById(R.id.my_tv_fb)).setText(bodyList_false.get(i).get("title"));

				my_pub_content_lin = (LinearLayout) mypub_item.findViewById(R.id.my_pub_content_lin);
				count_mypub_tv = (TextView) mypub_item.findViewById(R.id.count_mypub_tv);

				my_pub.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BizcardShowActivity.this, ShangquangroupActivity.class);
						intent.putExtra("fromBizcardShow", true);
						QyesApp.radioBtnId = R.id.activity_group_radioButton2;
						startActivity(intent);

					}
				});

			}

			// The grid and count label are filled by getOrderInfo. A tap opens
			// SubscriptionListActivity with request code 201.
			if (bodyList_false.get(i).get("key").equals("mySubscription")) {
				my_subscription_item = getLayoutInflater().inflate(R.layout.bizcard_show2_item05, content_lin);
				my_subscription = (RelativeLayout) my_subscription_item.findViewById(R.id.my_subscription);
				bizcard_show2_item05_gv = (GridView) my_subscription_item.findViewById(R.id.bizcard_show2_item05_gv);
				count_myorder = (TextView) my_subscription_item.findViewById(R.id.count_myorder);

				((TextView) my_subscription_item.findViewById(R.id.mysubscription_my)).setText(bodyList_false.get(i).get("title"));

				my_subscription.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(BizcardShowActivity.this, SubscriptionListActivity.class);
						startActivityForResult(intent, 201);
					}
				});
			}
		}
	}

	/**
	 * Fetches listPteamOfUser on a plain thread and parses the reply on the UI thread. Each
	 * content item becomes an OrgInfoBean with pteamName as short name, qyescode and pteamNo. The
	 * count label shows the number, and the grid gets a BizcardOrderAdapter when there is at least
	 * one. An empty array leaves both untouched, a JSON error shows the no_data view, and network
	 * errors end without a message.
	 */
	private void getOrderInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = WebsiteServiceInvoker.getOrganizationServiceBaseURL("listPteamOfUser");
					HttpResponse httpResponse = HttpUtil.postDataOfGet(url);
					if (HttpUtil.isAvaliable(httpResponse)) {
						final String str = EntityUtils.toString(httpResponse.getEntity());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject jsonObj = new JSONObject(str);
									if ("true".equals(jsonObj.getString("result"))) {
										if (!jsonObj.isNull("content")) {
											JSONArray jsonArray = jsonObj
													.getJSONArray("content");
											if (jsonArray.length() == 0) {
												return;
											} else {
												List<OrgInfoBean> list_o = new ArrayList<OrgInfoBean>();
												for (int i = 0; i < jsonArray.length(); i++) {
													JSONObject jsonObj_1 = jsonArray.getJSONObject(i);
													OrgInfoBean org_o = new OrgInfoBean();
													org_o.setOrgShortName(jsonObj_1.getString("pteamName"));
													org_o.setQyescode(jsonObj_1.getString("qyescode"));
													org_o.setPteamNo(jsonObj_1.getString("pteamNo"));
													list_o.add(org_o);
												}
												if (count_myorder != null) {
													count_myorder.setText("" + list_o.size());
													if (list_o.size() > 0) {
														bizcard_show2_item05_gv
																.setAdapter(new BizcardOrderAdapter(
																		BizcardShowActivity.this,
																		list_o));
													}
												}
											}

										}

									}

								} catch (JSONException e) {
									findViewById(R.id.no_data).setVisibility(View.VISIBLE);
								}
							}
						});
					}
				} catch (Exception e) {
					BizcardShowActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Paging offset of the message list. create stores the page's start and increments it per item
	 * drawn, so start 10 with 5 items ends at 15.
	 */
	private int start;
	/**
	 * Last date label produced by createItemOfShangquan, in MM/dd form.
	 */
	String dateStr = "";
	String cpName;
	String type = "";
	final String TAG = "BizcardShowActivity";

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void create(int start, String resultJson) {
		try {

			ShangquanService service = new ShangquanService(this);
			JSONObject jsonObj = new JSONObject(resultJson);
			if ("true".equals(jsonObj.getString("result"))) {
				String content = jsonObj.getString("content");
				JSONArray contentArray = new JSONArray(content);
				this.start = start;
				if (start == 0) {
					my_thing_content_lin.removeAllViews();
					if (contentArray.length() == 0) {
						Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
					}
				}
				if (type.equals("pub")) {
					if (start == 0) {
						service.delAllShangquan();
					}
				}
				for (int i = 0; i < contentArray.length(); i++) {
					JSONArray msgFiles = new JSONArray();

					JSONObject json = contentArray.getJSONObject(i);
					if (json.has("msgFiles")
							&& !json.isNull("msgFiles")) {
						msgFiles = json.getJSONArray("msgFiles");
					}
					if (type.equals("pub")) {
						if ((start == 0) && i < 5) {
							Map map = JSON.parseObject(json.toString(),
									new TypeReference<Map>() {
									});
							service.saveShangquan(map);
						}
					}
					createItemOfShangquan(json, msgFiles, null, my_thing_content_lin);
					this.start++;

				}

			} else {
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one message row. When itemLayout is null, files are sorted by type, a layout is
	 * chosen from the content and the row is appended to parentlinearLayout. A passed itemLayout
	 * is filled in place, without that step and without being added.
	 */
	private void createItemOfShangquan(final JSONObject json, JSONArray filesJson, RelativeLayout itemLayout,
												  LinearLayout parentlinearLayout) throws JSONException {
		final List<String> imgs = new ArrayList<String>();
		String article = null;
		View layout = itemLayout;
		DisplayMetrics outMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int w = outMetrics.widthPixels;
		int h = outMetrics.heightPixels;
		String time = "";
		if (itemLayout == null) {
			List<Map<String, String>> attachment = new ArrayList<Map<String, String>>();
			Map<String, String> voice = new HashMap<String, String>();

			for (int j = 0; j < filesJson.length(); j++) {
				JSONObject file = filesJson.getJSONObject(j);
				String fileType = file.getString("fileType");
				// Image URLs point at the "_middle" variant, with the suffix placed before the
				// last dot: "a/b.jpg" becomes "a/b_middle.jpg". A path with no dot is skipped.
				// Voice files keep only the last one's number and name; other files become
				// attachments.
				if (fileType.equals("image")) {
					String filePath = file.getString("filePath");
					int i = filePath.lastIndexOf('.');
					if (i != -1) {
						String name = filePath.substring(0, i) + "_middle" + filePath.substring(i);
						String companycode = file.getString("companyCode");
						String pictureUrl_middle = ApplicationFileServiceInvoker.getImagePath(companycode, name);
						imgs.add(pictureUrl_middle);
					}
				} else if (fileType.equals("voice")) {
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					voice.put("fileNum", fileNum);
					voice.put("displayName", displayName);
				} else {
					Map<String, String> map = new HashMap<String, String>();
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					map.put("fileNum", fileNum);
					map.put("displayName", displayName);
					attachment.add(map);
				}
			}
			// attachArticle is used only when article is missing, JSON null, the text "null" or
			// blank, and attachArticle itself is none of those. org.json's getString returns
			// "null" for a JSON null, hence the string checks.
			if ((!json.has("article") || json.isNull("article") || "null".equals(json.getString("article"))
					|| "".equals(json.getString("article").trim())) && json.has("attachArticle")
					&& !json.isNull("attachArticle") && !"null".equals(json.getString("attachArticle"))
					&& !"".equals(json.getString("attachArticle").trim())) {
				article = json.getString("attachArticle");
			}
			// Layout by content: article_layout for an article, item_shangquan5 for exactly three
			// images, item_shangquan3 for one, two or more than three images, and item_shangquan4
			// for none.
			if (article != null) {
				layout = getLayoutInflater().inflate(R.layout.article_layout, null);
			} else if (imgs.size() > 0) {
				if (imgs.size() == 3) {
					layout = getLayoutInflater().inflate(R.layout.item_shangquan5, null);
				} else {
					layout = getLayoutInflater().inflate(R.layout.item_shangquan3, null);
				}
			} else {
				layout = getLayoutInflater().inflate(R.layout.item_shangquan4, null);
			}
		}

		// The tag keeps the message JSON and its file array joined by a comma.
		layout.setTag(json.toString() + "," + filesJson.toString());
		final String createUser = json.getString("createUser");
		String cpcode = json.getString("createCompanyCode");
		String name = json.getString("createUserName");
		if (json.has("name_ver") && !json.isNull("name_ver") && json.has("avatar_ver") && !json.isNull("avatar_ver")) {
			String name_ver = json.getString("name_ver");
			String avatar_ver = json.getString("avatar_ver");
			String ret = CacheUtil.getNameCache(createUser, name_ver, name, avatar_ver, cpcode, this);
			name = ret;
		}
		if (name != null && "null".equals(name)) {
		}
		String cpname = json.getString("companyName");
		// A JSON null arrives as "null", so missing company names and times become empty strings.
		if (cpname == null || "null".equals(cpname)) {
			cpname = "";
		}
		time = json.getString("createTime");
		if (time == null || "null".equals(time)) {
			time = "";
		}
		String tempDate = "";
		// createTime is read as milliseconds and shown as MM/dd. The dateStr field tracks the last
		// label.
		if (!"".equals(time)) {
			tempDate = TimeUtils.long2DateStr(Long.parseLong(time), this, "MM/dd");
			if (!tempDate.equals(dateStr)) {
				dateStr = tempDate;
			}
			@SuppressWarnings("unused")
			String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time)));
		}
		String content = json.getString("content");
		if (content == null || "null".equals(content)) {
			content = "";
		}
		if ("".equals(content.trim())) {
			json.getString("summary");
		}
		final String summary = json.getString("summary");
		if (article != null) {
			ShangquanActivity.showTuWenLayout(article, (LinearLayout) layout, BizcardShowActivity.this);
		} else {
			((TextView) layout.findViewById(R.id.title)).setText(summary);
			// Image sizes follow the screen width w: (w - 5) / 3 and (w - 20) * 2 / 9. On a
			// 1080-pixel-wide screen, the two size arguments are 358 and 235. Both branches use
			// the default_image drawable while loading and on failure.
			if (imgs.size() == 3) {
				final ImageView imgView01 = (ImageView) layout.findViewById(R.id.image_01);
				final ImageView imgView02 = (ImageView) layout.findViewById(R.id.image_02);
				final ImageView imgView03 = (ImageView) layout.findViewById(R.id.image_03);
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				final String head_url = imgs.get(0);
				final String head_url01 = imgs.get(1);
				final String head_url02 = imgs.get(2);
				fb.configLoadfailImage(R.drawable.default_image);// 设置图片
				fb.configLoadingImage(R.drawable.default_image);// 设置图片
				fb.display(imgView01, head_url, (w - 5) / 3, (w - 5 * 4) * 2 / 9);
				fb.display(imgView02, head_url01, (w - 5) / 3, (w - 5 * 4) * 2 / 9);
				fb.display(imgView03, head_url02, (w - 5) / 3, (w - 5 * 4) * 2 / 9);
			} else if (imgs.size() > 0) {
				final ImageView imgView = (ImageView) layout.findViewById(R.id.image);
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				final String head_url = imgs.get(0);
				fb.configLoadfailImage(R.drawable.default_image);// 设置图片
				fb.configLoadingImage(R.drawable.default_image);// 设置图片
				fb.display(imgView, head_url, (w - 5) / 3, (w - 5 * 4) * 2 / 9);
			}
		}
		// 评论数
		if (json.has("newReplyCount")
				&& !json.isNull("newReplyCount")
				&& !"null".equals(json.getString("newReplyCount"))) {
			((TextView) layout.findViewById(R.id.comment)).setText(getResources().getString(R.string.think_talk) + " " + json
					.getString("newReplyCount"));
		}
		// A tap on the company name with a company code opens the store page in
		// TuwenWebViewActivity, built from the sc:app route, the token and the current account.
		// The else branch opens OrgInfoActivity from the local OrgManager entry when present.
		// Otherwise it uses a searchOrg reply, accepting orgType "3" and stopping with a toast for
		// other types or missing content.
		final String companyCode = json.getString("companyCode");
		TextView nameView = (TextView) layout.findViewById(R.id.name);
		nameView.setText(cpname);

		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (companyCode != null) {
					Intent intent = new Intent(BizcardShowActivity.this, TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());
					AppRouteService service = new AppRouteService(BizcardShowActivity.this);
					String url = service.getRoute("sc:app") + "//store?storeCode=" + companyCode + "&mtn="
							+ QyesApp.token + "&loginId=" + QyesApp.curAccount;
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(BizcardShowActivity.this, OrgInfoActivity.class);
					intent.putExtra("status", 0);
					OrgInfoBean orgInfoBean = OrgManager.getInstance().getOrgInfo(companyCode);
					if (orgInfoBean != null) {
						intent.putExtra("cancelSubFollow", true);
						intent.putExtra("qyescode", orgInfoBean.getQyescode());
					} else {
						// 订阅
						try {
							HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(companyCode, false);
							if (HttpUtil.isAvaliable(httpResponse)) {
								String str = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(str);
								if (jsonObj.getBoolean("result")) {
									if (jsonObj.has("content") && jsonObj.getJSONObject("content").length() > 0) {
										JSONObject obj = jsonObj.getJSONObject("content");
										if (obj.has("orgType") && !obj.isNull("orgType")) {
											if ("3".equals(obj.getString("orgType"))) {
												orgInfoBean = new OrgInfoBean();
												orgInfoBean.setOrgname(obj.getString("name"));
												orgInfoBean.setQyescode(obj.getString("qyescode"));
												orgInfoBean.setOrgShortName(obj.getString("shortName"));
												orgInfoBean.setProvince(obj.getString("province"));
												orgInfoBean.setCity(obj.getString("city"));
												orgInfoBean.setAddress(obj.getString("address"));
												orgInfoBean.setMainIndustry(obj.getString("mainIndustry"));
												orgInfoBean.setSubIndustry(obj.getString("subIndustry"));
												orgInfoBean.setCompanyId(obj.getString("companyId"));
												orgInfoBean.setBrmurl(obj.getString("brmurl"));
												orgInfoBean.setBrmfileurl(obj.getString("brmfileurl"));
												orgInfoBean.setInviteAuthority(obj.getString("invitePermission"));
												orgInfoBean.setOrgType(obj.getString("orgType"));
												orgInfoBean.setIsSubscriber(obj.getString("isSubscriber"));
											} else {
												Toast.makeText(getApplicationContext(),
														getResources().getString(R.string.subscription_not_exist), 0).show();
												return;
											}
										} else {
											Toast.makeText(getApplicationContext(),
													getResources().getString(R.string.failed), 0).show();
											return;
										}
									} else {
										Toast.makeText(getApplicationContext(),
												getResources().getString(R.string.org_not_exist), 0).show();
										return;
									}
								}
							}
							intent.putExtra("apply", true);
						} catch (Exception e) {
							Log.e("", "", e);
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.failed), 0).show();
							return;
						}
					}
					intent.putExtra("orginfo", orgInfoBean);
					intent.putExtra("search_type", 3);
					startActivityForResult(intent, 500);
				}
			}
		});
		((TextView) layout.findViewById(R.id.time)).setText(tempDate);
		final ImageView goodBtn = (ImageView) layout.findViewById(R.id.praiseImage);
		// Praise state is kept in goodBtn's tag as "praised" or "unpraised", overwriting the msgId
		// tag set just before. The count text is R.string.good, a space and the number, which the
		// click handler parses back.
		boolean praise = false;
		if (json.has("praised")) {
			praise = json.getBoolean("praised");
		}
		String praiseCount = json.getString("praiseCount");
		final TextView praiseCountTextView = (TextView) layout.findViewById(R.id.praise);
		praiseCountTextView.setText(getResources().getString(R.string.good) + " " + praiseCount);

		final String msgId = json.getString("msgId");
		goodBtn.setTag(msgId);
		praiseCountTextView.setTag(msgId + "_tv");
		if (praise) {
			goodBtn.setTag("praised");
			goodBtn.setImageResource(R.drawable.good2);
		} else {
			goodBtn.setTag("unpraised");
			goodBtn.setImageResource(R.drawable.good);
		}
		final View view1 = layout;
		// Sends praise or unpraise according to the tag at click time. On success, the message
		// JSON's praised flag is updated and saved through ShangquanService. onPostExecute then
		// flips tag and icon and adjusts the second space-separated word by one, so "<good> 7"
		// becomes "<good> 8" after a praise. Codes 81.105, 81.101 and 81.106 map to their own
		// texts.
		layout.findViewById(R.id.praiseLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.networkAvailable(BizcardShowActivity.this)) {
					Toast.makeText(BizcardShowActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					final String status = goodBtn.getTag().toString();
					new AsyncTask<Void, Integer, String>() {
						private ProgressDialog dialog;

						@Override
						protected void onPreExecute() {

							dialog = new ProgressDialog(BizcardShowActivity.this);
							dialog.setMessage(getResources().getString(R.string.waiting));
							dialog.setCancelable(false);
							dialog.show();

						}

						@SuppressWarnings({"rawtypes", "unchecked"})
						@Override
						protected String doInBackground(Void... params) {
							try {
								String result;
								HttpResponse httpResponse;
								if ("unpraised".equals(status)) {
									httpResponse = WebsiteServiceInvoker.praiseMessage(msgId);
								} else {
									httpResponse = WebsiteServiceInvoker.unpraiseMessage(msgId);
								}
								if (HttpUtil.isAvaliable(httpResponse)) {
									result = EntityUtils.toString(httpResponse.getEntity());
									JSONObject jobj = new JSONObject(result);
									if (jobj.has("result")) {
										String success = jobj.getString("result");
										if ("true".equals(success)) {
											if ("unpraised".equals(status)) {
												json.put("praised", true);
											} else {
												json.put("praised", false);
											}
											ShangquanService service = new ShangquanService(BizcardShowActivity.this);
											Map map = JSON.parseObject(json.toString(),
													new TypeReference<Map>() {
													});
											service.updateShangquan(map, msgId);
											return null;
										} else {
											String msg = jobj.getString("msg");
											if (msg.equals("81.105")) {
												return getResources().getString(R.string.tip_has_praised);
											} else if (msg.equals("81.101")) {
												return getResources().getString(R.string.shangquan_not_exist);
											} else if (msg.equals("81.106")) {
												return getResources().getString(R.string.not_praised);
											}
										}
									}
								}
							} catch (ClientProtocolException e) {
								Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
							} catch (ParseException e) {
								Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
							} catch (IOException e) {
								Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
							} catch (JSONException e) {
								Log.e("BizcardShowActivity", e.getMessage());
								return e.getMessage();
							} catch (Exception e) {
								Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
							}
							// Reached when the response is unavailable, has no result key, or
							// carries an unknown msg.
							return getResources().getString(R.string.failed);
						}

						@Override
						protected void onPostExecute(String result) {
							dialog.dismiss();
							if (result != null) {
								Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
							} else {
								if ("unpraised".equals(status)) {
									goodBtn.setTag("praised");
									goodBtn.setImageResource(R.drawable.good2);
									String tempStr = praiseCountTextView.getText().toString();
									String[] ss = tempStr.split(" ");
									String count = "0";
									if (ss.length > 1) {
										count = ss[1];
									}
									try {
										praiseCountTextView.setText(getResources().getString(R.string.good) + " "
												+ (Integer.parseInt(count) + 1));
									} catch (Exception e) {

									}
								} else {
									goodBtn.setTag("unpraised");
									goodBtn.setImageResource(R.drawable.good);
									String tempStr = praiseCountTextView.getText().toString();
									String[] ss = tempStr.split(" ");
									String count = "0";
									if (ss.length > 1) {
										count = ss[1];
									}
									try {
										praiseCountTextView.setText(getResources().getString(R.string.good) + " "
												+ (Integer.parseInt(count) - 1));
									} catch (Exception e) {

									}
								}
							}
						}

					}.execute();
				}
			}
		});
		// A delete control appears for the message's author, or for a manager or super manager of
		// its company in OrgManager. After confirmation, hideMessage is called. On success the row
		// is hidden with GONE; on failure, debug builds show the raw error and others show the
		// generic failure.
		boolean b = false;
		if (QyesApp.curAccount != null && createUser != null) {
			b = (QyesApp.curAccount.equals(createUser)) ? true : false;
		}
		OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(json.getString("companyCode"));
		if (bean != null && (bean.getIsManager() == 1 || bean.getIsSuperManager() == 1)) {
			b = true;
		}
		if (b) {
			TextView delTextView = (TextView) layout.findViewById(R.id.del);
			delTextView.setVisibility(View.VISIBLE);
			delTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BizcardShowActivity.this);
					builder.create();
					builder.setTitle(getResources().getString(R.string.remove_shangquan));
					builder.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (!Utils.networkAvailable(BizcardShowActivity.this)) {
										Toast.makeText(BizcardShowActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
									} else {
										new AsyncTask<Void, Void, String>() {
											private ProgressDialog dialog;
											String exInfo = "";

											@Override
											protected void onPreExecute() {
												dialog = new ProgressDialog(BizcardShowActivity.this);
												dialog.setMessage(getResources().getString(R.string.waiting));
												dialog.setCancelable(false);
												dialog.show();
											}

											@Override
											protected String doInBackground(Void... params) {
												try {
													HttpResponse httpResponse = WebsiteServiceInvoker
															.hideMessage(msgId);
													if (HttpUtil.isAvaliable(httpResponse)) {
														String result = EntityUtils.toString(httpResponse.getEntity());
														exInfo = result;
														JSONObject jobj = new JSONObject(result);
														if (jobj.has("result")) {
															String success = jobj.getString("result");
															if ("true".equals(success)) {
																return null;
															}
														}
													}
												} catch (ClientProtocolException e) {
													Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
													return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
												} catch (ParseException e) {
													Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
													return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
												} catch (IOException e) {
													Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
													return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
												} catch (JSONException e) {
													Log.e("BizcardShowActivity", e.getMessage());
													if (QyesApp.debug)
														ExceptionHandler
																.saveExceptionInfo2File(e.getMessage(), "Server",
																		exInfo, "deleteShangquanMessage");
													return e.getMessage();
												} catch (Exception e) {
													Log.e("BizcardShowActivity", String.valueOf(e.getMessage()));
													if (QyesApp.debug)
														ExceptionHandler
																.saveExceptionInfo2File(e.getMessage(), "Server",
																		exInfo, "deleteShangquanMessage");
													return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
												}
												return getResources().getString(R.string.failed);
											}

											protected void onPostExecute(String result) {
												dialog.dismiss();
												if (result != null) {
													if (QyesApp.debug)
														Toast.makeText(BizcardShowActivity.this, result,
																Toast.LENGTH_SHORT).show();
													else
														Toast.makeText(BizcardShowActivity.this, R.string.failed,
																Toast.LENGTH_SHORT).show();
												} else {
													view1.setVisibility(View.GONE);
												}
											}

										}.execute();
									}
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});
		}

		// Only rows built here are added. The margins below then read the
		// LinearLayout.LayoutParams that addView created for the inflated view.
		if (itemLayout == null) {
			parentlinearLayout.addView(layout);
		}
		((LinearLayout.LayoutParams) layout.getLayoutParams()).bottomMargin = 1;
		// The first row in the container gets a 1-pixel top margin, and each row built here a
		// 1-pixel bottom margin.
		if (parentlinearLayout.getChildCount() == 1) {
			((LinearLayout.LayoutParams) layout.getLayoutParams()).topMargin = 1;
		}
		cpName = cpname;
		if (json.has("bindData")) {
			JSONObject bindData = json.getJSONObject("bindData");
			if (bindData != null) {
				if (bindData.has("linkUrl")) {
					String toShopUrl = bindData.getString("linkUrl");
					if ("null".equals(toShopUrl)) {
					}
				}
			}
		}
		// Non-article rows open a detail screen for msgId when tapped. Article rows get no row
		// click listener here.
		if (article == null) {
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (createUser
							.equals(QyesApp.curAccount + "------")) {
						Intent intent = new Intent(BizcardShowActivity.this, ShangquanRepliesActivity.class);
						intent.putExtra("rootMsgIdentity", msgId);
						intent.putExtra("createUser", createUser);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("summary", summary);
						startActivityForResult(intent, BUSINESSCARD_TO_ORGINFO);

					} else {
						Intent intent = new Intent(BizcardShowActivity.this, NewsDetailActivity.class);
						intent.putExtra("come_from_shangquan", true);
						intent.putExtra("msgId", msgId);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("cpSummary", summary);
						intent.putExtra("cpName", cpName);
						intent.putExtra("createUser", createUser);
						startActivityForResult(intent, 105);
					}
				}
			});
		}

	}

	/**
	 * Account map stored by the initUImodified callback. It is null until then, and on the
	 * bizcard_show path nothing assigns it.
	 */
	private Map<String, String> MyInfomap;
	/**
	 * Copied from the account map by the initUImodified callback. mainCompany01 and
	 * zhuGongZhongHao go to the header adapter, and hasaShop decides the shop entry.
	 * setPersonalData and showShop also use zhuGongZhongHao as the store code.
	 */
	private String mainCompany01;
	private String hasaShop;
	private String zhuGongZhongHao;

	/**
	 * Card values from setPersonalData, sent back by the photo-section click and startAsyncTask.
	 * name also builds the memo display.
	 */
	private String name, address, mobileNum, signature;

	/**
	 * Adjusts rows for the isDlkHeart build from the viewer's role (QyesApp.isDoctor or isPatient)
	 * and the card's role (isDoctor). A doctor or patient viewing a doctor gets the service and
	 * hospital rows. A doctor viewing a patient, or a patient viewing another patient, gets the
	 * medical-record, disease and age rows. A patient viewing their own card gets those rows
	 * without the gendered label. Finally, the extra-disease row is hidden when restDisease is
	 * empty.
	 */
	public void dlkHeartUnique() {
		if (QyesApp.isDlkHeart()) {
			QyesApp.isDoctor();
			if (QyesApp.isDoctor() && isDoctor != null && isDoctor.equals("doctor")) {
				if (QyesApp.isDoctor()) {
					((TextView) findViewById(R.id.shop_text)).setText("服务");
					((TextView) findViewById(R.id.companyTextViewLeft)).setText("诊室");
					positionTextView.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.hospital_name)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.address_name)).setVisibility(View.GONE);
					org_msg.setVisibility(View.GONE);
					shop.setVisibility(View.VISIBLE);
					if (QyesApp.qyescode.equals(fQyescode)) {
						my_publish.setVisibility(View.VISIBLE);
						my_shangtan.setVisibility(View.VISIBLE);
					}
				}
			}
			if (QyesApp.isDoctor() && isDoctor != null && isDoctor.equals("patient")) {

				medicalRecord_rl.setVisibility(View.VISIBLE);
				// Gender "0" selects the male wording of the medical-record label; any other value
				// selects the female one.
				medicalRecord.setText(gender.equals("0") ? "他的病历" : "她的病历");
				conmunicate_his.setVisibility(View.VISIBLE);
				visit_Record.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.companyTextViewLeft)).setText("主治医生");
				((TextView) findViewById(R.id.addressTextView)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.patient_disease)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.patient_age)).setVisibility(View.VISIBLE);
				org_msg.setVisibility(View.GONE);

				rest_disease_ll.setVisibility(View.VISIBLE);
				seperate_line.setVisibility(View.VISIBLE);
			}
			if (QyesApp.isPatient() && qyescode != null && QyesApp.qyescode.equals(qyescode)) {

				medicalRecord_rl.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.companyTextViewLeft)).setText("主治医生");
				((TextView) findViewById(R.id.addressTextView)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.patient_disease)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.patient_age)).setVisibility(View.VISIBLE);
				org_msg.setVisibility(View.GONE);
				rest_disease_ll.setVisibility(View.VISIBLE);
				seperate_line.setVisibility(View.VISIBLE);
				if (QyesApp.qyescode.equals(qyescode)) {
					my_publish.setVisibility(View.VISIBLE);
					my_shangtan.setVisibility(View.VISIBLE);
				}
			}

			if (QyesApp.isPatient() && isDoctor != null && isDoctor.equals("patient")
					&& !QyesApp.qyescode.equals(qyescode)) {
				medicalRecord_rl.setVisibility(View.VISIBLE);
				medicalRecord.setText(gender.equals("0") ? "他的病历" : "她的病历");

				((TextView) findViewById(R.id.companyTextViewLeft)).setText("主治医生");
				((TextView) findViewById(R.id.addressTextView)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.patient_disease)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.patient_age)).setVisibility(View.VISIBLE);
				org_msg.setVisibility(View.GONE);
				rest_disease_ll.setVisibility(View.VISIBLE);
				seperate_line.setVisibility(View.VISIBLE);
			}
			if (QyesApp.isPatient() && isDoctor != null && isDoctor.equals("doctor")) {
				((TextView) findViewById(R.id.shop_text)).setText("服务");
				conmunicate_his.setVisibility(View.VISIBLE);
				positionTextView.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.hospital_name)).setVisibility(View.VISIBLE);
				org_msg.setVisibility(View.GONE);
				shop.setVisibility(View.VISIBLE);

			}
			if ("".equals(restDisease)) {
				rest_disease_ll.setVisibility(View.GONE);
				seperate_line.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps the company name in name1, which initUI writes into companyTextView, and shows it now.
	 */
	public void setCompany(String company_name) {
		name1 = company_name;
		companyTextView.setText(company_name);
	}

	/**
	 * Applies when QyesApp.isDoulaikan. Outside shangtan mode, the shop row is shown for a store
	 * code other than "3" on a card that is not a patient's. The static hasShop "1" can also show
	 * it, except on isDlkHeart builds. Example: code "5" on a doctor card is shown; code "3" is
	 * hidden, because the hasShop check excludes "3" too. A tap opens the store page, and
	 * non-patient viewers load the shop picture.
	 */
	public void showShop() {
		if (QyesApp.isDoulaikan()) {
			if(QyesApp.isShangTan()){
				shop.setVisibility(View.GONE);
			}else{
				if (zhuGongZhongHao != null && !zhuGongZhongHao.equals("3")
						&& (isDoctor == null || !isDoctor.equals("patient"))) {
					shop.setVisibility(View.VISIBLE);
					if (QyesApp.isDoctor()) {// 是医生显示服务
						((TextView) findViewById(R.id.shop_text)).setText("服务");
					}
				} else {
					shop.setVisibility(View.GONE);
				}
				if (zhuGongZhongHao != null && !zhuGongZhongHao.equals("3") && !QyesApp.isDlkHeart()) {
					if (hasShop.equals("1")) {
						shop.setVisibility(View.VISIBLE);
					}
				}
				shop.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BizcardShowActivity.this,
								TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						AppRouteService service = new AppRouteService(BizcardShowActivity.this);
						String url = service.getRoute("sc:app")
								+ "/store?storeCode=" + zhuGongZhongHao + "&mtn="
								+ QyesApp.token + "&loginId=" + QyesApp.curAccount;
						intent.putExtra("url", url);
						BizcardShowActivity.this.startActivity(intent);
					}
				});
				if (!QyesApp.isPatient()) {
					GetShopPicAnsycTask getPicAsync = new GetShopPicAnsycTask(this);
					getPicAsync.execute(zhuGongZhongHao);
				}
			}
		}
	}

	/**
	 * Loads the person's data, and with showOrgInfo also the organization card. It stores both
	 * flags so onActivityResult can repeat the same load. The first task argument is true when
	 * FriendService has no local card. With flag_int 2 the callback goes to setPersonalData;
	 * otherwise GetAccoutInfoAsyncTask gets this activity. A cached organization card is applied
	 * at once through setDataInOrg, before its refresh.
	 */
	public void setDataAndUpdate(boolean showOrgInfo, final boolean fromOrgnization) {
		this.showOrgInfo = showOrgInfo;
		this.fromOrgnization = fromOrgnization;
		FriendService friendService = new FriendService(this);
		Map<String, String> map = friendService.getPersonalBizcardInfo(fLoginId);
		Log.i("tag", "show_fLoginId=" + fLoginId);
		if (map == null) {
			if (flag_int != 2) {
				Log.i("tag", "没有个人数据，执行GetAccoutInfoAsyncTask");
				GetAccoutInfoAsyncTask getAccoutInfo = new GetAccoutInfoAsyncTask(this, true, true, PERSONAL_BIZCARD,
						fromOrgnization);
				getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);

			} else {
				Log.i("tag", "没有个人数据，执行GetAccoutInfoForNewBizAsyncTask");
				GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, true, true,
						PERSONAL_BIZCARD, fromOrgnization, new GetAccoutInfoInterface() {
					@Override
					public void getAccoutInfo(Map<String, String> map) {
						setPersonalData(map, true, fromOrgnization);
					}
				});
				getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
			}
		} else {
			if (flag_int != 2) {

				GetAccoutInfoAsyncTask getAccoutInfo = new GetAccoutInfoAsyncTask(this, false, true, PERSONAL_BIZCARD,
						fromOrgnization);
				getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
			} else {
				Log.i("tag", "没有个人数据，执行GetAccoutInfoForNewBizAsyncTask");
				GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, false, true,
						PERSONAL_BIZCARD, fromOrgnization, new GetAccoutInfoInterface() {
					@Override
					public void getAccoutInfo(Map<String, String> map) {
						setPersonalData(map, true, fromOrgnization);
					}
				});
				getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
			}
		}

		if (showOrgInfo) {
			Map<String, String> orgMap = friendService.getBizcardInfoOfOrgByTLogindId(tLoginId);
			if (orgMap == null) {
				if (flag_int != 2) {
					GetAccoutInfoAsyncTask getAccoutInfo = new GetAccoutInfoAsyncTask(this, true, true,
							BIZCARD_IN_ORGANIZATION, fromOrgnization);
					getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
				} else {
					Log.i("tag", "没有个人数据，执行GetAccoutInfoForNewBizAsyncTask");
					GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, true,
							true, BIZCARD_IN_ORGANIZATION, fromOrgnization, new GetAccoutInfoInterface() {
						@Override
						public void getAccoutInfo(Map<String, String> map) {
							setPersonalData(map, true, fromOrgnization);
						}
					});
					getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
				}
			} else {
				setDataInOrg(orgMap);
				if (flag_int != 2) {
					GetAccoutInfoAsyncTask getAccoutInfo = new GetAccoutInfoAsyncTask(this, false, true,
							BIZCARD_IN_ORGANIZATION, fromOrgnization);
					getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
				} else {
					Log.i("tag", "没有个人数据，执行GetAccoutInfoForNewBizAsyncTask");
					GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, false,
							true, BIZCARD_IN_ORGANIZATION, fromOrgnization, new GetAccoutInfoInterface() {
						@Override
						public void getAccoutInfo(Map<String, String> map) {
							setPersonalData(map, true, fromOrgnization);
						}
					});
					getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
				}
			}
		}
	}

	/**
	 * Has the (View) form used by layout onClick handlers. The button id passed on tells
	 * handleApply which action to send.
	 */
	public void agree(View v) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			handleApply(v.getId());
		}
	}

	/**
	 * True when COME_FROM_CLASS names OrganizationActivity, DepartmentInfoActivity or
	 * TeamInfoActivity in their Class.toString form. onCreate repeats the same test inline.
	 */
	private boolean isFromOrgPage() {
		return come_from_class != null
				&& (come_from_class.equals(OrganizationActivity.class.toString())
				|| come_from_class.equals(DepartmentInfoActivity.class.toString())
				|| come_from_class.equals(TeamInfoActivity.class.toString()));
	}

	/**
	 * Sends one of four requests. On an organization page it sends acceptJoinApply or
	 * rejectJoinApply for tQyescode and fLoginId; otherwise addFriendRequest with "y" or
	 * hideNewFriendRequest. A friend acceptance also broadcasts the bizcard and friend refresh
	 * actions. On success, friend answers mark the new-friend record named by the ID extra as "1"
	 * or "2". The screen then returns T_LOGIN_ID and T_QYESCODE with RESULT_OK and closes.
	 */
	public void handleApply(final int id) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(BizcardShowActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String result;
				String msg;
				try {
					HttpResponse httpResponse;
					if (id == R.id.agreeBtn) {
						if (isFromOrgPage()) {
							httpResponse = WebsiteServiceInvoker.acceptJoinApply(tQyescode, fLoginId);
						} else {
							httpResponse = WebsiteServiceInvoker.addFriendRequest(fLoginId, "y");
						}
					} else {
						if (isFromOrgPage()) {
							httpResponse = WebsiteServiceInvoker.rejectJoinApply(tQyescode, fLoginId);
						} else {
							httpResponse = WebsiteServiceInvoker.hideNewFriendRequest(fLoginId, newFriendType, QyesApp.curAccount, fQyescode);
						}
					}
					if (HttpUtil.isAvaliable(httpResponse)) {
						result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
							if (id == R.id.agreeBtn) {
								if (isFromOrgPage()) {
								} else {

									Intent intent = new Intent();
									intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
									sendBroadcast(intent);

									intent = new Intent();
									intent.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
									sendBroadcast(intent);
								}
							}
							return null;
						} else if (jsonObj.has("msg")) {
							msg = jsonObj.getString("msg");
							if (msg.equals("10.101")) {
								return getResources().getString(R.string.no_permission);
							} else if (msg.equals("11.102")) {
								return getResources().getString(R.string.org_has_been_dismissed_or_uncreated);
							} else if (msg.equals("11.104")) {
								return getResources().getString(R.string.user_has_been_the_member_of_the_organization);
							} else if (msg.equals("12.102")) {
								return getResources().getString(R.string.apply_has_handled);
							} else if (msg.equals("12.106")) {
								return getResources().getString(R.string.apply_has_been_canceled);
							} else if (msg.equals("13.101")) {
								return getResources().getString(R.string.he_or_she_has_been_your_friend);
							}
						}
					}
					return getResources().getString(R.string.failed);
				} catch (Exception e) {
					Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
					return getResources().getString(R.string.failed);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				if (result == null) {

					if (id == R.id.agreeBtn) {
						if (isFromOrgPage()) {
						} else {
							FriendService friendService = new FriendService(BizcardShowActivity.this);
							Map<String, String> updateMap = new HashMap<String, String>();
							updateMap.put(STATUS, "1");
							friendService.updateNewFriendById(updateMap, getIntent().getStringExtra(ID));
						}
					} else {
						if (isFromOrgPage()) {
						} else {
							FriendService friendService = new FriendService(BizcardShowActivity.this);
							Map<String, String> updateMap = new HashMap<String, String>();
							updateMap.put(STATUS, "2");
							friendService.updateNewFriendById(updateMap, getIntent().getStringExtra(ID));
						}
					}
					Intent intent = new Intent();
					intent.putExtra(T_LOGIN_ID, tLoginId);
					intent.putExtra(T_QYESCODE, tQyescode);
					setResult(RESULT_OK, intent);
					finish();
				} else
					Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Same as agree. handleApply treats any id other than R.id.agreeBtn as a refusal.
	 */
	public void disagree(View v) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			handleApply(v.getId());
		}
	}

	/**
	 * Opens the dialer with the shown mobile number. Nothing happens when the field is strictly
	 * empty.
	 */
	public void callMobilePhone(View v) {
		if (!Utils.isStrictlyEmpty(mobilePhoneTextView.getText())) {
			Uri uri = Uri.parse("tel:" + mobilePhoneTextView.getText().toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Opens an SMS composer addressed to the trimmed mobile number.
	 */
	public void sendMsg(View v) {
		if (!mobilePhoneTextView.getText().toString().trim().equals("")) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:" + mobilePhoneTextView.getText().toString().trim()));
			startActivity(intent);
		}
	}

	public void callTelPhone(View v) {
		if (!Utils.isStrictlyEmpty(telPhoneTextView.getText())) {
			Uri uri = Uri.parse("tel:" + telPhoneTextView.getText().toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Opens a mail composer with the shown address as recipient and an empty subject and body.
	 */
	public void sendMail(View v) {
		if (!mailTextView.getText().toString().trim().equals("")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTextView.getText().toString()});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(intent);
		}
	}

	public void openWebsite(View v) {
		if (!websiteTextView.getText().toString().trim().equals("")) {
			String temp;
			if (websiteTextView.getText().toString().contains("http")) {
				temp = websiteTextView.getText().toString();
			} else {
				temp = "http://" + websiteTextView.getText().toString();
			}
			Uri uri = Uri.parse(temp);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Opens AMapActivity for the shown address unless it is empty or contains "null". isShowMe "Y"
	 * is added when the card belongs to someone else.
	 */
	public void displayMap(View v) {
		String locationText = addressTextView.getText().toString().trim();
		if (!locationText.contains("null") && !locationText.equals("")) {
			Intent intent = new Intent(this, AMapActivity.class);
			if (!fLoginId.equals(QyesApp.curAccount)) {
				intent.putExtra("isShowMe", "Y");
			}
			intent.putExtra("address", locationText);
			startActivity(intent);
		}
	}

	/**
	 * Flags of the last setDataAndUpdate call, reused by onActivityResult to repeat the same load.
	 */
	private boolean showOrgInfo;
	private boolean fromOrgnization;
	/**
	 * True when fLoginId equals QyesApp.curAccount, computed in onCreate.
	 */
	boolean isMyself;
	/**
	 * Class.toString of the screen that opened this card, taken from COME_FROM_CLASS.
	 */
	private String come_from_class;
	/**
	 * tCompanyId, tLoginId and tQyescode describe the organization context. fLoginId is the shown
	 * person's login id. fQyescode below is replaced by the account map's qyescode in
	 * setPersonalData.
	 */
	public String tCompanyId = null;
	public String tLoginId = null;
	public String tQyescode = null;
	public String fLoginId = null;

	private TextView hospitalTextView;
	/**
	 * The card's role from the account map: "doctor" or "patient", with "patient" when the key is
	 * missing.
	 */
	private String isDoctor;

	public String fQyescode;

	ImageView callMobilePhone_iv;
	/**
	 * Mobile number used by the call icon of the bizcard_show2 layout.
	 */
	String tel;
	/**
	 * Handed to WidgetUtil.choosePicDialog by the image menu's replace action.
	 */
	public String picPath;

	/**
	 * Binds the bizcard_show views and wires the more button, the organization row, and the
	 * publish and talk rows. Outside isDlkHeart builds, the shop row starts visible and the
	 * organization row hidden.
	 */
	private void initUI() {

		cancelFriendRequestBtn = (Button) findViewById(R.id.cancelFriendRequestBtn);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		agreeBtn = (Button) findViewById(R.id.agreeBtn);
		disagreeBtn = (Button) findViewById(R.id.disagreeBtn);
		agreeTipTextView = (TextView) findViewById(R.id.agree_tip);
		sexImg = (ImageView) findViewById(R.id.gender);

		bizcardShowMore = (Button) findViewById(R.id.bizcardShowMoreBtn);
		bizcardShowMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWIndow();
			}
		});

		title_name = (TextView) findViewById(R.id.title_name);
		headImg = (ImageView) findViewById(R.id.headImg);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		positionTextView = (TextView) findViewById(R.id.positionTextView);
		addressTextView = (TextView) findViewById(R.id.addressTextView);
		mobilePhoneTextView = (TextView) findViewById(R.id.mobilePhoneTextView);
		telPhoneTextView = (TextView) findViewById(R.id.telPhoneTextView);
		mailTextView = (TextView) findViewById(R.id.mailTextView);
		qqTextView = (TextView) findViewById(R.id.qqTextView);
		websiteTextView = (TextView) findViewById(R.id.websiteTextView);
		companyTextView = (TextView) findViewById(R.id.companyTextView);
		companyTextView.setText(name1);

		org_msg = (RelativeLayout) findViewById(R.id.org_msg);// 所在机构
		org_msg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no OrgManager enterprise of org type "1", an empty mainCompany opens a
				// dialog offering CreateOrgActivity, while a null or non-empty one does nothing.
				// Otherwise the fromClass extra picks the target. "BusinessCard" or "Organization"
				// open OrgInfoActivity for mainCompany. Any other value opens OrganizationActivity
				// with QyesApp.mainCompany on one's own card and the card's mainCompany otherwise.
				List<OrgInfoBean> listOfferOrg = OrgManager.getInstance().getEnterprisesByOrgType("1");
				if (listOfferOrg.size() == 0) {
					if ( mainCompany != null && mainCompany.equals("")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(BizcardShowActivity.this, 3);
						builder.setMessage("请创建企业");
						builder.setPositiveButton("前去创建", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(BizcardShowActivity.this, CreateOrgActivity.class);
								startActivity(intent);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				} else {
					String mystring = getIntent().getStringExtra("fromClass");
					if (mystring != null && mystring.equals("BusinessCard")) {
						Intent intent = new Intent();
						intent.setClass(BizcardShowActivity.this, OrgInfoActivity.class);
						intent.putExtra("status", 0);
						intent.putExtra("qyescode", mainCompany);
						startActivityForResult(intent, BUSINESSCARD_TO_ORGINFO);
					} else if (mystring != null && mystring.equals("Organization")) {
						Intent intent = new Intent();
						intent.setClass(BizcardShowActivity.this, OrgInfoActivity.class);
						intent.putExtra("status", 0);
						intent.putExtra("qyescode", mainCompany);
						startActivityForResult(intent, BUSINESSCARD_TO_ORGINFO);
					} else {
						Intent intent = new Intent(BizcardShowActivity.this, OrganizationActivity.class);
						intent.putExtra("qyescode", isMyself ? QyesApp.mainCompany : mainCompany);
						String s = qyescode;
						startActivityForResult(intent, REQUEST_CODE_ORGINFO);
					}
				}
			}
		});
		signatureET = (TextView) findViewById(R.id.signature);
		shop_text = ((TextView) findViewById(R.id.shop_text));
		companyTextViewLeft = ((TextView) findViewById(R.id.companyTextViewLeft));
		hospital_name = (LinearLayout) findViewById(R.id.hospital_name);
		hospitalTextView = (TextView) findViewById(R.id.hospitalTextView);
		address_name = (LinearLayout) findViewById(R.id.address_name);
		medicalRecord_rl = (RelativeLayout) findViewById(R.id.medicalRecord_rl);
		medicalRecord = (TextView) findViewById(R.id.medicalRecord);
		visit_Record = (RelativeLayout) findViewById(R.id.visit_Record);
		conmunicate_his = (RelativeLayout) findViewById(R.id.conmunicate_his);
		patient_age = ((TextView) findViewById(R.id.patient_age));
		patient_disease = ((TextView) findViewById(R.id.patient_disease));
		rest_disease = ((TextView) findViewById(R.id.rest_disease));
		rest_disease_ll = (LinearLayout) findViewById(R.id.rest_disease_ll);
		seperate_line = (View) findViewById(R.id.seperate_line);
		shop = (LinearLayout) findViewById(R.id.shop);
		if (!QyesApp.isDlkHeart()) {
			shop.setVisibility(View.VISIBLE);
		}
		if (!QyesApp.isDlkHeart()) {
			org_msg.setVisibility(View.GONE);
		}
		my_publish = (RelativeLayout) findViewById(R.id.my_publish);
		my_shangtan = (RelativeLayout) findViewById(R.id.my_shangtan);
		my_shangtan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(BizcardShowActivity.this, ShangtanShowByGroupActivity.class);
				intent2.putExtra("parameters", "&tag=" + QyesApp.curAccount + "&type=receive");
				intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
				intent2.putExtra("ownerQyescode", QyesApp.qyescode);
				startActivity(intent2);
			}
		});
		my_publish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BizcardShowActivity.this, ShangquangroupActivity.class);
				intent.putExtra("fromBizcardShow", true);
				QyesApp.radioBtnId = R.id.activity_group_radioButton2;
				startActivity(intent);
			}
		});
	}

	private TextView shop_text;
	private RelativeLayout my_publish;
	private RelativeLayout my_shangtan;
	private String qyescode;
	private String head_url;
	private String head_localpath;

	private TextView patient_age;

	/**
	 * Builds the more menu on each call and shows it below bizcardShowMore. Entries are talk
	 * records (hidden for status "3"), add (shown with showAddTa), edit, and set memo for another
	 * person stored locally as a card. On one's own card, the menu ends with edit as the only
	 * visible entry, tagged isMyself.
	 */
	private void showPopupWIndow() {
		popupWindow = new PopupWindow(this);
		int width = new Float(getResources().getDimension(R.dimen.flipper_height)).intValue();
		popupWindow.setWidth(width);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindowLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bizcard_showmore_popup, null);
		popupWindow.setContentView(popupWindowLayout);

		popupWindowLayout.findViewById(R.id.talk_records_textview).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				Intent intent2 = new Intent(BizcardShowActivity.this, ShangtanShowByGroupActivity.class);
				intent2.putExtra("parameters", "&tag=" + fLoginId + "&type=receive");
				intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
				intent2.putExtra("ownerQyescode", QyesApp.qyescode);
				startActivity(intent2);
			}
		});
		if (status != null && "3".equals(status)) {
			popupWindowLayout.findViewById(R.id.talk_records_textview).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
		}
		popupWindowLayout.findViewById(R.id.favorite_textview).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				new AsyncTask<Void, Void, String>() {
					private ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(BizcardShowActivity.this);
						progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
						progressDialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							HttpResponse httpResponse;
							// Adds the person with the "n" flag. A reply whose status key is
							// "true" saves the first contacter both as a card and as a friend row,
							// then reports the request as sent. This reply is checked by status,
							// while the other calls here check result.
							httpResponse = WebsiteServiceInvoker.addFriendRequest(fLoginId, "n");
							if (HttpUtil.isAvaliable(httpResponse)) {
								String result = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.has("status") && "true".equals(jsonObj.getString("status"))) {
									JSONArray array = null;
									try {
										array = jsonObj.getJSONArray("contacter");
									} catch (JSONException e) {
									}
									if (array != null && array.length() > 0) {
										JSONObject obj = array.getJSONObject(0);
										Map<String, String> map = new HashMap<String, String>();
										map.put("name", obj.getString("name"));
										map.put("memo", obj.getString("memo"));
										map.put("cpname", obj.getString("cpname"));
										map.put("loginId", obj.getString("loginId"));
										map.put("cpcode", obj.getString("cpcode"));
										map.put("capital", obj.getString("capital"));
										map.put("friendId", obj.getString("id"));
										FriendService service = new FriendService(BizcardShowActivity.this);
										service.saveBisCard(map);

										Map<String, String> map2 = new HashMap<String, String>();
										map2.put("value", obj.getString("id"));
										map2.put("text", obj.getString("name"));
										map2.put("pyszm", obj.getString("capital"));
										map2.put("group_", obj.getString("cpname"));
										map2.put("pygroup", obj.getString("capital"));
										map2.put("cpcode", obj.getString("cpcode"));
										map2.put("loginId", obj.getString("loginId"));
										service.saveFriend(map2);
									}
									return getResources().getString(R.string.already_sent_request);
								}
							}
							return getResources().getString(R.string.failed);
						} catch (Exception e) {
							Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
							return getResources().getString(R.string.failed);
						}
					}

					@Override
					protected void onPostExecute(String result) {
						progressDialog.dismiss();
						super.onPostExecute(result);
						Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT)
								.show();
					}

				}.execute();
			}
		});
		popupWindowLayout.findViewById(R.id.editTextView).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
				intent.putExtra(F_LOGIN_ID, fLoginId);
				if (isSuperManager || isManager) {
					intent.putExtra(T_LOGIN_ID, tLoginId);
				}
				// The isMyself tag is set on this entry further down, only for one's own card.
				if (v.getTag() != null && "isMyself".equals(v.getTag().toString())) {
					intent.putExtra("isMyself", true);
				} else {
					intent.putExtra("isMyself", false);
				}
				startActivityForResult(intent, TO_EDIT_REQUEST_CODE);
			}
		});
		FriendService friendService = new FriendService(this);
		boolean isFriend = friendService.bisCardExistByLoginId(fLoginId);
		if (fLoginId != null && !fLoginId.equals(QyesApp.curAccount) && isFriend) {
			popupWindowLayout.findViewById(R.id.memo_seprate_line).setVisibility(View.VISIBLE);
			popupWindowLayout.findViewById(R.id.setMemoTextView).setVisibility(View.VISIBLE);
			popupWindowLayout.findViewById(R.id.setMemoTextView).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					showSetMemoPopwindow();
				}
			});
		}
		if (showAddTa) {
			popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.VISIBLE);
			popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.VISIBLE);
		} else {
			popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.GONE);
		}
		// On an organization page, a checked card re-reads the manager flags from OrgManager.
		// Non-managers lose the edit entry; managers also get the info-block listener. The local
		// int status shadows the field, hence this.status for the account status string.
		if (come_from_class != null
				&& (come_from_class.equals(OrganizationActivity.class.toString())
				|| come_from_class.equals(DepartmentInfoActivity.class.toString())
				|| come_from_class.equals(TeamInfoActivity.class.toString()))) {
			int status = getIntent().getIntExtra(STATUS, STATUS_UNCHECKED);
			if (status == STATUS_CHECKED) {
				OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
				isSuperManager = (org.getIsSuperManager() == 1);
				isManager = (org.getIsManager() == 1);

				if (!isSuperManager && !isManager) {
					popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
					popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
				} else {
					findViewById(R.id.person_infomation).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
							intent.putExtra(F_LOGIN_ID, fLoginId);
							if (isSuperManager || isManager) {
								intent.putExtra(T_LOGIN_ID, tLoginId);
							}
							if (v.getTag() != null && "isMyself".equals(v.getTag().toString())) {
								intent.putExtra("isMyself", true);
							} else {
								intent.putExtra("isMyself", false);
							}
							startActivityForResult(intent, TO_EDIT_REQUEST_CODE);
						}
					});
					if (this.status != null && "3".equals(this.status)) {
						popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
					} else {
						popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.VISIBLE);
					}
				}
			} else {
				popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
				popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
			}
		} else {
			popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
		}

		if (fLoginId.equals(QyesApp.curAccount)) {
			popupWindowLayout.findViewById(R.id.editTextView).setTag("isMyself");
			popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.VISIBLE);
			popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.VISIBLE);
			popupWindowLayout.findViewById(R.id.talk_records_textview).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
			popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.GONE);
		} else {
			popupWindowLayout.findViewById(R.id.editTextView).setTag(null);
		}
		popupWindow.showAsDropDown(bizcardShowMore, 0, 0);
	}

	/**
	 * Shows a full-screen memo editor anchored to R.id.anchor, prefilled from QyesApp.memoCache.
	 * OK sends setRemarkName. On success, a non-blank memo is cached, saved through MemoService
	 * and shown as "(memo)name", while a blank one is removed from both and the plain name
	 * returns. On failure a toast appears and the editor stays open. This local popupWindow
	 * shadows the field.
	 */
	private void showSetMemoPopwindow() {
		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		View contentView = getLayoutInflater().inflate(R.layout.mail_mobile_change_one, null);
		popupWindow.setContentView(contentView);
		View anchor = findViewById(R.id.anchor);
		popupWindow.showAsDropDown(anchor, 0, 0);
		((TextView) contentView.findViewById(R.id.titleTextView)).setText(R.string.set_memo);
		((TextView) contentView.findViewById(R.id.mailMobileChangeBtn)).setText(R.string.ok);
		final EditText memoEditText = (EditText) contentView.findViewById(R.id.mailMobileChangeText);
		// setMaxEms limits the field's width in ems, not the number of characters typed.
		memoEditText.setMaxEms(10);
		if (QyesApp.memoCache.get(fLoginId) != null) {
			memoEditText.setText(QyesApp.memoCache.get(fLoginId));
		}
		contentView.findViewById(R.id.mailMobileChangeBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Utils.networkAvailable(BizcardShowActivity.this)) {
					Toast.makeText(BizcardShowActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					new AsyncTask<Void, Void, String>() {
						private ProgressDialog progressDialog;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(BizcardShowActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
							progressDialog.setCancelable(false);
							progressDialog.show();
						}

						@Override
						protected String doInBackground(Void... params) {
							try {
								HttpResponse response = WebsiteServiceInvoker.setRemarkName(fLoginId, memoEditText
										.getText().toString().trim());
								if (HttpUtil.isAvaliable(response)) {
									String result = EntityUtils.toString(response.getEntity());
									JSONObject jsonObj = new JSONObject(result);
									if (jsonObj.getString("result").equals("true")) {
										return null;
									} else {
										return getResources().getString(R.string.failed);
									}
								} else {
									return getResources().getString(R.string.failed);
								}
							} catch (Exception e) {
								if (e != null && e.getMessage() != null) {
									Log.e(BizcardShowActivity.this.getClass().toString(), e.getMessage());
								}
								return getResources().getString(R.string.failed);
							}
						}

						@Override
						protected void onPostExecute(String result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
							if (result != null) {
								Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
							} else {
								popupWindow.dismiss();
								MemoService memoService = new MemoService();
								if (memoEditText.getText() != null
										&& !memoEditText.getText().toString().trim().equals("")) {
									QyesApp.memoCache.put(fLoginId, memoEditText.getText().toString().trim());
									memoService
											.updateMemoByLoginId(fLoginId, memoEditText.getText().toString().trim());
									nameTextView.setText("(" + QyesApp.memoCache.get(fLoginId) + ")" + name);
								} else {
									QyesApp.memoCache.remove(fLoginId);
									memoService.delMemoByLoginId(fLoginId);
									nameTextView.setText(name);
								}
							}
						}

					}.execute();
				}
			}
		});
	}

	/**
	 * Unregisters the receiver only when onCreate registered it, which the bizcard_show2 path does
	 * not do.
	 */
	@Override
	protected void onDestroy() {
		if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()) {
			headBitmapInLocal.recycle();
			System.gc();
		}
		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		super.onDestroy();
	}

	/**
	 * Any RESULT_OK reloads the card with the flags from the last setDataAndUpdate call. An editor
	 * result also copies changeHead, updated and head_localpath for onKeyDown. An EDIT_SIGNATURE
	 * result sets the signature text from its data, which must then be non-null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == TO_EDIT_REQUEST_CODE && data != null) {
				changeHead = data.getBooleanExtra("changeHead", false);
				updated = data.getBooleanExtra("updated", false);
				head_localpath = data.getStringExtra("head_localpath");
			}

			if (requestCode == EDIT_SIGNATURE) {
				signatureET.setText(data.getStringExtra("signature"));
			}

			setDataAndUpdate(showOrgInfo, fromOrgnization);

			if ("dlk_xb".equals("dlk_weisha")) {
				if (requestCode != (GALLERY_REQUEST_CODE) && requestCode != (PICTURES_REQUEST_BY_INTENT_CODE)) {
					GetAccoutInfoForNewBizAsyncTask getAccoutInfo = new GetAccoutInfoForNewBizAsyncTask(this, true,
							true, BizcardShowActivity.PERSONAL_BIZCARD, fromOrgnization,
							new GetAccoutInfoInterface() {
								@Override
								public void getAccoutInfo(Map<String, String> map) {
									final LinearLayout imLayout2 = (LinearLayout) photo_item.findViewById(R.id.imgLayout);
									imageList.clear();
									imLayout2.removeAllViews();
									imageList = getMyPhotoPathList(map);
									for (String path : imageList) {
										createImgItem(isMyself, imLayout2, path);
									}
								}
							});
					getAccoutInfo.execute(fLoginId, fQyescode, tQyescode);
				}
				if (requestCode == (PICTURES_REQUEST_BY_INTENT_CODE)) {
					final String picPath2 = picPath;
					if (picPath2 != null && new File(picPath2).exists()) {
						Utils.compressPicAndRotate(picPath2, picPath2);
						Utils.refreshGallery(this, picPath2);
						createImgItem(isMyself, (LinearLayout) photo_item.findViewById(R.id.imgLayout), picPath2);
					}
				}
				if (requestCode == (GALLERY_REQUEST_CODE)) {
					@SuppressWarnings("unchecked")
					List<String> pathes = (ArrayList<String>) data.getSerializableExtra("path_list");
					if (pathes != null && pathes.size() != 0) {
						for (String path : pathes) {
							createImgItem(isMyself, (LinearLayout) photo_item.findViewById(R.id.imgLayout), path);
							imageList.add(path);
						}
						saveMyphoto((LinearLayout) photo_item.findViewById(R.id.imgLayout));
					}

				}
			}

		}

	}

	/**
	 * Cancels the pending friend request to fLoginId. A true result hides the cancel button;
	 * anything else shows the failed toast.
	 */
	public void cancelFriendRequest(View v) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(BizcardShowActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse;
						httpResponse = WebsiteServiceInvoker.cancelFriendRequest(fLoginId);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							String jsonStr = result.toString();
							JSONObject jsonObject = new JSONObject(jsonStr);
							if (jsonObject.has("result") && "true".equals(jsonObject.getString("result"))) {
								return null;
							}
						}
					} catch (Exception e) {
						Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {
						cancelFriendRequestBtn.setVisibility(View.GONE);
					} else {
						Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}

			}.execute();
		}
	}

	/**
	 * Copies the account map into fields and views. The map and its gender, address and signature
	 * entries must be non-null, since they are used without checks. With flag_int 2 the
	 * bizcard_show2 views are filled. Otherwise the bizcard_show contact icons and request buttons
	 * are set from the status, and the block ends with dlkHeartUnique followed by showShop, so
	 * showShop can still change the shop row.
	 */
	public void setPersonalData(final Map<String, String> map, boolean setHeadImg, boolean fromOrgnization) {
		if (flag_int == 2) {
			// The local fLoginId and qyescode come from the map and shadow the fields. fQyescode
			// is replaced by the map's qyescode.
			String fLoginId = map.get("loginId");
			String qyescode = map.get("qyescode");
			fQyescode = qyescode;
			name = map.get("name");
			company = map.get("company"); 
			if (flag_int == 2) {
				companyTextView.setText(company);
			}
			mainCompany = map.get("mainCompany");
			zhuGongZhongHao = map.get("zhuGongZhongHao");
			if (!QyesApp.isPatient()) {
				GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(
						BizcardShowActivity.this, mainCompany);
				asyncTask.execute();
			}
			isDoctor = map.containsKey("isDoctor") ? map.get("isDoctor") : "patient";
			if ("doctor".equals(isDoctor) && hospitalTextView != null) {
				hospitalTextView.setText(map.containsKey("companyName") ? (String) map.get("companyName") : "");
			}
			age = map.containsKey("age") ? map.get("age") : "";
			String name_ver = map.get("name_ver");
			String avatar_ver = map.get("avatar_ver");
			String ret = CacheUtil.getNameCache(fLoginId, name_ver, name, avatar_ver, qyescode, this);
			name = ret;
			gender = map.get("gender");
			address1 = map.get("address");
			address = map.get("address");
			// mobileNum falls back to tel_phone when mobile_phone is missing or empty, while tel
			// keeps mobile_phone. Mobile "" and tel_phone "123" give mobileNum "123" and tel "".
			mobileNum = map.get("mobile_phone");
			if (mobileNum == null || mobileNum.equals("")) {
				mobileNum = map.get("tel_phone");
			}
			String canSeePhone = map.get("canSeePhone");
			String tel_phone = map.get("tel_phone");
			tel = map.get("mobile_phone");
			String mail = map.get("mail");
			String qq = map.get("qq");
			String website = map.get("website");
			String inSameCompany = map.get("inSameCompany");
			String status = map.get("status");
			this.status = status;
			String showTextTipNewFriend = getIntent().getStringExtra(
					BizcardShowActivity.SHOW_TIP_TEXT_NEW_FRIEND);
			showAddTa = true;
			// The avatar URL comes from qyescode and the map's loginId. FinalBitmap shows myhead
			// while loading or on failure, and a tap opens the viewer on that URL.
			if (setHeadImg) {
				head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, fLoginId);
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this,
						QyesApp.getCacheDir(), 2097152,
						20971520, 2);
				fb.configLoadfailImage(R.drawable.myhead);
				fb.configLoadingImage(R.drawable.myhead);
				fb.display(headImg, head_url);
				headImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);
						List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
						Map<String, String> map = new HashMap<String, String>();
						map.put("large", head_url);
						map.put("small", head_url);
						pathes.add(map);
						intent.putExtra("pathes", (Serializable) pathes);
						intent.putExtra("position", 0);
						intent.putExtra("defaultimgid", R.drawable.myhead);
						startActivity(intent);
					}
				});
			}
			// A cached memo is shown before the name in parentheses: memo A and name B display as
			// "(A)B".
			if (QyesApp.memoCache.get(fLoginId) != null) {
				nameTextView.setText("(" + QyesApp.memoCache.get(fLoginId) + ")" + name);
			} else {
				nameTextView.setText(name);
			}
			if (gender.equals("0")) {
				sexImg.setImageResource(R.drawable.qr_male);
			} else {
				sexImg.setImageResource(R.drawable.qr_female);
			}
			// Address cleanup removes the text "null", turns commas into spaces and turns "()"
			// into a space, so "null,Road()" ends as " Road ". In this branch the result is kept
			// in the field but not shown.
			address = address.replace("null", "");
			address = address.replace(",", " ");
			address = address.replace("()", " ");
			signature = map.get("signature");
			// A signature of "3" skips the rest of the block: signature text, mail, hasShop and
			// the album pager.
			if (!signature.equals("3")) {
				signatureET.setText(signature);
				if (map.containsKey("mail")) {
					positionTextView.setText(map.get("mail"));
				}
				if (map.containsKey("email")) {
					positionTextView.setText(map.get("email"));
				}
				// hasShop is the static field that showShop reads; a missing key means "0".
				hasShop = map.containsKey("hasShop") ? map.get("hasShop") : "0";
				if (photo_item_vp != null) {
					showSigAndImage_new(map, photo_item_vp);
				}
			}

		} else {

			String fLoginId = map.get("loginId");
			String qyescode = map.get("qyescode");
			fQyescode = qyescode;
			name = map.get("name");
			company = map.get("company");
			mainCompany = map.get("mainCompany");
			zhuGongZhongHao = map.get("zhuGongZhongHao");
			if (!QyesApp.isPatient()) {
				GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(
						BizcardShowActivity.this, mainCompany);
				asyncTask.execute();
			}
			isDoctor = map.containsKey("isDoctor") ? map.get("isDoctor") : "patient";
			if ("doctor".equals(isDoctor)) {
				hospitalTextView.setText(map.containsKey("companyName") ? (String) map.get("companyName") : "");
			}
			age = map.containsKey("age") ? map.get("age") : "";
			String name_ver = map.get("name_ver");
			String avatar_ver = map.get("avatar_ver");
			String ret = CacheUtil.getNameCache(fLoginId, name_ver, name, avatar_ver, qyescode, this);
			name = ret;
			gender = map.get("gender");
			// This local address shadows the field, so the field keeps its earlier value on this
			// path.
			String address = map.get("address");
			mobileNum = map.get("mobile_phone");
			if (mobileNum == null || mobileNum.equals("")) {
				mobileNum = map.get("tel_phone");
			}
			String canSeePhone = map.get("canSeePhone");
			// Each contact icon uses its blue drawable when its value is present and the plain one
			// otherwise; the text "null" counts as missing.
			if (mobileNum == null || "null".equals(mobileNum) || "".equals(mobileNum.trim())) {
				((ImageView) findViewById(R.id.sendMsg)).setImageResource(R.drawable.send_msg_icon);
			} else {
				((ImageView) findViewById(R.id.sendMsg)).setImageResource(R.drawable.send_msg_icon_blue);
			}
			String tel_phone = map.get("tel_phone");
			if (tel_phone == null || "null".equals(tel_phone) || "".equals(tel_phone.trim())) {
				((ImageView) findViewById(R.id.telNumImageView)).setImageResource(R.drawable.dial_icon);
			} else {
				((ImageView) findViewById(R.id.telNumImageView)).setImageResource(R.drawable.dial_icon_blue);
			}
			String mail = map.get("mail");
			if (mail == null || "null".equals(mail) || "".equals(mail.trim())) {
				((ImageView) findViewById(R.id.sendMailImageView)).setImageResource(R.drawable.send_msg_icon);
			} else {
				((ImageView) findViewById(R.id.sendMailImageView)).setImageResource(R.drawable.send_msg_icon_blue);
			}
			String qq = map.get("qq");
			String website = map.get("website");
			if (website == null || "null".equals(website) || "".equals(website.trim())) {
				((ImageView) findViewById(R.id.openWebsiteImageView)).setImageResource(R.drawable.website);
			} else {
				((ImageView) findViewById(R.id.openWebsiteImageView)).setImageResource(R.drawable.website_blue);
			}
			String inSameCompany = map.get("inSameCompany");
			String status = map.get("status");
			this.status = status;
			// Buttons by account status: "2" shows chat, "1" shows agree and disagree, "3" shows
			// nothing, and "0" shows the cancel-request button. The checks that follow can still
			// change this.
			if (status != null && "2".equals(status)) {
				sendBtn.setVisibility(View.VISIBLE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
			} else if (status != null && "1".equals(status)) {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.VISIBLE);
				disagreeBtn.setVisibility(View.VISIBLE);
				agreeTipTextView.setVisibility(View.GONE);
			} else if (status != null && "3".equals(status)) {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
			} else if (status != null && "0".equals(status)) {
				sendBtn.setVisibility(View.GONE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
				cancelFriendRequestBtn.setVisibility(View.VISIBLE);
			}
			String showTextTipNewFriend = getIntent().getStringExtra(
					BizcardShowActivity.SHOW_TIP_TEXT_NEW_FRIEND);
			// A refused tip from the news list hides agree and disagree and shows the tip view.
			if (showTextTipNewFriend != null
					&& getResources().getString(R.string.refused).equals(showTextTipNewFriend)) {
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.VISIBLE);
			}
			showAddTa = true;
			if (status != null && "2".equals(status)) {
				showAddTa = false;
			}
			// Someone from the same company (inSameCompany "1") gets the chat button. The
			// exception is a card opened from the news list with status "1", which keeps agree and
			// disagree.
			if (inSameCompany != null && "1".equals(inSameCompany) && !fLoginId.equals(QyesApp.curAccount)) {
				sendBtn.setVisibility(View.VISIBLE);
				agreeBtn.setVisibility(View.GONE);
				disagreeBtn.setVisibility(View.GONE);
				agreeTipTextView.setVisibility(View.GONE);
				String from = getIntent().getStringExtra(COME_FROM_CLASS);
				if (from != null
						&& from.equals(BizcardNewsActivity.class.toString())) {
					if (status != null && "1".equals(status)) {
						sendBtn.setVisibility(View.GONE);
						agreeBtn.setVisibility(View.VISIBLE);
						disagreeBtn.setVisibility(View.VISIBLE);
						agreeTipTextView.setVisibility(View.GONE);
					}
				}
			}
			// From an organization page, an unchecked member gets agree and disagree. The STATUS
			// default here is STATUS_CHECKED.
			if (fromOrgnization) {
				int status1 = getIntent().getIntExtra(BizcardShowActivity.STATUS,
						BizcardShowActivity.STATUS_CHECKED);
				if (status1 == BizcardShowActivity.STATUS_UNCHECKED) {
					sendBtn.setVisibility(View.GONE);
					agreeBtn.setVisibility(View.VISIBLE);
					disagreeBtn.setVisibility(View.VISIBLE);
					agreeTipTextView.setVisibility(View.GONE);
				}
			}
			if (setHeadImg) {
				head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, fLoginId);
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this,
						QyesApp.getCacheDir(), 2097152,
						20971520, 2);
				fb.configLoadfailImage(R.drawable.myhead);
				fb.configLoadingImage(R.drawable.myhead);
				fb.display(headImg, head_url);
				headImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);
						List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
						Map<String, String> map = new HashMap<String, String>();
						map.put("large", head_url);
						map.put("small", head_url);
						pathes.add(map);
						intent.putExtra("pathes", (Serializable) pathes);
						intent.putExtra("position", 0);
						intent.putExtra("defaultimgid", R.drawable.myhead);
						startActivity(intent);
					}
				});
			}
			if (QyesApp.memoCache.get(fLoginId) != null) {
				nameTextView.setText("(" + QyesApp.memoCache.get(fLoginId) + ")" + name);
			} else {
				nameTextView.setText(name);
			}
			if (gender.equals("0")) {
				sexImg.setImageResource(R.drawable.qr_male);
			} else {
				sexImg.setImageResource(R.drawable.qr_female);
			}
			address = address.replace("null", "");
			address = address.replace(",", " ");
			address = address.replace("()", " ");
			addressTextView.setText(address);
			mobilePhoneTextView.setText(mobileNum);
			if (!isSuperManager && !isManager) {
			}
			telPhoneTextView.setText(tel_phone);
			mailTextView.setText(mail);
			qqTextView.setText(qq);
			websiteTextView.setText(website);
			// The chat button passes this map, the one just applied, to ToChatAsyncTask.
			sendBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.networkAvailable(BizcardShowActivity.this)) {
						Toast.makeText(BizcardShowActivity.this, R.string.check_network,
								Toast.LENGTH_SHORT).show();
					} else {
						goToChat(map);
					}
				}
			});
			// When chat and both answer buttons are visible, chat is hidden.
			if (sendBtn.getVisibility() == View.VISIBLE && agreeBtn.getVisibility() == View.VISIBLE
					&& disagreeBtn.getVisibility() == View.VISIBLE) {
				sendBtn.setVisibility(View.GONE);
			}
			signature = map.get("signature");
			if (!signature.equals("3")) {
				signatureET.setText(signature);
				// For a patient card in isDlkHeart builds, the first disease name goes to
				// patient_disease and the rest are joined with trailing spaces: [A, B, C] gives
				// "A" and "B C ". A JSON null name counts as empty.
				if (QyesApp.isDlkHeart() && isDoctor.equals("patient")) {
					try {
						JSONArray ary = new JSONArray(
								map.containsKey("diseaseInfos") ? map.get("diseaseInfos") : "[]");
						if (ary.length() > 0) {
							restDisease = "";
							for (int i = 0; i < ary.length(); i++) {
								JSONObject obj = ary.getJSONObject(i);
								if (i == 0) {
									patient_disease
											.setText(obj.isNull("diseaseName") ? "" : obj.getString("diseaseName"));
								} else if (i > 0) {
									restDisease = restDisease
											+ (obj.isNull("diseaseName") ? "" : obj.getString("diseaseName"))
											+ " ";
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					rest_disease.setText(restDisease);
					patient_age.setText(age + "岁");
				}
				// email wins over mail when both keys are present, because it is written last.
				if (map.containsKey("mail")) {
					positionTextView.setText(map.get("mail"));
				}
				if (map.containsKey("email")) {
					positionTextView.setText(map.get("email"));
				}
				hasShop = map.containsKey("hasShop") ? map.get("hasShop") : "0";
				dlkHeartUnique();
				showShop();
			}
		}
	}

	/**
	 * Starts ToChatAsyncTask with the given account map.
	 */
	private void goToChat(Map<String, String> map) {
		new ToChatAsyncTask(this, map).execute();
	}

	/**
	 * Applies the organization card. position goes into positionTextView, and mainCompany is
	 * replaced when the map has that key.
	 */
	public void setDataInOrg(Map<String, String> map) {
		String position = map.get("position");
		String deptName = map.get("deptName");
		if (map.containsKey("mainCompany")) {
			mainCompany = map.get("mainCompany");
		}

		positionTextView.setText(position);

		if (map.get("isCompanyAdmin") != null && "1".equals(map.get("isCompanyAdmin"))
				|| map.get("isAdmin") == null || !"1".equals(map.get("isAdmin"))) {
		}
	}

	private boolean changeHead;

	/**
	 * The result is set before finishing, so the caller receives the flags even when nothing
	 * changed: false, false and a null head_localpath.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 凡是按下返回键时 就把用户个人的详细信息再传回上一级页面，以便上一个页面刷新当前用户的信息
			Intent intent = new Intent();
			intent.putExtra("changeHead", changeHead);
			intent.putExtra("updated", updated);
			intent.putExtra("head_localpath", head_localpath);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the mobile number and the SMS icon when mobileNum is non-empty; otherwise leaves both
	 * as they are.
	 */
	public void showMobilePhone() {
		if (mobileNum != null && !"".equals(mobileNum)) {
			mobilePhoneTextView.setText(mobileNum);
			findViewById(R.id.sendMsg).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Raw address from the account map, used by the photo-section click to build the editor's
	 * address. name1 holds the company name from setCompany.
	 */
	String address1;
	private String name1;

	/**
	 * Opens the QR screen for this card, with fLoginId as value under the key "loginid", plus
	 * avatar URL, name, phone, gender and company.
	 */
	public void myQrcode(View v) {
		Intent intent = new Intent(this, ShowQrCodeActivity.class);
		intent.putExtra("titleId", R.string.my_qrcode);
		intent.putExtra("tipId", R.string.scan_qrcode_for_being_friend);
		intent.putExtra("value", fLoginId);
		intent.putExtra("key", "loginid");
		intent.putExtra("icon_url", head_url);
		intent.putExtra("type", "card");
		intent.putExtra("name", name);
		intent.putExtra("phone", mobileNum);
		intent.putExtra("gender", gender);
		intent.putExtra("companyName", company);
		startActivity(intent);
	}

	/**
	 * Installs the editor listener on the info block. Only one's own card gets the isMyself tag,
	 * so owners open the editor with isMyself true and managers with false. Managers also pass
	 * T_LOGIN_ID.
	 */
	private void canEdit() {
		if (isMyself) {
			findViewById(R.id.person_infomation).setTag("isMyself");
		}
		findViewById(R.id.person_infomation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("signature", signatureET.getText().toString());
				intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
				intent.putExtra(F_LOGIN_ID, fLoginId);
				if (isSuperManager || isManager) {
					intent.putExtra(T_LOGIN_ID, tLoginId);
				}
				if (v.getTag() != null && "isMyself".equals(v.getTag().toString())) {
					intent.putExtra("isMyself", true);
				} else {
					intent.putExtra("isMyself", false);
				}
				startActivityForResult(intent, TO_EDIT_REQUEST_CODE);
			}
		});
	}

	/**
	 * Pager adapter over a list of image paths. Each page is a third of the pager width, so three
	 * images show at a time. Pages are the ImageViews themselves, which is why isViewFromObject
	 * compares identity and destroyItem removes the object.
	 */
	class ImageAdapter extends PagerAdapter {
		private ArrayList<String> imageList;

		public ImageAdapter(ArrayList<String> imageList2) {
			imageList = imageList2;
		}

		public float getPageWidth(int position) {
			return 0.33333F;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			final String url;
			url = imageList.get(position);
			final ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.image_item_bizcard, null);
			// Both branches tag the view with its path. URLs load through FinalBitmap, and local
			// paths get a thumbnail; a tap opens the viewer on the whole list at this position.
			if (url.startsWith("http")) {
				img.setTag(url);
				FinalBitmap fb = FinalBitmap.create(BizcardShowActivity.this, QyesApp.getCacheDir(),
						2097152, 20971520, 2);
				fb.display(img, url);
			} else {
				img.setTag(url);
				Bitmap bm = Utils.createThumbnail(url, 150);
				img.setImageBitmap(bm);
			}
			view.addView(img);

			img.setScaleType(ScaleType.FIT_XY);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);
					List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
					for (String str : imageList) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("large", str);
						map.put("small", str);
						pathes.add(map);
					}
					intent.putExtra("position", position);
					intent.putExtra("pathes", (Serializable) pathes);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
			return img;
		}

	}

	/**
	 * Fills the pager from the map's album JSON. A null or "[]" album sets an empty adapter and
	 * hides the pager. A non-empty array refills imageList with resolved paths and sets a new
	 * adapter. Scrolling is enabled from four images up, since three pages fill the width: 3
	 * images turn it off, 5 turn it on. A parse error is only printed.
	 */
	public void showSigAndImage_new(Map<String, String> map, NoScrollVP vp) {
		String album = map.get("album");
		try {
			if (album == null || "[]".equals(album.trim())) {
				if (adapter != null) {
					adapter = null;
					imageList.clear();
					adapter = new ImageAdapter(imageList);
					vp.setAdapter(adapter);
				} else {

					imageList.clear();
					adapter = new ImageAdapter(imageList);
					vp.setAdapter(adapter);
				}
				vp.setVisibility(View.GONE);
			} else {
				JSONArray ary = new JSONArray(album);
				if (ary.length() > 0) {
					localLmageList.clear();
					imageList.clear();
					vp.setVisibility(View.VISIBLE);
					if (ary.length() < 4) {
						vp.setScanScroll(false);
					} else {
						vp.setScanScroll(true);
					}
					for (int i = 0; i < ary.length(); i++) {
						JSONObject obj = ary.getJSONObject(i);
						imageList.add(getFilePath(obj));
					}
					if (adapter != null) {
						adapter = null;

						adapter = new ImageAdapter(imageList);
						vp.setAdapter(adapter);
					} else {

						adapter = new ImageAdapter(imageList);
						vp.setAdapter(adapter);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ImageAdapter adapter;

	/**
	 * Hands tab clicks to TabUtil.
	 */
	public void tabOnClick(View v) {
		TabUtil.startActivity(v, this);
	}

	private String mainCompany;

	/**
	 * Resolves an album entry to a displayable path. It returns imagePath when that local file
	 * exists; otherwise filePath is turned into a URL with QyesApp.mainCompany. No filePath, or
	 * any exception, gives an empty string.
	 */
	private String getFilePath(JSONObject attach) {
		String file_track = "";
		try {
			if (attach.has("imagePath")) {
				file_track = attach.getString("imagePath");
				File file = new File(file_track);
				if (file.exists()) {
					return file_track;
				}
			}
			String path = "";
			if (attach.has("filePath")) {
				path = attach.getString("filePath");
				file_track = ApplicationFileServiceInvoker.getImagePath(
						QyesApp.mainCompany, path);
			} else {
				file_track = "";
			}
		} catch (Exception e) {
			file_track = "";
		}
		return file_track;
	}

	public void setting( View v){
		Intent intent = new Intent(this,ConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns imageList itself. It is unchanged for a null or "[]" album or a parse error;
	 * otherwise it is cleared and refilled from the array when the array has entries.
	 */
	private ArrayList<String> getMyPhotoPathList(Map<String, String> map) {

		String album = map.get("album");
		if (album == null || "[]".equals(album.trim())) {
			return imageList;
		} else {
			try {
				JSONArray ary = new JSONArray(album);
				if (ary.length() > 0) {
					imageList.clear();
					for (int i = 0; i < ary.length(); i++) {
						JSONObject obj = ary.getJSONObject(i);
						imageList.add(getFilePath(obj));
					}
				}
				return imageList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imageList;
	}
}
