/*
 * Shows one organization's profile and, depending on intent extras, lets the user edit its fields,
 * apply to it or follow it, cancel a pending application, accept or reject an invitation, unfollow
 * it, or disband it. onCreate reads the extras to pick the mode and to find mOrgInfo, which comes
 * from the intent, OrgManager, OrgApplyManager or a GetOrgInfoAsyncTask. initView then fills the
 * views and wires the main button, and initViewStatus switches between view and edit states
 * through the shared status field. Field edits go out to child activities and come back in
 * onActivityResult, and the done button sends a bean rebuilt from the visible text. Public methods
 * such as setWebData, saveOrgInfo and the set...Result family take the outcome of the server
 * tasks, update local managers and usually finish the screen.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelFollowSubAsyncTask;
import com.daltavex.sns.async.DefaultOrgAsyncTask;
import com.daltavex.sns.async.DisbandOrgAsyncTask;
import com.daltavex.sns.async.GetOrgInfoAsyncTask;
import com.daltavex.sns.async.UpdateOrgInfoAsyncTask;
import com.daltavex.sns.db.PublicDatabaseManager;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.department.DepartmentManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgapply.OrgApplyManager;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.team.TeamManager;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.ImgUtil;
import com.daltavex.sns.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * initView checks the mode flags in the order apply, cancelapply, invite, cancelFollow, so the
 * first one that is true decides the main button's label and action. When none is set, the button
 * offers disbanding or dismissing behind a password dialog.
 */
public class OrgInfoActivity extends BaseActivity{
	//该Activity可以完成企业信息修改，查看，权限设定，解散功能
	//传值
	public static final String ACTIVITY_STATUS = "status";
	/**
	 * Intent extra keys read in onCreate. ACTIVITY_STATUS is required: when it is missing the
	 * value read is -1 and the activity finishes without building any views.
	 */
	public static final String QYESCODE = "qyescode";
	public static final String ORG_INFO = "orginfo";
	public static final String ORG_APPLY = "apply";
	public static final String ORG_AGREE_DISAGREE = "orgAgreeDisagree";
	public static final String ORG_CALCEL_APPLY = "cancelapply";
	public static final String INVITE = "invite";
	/**
	 * Boolean extra put into the RESULT_OK intent after a successful apply or a successful disband
	 * when the screen was not opened from registration.
	 */
	public static final String FINISH = "finish";
	
	/**
	 * Int extra read from a REQUEST_CODE_AUTHORITY result into authority; it falls back to -1 when
	 * absent.
	 */
	public static final String ORG_AUTHORITY = "authority";
	/**
	 * Used in two ways: as an incoming extra that prefills the detail address, and as the key the
	 * detail-address editor returns its text under.
	 */
	public static final String INPUT_DETAILADDR = "detailaddr";
	
	/**
	 * 取消关注 action
	 * */
	public static final String SUB_CALCEL_FOLLOW = "cancelSubFollow";
	
	//请求返回
	public static final int ACTIVITY_NORMAL = 0;
	/**
	 * Values for status. initViewStatus handles only these two and leaves the views untouched for
	 * any other value.
	 */
	public static final int ACTIVITY_EDIT = 1;
	/**
	 * When this extra is true, the back key and a successful disband start MainActivity instead of
	 * handing a result back to the caller.
	 */
	public static String FROM_REGISTER = "fromregister";
	
	/**
	 * Extra read into searchType. It defaults to TYPE_ORG when absent.
	 */
	public static final String SEARCH_TYPE = "search_type";
	
	/**
	 * Request codes matched in onActivityResult. Most are handled only on RESULT_OK, but
	 * REQUEST_CODE_TO_AREA is matched only when the result code is 2.
	 */
	private static final int REQUEST_CODE_AUTHORITY = 100;
	private static final int REQUEST_CODE_EDIT_NAME = 101;
	private static final int REQUEST_CODE_EDIT_SHORTNAME = 102;
	private static final int REQUEST_CODE_EDIT_EDADDR = 103;
	private static final int REQUEST_CODE_TO_AREA = 104;
	private static final int REQUEST_CODE_INDUSTRY = 105;
	private static final int REQUESR_CODE_SUMMARY = 106;

	/**
	 * Values of searchType. TYPE_SUB switches the button and dialog wording to follow or dismiss,
	 * and the value is also written back as the org type in getOrgInfo.
	 */
	public static final int TYPE_ORG = 1;
	public static final int TYPE_SUB = 3;
	private Button default_enterprise;
	private Button btnDisband;
	private Button btnDisAgree;


	private String qyescode;
	private TextView txtOrgName;
	private TextView txtOrgShortName;
	private TextView txtOrgNum;
	private TextView txtOrgAddr;
	private TextView txtOrgDetailAddr;
	private TextView txtOrgIndustry;
	private TextView txtOrgDetailSummary;
	private RelativeLayout llOrgName;
	private RelativeLayout llOrgDetailAddr;
	private RelativeLayout llOrgIndustry;
	private RelativeLayout llOrgDetailSummary;
	private boolean fromRegister = false;
	/**
	 * Besides the ACTIVITY_ constants, the avatar click handler compares this against the literal
	 * 1, so the image picker opens only in edit mode.
	 */
	private int status = ACTIVITY_NORMAL;
	private ImageView imgOrgIcon;
	private TextView txtDone;
	private TextView txtEdit;
	private boolean apply = false;
	private boolean cancelapply = false;//撤销申请
	private boolean invite = false;

	private OrgInfoBean mOrgInfo;
	/**
	 * Taken from the intent bean when one is passed, and handed to CancelFollowSubAsyncTask
	 * together with qyescode.
	 */
	private String pteamNo; //所诉上级集团的编号,关注的情况下
	
	private String head_url;
	/**
	 * Set right after registerReceiver, which onCreate reaches before any early finish. It is
	 * cleared after unregistering so a repeated onDestroy does not unregister twice.
	 */
	private boolean isReceiverRegistered;//用于在退出页面时注销广播
    private RefreshOrgReceiveer refreshOrgReceiver;
    private String mainIndustry;//主行业id
    private String subIndustry;//子行业id
    /**
     * Stays -1 until a bean is loaded. getOrgInfo sends "y" only for 1, so both -1 and 2 go out as
     * "n".
     */
    private int authority = -1;//1.允许员工邀请，2.不允许员工邀请
	private String tLoginId;//超级管理员id
	
	/**
	 * Copied from mOrgInfo in initView and written back through getOrgInfo without change.
	 */
	private String isSubscriber;//是否是订阅标志 0 否，1是
	
	/**
	 * Dismissed and cleared only inside the industry dialog's item click handler.
	 */
	private Dialog dialog;
	/**
	 * Built lazily on the first disband tap. It is reset to null after a wrong or empty password
	 * or after cancel, so the next tap builds a fresh dialog with an empty field.
	 */
	private Dialog unbindDialog;
	
	private PublicDatabaseManager dbm;
	
	/**
	 * Filled by the IndustryAdapter constructor and shared with the industry dialog's click
	 * handler, which uses it to keep at most one entry selected.
	 */
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();
	
	// 添加查看解散、取消关注企业静默的action 
	private boolean cancelFollow = false;
	
	/**
	 * address holds the INPUT_DETAILADDR extra. iconPath becomes the cropped file's path after
	 * cropping and is returned as head_localpath on back.
	 */
	private String address,iconPath;
	/**
	 * Holds the avatar loaded in resetHeadImg. It is recycled both on back and in onDestroy, and
	 * each place checks isRecycled first.
	 */
	private Bitmap bitmap;
	/**
	 * Defaults that initView replaces with the bean's values before getOrgInfo sends them.
	 */
	private String allowSeePhone = "1";//是否可见电话1/0
	private String allowSeeMember = "1";//是否可见员工1/0

	/**
	 * 仿微信图像选择的popwindow
	 */
	private PopupWindow popupWindow = null;
	/**
	 * The avatar chain runs either gallery (4) or camera (5) first and then crop (6). Both first
	 * steps start the crop with this same OPEN_CAMER_IMG_CODE.
	 */
	protected static final int OPEN_CAMERA_REQUEST_CODE = 5;
	protected static final int OPEN_CAMER_IMG_CODE = 6;
	protected static final int OPEN_GALLERY_REQUEST_CODE = 4;
	/**
	 * Set by resetHeadImg and returned to the caller as changeHead when the user leaves with back.
	 */
	public boolean changeHead = false;
	
	public String getQyescode() {
		return qyescode;
	}
	
	/**
	 * Anchor view the avatar popup is shown against, at the bottom of the screen.
	 */
	private  View bizcardInfoView = null;//整个页面的容器
	
	private ImageView member_availabe_img = null;//设置员工是否可见的imageview
	private ImageView member_availabe_yes = null;
	private ImageView member_availabe_no = null;
	
	private ImageView phone_availabe_img = null;//设置电话是否可见
	private ImageView phone_availabe_yes = null;
	private ImageView phone_availabe_no = null;
	private int searchType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orginfo1);
		//判断是否为退出登录
		SharedPreferences pref = getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE);
		boolean isLogOut = pref.getBoolean("logout_flag", false);
		// Read before any other extra because initView and initViewStatus both branch on it.
		searchType = getIntent().getIntExtra(SEARCH_TYPE, TYPE_ORG);
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
		
		// The receiver is registered before the status check, so even a screen that finishes at
		// once has one to unregister in onDestroy.
		refreshOrgReceiver = new RefreshOrgReceiveer(this); 
        IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.RefreshOrgReceiveer");      
        registerReceiver(refreshOrgReceiver, intentFilter);
        isReceiverRegistered = true;
        
		status = getIntent().getIntExtra(ACTIVITY_STATUS, -1);
		// finish() does not return from onCreate; the else branch is what keeps the view setup
		// from running.
		if(status == -1){
			finish();
		}else{
			address = getIntent().getStringExtra(INPUT_DETAILADDR);
			apply = getIntent().getBooleanExtra(ORG_APPLY, false);//申请
			cancelFollow = getIntent().getBooleanExtra(SUB_CALCEL_FOLLOW, false);//取消关注
			invite = getIntent().getBooleanExtra(INVITE, false);//邀请
			
			// The bean may be absent. The apply path reads its code from it, while the other paths
			// read QYESCODE instead.
			mOrgInfo = (OrgInfoBean)getIntent().getSerializableExtra(ORG_INFO);
			if(mOrgInfo != null){
				pteamNo = mOrgInfo.getPteamNo();
			}
			if(apply){//该企业尚未申请过该企业
				qyescode = mOrgInfo.getQyescode();
			}else{
				// Unfollow mode: the code comes from the extra, and the bean falls back to the
				// locally stored organization when the intent carries none.
				if (cancelFollow) { // 取消关注
					qyescode = getIntent().getStringExtra(QYESCODE);
					if (mOrgInfo == null) {
						mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
					}
				} else {
					qyescode = getIntent().getStringExtra(QYESCODE);
					// Without a code there is nothing to load, so the screen closes before any
					// view is touched.
					if(qyescode == null){
						finish();
						return;
					}
					cancelapply = getIntent().getBooleanExtra(ORG_CALCEL_APPLY, false);//取消申请
					// Pending-application mode. It first looks in the local apply store, and when
					// nothing is there it starts a server fetch and returns. In that case the
					// views are built only later, when setWebData receives a bean.
					if(cancelapply){
						mOrgInfo = OrgApplyManager.getInstance().getOrgApplyInfo(qyescode);
						if(mOrgInfo == null){
							GetOrgInfoAsyncTask task = new GetOrgInfoAsyncTask(this, qyescode);
							task.execute();
							return;
						}
					}else{//自己的企业
						// An invitation always fetches the organization from the server instead of
						// reading OrgManager, and it likewise returns before building views.
						if(invite){//若是邀请,需要直接从服务器获得企业信息
							GetOrgInfoAsyncTask task = new GetOrgInfoAsyncTask(this, qyescode);
							task.execute();
							return;
						}else{
							mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
							if(mOrgInfo != null){
								tLoginId =  mOrgInfo.getLoginId();
								mainIndustry = mOrgInfo.getMainIndustry();
								subIndustry = mOrgInfo.getSubIndustry();
								// Only the exact string "y" gives 1. For example "y" gives 1,
								// while "n" or null gives 2.
								authority = ((mOrgInfo.getInviteAuthority() != null)&&(mOrgInfo.getInviteAuthority().equals("y")))? 1 : 2;
								
								// 1 是管理员 0 不是管理员
								if (mOrgInfo.getIsSuperManager() == 0 &&
										mOrgInfo.getOrgType()!= null) {
									if ("3".equals(mOrgInfo.getOrgType())) {
										cancelFollow = true;
									}
 								} 
							}
							// With no locally stored bean the screen stays empty, because initView
							// dereferences mOrgInfo throughout.
							if(null == mOrgInfo)return;
						}
					}
				}
			}
			// initView must run first because initViewStatus uses the views it assigns.
			initView();
			initViewStatus(status);
			
			if("dlk_xb".equals("dlk_heart")){
				initorgIcon();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws.
		if (isReceiverRegistered) {
			unregisterReceiver(refreshOrgReceiver);
			isReceiverRegistered = false;
		}
		 if (bitmap != null && !bitmap.isRecycled()) {
			 bitmap.recycle();
			 bitmap = null;
		 }
		super.onDestroy();
	}

	/**
	 * Builds a new bean from the visible text and the tracked fields, not from mOrgInfo, so
	 * anything not set here, such as the login id, is absent from what UpdateOrgInfoAsyncTask
	 * sends.
	 */
	private OrgInfoBean getOrgInfo() {
		OrgInfoBean orgInfo = new OrgInfoBean();
		orgInfo.setOrgname(txtOrgName.getText().toString());
		orgInfo.setOrgShortName(txtOrgShortName.getText().toString());
		orgInfo.setQyescode(txtOrgNum.getText().toString());
		// The limit of -1 keeps trailing empty parts. "A B" gives province A and city B, "A "
		// gives A and an empty city, and "A" alone gives one part, so both stay null.
		String[] temps = txtOrgAddr.getText().toString().split(" ", -1);
		String area1 = null;
		String area2 = null;
		if(temps.length == 2){
			area1 = temps[0];
			area2 = temps[1];
		}
		orgInfo.setProvince(area1);
		orgInfo.setCity(area2);
		orgInfo.setAddress(txtOrgDetailAddr.getText().toString());
		orgInfo.setMainIndustry(mainIndustry);
		orgInfo.setSubIndustry(subIndustry);
		orgInfo.setInviteAuthority((authority == 1)? "y" : "n");
		orgInfo.setAllowSeePhone(allowSeePhone);
		orgInfo.setAllowSeeMember(allowSeeMember);
		// The org type sent is the screen's searchType, for example 3 for a subscription opened
		// with TYPE_SUB.
		orgInfo.setOrgType(String.valueOf(searchType));
		orgInfo.setIsSubscriber(String.valueOf(isSubscriber)); // 是否订阅 0 否，1是
		orgInfo.setSummary(txtOrgDetailSummary.getText().toString());
		return orgInfo;
	}

	/**
	 * Derives a short name by truncation. Text that Checker.isChinese accepts keeps at most 4
	 * characters, text that strIsEnglishOrSpace accepts keeps at most 12, and anything else keeps
	 * at most 10. For example, a 15-letter English name keeps its first 12 letters.
	 */
	private String getOrgShortName(String strSource) {
		String strShortName = "";

		if (Checker.isChinese(strSource)) {
			if (strSource.length() > 4) {

				strShortName = strSource.substring(0, 4);
			} else {
				strShortName = strSource;
			}
		}
		else if (Checker.strIsEnglishOrSpace(strSource)) {
			if (strSource.length() > 12) {

				strShortName = strSource.substring(0, 12);
			} else {
				strShortName = strSource;
			}
		} else {
			if (strSource.length() > 10) {
				
				strShortName = strSource.substring(0, 10);
			} else {
				strShortName = strSource;
			}
		}
		return strShortName;
	}
	
	/*
	 * 修改头像的PopupWindow
	 */
	private void initPopupWindow() {
			 // Touching anywhere on the popup's full-screen backdrop dismisses it. The listener
			 // returns false so the touch still reaches the buttons underneath.
			 View head_popupWindow_view = getLayoutInflater().inflate(R.layout.head_popup_window, null, false);
			 head_popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
				 
			  @Override
			  public boolean onTouch(View v, MotionEvent event) {
				   if (popupWindow != null && popupWindow.isShowing()) {
					   popupWindow.dismiss();
				   }
				   return false;
			  }
			 });
			 Button useCameraBtnOfHead = (Button) head_popupWindow_view.findViewById(R.id.useCameraBtnOfHead);
			 Button chooseBtnOfHead = (Button) head_popupWindow_view.findViewById(R.id.chooseBtnOfHead);
			 Button cancelBtnOfHead = (Button) head_popupWindow_view.findViewById(R.id.cancelBtnOfHead);
			 useCameraBtnOfHead.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
				   popupWindow.dismiss();
				   // The camera writes to fileDir/temp.jpg through EXTRA_OUTPUT. The
				   // OPEN_CAMERA_REQUEST_CODE branch later reads that same file, so the two names
				   // must match.
				   Intent camera_intent = new Intent("android.media.action.IMAGE_CAPTURE");
				   File f = new File(fileDir, "temp.jpg");
				   Uri uri = Uri.fromFile(f);
				   //强制让Intent里携带方向参数
				   camera_intent.putExtra("orientation", 0);
				   //设定拍照图片的输出路径
				   camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				   startActivityForResult(camera_intent, OPEN_CAMERA_REQUEST_CODE);
				  }
			 });
			 chooseBtnOfHead.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 popupWindow.dismiss();
					 Intent pick_intent = new Intent();
					 pick_intent.setType("image/*");
					 pick_intent.setAction(Intent.ACTION_GET_CONTENT);
					 startActivityForResult(pick_intent, OPEN_GALLERY_REQUEST_CODE);
				 }
			 });
			 cancelBtnOfHead.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 popupWindow.dismiss();
				 }
			 });
			 // A focusable, outside-touchable popup that fills the screen, so the back key and
			 // outside taps close it.
			 popupWindow = new PopupWindow(this);
			 popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			 popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			 popupWindow.setFocusable(true);
			 popupWindow.setOutsideTouchable(true);
			 popupWindow.setContentView(head_popupWindow_view);
			 popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}
	
	/**
	 * 设定企业头像
	 */
	private void initorgIcon() {
		String header_path = getIntent().getStringExtra("headerpath");
		if (!TextUtils.isEmpty(header_path)) {
			Bitmap bitmap = Utils.loadImage(header_path);
			imgOrgIcon.setImageBitmap(bitmap);
		}
	}
	
	/*
	 * 在onCreate中调用，初始化整个页面视图
	 */
	private void initView(){
		// Also called again from setWebData, so each call re-reads the bean and replaces every
		// click listener.
		bizcardInfoView = findViewById(R.id.bizcardEditContainer);
		allowSeeMember = mOrgInfo.getAllowSeeMember();
		allowSeePhone = mOrgInfo.getAllowSeePhone();
		isSubscriber = mOrgInfo.getIsSubscriber();
		
		imgOrgIcon = (ImageView)findViewById(R.id.imgOrgIcon);
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		// Kept in the head_url field because orgQrcode passes it on as icon_url.
		head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(qyescode);
		if(searchType == 1){//关注的银企
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
		}else{//关注的服务号
			fb.configLoadfailImage(R.drawable.subscription_icon);
			fb.configLoadingImage(R.drawable.subscription_icon);
		}
		// The image is loaded by Picasso, resized to 100 by 100 pixels.
		Picasso.with(getApplicationContext()).load(head_url).resize(100, 100).into(imgOrgIcon);
		imgOrgIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(status == 1){
					if (popupWindow == null) {
					 initPopupWindow();
					}
					popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM, 0, 0);
				}
			}
		});
		
		txtDone = (TextView)findViewById(R.id.txtOk);
		txtDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Sends a snapshot of the current text. The result comes back through saveOrgInfo,
				// which leaves edit mode on success.
				UpdateOrgInfoAsyncTask updateOrgInfoAsyncTask = new UpdateOrgInfoAsyncTask(OrgInfoActivity.this, getOrgInfo());
				updateOrgInfoAsyncTask.execute();
			}
		});
		
		txtEdit = (TextView)findViewById(R.id.txtEdit);
		txtEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				status =1;
				initViewStatus(status);
			}
		});
		
		txtOrgName = (TextView)findViewById(R.id.txtOrgName);
		// Each null field is shown as an empty string so that getOrgInfo reads text rather than
		// the word null.
		if(mOrgInfo.getOrgname() == null){
			txtOrgName.setText("");
		}else{
			txtOrgName.setText(mOrgInfo.getOrgname());
		}
		
		txtOrgShortName = (TextView)findViewById(R.id.txtOrgShortName);
		if(mOrgInfo.getOrgShortName() == null){
			txtOrgShortName.setText("");
		}else{
			txtOrgShortName.setText(mOrgInfo.getOrgShortName());
		}
		
		txtOrgNum = (TextView)findViewById(R.id.txtOrgNum);
		if(mOrgInfo.getQyescode() == null){
			txtOrgNum.setText("");
		}else{
			// The code "daltavex.com" is shown as blank, so a later save sends an empty code for
			// that organization.
			if("daltavex.com".equals(mOrgInfo.getQyescode())){
				txtOrgNum.setText("");
			}else{
				txtOrgNum.setText(mOrgInfo.getQyescode());
			}
		}
		txtOrgAddr = (TextView)findViewById(R.id.txtOrgAddr);
		// Builds "province city" with one space so that getOrgInfo can split it back. For example,
		// province P with a null city shows "P ", which later splits into P and an empty city.
		if(mOrgInfo.getProvince() == null && mOrgInfo.getCity() == null){
			txtOrgAddr.setText("");
		}else{
			txtOrgAddr.setText((mOrgInfo.getProvince() == null ? "" : mOrgInfo.getProvince()) + " " + (mOrgInfo.getCity() == null ? "" : mOrgInfo.getCity()));
		}
		txtOrgDetailAddr = (TextView)findViewById(R.id.txtOrgDetailAddr);
		// A detail address passed in the intent overrides the bean's stored address.
		if(getIntent().getStringExtra(INPUT_DETAILADDR) != null){
			txtOrgDetailAddr.setText(address);
		}else{
			if(mOrgInfo.getAddress() == null){
				txtOrgDetailAddr.setText("");
			}else{
				txtOrgDetailAddr.setText(mOrgInfo.getAddress());
			}
		}
		
		txtOrgIndustry = (TextView)findViewById(R.id.txtOrgIndustry);
		if(mOrgInfo.getMainIndustry() != null || mOrgInfo.getSubIndustry() != null){
			// A non-empty sub industry is shown as-is. Otherwise the main industry code is
			// resolved to its display name by matching the "code" key of each row from
			// TMainIndustryService.
			if(mOrgInfo.getSubIndustry() != null && !"".equals(mOrgInfo.getSubIndustry())){
				subIndustry = mOrgInfo.getSubIndustry();
				txtOrgIndustry.setText(subIndustry);
			}else if(mOrgInfo.getMainIndustry() != null && !"".equals(mOrgInfo.getMainIndustry())){
				mainIndustry = mOrgInfo.getMainIndustry();
				List<Map<String, String>> list;
				list = new TMainIndustryService(this).getAllMainIndustry();
				if(list != null && list.size()>0){
					for(Map<String, String> map:list){
						if(map.get("code").equals(mOrgInfo.getMainIndustry()))
							txtOrgIndustry.setText(map.get("name"));
					}
				}
			}
		}
		txtOrgDetailSummary = (TextView)findViewById(R.id.txtMeOrgDetailSummary);
		// Both null and the literal text "null" are shown as empty.
		if(mOrgInfo.getSummary() == null || "null".equals(mOrgInfo.getSummary())){
			txtOrgDetailSummary.setText("");
		}else{
			txtOrgDetailSummary.setText(mOrgInfo.getSummary());
		}
		
		btnDisband = (Button)findViewById(R.id.btnOrgDisband);
		btnDisAgree = (Button)findViewById(R.id.btnDisAgree);
		if(apply){
			// 关注
			if (searchType == TYPE_SUB) {
				btnDisband.setText(getResources().getString(R.string.follow));
			} else { // 申请
				btnDisband.setText(getResources().getString(R.string.apply_org));
			}
			btnDisband.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ApplyOrgAsyncTask applyOrgAsyncTask = new ApplyOrgAsyncTask(OrgInfoActivity.this, qyescode, mOrgInfo);
					applyOrgAsyncTask.execute();
				}
			});
		}else if(cancelapply){
			btnDisband.setText(getResources().getString(R.string.btn_cancel_apply_org));
			btnDisband.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CancelApplyOrgAsyncTask cancelApplyOrgAsyncTask = new CancelApplyOrgAsyncTask(OrgInfoActivity.this, qyescode);
					cancelApplyOrgAsyncTask.execute();
				}
			});
		}else if(invite){
			btnDisband.setText(getResources().getString(R.string.agree));
			btnDisband.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//同意后将qyescode传给服务器
					AcceptJoinIviteAsyncTask acceptJoinIviteAsyncTask = new AcceptJoinIviteAsyncTask(OrgInfoActivity.this, qyescode);
					acceptJoinIviteAsyncTask.execute();
				}
			});
			btnDisAgree.setVisibility(View.VISIBLE);
			btnDisAgree.setText(getResources().getString(R.string.disagree));
			btnDisAgree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//拒绝后将qyescode传给服务器
					RejectJoinInviteAsyncTask rejectJoinInviteAsyncTask = new RejectJoinInviteAsyncTask(OrgInfoActivity.this, qyescode);
					rejectJoinInviteAsyncTask.execute();
				}
			});
		} else if (cancelFollow) {
			cancelFollowBtnAction();
		} else {
			// 查看
			btnDisband.setText(getResources().getString(R.string.org_disbandment));
			if (searchType == TYPE_SUB) {
				btnDisband.setText(getResources().getString(R.string.dismiss));
			}
			btnDisband.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(unbindDialog == null){
						unbindDialog = buildUnbindOrgDialog();
					}
					unbindDialog.show();
				}
			});
		}
		
		// The row editors below start EditOrgInfoActivity with an editinfo key and the current
		// text. They react only in edit mode, because initViewStatus toggles clickability.
		llOrgName = (RelativeLayout)findViewById(R.id.llOrgName);
		llOrgName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "name");
				intent.putExtra("content", txtOrgName.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_NAME);
			}
		});
		

		llOrgDetailSummary = (RelativeLayout) findViewById(R.id.llOrgDetailSummary);
		// A minimum height of 45dp keeps the summary row tappable even when the summary is empty.
		llOrgDetailSummary.setMinimumHeight(Utils.dip2px(this, 45f));
		llOrgDetailSummary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "summary");
				intent.putExtra("content", txtOrgDetailSummary.getText().toString());
				startActivityForResult(intent, REQUESR_CODE_SUMMARY);
			}
		});
		llOrgDetailAddr = (RelativeLayout)findViewById(R.id.llOrgDetailAddr);
		llOrgDetailAddr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "detailaddr");
				intent.putExtra("content", txtOrgDetailAddr.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_EDADDR);
			}
		});
		
		llOrgIndustry = (RelativeLayout)findViewById(R.id.llOrgIndustry);
		llOrgIndustry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// The industry picker receives the currently shown name, which may be either a sub
				// industry or a main industry name.
				String industry = txtOrgIndustry.getText().toString();
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, IndustryActivity.class);
				intent.putExtra("industryname", industry);
				startActivityForResult(intent, REQUEST_CODE_INDUSTRY);
			}
		});
		
		txtOrgShortName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "shortname");
				intent.putExtra("content", txtOrgShortName.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_SHORTNAME);
			}
		});
		
		//设置为默认企业
		default_enterprise = (Button)findViewById(R.id.default_enterprise);
		String code = mOrgInfo.getQyescode();
		// The default button is hidden for the current main company, in apply mode and for
		// TYPE_ORG. The fromOrganizationActivity check that follows can show it again, overriding
		// all three.
		if(QyesApp.mainCompany.equals(mOrgInfo.getQyescode())){
			default_enterprise.setVisibility(View.GONE);
		}
		
		// 申请
		if(apply){
			default_enterprise.setVisibility(View.GONE);
		}
		//从列表中获得才可以显示，为了防止误操作
		
		if(searchType == TYPE_ORG){
			default_enterprise.setVisibility(View.GONE);
		}
		if(getIntent().getBooleanExtra("fromOrganizationActivity",false) && !"dlk_xb".equals("dlk_heart")){
			default_enterprise.setVisibility(View.VISIBLE);
		}
		default_enterprise.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击之后，当前的企业就设置为默认进入的企业
				//调用一个接口将当前的企业位置存到服务器上
				//采用异步网络请求的方法
				DefaultOrgAsyncTask defautEmterpriseAsyncTask = new DefaultOrgAsyncTask(OrgInfoActivity.this, QyesApp.curAccount, QyesApp.qyescode, mOrgInfo.getQyescode());
				defautEmterpriseAsyncTask.execute();
			}
		});
	}

	/*
	 * 在onCreate中调用，根据状态进行UI控件的显示
	 */
	private void initViewStatus(int status){
		// Normal mode: Edit is offered only to a manager or super manager, and never while
		// applying or cancelling an application.
		if(status == ACTIVITY_NORMAL){
			txtDone.setVisibility(View.GONE);
			if(apply){
				txtEdit.setVisibility(View.GONE);
			}else if(cancelapply){
				txtEdit.setVisibility(View.GONE);
			}else if(OrgManager.getInstance().isSuperManager(qyescode) || OrgManager.getInstance().isManager(qyescode)){
				txtEdit.setVisibility(View.VISIBLE);
			}else{
				txtEdit.setVisibility(View.GONE);
			}
			if(txtEdit.getVisibility() == View.GONE){
			}else if(txtEdit.getVisibility() == View.INVISIBLE){
			}
			//显示解散企业按钮
			if(apply){
				// The main button's visibility follows the same mode order as its label in
				// initView. The super-manager check comes before cancelapply, so a super manager
				// always sees it.
				btnDisband.setVisibility(View.VISIBLE);			
			}else if(OrgManager.getInstance().isSuperManager(qyescode)){
				btnDisband.setVisibility(View.VISIBLE);
			}else if(cancelapply){
				btnDisband.setVisibility(View.VISIBLE);
			}else if(invite){
				btnDisband.setVisibility(View.VISIBLE);
			}  else if (cancelFollow) {
				btnDisband.setVisibility(View.VISIBLE);
			} else{
				btnDisband.setVisibility(View.GONE);
			}
			// In view mode every editable row is made non-clickable, which disables the editors
			// wired in initView.
			llOrgName.setClickable(false);
			llOrgDetailAddr.setClickable(false);
			llOrgIndustry.setClickable(false);
			llOrgDetailSummary.setClickable(false);
			txtOrgShortName.setClickable(false);
		}else if(status == ACTIVITY_EDIT){
			// Edit mode shows Done, hides Edit and the main button, and enables every editor row.
			txtDone.setVisibility(View.VISIBLE);
			txtEdit.setVisibility(View.GONE);
			btnDisband.setVisibility(View.GONE);
			llOrgName.setClickable(true);
			llOrgDetailAddr.setClickable(true);
			llOrgIndustry.setClickable(true);
			llOrgDetailSummary.setClickable(true);
			txtOrgShortName.setClickable(true);
		}
	}
	
	/**
	 * 修改头像
	 */
	public void resetHeadImg(String filepath) {
		// Shows the new local image at once and clears both the getOrgHeadIcon and the
		// getOrgHeadIconSmall URLs from FinalBitmap's caches, so a later load cannot return the
		// old image.
		changeHead = true;
		String head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(qyescode);
		String head_url_large = ApplicationFileServiceInvoker.getOrgHeadIconSmall(qyescode);
		
		bitmap = Utils.loadImage(filepath);
		imgOrgIcon.setImageBitmap(bitmap);
		
		FinalBitmap fb = FinalBitmap.create(this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}
	
	//用于接收下级页面返回的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The area picker returns result code 2, not RESULT_OK. Commas are replaced so that
		// getOrgInfo's space split works, for example "A,B" becomes "A B".
		if(resultCode == 2 && requestCode == REQUEST_CODE_TO_AREA){
			String areastr = data.getStringExtra("areaName");
			areastr= areastr.replace(",", " ");
			txtOrgAddr.setText(areastr);
		}
		else if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			//获取到图片
			case OPEN_GALLERY_REQUEST_CODE:
			{
				// The gallery Uri is turned into a file path and then cropped into
				// fileDir/crop.jpg.
				Uri uri = data.getData();
				File fSave = new File(fileDir, "crop.jpg");

				String path = ImgUtil.getPath(this, uri);
				File fTemp = new File(path);
				Intent crop_intent = ImgUtil.getImgCrop(Uri.fromFile(fTemp),Uri.fromFile(fSave));
				startActivityForResult(crop_intent, OPEN_CAMER_IMG_CODE);
				break;
			}
			//调用照相机拍摄的照片并裁切获得图片
			case OPEN_CAMERA_REQUEST_CODE:
			{
				// The camera's full image is read from temp.jpg, the file initPopupWindow told it
				// to write.
				File fTemp = new File(fileDir, "temp.jpg");
				File fSave = new File(fileDir, "crop.jpg");
				Intent crop_intent = ImgUtil.getImgCrop(Uri.fromFile(fTemp),Uri.fromFile(fSave));
				startActivityForResult(crop_intent, OPEN_CAMER_IMG_CODE);
				break;
			}
			//选择方式获取裁切图片后都会返回到这里
			case OPEN_CAMER_IMG_CODE:
			{
				// Both crop chains end here. The cropped file is uploaded by HeadPicturePost, and
				// iconPath keeps its absolute path to return on back.
				File fSave = new File(fileDir, "crop.jpg");
				iconPath = fSave.getAbsolutePath();
				if(popupWindow != null && popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				//此处上传头像
				new HeadPicturePost(this, "crop.jpg", iconPath).execute();
				
				break;
			}
			case REQUEST_CODE_AUTHORITY:
				authority = data.getIntExtra(ORG_AUTHORITY, -1);
				
				break;
			case REQUEST_CODE_EDIT_NAME:
				// Renaming also regenerates the short name through getOrgShortName, which replaces
				// any custom short name.
				String orgName = data.getStringExtra("name");
				txtOrgName.setText(orgName);
				txtOrgShortName.setText(getOrgShortName(orgName));
				break;
				
			case REQUEST_CODE_EDIT_EDADDR:
				String orgDetailAddr = data.getStringExtra(INPUT_DETAILADDR);
				txtOrgDetailAddr.setText(orgDetailAddr);
				break;
			case REQUESR_CODE_SUMMARY:
				String summary = data.getStringExtra("summary");
				txtOrgDetailSummary.setText(summary);
				break;
			case REQUEST_CODE_INDUSTRY:
				// The "industry" extra becomes mainIndustry and "industryname" becomes
				// subIndustry, and only the latter is displayed.
				mainIndustry = data.getStringExtra("industry");
				subIndustry = data.getStringExtra("industryname");
				setTextIndustry(mainIndustry,subIndustry);
				break;
			case REQUEST_CODE_EDIT_SHORTNAME:
				String orgShortName = data.getStringExtra("shortname");
				txtOrgShortName.setText(orgShortName);
			default:
				break;
			}
		}
	}

	/**
	 * Only the second argument reaches the text view; the main industry is ignored here.
	 */
	private void setTextIndustry(String mainIndustry, String subIndustry) {
		txtOrgIndustry.setText(subIndustry);
	}
	
	/**
	 * Reads every main industry type from the PublicDatabaseManager cursor and appends each one,
	 * unselected, to the activity's mainIndustrys list, which then drives the rows.
	 */
	private class IndustryAdapter extends BaseAdapter{
		
		private Context context;
		private Cursor mInduCursor;
		

		public IndustryAdapter(Context context){
			this.context = context;
			dbm = PublicDatabaseManager.getInstance(context);
			mInduCursor = dbm.queryMainIndustryList();
			while(mInduCursor.moveToNext()){
				String mainIndustry = mInduCursor.getString(mInduCursor.getColumnIndex("industrytype"));
				IndustryInfoUI ui = new IndustryInfoUI();
				ui.setName(mainIndustry);
				ui.setSelected(false);
				mainIndustrys.add(ui);
			}
		}
		@Override
		public int getCount() {
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position) {
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Caches a row's two views in the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder{
			private TextView industryName;
			private ImageView imgSelected;
		}
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_industry, null);
				holder = new ViewHolder();
				holder.industryName = (TextView) convertView.findViewById(R.id.txtPrompt);
				holder.imgSelected = (ImageView) convertView.findViewById(R.id.imgAuOpen);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.industryName.setText(mainIndustrys.get(position).getName());
			// The row icon reflects the entry's flag: selected or select drawable.
			holder.imgSelected.setBackgroundResource(mainIndustrys.get(position).isSelected()?R.drawable.selected:R.drawable.select);
			
			return convertView;
		}
		
	}
	private Dialog buildIndustrySelectDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_industry, null);
		ListView lvMainIndustry = (ListView) view.findViewById(R.id.lvMainIndustry);
		final IndustryAdapter adapter = new IndustryAdapter(this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the tapped row. If the row becomes selected, every other row is cleared
				// and its name becomes mainIndustry with an empty subIndustry. For example,
				// tapping row 2 while row 0 is selected leaves only row 2 selected. Tapping a
				// selected row deselects it and leaves the fields unchanged.
				boolean isSelected = mainIndustrys.get(position).isSelected();
				mainIndustrys.get(position).setSelected(!isSelected);
				if(mainIndustrys.get(position).isSelected()){
					for(int i=0;i<mainIndustrys.size();i++){
						if(i != position && mainIndustrys.get(i).isSelected()){
							mainIndustrys.get(i).setSelected(false);
						}
					}
					mainIndustry = mainIndustrys.get(position).getName();
					subIndustry = "";
					setTextIndustry(mainIndustry,subIndustry);
				}
				adapter.notifyDataSetChanged();
				// The dialog closes only when the dialog field holds it; the builder returns a new
				// Dialog without storing it there.
				if(dialog != null){
					dialog.dismiss();
					dialog= null;
				}
			}
		});
		return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.industry_selected))
			.setView(view)
			.create();
	}
	/**
	 * Disbanding needs the account password. The entered text must equal the "password" value
	 * stored in the same preferences file, and only then does DisbandOrgAsyncTask start.
	 */
	private Dialog buildUnbindOrgDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_unbindorg, null);
		final EditText ed = (EditText) view.findViewById(R.id.edPwd);
		String tips = getResources().getString(R.string.org_disbandment);
		// The title follows the same TYPE_SUB wording as the main button.
		if(searchType == TYPE_SUB) {
			tips = getResources().getString(R.string.dismiss);
		}
		return new AlertDialog.Builder(this)
				.setTitle(tips)
				.setView(view)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String key = ed.getText().toString();
						if(key != null && key.length() != 0){
							String password = getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE)
							.getString("password", null);
							if(password != null && password.equals(key)){
								DisbandOrgAsyncTask disbandOrgAsyncTask = new DisbandOrgAsyncTask(OrgInfoActivity.this, qyescode);
								disbandOrgAsyncTask.execute();
							}else{
								Toast.makeText(OrgInfoActivity.this, getResources().getString(R.string.input_pwd_error), Toast.LENGTH_SHORT).show();
								unbindDialog = null;
							}
						}else{
							Toast.makeText(OrgInfoActivity.this, getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT).show();
							unbindDialog = null;
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the field makes the next tap build a new dialog with an empty
						// password box.
						unbindDialog.dismiss();
						unbindDialog = null;
					}
				})
				.create();
	}
	//修改企业详细信息成功
	public void saveOrgInfo(OrgInfoBean orgInfo){

		// On failure the screen stays in edit mode with the user's text. On success it returns to
		// view mode and stores the new bean under mOrgInfo's code, but leaves mOrgInfo itself
		// unchanged.
		if(orgInfo == null){
			Toast.makeText(this, getResources().getString(R.string.update_orginfo_fail), Toast.LENGTH_SHORT).show();
		}else{
			status = ACTIVITY_NORMAL;
			initViewStatus(status);
			OrgManager.getInstance().updateOrgInfo(mOrgInfo.getQyescode(), orgInfo);
		}
	}

	public void setWebData(OrgInfoBean orgInfo) {
		// A null bean only shows a toast, so screens that returned early in onCreate stay without
		// views.
		if(orgInfo == null){
			Toast.makeText(this, getResources().getString(R.string.get_orginfo_fail), Toast.LENGTH_LONG).show();
		}else{
			// For organizations the fetched bean is inserted into or updated in OrgManager and
			// then re-read, so mOrgInfo is the stored copy.
			if(!cancelapply){
				orgInfo.setLoginId(tLoginId);
				if(OrgManager.getInstance().getOrgInfo(qyescode) != null) {
				    OrgManager.getInstance().updateOrgInfo(qyescode, orgInfo);
				} else {
			        OrgManager.getInstance().save(orgInfo);
				}
				
				mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
				tLoginId = mOrgInfo.getLoginId();
				mainIndustry = mOrgInfo.getMainIndustry();
				subIndustry = mOrgInfo.getSubIndustry();
				// Same rule as in onCreate, written the other way: only "y" gives 1, and anything
				// else gives 2.
				authority = ((mOrgInfo.getInviteAuthority() == null)||(!mOrgInfo.getInviteAuthority().equals("y")))? 2 : 1;
			}else{
				// A pending application is stored in the apply store instead, keeping it out of
				// the joined organizations.
				orgInfo.setLoginId(tLoginId);
				OrgApplyManager.getInstance().saveOrgApplyInfo(orgInfo);
				mOrgInfo = OrgApplyManager.getInstance().getOrgApplyInfo(qyescode);
				tLoginId = mOrgInfo.getLoginId();
				mainIndustry = mOrgInfo.getMainIndustry();
				subIndustry = mOrgInfo.getSubIndustry();
				authority = ((mOrgInfo.getInviteAuthority() == null)||(!mOrgInfo.getInviteAuthority().equals("y")))? 2 : 1;
			}
			
			// Views are built, or rebuilt, only after mOrgInfo is set, because initView reads it
			// throughout.
			initView();
			initViewStatus(status);
			
		}
		
	}
	
	/**
	 * 申请企业结果回调方法
	 * @param isSuccess
	 * @param resultStr
	 */
	public void setApplyOrgResult(boolean isSuccess, String resultStr) {
		// On success the bean is recorded locally as a pending application, and RESULT_OK with
		// FINISH is handed back. On failure the server's text is appended to the toast.
		if(isSuccess && mOrgInfo != null){
			OrgApplyManager.getInstance().saveOrgApplyInfo(mOrgInfo);
			
			if (searchType == TYPE_SUB) {
				Toast.makeText(this, getResources().getString(R.string.follow_successfully), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.apply_org_success), Toast.LENGTH_LONG).show();
			}
			
			Intent data = new Intent();
			data.putExtra(FINISH, true);
			OrgInfoActivity.this.setResult(RESULT_OK, data);
			finish();
		}else{
			Toast.makeText(this, getResources().getString(R.string.apply_org_fail) +"    "+ resultStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 取消申请企业结果回调方法
	 * @param isSuccess
	 * @param resultStr
	 */
	public void setCancelApplyOrgResult(boolean isSuccess, String resultStr) {
		// A cancelled application is removed from the local apply store before the screen closes.
		if(isSuccess){
			OrgApplyManager.getInstance().deleteOrgApplyInfo(qyescode);
			Toast.makeText(this, getResources().getString(R.string.cancel_apply_org_success), Toast.LENGTH_LONG).show();
			finish();
		}else{
			Toast.makeText(this, getResources().getString(R.string.cancel_apply_org_fail) +"    "+ resultStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 同意加入企业回调方法
	 */
	public void setAcceptJoinResult() {
		Toast.makeText(this, getResources().getString(R.string.join_org_success), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * 拒绝加入企业回调方法
	 */
	public void setRejectJoinResult() {
		Toast.makeText(this, getResources().getString(R.string.reject_org_success), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * 解散企业回调方法
	 * @param isSuccess
	 * @param resultStr
	 */
	public void setUnbindOrgResult(boolean isSuccess, String resultStr) {
		// On success the organization, its departments, members and teams are all deleted locally
		// for this code. A refresh broadcast is then sent before the screen either returns FINISH
		// or restarts MainActivity.
		if(isSuccess){

			OrgManager.getInstance().deleteOrgInfoByQyescode(mOrgInfo.getQyescode());
			DepartmentManager.getInstance().deleteDepartmentByQyescode(mOrgInfo.getQyescode());
			OrgMemberManager.getInstance().deleteAll(mOrgInfo.getQyescode());
			TeamManager.getInstance().deleteAllTeamInfo(mOrgInfo.getQyescode());
			
			Intent intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");     //action与接收器相同
			OrgInfoActivity.this.sendBroadcast(intent);
			
			Toast.makeText(this, getResources().getString(R.string.unbind_org_success), Toast.LENGTH_LONG).show();
			if(!fromRegister){
				Intent data = new Intent();
				data.putExtra(FINISH, true);
				OrgInfoActivity.this.setResult(RESULT_OK, data);
			}else{
				Intent intent2 = new Intent(OrgInfoActivity.this,MainActivity.class);  
				startActivity(intent2);
			}
			finish();
		}else{
			Toast.makeText(this, getResources().getString(R.string.unbind_org_fail) +"    "+ resultStr, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Depth-first: it deletes the children before the department itself. For example, for A with
	 * child B, which has child C, the order is C, then B, then A. Both branches end by deleting
	 * depId.
	 */
	private void deleteDepInfo(String depId) {
		List<DepartmentInfoBean> deps = DepartmentManager.getInstance().getDepartmentListByParentOrgId(depId,mOrgInfo.getQyescode());
		if(deps!= null && deps.size() > 0){
			for(int i=0;i<deps.size();i++){
				deleteDepInfo(deps.get(i).getDepartmentid());
			}
			DepartmentManager.getInstance().deleteDepartmentByDepartId(depId, mOrgInfo.getQyescode());
		}else{
			DepartmentManager.getInstance().deleteDepartmentByDepartId(depId, mOrgInfo.getQyescode());
		}
	}
	/**
	 * Mirrors deleteDepInfo, but removes members: those of the sub-departments first, then those
	 * of depId.
	 */
	private void deleteOrgMemberInfo(String depId) {
		List<DepartmentInfoBean> deps = DepartmentManager.getInstance().getDepartmentListByParentOrgId(depId,mOrgInfo.getQyescode());
		if(deps!= null && deps.size() > 0){
			for(DepartmentInfoBean bean : deps){
				deleteOrgMemberInfo(bean.getDepartmentid());
			}
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId, mOrgInfo.getQyescode());
		}else{
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId, mOrgInfo.getQyescode());
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and always returns true. From registration it opens MainActivity;
		// otherwise it returns changeHead and the local icon path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(fromRegister){
				Intent intent = new Intent(OrgInfoActivity.this,MainActivity.class);  
				startActivity(intent);
				finish();
			}else{
				Intent data = new Intent();
				data.putExtra("changeHead", changeHead);
				data.putExtra("head_localpath", iconPath);
				this.setResult(Activity.RESULT_OK, data);
				
				if(bitmap != null && !bitmap.isRecycled()){  
					// The image is detached before the bitmap is recycled, because drawing a
					// recycled bitmap throws.
					imgOrgIcon.setImageDrawable(null);
			        bitmap.recycle();  
			        bitmap = null;  
			    	System.gc();  
			    }   
				finish();
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * One row of the industry dialog: a display name plus a selection flag.
	 */
	private class IndustryInfoUI{
		private String name;
		private boolean isSelected;
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
	
	//跳转到二维码页面
	public void orgQrcode(View v)
	{
		// Passes string resource ids rather than text for the title and tip, and it uses head_url,
		// so initView must have run first.
		Intent intent = new Intent(this,ShowQrCodeActivity.class);
		//传递跳转页面修改的标题和tip信息
		intent.putExtra("titleId", R.string.org_qrcode);
		intent.putExtra("tipId", R.string.scan_qrcode_for_joining_orgnization);
		intent.putExtra("value", qyescode);
		intent.putExtra("key", "qyescode");
		//传递头像，显示到二维码页面
		intent.putExtra("icon_url", head_url);
		intent.putExtra("type", "company");
		intent.putExtra("companyName", txtOrgName.getText().toString());
		startActivity(intent);
	}

	/**
	 * Turns the main button into a follow button that uses the same ApplyOrgAsyncTask as the apply
	 * path.
	 */
	public void followBtnAction() {
			btnDisband.setVisibility(View.VISIBLE);
			btnDisband.setText(getResources().getString(R.string.follow));
			btnDisband.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					ApplyOrgAsyncTask applyOrgAsyncTask = new ApplyOrgAsyncTask(OrgInfoActivity.this, qyescode, mOrgInfo);
					applyOrgAsyncTask.execute();
				}
			});
	}
	
	public void cancelFollowBtnAction() {
		btnDisband.setVisibility(View.VISIBLE);
		btnDisband.setText(getResources().getString(R.string.cancel_follow_sub));
		btnDisband.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The unfollow request needs a network connection. Without one, only a toast is
				// shown and no task is started.
				if (!Utils.networkAvailable(OrgInfoActivity.this)) {
					Toast.makeText(OrgInfoActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					CancelFollowSubAsyncTask task = new CancelFollowSubAsyncTask(OrgInfoActivity.this, qyescode, pteamNo);
					task.execute();
				}
			}
		});
	}
}
