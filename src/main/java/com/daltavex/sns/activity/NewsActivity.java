/*
 * Drives the main message-list screen. onCreate sends users with no account to LoginActivity.
 * Otherwise it stacks header views over a news container inside a pull-to-refresh scroll view, and
 * builds a second scroll view that holds a grid of message types. onSelected stores the chosen
 * filter in type, saves some choices to the shangtan_cn preferences, then either redraws rows from
 * the NewsService tables or calls load, which starts NewsAsyncTask and HomeReddotAsyncTask with a
 * query string. queryShangtanType refetches listMessageByType, replaces the stored companies and
 * types, and redraws the grid through GridViewAdapter. The static context-menu methods are shared
 * with ShangtanShowByGroupActivity and branch on the host activity's class name.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.activity.subscription.SubscriptionGridActivity;
import com.daltavex.sns.async.GetUserCardInfoAsyncTask;
import com.daltavex.sns.async.HomeReddotAsyncTask;
import com.daltavex.sns.async.NewsAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.cs.ui.NavigationDrawerFragment;
import com.daltavex.sns.cs.widget.FloatView;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.fragment.DiaFragment;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.NewsReceiver;
import com.daltavex.sns.receiver.RefreshBizcardReceiver;
import com.daltavex.sns.receiver.RefreshShangtanTypesReceiver;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.timepicker.DelayAlarmActivity;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.LeftDrawer;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.ImageControl;
import com.daltavex.sns.view.MyPopupWindow;
import com.daltavex.sns.view.SlidingMenu;
import com.daltavex.sns.weisha.AddFragment;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends FragmentActivity implements OnFocusChangeListener, NavigationDrawerFragment.NavigationDrawerCallbacks{
	private static final String TAG = "NewsActivity";
	/**
	 * Request code for BizcardNewsActivity, opened by a tap on the news banner; a RESULT_OK reply
	 * for it makes onActivityResult call refreshAllCount again.
	 */
	private int TO_BIZCARD_NEWS_REQUEST_CODE = 105;
	/**
	 * Cleared the first time onSelected draws the all or msgunhandle filter from locally stored
	 * rows. Only on that first draw does it also start a full background reload, with
	 * refreshAllNews true and no progress view.
	 */
	private boolean isFirstLoadAllThings = true;
	private LeftDrawer left;
	private SlidingMenu drawerLayout;
	private View mMenu_item_home_index;
	private View mMenu_item_my_fav;
	private View mMenu_item_task;
	private View mMenu_item_task_pre;
	private TextView countText,news_friend_org;
	private RefreshBizcardReceiver refreshBizcardReceiver;
	private int [] formstyles = new int[]{
		    R.drawable.shangtan_types_item_round_border_bg_90d23d,
		    R.drawable.shangtan_types_item_round_border_bg_6dd0a2,
		    R.drawable.shangtan_types_item_round_border_bg_f4c400,
		    R.drawable.shangtan_types_item_round_border_bg_1dcf6d
	};
	private TextView favorite_shangtan;
	private TextView last_all;
	private TextView last_three;
	private TextView latest_shangtan;
	private TextView last_seven;
	private TextView last_thirty;
	private TextView unhandle_shangtan;
	private TextView my_shangtan;
	private ApiMsg apiMsg;
	private DiaFragment dialogFragment;
	private IntentFilter refreshShangtanTypesIntentFilter;
	private RefreshShangtanTypesReceiver refreshShangtanTypesReceiver;
	private String rbTag;
	private ScaleAnimation sAnimation;
	private RelativeLayout ll_news;
	private ImageView  floatImage;
	/**
	 * Filter keys with two roles. They are the type value sent in load query strings, e.g.
	 * "&type=msgunhandle", and the op argument of updateMsgHandleStateAsyncTask. createContextMenu
	 * compares the current filter against them to choose which handle-state items to offer.
	 */
	public static final String msgpending="msgpending";
	public static final String msgunhandle="msgunhandle";
	public static final String msghandled="msghandled";
	public  RelativeLayout progressLayout;
	private ListView leftDrawer;
	/**
	 * Static hand-off used by the pending action. contextItemSelected case 5 parks the row view
	 * here and the menu item in delayItem before opening DelayAlarmActivity. onActivityResult
	 * reads both back, because the static method has no instance field to keep them in.
	 */
	static View vv;
	static MenuItem delayItem;
	private ArrayAdapter<String> adapter;
	private EditText searchEditText;
	private EditText searchEditText4ShangtanTypes;
	public  LinearLayout searchLayout;
	public  LinearLayout searchLayout4ShangtanTypes;
	private LinearLayout lastLayout;
	private RelativeLayout newsLayout;
	/**
	 * Static so that the static contextItemSelected and preUpdateMsgHandleState can find a row
	 * with findViewWithTag. Rows built by NewsUtils.buildNews are added here. onCreate recreates
	 * it, and onDestroy empties it and sets it to null.
	 */
	public static LinearLayout linearLayout;
	/**
	 * Current filter key, such as types, all, pubmsg, receive, company or one of the msg*
	 * constants. It is set by onSelected, setParameters4shangtyps and onCreate, and
	 * createContextMenu, search and new_thing read it.
	 */
	public   String type;
	private String  qyescode;
	protected String mainCompanyQyescode;
	private boolean isRefreshRegistered ;
	/**
	 * onSelected and setParameters4shangtyps reset this to QyesApp.qyescode. load passes it to
	 * both background tasks, and onResume uses it to look up the application server URL.
	 */
	public String fQyescode;//用来保存按机构查询的机构ID
	public int newsIndex = 0;
	public  static final int INDEX = 1;
	@SuppressWarnings("rawtypes")
	private PopupWindow selectPopupWindow=null;
	
	/**
	 * Holds entries that join a filter key and its localized label with a comma, for example
	 * "all,<label>". They are filled in onCreate.
	 */
	private List <String> types = new ArrayList<String>();
	private boolean flag = false;
	/**
	 * Set by load only when the query string is exactly "&type=all".
	 */
	public boolean isLoadedAllthings = false;
	
	private PullToRefreshScrollView shangtanTypesScrollView = null;
	private ScrollView mScrollView4shangtanTypes;
	private LinearLayout shangtanTypesLayout = null;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Bundle data = msg.getData();
			String responseText = data.getString("responseText");
			progressLayout.setVisibility(View.INVISIBLE);
			createShangtanTypeItem(responseText);
		}
	};
	/**
	 * Besides showing the list, this view stores the last query string through setParamters.
	 * onResume reloads with getParamters, so every load call leaves the active filter here first.
	 */
	public PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	/**
	 * Row offset for paging. It is reset to 0 whenever the filter changes in onSelected or
	 * setParameters4shangtyps.
	 */
	public int pullupRowNumers = 0;
	/**
	 * Each receiver flag is set when its registerReceiver call runs and cleared in onDestroy after
	 * unregistering. A receiver is therefore unregistered at most once, and only if it was
	 * registered on the path onCreate took.
	 */
	private boolean isRegisted = false ;
	private boolean isRefreshShangtanTypesReceiverRegisted = false ;
	private NewsReceiver receiver;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult acts on SENDING, DETAIL,
	 * TO_CREATE_ALARM and TO_BIZCARD_NEWS, and on every RESULT_OK it also refreshes the type grid
	 * through queryShangtanType.
	 */
	public static final  int UPDATE_REQUEST_CODE = 1500;
	public static final  int DETAIL_REQUEST_CODE = 101;
	public static final  int CREATE_REQUEST_CODE = 102;
	public static final  int SENDING_REQUEST_CODE = 106;
	protected static final int TO_ADD_OR_UPDATE_REQUEST_CODE = 2001;
	public static final int TO_FORM_UPDATE_REQUEST_CODE = 1800;
	public static final int TO_FORM_CUSTOM_REQUEST_CODE = 2002;
	public static final  int TO_SHANTAN_SHOW_BY_GROUP_REQUEST_CODE = 1600;
	private static final int TO_EDIT_BIZCARD_REQUEST_CODE = 100;
	private OrgInfoBean mainOrg ;
	public static final int TO_CREATE_ALARM_REQUEST_CODE =2200;
	private String mainPteam;
	private  String head_url;
	private String fromMain;
	/**
	 * Package-visible so the static contextItemSelected and buildExitMessageDialog can read and
	 * reset it on the NewsActivity instance they receive.
	 */
	private Dialog exitMegDialog;
	private String flag_from;
	private String logingId_receive_duifang;
	private PopupWindow popupWindow; // 透明图层
	private PopupWindow doctorPopup; 
	private ImageView imgBg;
	private int count=0;
	private Button btnSkip, btnNext, btnTaste;
	private Bitmap bmp;
	private FloatView floatView;
	private static final int MSG_1 = 0;//消息提示弹窗
	/**
	 * onResume posts MSG_1 with a 500 ms delay. The check here drops the message when the activity
	 * is finishing or onPause has cleared isPopupWindowShow in the meantime.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_1:
				if (!NewsActivity.this.isFinishing() && isPopupWindowShow) {
					System.out.println(">>>>>> NewsActivity promptWindow <<<<<<<");
					promptWindow();
				}
				break;
			}
		}
	};
	private boolean isPopupWindowShow = true;
	/**
	 * Set on the worker thread by both listMessageByType fetches and cleared in their
	 * onPostExecute. While it is true, queryShangtanType returns without starting a request.
	 */
	private boolean isLoadingShangtanTypes = false;
	
	/**
	 * init 新闻列表左侧菜单数据
	 */
	private void initleftData() {

		String values[] = new String[20];
		for (int i = 0; i < 20; i++) {
			values[i] = "列表--" + i;
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				((TextView) super.getView(position, convertView, parent))
						.setTextColor(Color.BLACK);
				return super.getView(position, convertView, parent);
			}
		};

		leftDrawer.setAdapter(adapter);
		leftDrawer.setBackgroundColor(Color.WHITE);
		leftDrawer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		leftDrawer.setOnItemClickListener(new OnItemClickListener() {
			//选中列表显示样式
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				leftDrawer.setItemChecked(pos, true);
			}
		});
	}

	/**
	 * View-click handler. On builds other than XianBei it hides the red dot and toggles the
	 * sliding menu. Only those builds look up drawerLayout in onCreate.
	 */
	public void left_my_things(View v) {
		if(!QyesApp.isXianBei()){
			findViewById(R.id.left_red_img).setVisibility(View.INVISIBLE);
			drawerLayout.toggle();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no logged-in account, super.onCreate still runs, as the framework requires. The
		// activity then starts LoginActivity and finishes without building any views, registering
		// any receivers or loading data.
		if(QyesApp.curAccount==null){
			super.onCreate(savedInstanceState);
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
			}else{
				
		super.onCreate(savedInstanceState);
		// XianBei builds use the news_4xb layout and every other build uses news1. Only
		// non-XianBei builds fetch the SlidingMenu drawer_layout_news.
		if (QyesApp.isXianBei()) {
			setContentView(R.layout.news_4xb);
		}else {
		setContentView(R.layout.news1);

		}
		if(!QyesApp.isXianBei()){
			drawerLayout =  (SlidingMenu)findViewById(R.id.drawer_layout_news);
		}

		ll_news= (RelativeLayout) findViewById(R.id.ll_news);
		flag_from = getIntent().getStringExtra("flag_from");
		fromMain = getIntent().getStringExtra(TabUtil.TABFLAG);
		// The bottom tab bar stays only when the intent carries TabUtil.TABFLAG, which then
		// triggers TabUtil.initHost. The non-Doulaikan branch below hides the bar again in any
		// case.
		if(fromMain==null){
			findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		}else{
			TabUtil.initHost(this);
		}
		if (QyesApp.isDoulaikan()) {
			findViewById(R.id.floatImage).setVisibility(View.GONE);
			((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.top_message_me);
		}else{
			findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		}

		// This receiver is registered on every logged-in path, including the favourites path,
		// which skips the other two receivers. The flag is set so that onDestroy unregisters it.
		refreshShangtanTypesReceiver= new RefreshShangtanTypesReceiver(this);
		refreshShangtanTypesIntentFilter= new IntentFilter("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver"); 
		isRefreshShangtanTypesReceiverRegisted = true; 
		registerReceiver(refreshShangtanTypesReceiver,refreshShangtanTypesIntentFilter);
		floatImage = (ImageView)ll_news.findViewById(R.id.floatImage);
		
		progressLayout = (RelativeLayout) findViewById(R.id.progressing);
		
		// linearLayout_parent is the single child of the pull-to-refresh ScrollView. In order, it
		// stacks a hidden lastLayout, the search bar, the news banner, the four hidden column
		// tabs, and finally linearLayout, which holds the message rows.
		LinearLayout linearLayout_parent= new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear);
		linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
		 lastLayout = (LinearLayout)this.getLayoutInflater().inflate(R.layout.last_layout,null);
		linearLayout_parent.addView(lastLayout);
		lastLayout.setVisibility(View.GONE);
		 searchLayout = (LinearLayout)this.getLayoutInflater().inflate(R.layout.search_layout,null);
		// This static holds whichever search bar is active. onSelected restores this one, and
		// changeToShangtanTypes swaps in searchLayout4ShangtanTypes.
		QyesApp.newsSearchLayout = searchLayout;
		linearLayout_parent.addView(searchLayout);
		 newsLayout =(RelativeLayout) this.getLayoutInflater().inflate(R.layout.item_news_biscard, null);
		// When opened from a business card's favourites button, the banner starts hidden.
		// refreshAllCount also hides it, and shows it again only when the server reports news or
		// an invitation.
		if (flag_from != null) {
			if (flag_from.equals("fromBizcardshowActivityfavbtn")) {
				newsLayout.setVisibility(View.GONE);
			}
		}
		// The banner opens BizcardNewsActivity for result. Its OK reply makes onActivityResult
		// call refreshAllCount, which recomputes the badge.
		newsLayout.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(NewsActivity.this, BizcardNewsActivity.class);
				 startActivityForResult(intent, TO_BIZCARD_NEWS_REQUEST_CODE);
			}
		});
		 countText = (TextView)newsLayout.findViewById(R.id.countTextView);
		 news_friend_org = (TextView) newsLayout.findViewById(R.id.news_friend_org);
		linearLayout_parent.addView(newsLayout);
		RelativeLayout relativeLayout =(RelativeLayout) this.getLayoutInflater().inflate(R.layout.shangtan_columns, null);
		linearLayout_parent.addView(relativeLayout);
		relativeLayout.setVisibility(View.GONE);
		
		favorite_shangtan = (TextView) relativeLayout.findViewById(R.id.favorite_shangtan);
		latest_shangtan = (TextView) relativeLayout.findViewById(R.id.latest_shangtan);
		unhandle_shangtan = (TextView) relativeLayout.findViewById(R.id.unhandle_shangtan);
		my_shangtan = (TextView) relativeLayout.findViewById(R.id.my_shangtan);
		// Each of the four column tabs darkens its own background, resets the other three to the
		// light border, then calls onSelected with its filter key: favorites, unread, unhandle or
		// pubmsg.
		favorite_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favorite_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				onSelected("favorites",getResources().getString(R.string.favorite_shangtan),null,true);
			}
		});
		latest_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				onSelected("unread",getResources().getString(R.string.latest_shangtan),null,true);
			
			}
		});
		unhandle_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				unhandle_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				onSelected("unhandle",getResources().getString(R.string.unhandle_shangtan),null,true);
			}
		});
		my_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				onSelected("pubmsg",getResources().getString(R.string.my_shangtan),null,true);
			}
		});
		 // Recreated on every onCreate, which replaces the static reference that an earlier
		 // instance may have left.
		 linearLayout= new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout_parent.addView(linearLayout);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// getRefreshableView returns the inner ScrollView. Content is added to it rather than to
		// the pull wrapper.
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView.addView(linearLayout_parent);
		
		 searchEditText = (EditText)findViewById(R.id.search_edittext);
		// On the keyboard action, a non-empty key searches within the current type and an empty
		// key reloads the type without a filter. Both paths hide the keyboard through the focused
		// view's window token and return false.
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				String key = Utils.getString(v.getText());
				if(!Utils.isStrictlyEmpty(key)){
					// The exact key "!@@" starts no search. It shows a push-status toast instead:
					// the "available" text when QyesApp.PUSH_TYPE is QyesApp.JPUSH, otherwise
					// whichever text matches PushManager.isPushTurnedOn.
					if (key.equals("!@@")) {
						if (QyesApp.PUSH_TYPE==QyesApp.JPUSH) {
							Toast.makeText(NewsActivity.this, "推送服务可用", 0).show();
							
						} else {
							if (PushManager.getInstance().isPushTurnedOn(NewsActivity.this)) {
								Toast.makeText(NewsActivity.this, "推送服务可用", 0).show();
							} else {
								Toast.makeText(NewsActivity.this, "推送服务不可用", 0).show();
								
							}
						}
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return false;
					}
					// The searching tag tells clear() that a keyword filter is active and must be
					// dropped by reloading.
					searchEditText.setTag("searching");
					// The key is URL-encoded and appended after the type. For example, type all
					// and key abc give "&type=all&key=abc".
					String paramters = "&type="+type+"&key="+Utils.encodeURLParam(key);
					load(paramters, true, null, false,progressLayout);
				}else{
					load("&type="+type,true,null, false,progressLayout);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		// Shows the clear button next to the field only while the text is non-empty.
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((LinearLayout)searchEditText.getParent()).findViewById(R.id.clearBtn).setVisibility(s.length()>0?View.VISIBLE:View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		//minishangtan
		 last_all = (TextView) findViewById(R.id.last_all);
		 last_three = (TextView) findViewById(R.id.last_three);
		 last_seven = (TextView) findViewById(R.id.last_seven);
		 last_thirty = (TextView) findViewById(R.id.last_thirty);
		 
		 	// One ScaleAnimation instance is shared by the four period labels. Each click starts
		 	// it on the tapped label, clears it on the other three, and gives only the tapped
		 	// label the colour shangtan_c1.
		 	sAnimation= (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.ani_huadong);
		last_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 接下来字体变色，动画效果
					last_all.setTextColor(getResources().getColor(R.color.shangtan_c1));
					last_three.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_seven.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_thirty.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_all.startAnimation(sAnimation);
					last_three.clearAnimation();
					last_seven.clearAnimation();
					last_thirty.clearAnimation();
					
				}
		});
		last_three.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 接下来字体变色，动画效果
					last_all.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_three.setTextColor(getResources().getColor(R.color.shangtan_c1));
					last_seven.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_thirty.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_all.clearAnimation();
					last_three.startAnimation(sAnimation);
					last_seven.clearAnimation();
					last_thirty.clearAnimation();
				
			}
		});
		last_seven.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 接下来字体变色，动画效果
					last_all.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_three.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_seven.setTextColor(getResources().getColor(R.color.shangtan_c1));
					last_thirty.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_all.clearAnimation();
					last_three.clearAnimation();
					last_seven.startAnimation(sAnimation);
					last_thirty.clearAnimation();
				
			}
		});
		last_thirty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 接下来字体变色，动画效果
					last_all.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_three.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_seven.setTextColor(getResources().getColor(R.color.shangtan_c2));
					last_thirty.setTextColor(getResources().getColor(R.color.shangtan_c1));
					last_all.clearAnimation();
					last_three.clearAnimation();
					last_seven.clearAnimation();
					last_thirty.startAnimation(sAnimation);
				
			}
		});
			
		
		
		/**
		 * init shangtan types home
		 */
		searchLayout4ShangtanTypes = (LinearLayout)this.getLayoutInflater().inflate(R.layout.search_layout,null);
		
		// initShangtanTypesLayout replaces this instance with the one it attaches to the view
		// tree. All later code works on that replacement.
		shangtanTypesLayout = new LinearLayout(this);
		shangtanTypesScrollView = (PullToRefreshScrollView) findViewById(R.id.shangtanTypesScrollView);
		mScrollView4shangtanTypes = shangtanTypesScrollView.getRefreshableView();
		initShangtanTypesLayout();
		
		// Each entry joins a filter key and its localized label with a comma. type starts as types
		// before any filter is chosen.
		types.add("types,"+getResources().getString(R.string.types_shangtan));
		type = "types";
		types.add("all,"+getResources().getString(R.string.all_shangtan));
		types.add("pubmsg,"+getResources().getString(R.string.my_shangtan));
		types.add("unread,"+getResources().getString(R.string.latest_shangtan));
		types.add("unhandle,"+getResources().getString(R.string.unhandle_shangtan));
		types.add("favorites,"+getResources().getString(R.string.favorite_shangtan));
		types.add("attach,"+getResources().getString(R.string.files_shangtan));
		
		// From the business-card favourites button the screen becomes a favourites list: the title
		// changes, my_things is hidden, and favorites is selected directly. None of the
		// default-path setup below runs.
		if (flag_from != null && flag_from.equals("fromBizcardshowActivityfavbtn")) {
				((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.favorite_shangtan);
				this.findViewById(R.id.myt_things).setVisibility(View.GONE);
				onSelected("favorites",getResources().getString(R.string.favorite_shangtan),null,true);

		}else {
		
			progressLayout.setVisibility(View.INVISIBLE);
			// Default query string. onResume reuses it to reload if no filter has been chosen by
			// then.
			mPullRefreshScrollView.setParamters("&type=msgunhandle");	
			String accountId = getIntent().getStringExtra("toLoadRecords_accountId");
			final SharedPreferences datas = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			// An intent with toLoadRecords_accountId loads the received history with that account,
			// e.g. "&tag=<id>&type=receive". The id is kept in logingId_receive_duifang so that
			// clear() can rebuild the same query.
			if(!Utils.isEmpty(accountId)){
				this.fQyescode = QyesApp.qyescode;
				this.type="receive";
				logingId_receive_duifang = accountId;
				load("&tag="+accountId+"&type=receive", true,null,false,progressLayout);
			}else{
				// Otherwise, 300 ms later, the locally stored news rows are drawn first and then a
				// filter is applied. The progress view is shown right after posting and hidden
				// once those rows are built.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					//在手机未联网的情况下，默认加载上一次的记录
					@Override
					public void run() {
						NewsService newsService = new NewsService(NewsActivity.this);
						List<Map<String,String>> uiMaintainNewsList = newsService.getAllNews();	
						
						for (Map<String, String> map : uiMaintainNewsList) {
							String newsid = map.get("id");
							// A stored row without an id aborts with a RuntimeException.
							if(StringUtil.isNull(newsid)){
								Log.e(TAG, "NEWSID is null!!");
								throw new RuntimeException("news is is null!!!!!");
							}
							View v = NewsUtils.buildNews(map,NewsActivity.this, true);
							
							linearLayout.addView(v);
							
						}
						progressLayout.setVisibility(View.INVISIBLE);
						datas.getString(QyesApp.curAccount+"_prefrence_type", "types");
						String s1 = datas.getString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.types_shangtan));
						String s2 = datas.getString(QyesApp.curAccount+"_prefrence_qyescode", null);
						ShangtanTypesService service = new ShangtanTypesService(NewsActivity.this);
						service.getCountOfShangtanTypes();
						// With prefrenceType set to msgunhandle, control reaches the last else. It
						// calls onSelected(msgunhandle, s1, ...), which redraws the list with the
						// locally stored rows whose msgHandleStatus is "0".
						String prefrenceType = "msgunhandle";

							if(prefrenceType.equals("types")){
							
							onSelected("types",getResources().getString(R.string.types_shangtan),null,true);
						}else{
						if(prefrenceType.equals("company")){
						if(shangtanTypesScrollView.getVisibility() == View.VISIBLE){
							mPullRefreshScrollView.setVisibility(View.VISIBLE);
							shangtanTypesScrollView.setVisibility(View.INVISIBLE);
						}
						type = "company";
						if(s2.equals("personal")){//我的笔记本
							load("&type=personal", true,null,false,progressLayout);
							
						}else{
							fQyescode = s2;
							load("&type="+type, true,null,false,progressLayout);
							
						}
						}else{//其他类型
							
							onSelected(prefrenceType,s1,null,true);
						}
						}
					}
				}, 300);
				progressLayout.setVisibility(View.VISIBLE);
			}
			// NewsReceiver is registered only on this default path, and isRegisted records that so
			// onDestroy unregisters it.
			receiver = new NewsReceiver(NewsActivity.this);
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.NewsReceiver"); 
			registerReceiver(receiver,intentFilter);
			isRegisted = true;
			
			
			// When the destroyedByTakePicture preference is true, CreateNoteActivity is reopened
			// for result with CREATE_REQUEST_CODE.
			boolean destroyedByTakePicture = datas.getBoolean("destroyedByTakePicture", false);
			if(destroyedByTakePicture){
				 Intent intent = new Intent(this,CreateNoteActivity.class);
				 startActivityForResult(intent, CREATE_REQUEST_CODE);
			}
				
			// The left drawer exists only on non-XianBei builds. LeftDrawer is created before
			// leftCompanyDataLoad, because that task's onPostExecute fills the drawer's company
			// list.
			if(!QyesApp.isXianBei()){
				left = new LeftDrawer(NewsActivity.this, drawerLayout);
				left.init();
				leftCompanyDataLoad(drawerLayout);
				
			}
			// The host tab is styled only when QyesApp.tabMenuList is empty.
			if (QyesApp.tabMenuList.size()==0) {
				initHost();
			}
			
			// Card info is fetched in the background only when QyesApp.mainCompany is not yet set.
			if(QyesApp.mainCompany == null){
				new GetUserCardInfoAsyncTask(NewsActivity.this, QyesApp.qyescode,null).execute();
			}
			refreshBizcardReceiver= new RefreshBizcardReceiver(NewsActivity.this);
			IntentFilter intentFi = new IntentFilter("com.daltavex.sns.receiver.RefreshBizcardReceiver"); 
			registerReceiver(refreshBizcardReceiver, intentFi);
			isRefreshRegistered = true; 
			// refreshAllCount hides the banner and badge, then asks the server for fresh counts.
			refreshAllCount();
			
			// XianBei builds show the contacts button and hide the QR scanner and my_things.
			if (QyesApp.isXianBei()) {
				findViewById(R.id.new_contacts).setVisibility(View.VISIBLE);
				findViewById(R.id.id_qr_scanner).setVisibility(View.GONE);
				findViewById(R.id.myt_things).setVisibility(View.GONE);
			}
		}
	}
	}
	/**
	 * Marks the chat tab as the current tab: its icon gets the st_host_chat background and its
	 * label gets myorange. WeiSha builds also relabel it with app_name.
	 */
	private void initHost() {
		findViewById(R.id.img_shangtan_chat_id).setBackgroundResource(R.drawable.st_host_chat);
		((TextView)(TextView)findViewById(R.id.host_msg_id)).setTextColor(getResources().getColor(R.color.myorange));
		if (QyesApp.isWeiSha()) {
			((TextView)(TextView)findViewById(R.id.host_msg_id)).setText(R.string.app_name);
		}
		
	}

	/**
	 * Builds the content of the types scroll view: a second search bar above shangtanTypesLayout,
	 * inside a vertical container added to the inner ScrollView. Both search triggers hide the
	 * keyboard when a view has focus, check the network, and call search4ShangtanTypes.
	 */
	private void initShangtanTypesLayout() {
		final LinearLayout linearLayout_parent= new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear4shangtantypes);
		linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
		searchLayout4ShangtanTypes = (LinearLayout)this.getLayoutInflater().inflate(R.layout.search_layout,null);
		
		searchLayout4ShangtanTypes.findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				searchEditText4ShangtanTypes.setText("");
			}
		});
		searchLayout4ShangtanTypes.findViewById(R.id.searchImageView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchLayout4ShangtanTypes.clearFocus();
				if (NewsActivity.this.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (Utils.networkAvailable(NewsActivity.this)) {
					search4ShangtanTypes();
				}else {
					Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
		linearLayout_parent.addView(searchLayout4ShangtanTypes);
		shangtanTypesLayout = new LinearLayout(this);
		shangtanTypesLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		shangtanTypesLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout_parent.addView(shangtanTypesLayout);
		shangtanTypesScrollView = (PullToRefreshScrollView) findViewById(R.id.shangtanTypesScrollView);
		mScrollView4shangtanTypes = shangtanTypesScrollView.getRefreshableView();
		mScrollView4shangtanTypes.addView(linearLayout_parent);
		searchEditText4ShangtanTypes = (EditText)searchLayout4ShangtanTypes.findViewById(R.id.search_edittext);
		searchLayout4ShangtanTypes.findViewById(R.id.clearBtn).setVisibility(View.GONE);
		searchEditText4ShangtanTypes.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				if (NewsActivity.this.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Offline, the action is consumed by returning true after the toast. Otherwise the
				// search runs and false is returned.
				if (!Utils.networkAvailable(NewsActivity.this)) {
					Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					return true;
				}
				search4ShangtanTypes();
				return false;
			}
		});
	}
	
	/**
	 * Moves a search from the grid into the message list. It selects the all filter, which may
	 * itself draw or load rows, copies the key into the main search field tagged searching, and
	 * loads "&type=all&key=<encoded key>". A blank key only shows a toast, and the grid field is
	 * cleared in both cases.
	 */
	public void search4ShangtanTypes(){
		String key = Utils.getString(searchEditText4ShangtanTypes.getText());
		if(!Utils.isStrictlyEmpty(key)){
			onSelected("all",getResources().getString(R.string.all_shangtan),null,false);
			searchEditText.setTag("searching");
			searchEditText.setText(key);
			String paramters = "&type="+type+"&key="+Utils.encodeURLParam(key);
			load(paramters, true, null, false,progressLayout);
		}else{
			Toast.makeText(NewsActivity.this, R.string.please_input_key, Toast.LENGTH_SHORT).show();
		}
		searchEditText4ShangtanTypes.setText("");
	}
	/**
	 * Delegates to the static builder with the current filter, so the handle-state items match the
	 * list being shown.
	 */
	@Override
	@SuppressWarnings({"unused","unchecked"})
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		createContextMenu(menu, v, this, type);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	
	/**
	 * 构建一个长按单据 item的弹出菜单 
	 * @param menu
	 * @param v
	 * @param activity
	 * @param prefrenceType
	 */
	@SuppressWarnings("unchecked")
	public static void createContextMenu (ContextMenu menu, View v,Activity activity, String prefrenceType){
		// Two kinds of view reach the builder. A grid cell is tagged with its type Map and gets
		// modify and delete items, but not for the default or TUWEN types, and for another org
		// only when its OrgInfoBean shows the user as manager or super manager. A message row
		// carries a comma-separated tag on its user_icon child, read by position: 0 creator, 1
		// message id, 2 qyescode, 3 root id, 4 send status, 5 server code.
		if(v.getTag()!=null && (v.getTag() instanceof Map)){
			Map<String,String> map = (Map<String,String>)v.getTag();
			//如果是表单分类或者图文分类，则使用分类编辑对话框
			String formName =map.get("name");
			if(FormService.DEFAULT_FORM_TYPE_NAME.equals(formName)|| QyesApp.TUWEN.equals(formName)){// 默认的
				return ;
			}
						
			String qyescode = map.get("qyescode");
			if(!qyescode.equals(QyesApp.qyescode)){
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(qyescode);
				if(bean==null){
					return ;	
				}
				if(!(bean.getIsSuperManager()==1 || bean.getIsManager()==1)){
					return ;
				}
			}
			// The map travels to contextItemSelected in the item intent. Its presence is how that
			// method tells grid items apart from message rows.
			Intent intent = new Intent();
			
			intent.putExtra("map",(Serializable) map);
			menu.setHeaderTitle(R.string.operate);
			MenuItem item1 = menu.add(0, 0, 0, R.string.modify_form_type);
			MenuItem item2 = menu.add(0, 1, 1, R.string.delete_form_type);
			// setActionView stores the long-pressed view on the item so that contextItemSelected
			// can get it back through CompatUtil.getActionView.
			CompatUtil.setActionView(item1,v);
			CompatUtil.setActionView(item2,v);
			item1.setIntent(intent);
			item2.setIntent(intent);
			return ;
		}
		
		
		String createUser = v.findViewById(R.id.user_icon).getTag().toString().split(",")[0];
		String msgId =v.findViewById(R.id.user_icon).getTag().toString().split(",")[1];
		String qyesCode =v.findViewById(R.id.user_icon).getTag().toString().split(",")[2];
		String serverCode =v.findViewById(R.id.user_icon).getTag().toString().split(",")[5];
		Intent intent = new Intent(activity,BizcardShowActivity.class);
		intent.putExtra("fLoginId", createUser);
		intent.putExtra("serverCode", serverCode);
		intent.putExtra("fQyescode", qyesCode);	
		intent.putExtra("bizcard_type", "person_bizcard");
		intent.putExtra("tQyescode", serverCode);
		intent.putExtra("accountId", createUser);
		intent.putExtra("msgId", msgId);
		intent.putExtra("newsid", (String)v.getTag());
		
		// The handle-state items depend on the current filter. Unhandled offers done (4) and
		// pending (5), handled offers pending (5) and not handled (6), and pending offers done (4)
		// and not handled (6). The item ids match the cases in contextItemSelected.
		if(msgunhandle.equals(prefrenceType)){
			MenuItem item4_4 = menu.add(0, 4, 4, R.string.hit_end_do);
			item4_4.setIntent(intent);
			MenuItem item5 = menu.add(0,5,5,R.string.hit_pre_do);
			item5.setIntent(intent);
			
		}else if(msghandled.equals(prefrenceType)){
			MenuItem item5 = menu.add(0,5,5,R.string.hit_pre_do);
			item5.setIntent(intent);
			MenuItem item6 = menu.add(0,6,6,R.string.hit_no_do);
			item6.setIntent(intent);
		}else if(msgpending.equals(prefrenceType)){
			MenuItem item4_4 = menu.add(0, 4, 4, R.string.hit_end_do);
			item4_4.setIntent(intent);
			MenuItem item6 = menu.add(0,6,6,R.string.hit_no_do);
			item6.setIntent(intent);
		}
		String rootid = v.findViewById(R.id.user_icon).getTag().toString().split(",")[3];
		String sendStatus = v.findViewById(R.id.user_icon).getTag().toString().split(",")[4];
		// Leaving a message (item 3) is offered only when the root id is present, is not the text
		// null, does not start with MSG-CT, the send status is "true", and the row was created by
		// someone other than the current account.
		if(rootid!=null && !"null".equals(rootid) && !rootid.startsWith("MSG-CT") && "true".equals(sendStatus) && !createUser.equals(QyesApp.curAccount)){
				intent.putExtra("rootid", rootid);
				MenuItem item4 = menu.add(0, 3, 3, R.string.exit_message);
				item4.setIntent(intent);
				CompatUtil.setActionView(item4,v);
		}
		
		menu.setHeaderTitle(R.string.operate);
		if(("dlk_xb").equals("dlk_heart")||("dlk_xb").equals("shangtan")){
		}else{
			// Items 0 to 2 (delete from list, view card, view records) are added to every row
			// menu. Item 2's label depends on whether the creator is the current account.
			MenuItem item1 = menu.add(0, 0, 0, R.string.delete_from_list);
			CompatUtil.setActionView(item1,v);
			item1.setIntent(intent);
			MenuItem item21 = menu.add(0, 1, 1, R.string.view_card);
			item21.setIntent(intent);
			MenuItem item31 = null;
			if(!QyesApp.curAccount.equals(createUser)){
				item31 = menu.add(0, 2, 2, R.string.bizcard_show_viewrecord);
			}else{
				item31 = menu.add(0, 2, 2, R.string.bizcard_show_my_viewrecord);
			}
			item31.setIntent(intent);
		}
	}
	
	
	/**
	 * Forwards to the static handler with this activity as host.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return contextItemSelected(item, this);
	}
	
	
	/**
	 * Reads everything from the item's intent and from the view saved by setActionView. Grid
	 * items, whose intent carries map, are edited or deleted on the server. Row items dispatch on
	 * the item id set in createContextMenu, and each host activity is recognised by comparing
	 * class-name strings.
	 */
	@SuppressWarnings("unchecked")
	public static boolean  contextItemSelected(android.view.MenuItem item,final Activity activity){
		View v = CompatUtil.getActionView(item);
		Intent intent = item.getIntent();
		if(intent.getSerializableExtra("map")!=null){
			if(!Utils.networkAvailable(activity)){ 
				Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
				return true;
			}
				final Map<String,String> map = (Map<String,String>) intent.getSerializableExtra("map");
				final String isFlow = map.get("isFlow");
				final String qyescode = map.get("qyescode");
				final String fid = map.get("fid");
				final View itemView = v;
				
				// Workflow types (isFlow "1") are refused with a toast. Other types open
				// BusinessFormUpdateActivity in update mode for the type's qyescode and form id.
				if(item.getItemId()==0){//修改分类 
					if("1".equals(isFlow)){
						Toast.makeText(activity, R.string.workflow_form_not_allow_to_delete, Toast.LENGTH_SHORT).show();
						return true;
					}
					
					
					Intent intent2 = new Intent(activity,BusinessFormUpdateActivity.class);
					intent2.putExtra("operate_type", "operate_type_update");
					intent2.putExtra("tQyescode", qyescode);
					intent2.putExtra("form_id", fid);
					activity.startActivityForResult(intent2, TO_FORM_UPDATE_REQUEST_CODE);
				}else if (item.getItemId() == 1) {//删除分类
					// Deletion asks for confirmation. The network is checked again after OK,
					// because the dialog may have stayed open for a while.
					new AlertDialog.Builder(activity)
							.setTitle(R.string.tip)
							.setMessage(R.string.make_sure_del_form)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
									if(!Utils.networkAvailable(activity)){
										Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
										return ;
									}
									new AsyncTask<Void, Void, String>() {
										private ProgressDialog progressDialog;
										@Override
										protected void onPreExecute() {
											super.onPreExecute();
											progressDialog = new ProgressDialog(activity);
											progressDialog.setMessage(activity.getResources()
													.getString(R.string.waiting));
											progressDialog.show();
										}
										@Override
										protected String doInBackground(Void... params) {
											try {
												// Only a response whose JSON result is "true"
												// deletes the local form type and returns null. Any
												// other reply or any exception falls through to the
												// failed string, which onPostExecute shows as a
												// toast.
												HttpResponse httpResponse = ApplicationServiceInvoker.deleteFormType(qyescode , fid);
												if(HttpUtil.isAvaliable(httpResponse)){
													String result = EntityUtils.toString(httpResponse.getEntity());
													JSONObject jsonObj = new JSONObject(result);
													if("true".equals(jsonObj.getString("result"))){
													
														FormService formService = new FormService(activity);
														formService.deleteFormTypeByIdAndQyescode(fid, qyescode);
														return null;
													}
												}
											} catch (Exception e) {
												if(e!=null&&e.getMessage()!=null){
													Log.e(activity.getClass().toString(), e.getMessage());
												}
											}
											return activity.getResources().getString(R.string.failed);
										}
										
										protected void onPostExecute(String result) {
											progressDialog.dismiss();
											super.onPostExecute(result);
											if(result==null){
												// On success the Map is removed from the adapter's
												// own list and the grid redraws. This expects the
												// long-pressed cell's parent to be a GridView backed
												// by GridViewAdapter.
												GridViewAdapter adapter = (GridViewAdapter) ((GridView)(itemView.getParent())).getAdapter();
												if(adapter!=null){
													List<Map<String,String>> list = adapter.getList();
													if(list!=null && list.size()>0){
														list.remove(map);
														adapter.notifyDataSetChanged();
													}
												}
											}else{
												Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
											}
										}
									}.execute();
									
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create().show();
				
				}
				return true;
		
		}
		// Everything from here on handles message rows, using the extras put on the intent by
		// createContextMenu.
		String qyescode = intent.getStringExtra("fQyescode");
		final String serverCode = intent.getStringExtra("serverCode");
		
		
	    switch (item.getItemId()) {
	    case 0:{//从列表中删除
	    	// Case 0 looks up the row's local record. NewsActivity reads the news table.
	    	// ShangtanShowByGroupActivity tries form news first, then the news table, and stops if
	    	// neither has the record. Any other host does nothing.
	    	String newsId = intent.getStringExtra("msgId");
	    	if(Utils.isEmpty(newsId)){
				return true;
		    }
		    	Map<String,String> newsmap;
		    	if(activity.getClass().toString().equals(NewsActivity.class.toString())){
		    		newsmap = new NewsService(activity).getNewsById(newsId);
			    }else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    	FormNewsService formService = new FormNewsService();
			    	 newsmap = formService.getFormNewsById(newsId);
			    	 if(newsmap==null){
			    		 newsmap = new NewsService(activity).getNewsById(newsId);
			    		 if(newsmap == null){
			    			 return true;
			    		 }
			    	 }
			    }else{
			    	return true;
			    }
		    	if(newsmap==null){
		    		return false;
		    	}
		    	
		    	// When no view was saved with the item, the row is found in the host's list by a
		    	// tag equal to the message id.
		    	if(v==null){
			    	if(activity.getClass().toString().equals(NewsActivity.class.toString())){
			    		v = linearLayout.findViewWithTag(newsId);
			    	}else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    		v = ((ShangtanShowByGroupActivity) activity).linearLayout.findViewWithTag(newsId);
			    	}else {
			    		return true;
			    	}
		    	}
		    	final String rootid = newsmap.get("rootid");
		    	// A row without a root id has no server copy to delete. It is hidden only if
		    	// deleteUnSyncedNews succeeds, and otherwise a toast says it is still syncing.
		    	if (StringUtil.isNull(rootid)){
		    		if(NewsService.getInstance().deleteUnSyncedNews(newsId)){
		    			v.setVisibility(View.GONE);
		    		}else{
		    			Toast.makeText(activity, R.string.syncing_cannot_delete, Toast.LENGTH_SHORT).show();
		    		}
		    		return true;
		    	}
			
				// Root ids starting with MSG- are deleted on the server first, through
				// exitOrDeleteMessageAsyncTask with del true. Other rows are removed only from the
				// local news and my-news tables and then hidden.
				if(rootid.startsWith("MSG-")){//delete
					if(!Utils.networkAvailable(activity)){
						Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					}
					final View fv = v;
					exitOrDeleteMessageAsyncTask(rootid,fv,true,qyescode,serverCode,activity);
					
				}else{
					NewsService service = new NewsService(activity);
					if(service.newsExistsByMsgId(newsId)){
						service.delNewsByMsgId(newsId);
					}
					if(service.myNewsExistsByMsgId(newsId)){
						service.delMyNewsByMsgId(newsId);
					}
					
					if(v!=null){
						v.setVisibility(View.GONE);
					}
				}
	    } 
		return true;
	    // NewsActivity opens the card for result with request code 600. The group screen opens it
	    // without a result.
	    case 1:{//查看名片
		        if(activity.getClass().toString().equals(NewsActivity.class.toString())){
		        	((NewsActivity) activity).startActivityForResult(item.getIntent(),600);
		        }else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
		        	((ShangtanShowByGroupActivity) activity).startActivity(item.getIntent());
		        }	
		}
	    break;
	    // For another user's card, the received history "&tag=<account>&type=receive" is opened in
	    // a new group screen from NewsActivity, or loaded in place on the group screen. For the
	    // current user's own card, the pubmsg list is shown instead.
	    case 2:{//查看聊天记录 
	    	String accountId = item.getIntent().getStringExtra("accountId");
	        	if(activity.getClass().toString().equals(NewsActivity.class.toString())){
	        		if(!QyesApp.curAccount.equals(accountId)){
				    	Intent intent2= new Intent(activity,ShangtanShowByGroupActivity.class);
				    	intent2.putExtra("parameters", "&tag="+accountId+"&type=receive");
				    	intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
				    	intent2.putExtra("ownerQyescode", QyesApp.qyescode);
				    	activity.startActivity(intent2);
	        		}else{
	        			((NewsActivity) activity).onSelected("pubmsg",  activity.getResources().getString(R.string.history_talk),null,true);
	        		}
			    }else 
			    	if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    	
	        		if(!QyesApp.curAccount.equals(accountId)){
			        	((ShangtanShowByGroupActivity)activity).titleTextView.setText(R.string.history_talk);
				    	((ShangtanShowByGroupActivity)activity).loadTalkHistory("&tag="+accountId+"&type=receive");
	        		}else{
	        			((ShangtanShowByGroupActivity)activity).titleTextView.setText(R.string.history_talk);
			        	((ShangtanShowByGroupActivity)activity).loadTalkHistory("&type=pubmsg");
	        		}
			    }
		}
	    break;
	    // Leaving a message needs the network. The confirmation dialog then calls
	    // exitOrDeleteMessageAsyncTask with del false and the row's server code.
	    case 3:{//退出本消息
			String msgIdentity = item.getIntent().getStringExtra("rootid");
			if(!Utils.networkAvailable(activity)){
				Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
				return true;
			}
			
			final View fv = v;
			if(activity.getClass().toString().equals(NewsActivity.class.toString())){
		           // The dialog is built once and kept in exitMegDialog. Its captured message id,
		           // view and codes are reused until one of its buttons or a cancel clears the field.
		           if(((NewsActivity) activity).exitMegDialog == null){
		        	   ((NewsActivity) activity).exitMegDialog = buildExitMessageDialog(msgIdentity,fv, qyescode,serverCode, activity);
		           }
		           ((NewsActivity) activity).exitMegDialog.show();
			     }else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    	  if(((ShangtanShowByGroupActivity) activity).exitMegDialog == null){
			    		  ((ShangtanShowByGroupActivity) activity).exitMegDialog =buildExitMessageDialog(msgIdentity,fv, qyescode,serverCode, activity);
			    	  }
			    	  ((ShangtanShowByGroupActivity) activity).exitMegDialog.show();
			      }
		}
	    break;
	    // preUpdateMsgHandleState returns 1 when the event is finished, 0 when the NewsActivity
	    // lookup found no record, and 2 once the server update has started. A 2 falls through to
	    // the final return true.
	    case 4:{//标记为已处理
	    	int n4 = preUpdateMsgHandleState(item, activity, v, msghandled);
	    	if(n4==1){
	    		return true;
	    	}
	    	else if(n4==0){return false;}
		}
	    break;
	    case 6:{//标记为未处理
	    	int n6 = preUpdateMsgHandleState(item, activity, v, msgunhandle);
	    	if(n6==1){
	    		return true;
	    	}
	    	else if(n6==0){return false;}
		}
	    break;
	    // Marking a row pending needs a reminder time first. The item and view are parked in the
	    // statics and DelayAlarmActivity is opened. onActivityResult then marks the row pending
	    // and sets the alarm.
	    case 5:{//挂起，先选择提醒时间
	    	delayItem=item;
	    	final Intent in1 = new Intent(activity, DelayAlarmActivity.class);
	    	in1.putExtra("newsid", intent.getStringExtra("newsid"));
	    	activity.startActivityForResult(in1, TO_CREATE_ALARM_REQUEST_CODE);
	    	vv=v;
		}
	    return true;
	    default:
	    	return true;
	    }
	    return true;
	}
	
	/**
	 * Repeats case 0's lookup of the record and the view. It then starts
	 * updateMsgHandleStateAsyncTask with the row's root id, the new state op, and the fQyescode
	 * extra. A row without a root id takes the unsynced-delete path instead of a state change.
	 * onActivityResult also calls this with the parked delayItem and vv.
	 */
	private static int preUpdateMsgHandleState(MenuItem item,Activity activity, View v, String op) {
		Intent intent = item.getIntent();
		String newsId = intent.getStringExtra("msgId");
		if(Utils.isEmpty(newsId)){
	    		return 1;
	    }
		    	
		    	Map<String,String> newsmap;
				if(activity.getClass().toString().equals(NewsActivity.class.toString())){
		    		newsmap = new NewsService(activity).getNewsById(newsId);
			    }else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    	 FormNewsService formService = new FormNewsService();
			    	 newsmap = formService.getFormNewsById(newsId);
			    	 if(newsmap==null){
			    		 newsmap = new NewsService(activity).getNewsById(newsId);
			    		 if(newsmap == null){
			    			 return 1;
			    		 }
			    	 }
			    }else{
			    	return 1;
			    }
		    	if(newsmap==null){
		    		return 0;
		    	}
		    	
		    	if(v==null){
			    	if(activity.getClass().toString().equals(NewsActivity.class.toString())){
			    		v = linearLayout.findViewWithTag(newsId);
			    	}else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
			    		v = ((ShangtanShowByGroupActivity) activity).linearLayout.findViewWithTag(newsId);
			    	}else {
			    		return 1;
			    	}
		    	}
		    	final String rootid = newsmap.get("rootid");
		    	if (StringUtil.isNull(rootid)){
		    		if(NewsService.getInstance().deleteUnSyncedNews(newsId)){
		    			v.setVisibility(View.GONE);
		    		}else{
		    			Toast.makeText(activity, R.string.syncing_cannot_delete, Toast.LENGTH_SHORT).show();
		    		}
		    		return 1;
		    	}
			
		   final String qyescode = intent.getStringExtra("fQyescode");
		   final View fv = v;
		   updateMsgHandleStateAsyncTask(rootid, fv, op, qyescode,activity);
			return 2;
	}

	/**
	 * Every way out of the dialog (OK, Cancel, or cancelling) clears the host's exitMegDialog
	 * field, so the next request builds a new dialog around the new row. OK then starts the server
	 * exit with del false.
	 */
	private static Dialog buildExitMessageDialog(
			final String msgIdentity,
			final  View v,
			final String qyescode,
			final String serverCode, final Activity activity) {
		return new AlertDialog.Builder(activity)
		.setTitle(activity.getResources().getString(R.string.operate))
		.setMessage(activity.getResources().getString(R.string.besure_exit_message))
		.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(activity.getClass().toString().equals(NewsActivity.class.toString())){
					if(((NewsActivity) activity).exitMegDialog != null){
					   ((NewsActivity) activity).exitMegDialog.dismiss();
					   ((NewsActivity) activity).exitMegDialog = null;
					}
				}else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					if(((ShangtanShowByGroupActivity) activity).exitMegDialog != null){
					   ((ShangtanShowByGroupActivity) activity).exitMegDialog.dismiss();
					   ((ShangtanShowByGroupActivity) activity).exitMegDialog = null;
					}
				}
				NewsActivity.exitOrDeleteMessageAsyncTask(msgIdentity,v,false,qyescode, serverCode,activity);
			}
		}) 
		.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(activity.getClass().toString().equals(NewsActivity.class.toString())){
					if(((NewsActivity) activity).exitMegDialog != null){
					   ((NewsActivity) activity).exitMegDialog.dismiss();
					   ((NewsActivity) activity).exitMegDialog = null;
					}
				}else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					if(((ShangtanShowByGroupActivity) activity).exitMegDialog != null){
					   ((ShangtanShowByGroupActivity) activity).exitMegDialog.dismiss();
					   ((ShangtanShowByGroupActivity) activity).exitMegDialog = null;
					}
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(activity.getClass().toString().equals(NewsActivity.class.toString())){
					((NewsActivity) activity).exitMegDialog = null;
				}else if(activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					((ShangtanShowByGroupActivity) activity).exitMegDialog = null;
				}
			}
		}).create();
	}
	/**
	 * Sends the new handle state for the root id. doInBackground returns null only when the JSON
	 * result is the string "true". Any other result, a missing entity or an unavailable response
	 * gives the failed string, and exceptions give their message only when QyesApp.debug is set.
	 * On null the row view is hidden.
	 */
	public static void updateMsgHandleStateAsyncTask(final String rootid,final View fv,final String op,final String qyescode, final Activity activity){
		new AsyncTask<Void, Integer, String>(){
			private ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(activity);
				dialog.setMessage(activity.getResources().getString(R.string.waiting));
				// The progress dialog cannot be cancelled, so the row stays until onPostExecute
				// decides whether to hide it or show the error.
				dialog.setCancelable(false);
				dialog.show();
			}
			@Override
			protected String doInBackground(Void... arg0) {
				try {
					HttpResponse httpResponse = ApplicationServiceInvoker.updateMsgHandle(rootid, op,qyescode);
					if(HttpUtil.isAvaliable(httpResponse)){
						if(httpResponse.getEntity()!=null){
							 String result = EntityUtils.toString(httpResponse.getEntity());
							 JSONObject jsonObj = new JSONObject(result);
							 result = jsonObj.getString("result");
							 if (result==null||!"true".equals(result)) {
								 return activity.getResources().getString(R.string.failed);
							}
							return null;
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				} catch (android.net.ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				}catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return QyesApp.debug?("服务端返回数据异常："+e.getMessage()):activity.getResources().getString(R.string.failed);
				}
				catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				}
				
				return activity.getResources().getString(R.string.failed);
				
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if(result==null){
					if(fv!=null){
						fv.setVisibility(View.GONE);
					}
				}else{
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}


	/**
	 * With del true, deleteMessageRecord is called with qyescode; with del false, exitMessage is
	 * called with serverCode. Success is judged as in updateMsgHandleStateAsyncTask: the entity's
	 * JSON result must be exactly "true".
	 */
	public static void exitOrDeleteMessageAsyncTask(final String rootid, final View fv,final boolean del,final String qyescode,final String serverCode, final Activity activity) {
		new AsyncTask<Void, Integer, String>() {
			private ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(activity);
				dialog.setMessage(activity.getResources().getString(R.string.waiting));
				dialog.setCancelable(false);
				dialog.show();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse ;
					if(del){
						httpResponse = ApplicationServiceInvoker.deleteMessageRecord(rootid , qyescode);
					}else{
					httpResponse = ApplicationServiceInvoker.exitMessage(rootid,serverCode);
					}
					if(HttpUtil.isAvaliable(httpResponse)){
						if(httpResponse.getEntity()!=null){
							 String result = EntityUtils.toString(httpResponse.getEntity());
							 JSONObject jsonObj = new JSONObject(result);
							 result = jsonObj.getString("result");
							 if (result==null||!"true".equals(result)) {
								 return activity.getResources().getString(R.string.failed);
							}
							return null;
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				} catch (android.net.ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				}catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return QyesApp.debug?("服务端返回数据异常："+e.getMessage()):activity.getResources().getString(R.string.failed);
				}
				catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return QyesApp.debug&&e.getMessage()!=null?e.getMessage():activity.getResources().getString(R.string.failed);
				}
				
				return activity.getResources().getString(R.string.failed);
				
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// After the server accepts, every local trace of the root id is removed: news and
				// my-news rows, notices in MsgService, and comments in CmtService. The row view is
				// then hidden.
				if(result==null){
					NewsService service = new NewsService(activity);
					if(service.newsExists(rootid)){
						service.delNewsByRootId(rootid);
					}
					if(service.myNewsExists(rootid)){
						service.delMyNewsByRootId(rootid);
					}
					//删除跟单据有关的消息通知
					MsgService mSerService= new MsgService(activity);
					mSerService.delMsg(rootid);
					//删除跟单据有关的评论
					CmtService cmtService = new CmtService(activity);
					cmtService.delCmtByRootMId(rootid);					
					
					if(fv!=null){
						fv.setVisibility(View.GONE);
					}
				}else{
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		while (!flag) {
			flag = true;
		}
	}
	private void initWedget() {
		initPopuWindow();
		
		}
/**
 * Runs the same listMessageByType fetch and parse as queryShangtanType, but without a progress
 * view or grid redraw. It sets isLoadingShangtanTypes while running, and on success fills the
 * drawer's company list.
 */
public void leftCompanyDataLoad(View v) {
		
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... arg0) {

				try { 
					isLoadingShangtanTypes = true;
					HttpResponse httpResponse = ApplicationServiceInvoker
							.listMessageByType(QyesApp.qyescode);
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						if (jsonObj.has("result")
								&& "true".equals(jsonObj.getString("result"))) {
							jsonObj = jsonObj.getJSONObject("content");
							ShangtanTypesService service = new ShangtanTypesService(
									NewsActivity.this);
							// Stored types and companies are deleted before parsing. If parsing
							// then throws, the types table stays empty until the next successful
							// fetch.
							service.delAllShangtanTypes();
							service.delAllCompanies();
							List<Map<String, String>> type_list = new ArrayList<Map<String, String>>();
							List<Map<String, String>> company_list = new ArrayList<Map<String, String>>();
							JSONArray companyList = jsonObj
									.getJSONArray("companyList");
							for (int i = 0; i < companyList.length(); i++) {
								JSONObject company = companyList
										.getJSONObject(i);
								String name = company.getString("name");
								String qyescode = company
										.getString("qyescode");
								Map<String, String> map = new HashMap<String, String>();
								map.put("qyescode", qyescode);
								map.put("name", name);
								if (company.has("orgType")
										&& !company.isNull("orgType"))
									map.put("orgType",
											company.getString("orgType"));
								company_list.add(map);
							}
							service.batchSavingCompanies(company_list);
							if (jsonObj.has("types")) {
								JSONObject types = jsonObj
										.getJSONObject("types");
								JSONArray names = types.names();

								// The types field is an object keyed by qyescode. Each key's array
								// becomes org rows carrying that key as qyescode. A missing count
								// becomes "0", a missing formstyle becomes "1", and a null
								// sourcecode becomes "".
								for (int i = 0; i < names.length(); i++) {
									String qyescode_ = names.getString(i);
									JSONArray jsonArray = types
											.getJSONArray(qyescode_);
									for (int j = 0; j < jsonArray.length(); j++) {
										JSONObject type = jsonArray
												.getJSONObject(j);
										String count;
										if (type.has("count"))
											count = type.getString("count");
										else
											count = "0";
										String name = type.getString("name");
										Map<String, String> map = new HashMap<String, String>();

										map.put("count", count);
										map.put("name", name);
										if (type.has("id")) {
											map.put("fid",
													type.getString("id"));
										}
										if (type.has("isFlow")) {
											map.put("isFlow",
													type.getString("isFlow"));
										}
										map.put("sourcecode",
												type.isNull("sourcecode") ? ""
														: type.getString("sourcecode"));
										map.put("qyescode", qyescode_);
										map.put("type", "org");
										if (type.has("formstyle")) {
											String formstyle = type
													.getString("formstyle");
											map.put("formstyle", formstyle);
										} else {
											map.put("formstyle", "1");
										}
										map.put("typecode",
												type.getString("typecode"));

										type_list.add(map);

									}

								}

							}

							// chats adds each recent entry, converted by NewsAsyncTask.newJson2Map
							// and marked as chat, and then one summary chat row with the count and
							// the user's own qyescode.
							if (jsonObj.has("chats")) {
								JSONObject chats = jsonObj
										.getJSONObject("chats");
								String count;
								if (chats.has("count"))
									count = chats.getString("count");
								else
									count = "0";
								String name = chats.getString("name");
								Map<String, String> map = new HashMap<String, String>();
								map.put("count", count);
								map.put("name", name);
								map.put("sourcecode", chats.isNull("sourcecode") ? ""
										: chats.getString("sourcecode"));
								map.put("qyescode", QyesApp.qyescode);
								map.put("type", "聊天");

									if (chats.has("recent")
											&& !chats.isNull("recent")) {
										JSONArray array = chats
												.getJSONArray("recent");
										for (int i = 0; i < array.length(); i++) {
											Map<String, String> recent_map = NewsAsyncTask
													.newJson2Map(array
															.getJSONObject(i));
											recent_map.put("type", "聊天");
											type_list.add(recent_map);
										}
									}
									type_list.add(map);
							}

							// Each other entry becomes a row of type other under the user's own
							// qyescode, with the same count, formstyle and sourcecode defaults.
							if (jsonObj.has("other")) {
								JSONArray others = jsonObj
										.getJSONArray("other");
								for (int i = 0; i < others.length(); i++) {
									JSONObject other = others.getJSONObject(i);
									String count;
									if (other.has("count"))
										count = other.getString("count");
									else
										count = "0";
									String name = other.getString("name");
									Map<String, String> map = new HashMap<String, String>();
									map.put("count", count);
									map.put("name", name);
									map.put("sourcecode",
											other.isNull("sourcecode") ? ""
													: other.getString("sourcecode"));
									map.put("qyescode", QyesApp.qyescode);
									map.put("type", "other");
									if (other.has("formstyle")) {
										String formstyle = other
												.getString("formstyle");
										map.put("formstyle", formstyle);
									} else {
										map.put("formstyle", "1");
									}
									map.put("sourcecode",
											other.isNull("sourcecode") ? ""
													: other.getString("sourcecode"));

									type_list.add(map);
								}
							}

							service.batchSavingShangtanType(type_list);
							return null;
						}
					}

				} catch (Exception e) {
					if (e != null && e.getMessage() != null) {

						return e.getMessage();
					}

				}

				return getResources().getString(R.string.failed);
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				isLoadingShangtanTypes = false;
				// The drawer list is rebuilt only on success and only on non-XianBei builds, the
				// only ones where left is created.
				if (result == null&& !QyesApp.isXianBei()) {
					left.initCompanyList(drawerLayout);
				}

			};
		}.execute();
			 
		 }

	public void addShangquan(View v) {
		Intent intent = new Intent(NewsActivity.this,CreateShangquanActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Starts a new note. If v carries a qyescode tag, only that org's stored forms are checked and
	 * CreateNoteActivity opens in showFormsOfCompany mode. Without a tag, all stored forms and the
	 * user's own qyescode are used and the note opens for result. When no forms are stored
	 * locally, the form types are fetched and saved first.
	 */
	public void add(View v) {
		FormService formService = new FormService(NewsActivity.this);
		List<Map<String, String>> list;
		String qyescode ;
		if(v.getTag()!=null){
			list = formService.getFormsByQyescode(v.getTag().toString());
			qyescode = v.getTag().toString();
		}else{
			list = formService.getAllForm();
			qyescode = QyesApp.qyescode;
		}
		if (list.size() == 0) {
			final String s1 = qyescode;
			new AsyncTask<String, Void, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(NewsActivity.this);
					dialog.setMessage(getResources().getString(
							R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... arg0) {
					String s = null;
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker
								.listFormType(s1, null, "1", "0");
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils
									.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							if ("true".equals(jsonObj.getString("result"))) {
								// 解析动态数据
								String hasNewData = jsonObj.getJSONObject(
										"extra").getString("hasNewData");
								String lastTime = jsonObj.getJSONObject(
										"extra").getString("lastTime");
								// Success needs result "true" and hasNewData "true". The org's
								// stored form types are then replaced and lastTime is saved as the
								// listFormType timestamp. hasNewData other than "true" is reported
								// as failed.
								if ("true".equals(hasNewData)) {
									JSONArray formArray = jsonObj
											.getJSONArray("content");
									List<Map<String, String>> list = new ArrayList<Map<String, String>>();
									for (int i = 0; i < formArray.length(); i++) {
										Map<String, String> map = new HashMap<String, String>();
										jsonObj = formArray.getJSONObject(i);
										map.put("fid", jsonObj.getString("id"));
										map.put("name",
												jsonObj.getString("name"));
										map.put("flag", "0");
										// isFlow "0" gives type "0", and any other value gives
										// "1".
										map.put("type",
												"0".equals(jsonObj
														.getString("isFlow")) ? "0"
														: "1");
										map.put("qyescode", s1);
										map.put("updateTime", jsonObj.getString("lastTime"));

										if (jsonObj.has("typecode"))
											map.put("typecode", jsonObj.getString("typecode"));
										if (jsonObj.has("systemcode"))
											map.put("systemcode", jsonObj.getString("systemcode"));
										if (jsonObj.has("sourcecode"))
											map.put("sourcecode", jsonObj.getString("sourcecode"));
										if (jsonObj.has("formPermission"))
											map.put("formPermission", jsonObj.getString("formPermission"));
										list.add(map);
									}
									// 把数据写入数据库
									FormService formService = new FormService(
											NewsActivity.this);
									formService.deleteAllFormTypeByQyescode(s1);
									formService.batchSavingFormType(list);

									TimeStampUtil stampUtil = new TimeStampUtil();
									stampUtil
											.saveTimeStamp(
													NewsActivity.this,
													QyesApp.curAccount,
													"listFormType",
													s1,
													"",
													lastTime);

								} else {
									s = getResources().getString(
											R.string.failed);
								}
							} else {
								s = getResources().getString(R.string.failed);
							}
						} else {

							s = getResources().getString(R.string.failed);
						}
						return s;
					} catch (android.net.ParseException e) {
						Log.e("NewsActivity", String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						Log.e("NewsActivity", String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						Log.e("NewsActivity", String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						Log.e("NewsActivity", e.getMessage());
						return e.getMessage();
					} catch (Exception e) {
						if (e != null && e.getMessage() != null) {
							Log.e("NewsActivity", e.getMessage());
							return e.getMessage();
						}
						s = getResources().getString(R.string.failed);
					}
					return s;
				}

				// On success it opens CreateNoteActivity the same two ways as the branch that had
				// local forms. Any non-null result is shown as a toast.
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						if (v.getTag() != null) {
							Intent intent = new Intent(NewsActivity.this,CreateNoteActivity.class);
							intent.putExtra("qyescode", s1);
							intent.putExtra("showFormsOfCompany", true);
							startActivity(intent);
						}else {
							Intent intent = new Intent(NewsActivity.this,
									CreateNoteActivity.class);
							startActivityForResult(intent,
									CREATE_REQUEST_CODE);
						}
						
					} else {
						Toast.makeText(NewsActivity.this, result,
								Toast.LENGTH_SHORT).show();
					}
				};
			}.execute();
		} else {
			if(v.getTag()!=null){
				Intent intent = new Intent(NewsActivity.this,CreateNoteActivity.class);
				intent.putExtra("qyescode", qyescode);
				intent.putExtra("showFormsOfCompany", true);
				startActivity(intent);
			}else {
				Intent intent = new Intent(NewsActivity.this,
						CreateNoteActivity.class);
				startActivityForResult(intent, CREATE_REQUEST_CODE);
			}
			
			
		}
	}

	/**
	 * Records the parameters on the pull view before the network check, so that onResume retries
	 * the same query even after an offline attempt. When online, NewsAsyncTask fills linearLayout
	 * and HomeReddotAsyncTask refreshes the red dots, both for the current fQyescode.
	 */
	@SuppressWarnings("unused")
	public void load(String paramters,boolean isReresh, PullToRefreshBase pullToRefreshBase, boolean refreshAllNews,RelativeLayout progressLayout) {
		mPullRefreshScrollView.setParamters(paramters);
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
			NewsAsyncTask asyncTask = new NewsAsyncTask(this, progressLayout,paramters,linearLayout,isReresh,pullToRefreshBase,10, refreshAllNews,fQyescode);
			asyncTask.execute();
			HomeReddotAsyncTask redTask = new HomeReddotAsyncTask(
					NewsActivity.this, fQyescode);
			redTask.execute();
			// Only the exact string "&type=all" sets the flag. A search such as "&type=all&key=x"
			// does not.
			if(paramters.equals("&type=all")){
				isLoadedAllthings = true;
			}
		}
	}
	public void scrollTo(int y) {
		mScrollView.scrollTo(0, y);
	}
	
	/**
	 * Returns at once when MyPreferences records this screen as already guided.
	 */
	private void promptWindow() {
		if (MyPreferences.activityIsGuided(this, this.getClass().getName())) {
			return;
		}
	}
	private void promptPopupwindow() {
		View view = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_prompt_shangtan, null);
		popupWindow = MyPopupWindow.createPromptPopupWindow(this, ll_news,
				view, false);
		System.out.println("NewsActivity popupWindow is : " + popupWindow);
		imgBg = (ImageView) view.findViewById(R.id.img_shangtan_bg);
		imgBg.setScaleType(ScaleType.FIT_XY);
		imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan01));
		imgBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				count++;
				if (count == 1) {
					imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan02));
				} else if (count == 2) {
					imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan03));
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				} else {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), NewsActivity.this.getClass().getName());
						bmpRecycle();
					}
				}
			}
		});
		// 立即体验
		btnTaste = (Button) view.findViewById(R.id.btn_shangtan_taste);
		btnTaste.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), NewsActivity.this.getClass().getName());
					bmpRecycle();
				}
			}
		});
		// 跳过
		btnSkip = (Button) view.findViewById(R.id.btn_shangtan_skip);
		btnSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), NewsActivity.this.getClass().getName());
					bmpRecycle();
				}
			}
		});
		// 下一步
		btnNext = (Button) view.findViewById(R.id.btn_shangtan_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				count++;
				if (count == 1) {
					imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan02));
				} else if (count == 2) {
					imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan03));
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				if (arg2.getAction() == KeyEvent.ACTION_DOWN
						&& arg1 == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), NewsActivity.this.getClass().getName());
						bmpRecycle();
					}
				}
				return false;
			}
		});
	}
	/**
	 * 获取Bitmap对象
	 * 
	 * @param imgId
	 * @return
	 */
	private Bitmap getBmp(int imgId){
		bmp = BitmapFactory.decodeResource(getResources(), imgId);
		bmp = ImageControl.BitmapZoom2New(bmp);
		System.out.println("<<<<<<<< bmp width is : " + bmp.getWidth() + " >>>>>>>>>>>>");
	    System.out.println("<<<<<<<< bmp width is : " + bmp.getHeight() + " >>>>>>>>>>>>");
		return bmp;
	}
	
	/**
	 * 回收Bitmap所占用的内存
	 */
	private void bmpRecycle() {
		// Frees only the bitmap currently held in bmp and clears the field.
		if(!bmp.isRecycled()){
			System.out.println("<<<<<<<< bmp recycle >>>>>>>>");
			bmp.recycle();
			bmp = null;
		}
	}
	
	/**
	 * Every resume clears all notifications. If the current environment has an application server
	 * URL for fQyescode, it reloads the last query stored on the pull view. It also schedules the
	 * delayed guide check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) NewsActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();
		String url = EnvironmentManager.getInstance().getCurrentEnvironment().getApplicationServerURL(fQyescode);
		if(url!=null && !"".equals(url)){
			load(mPullRefreshScrollView.getParamters(), true, mPullRefreshScrollView, false,progressLayout);
		}
		isPopupWindowShow = true;
		if(popupWindow==null && !isFinishing()){
			mHandler.sendEmptyMessageDelayed(MSG_1, 500);
		}
		String type_in_NewsActivity = getIntent().getStringExtra("type_in_NewsActivity");
		// type_in_NewsActivity is a one-time request. types and all are applied, and all also
		// resets the column tabs. The extra is then blanked so later resumes skip it.
		if(type_in_NewsActivity!=null){
			if(type_in_NewsActivity.equals("types"))
				onSelected("types",getResources().getString(R.string.types_shangtan),null,true);
				if(type_in_NewsActivity.equals("all")){
					onSelected("all",getResources().getString(R.string.all_shangtan),null,true);
					favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
					latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
					unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
					my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				}
					
			getIntent().putExtra("type_in_NewsActivity", "");
		}

		// On DlkHeart builds, a firstLogin value of 1 opens ChoiceHosActivity on every resume
		// while it holds.
		if (QyesApp.isDlkHeart()&&QyesApp.firstLogin==1) {
			Intent in = new Intent(NewsActivity.this,ChoiceHosActivity.class);
			startActivity(in);
		}
	}
	
	/**
	 * Clearing isPopupWindowShow makes any MSG_1 still pending in mHandler do nothing.
	 */
	@Override
	protected void onPause() {
		isPopupWindowShow = false;
		System.out.println("<<<<<<<< NewsActivity onPause <<<<<<<");
		super.onPause();
	}
	
	/**
	 * Back is handled in this order. From the card favourites button it returns with refresh
	 * false. An open guide popup is closed and marked as seen. XianBei builds go to
	 * XBFirstActivity. Other builds need a double press: a press more than 2000 ms after the
	 * stored time shows a toast and stores the new time, and a press within 2000 ms moves the task
	 * to the back. For example, presses at 10000 and 11500 ms send the app back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
			if(flag_from!=null){
				if(flag_from.equals("fromBizcardshowActivityfavbtn")){
					Intent intent =new Intent();
					intent.putExtra("refresh", false);
					setResult(-1, intent);
					finish();
					return result;
				}
			}
			if(popupWindow != null){
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), NewsActivity.this.getClass().getName());
				bmpRecycle();
				return result;
			}
			if (QyesApp.isXianBei()) {
				Intent intent =new Intent(this,XBFirstActivity.class);
				startActivity(intent);
				finish();
			}else {
			 	long mNowTime = System.currentTimeMillis();
		        if ((mNowTime - mPressedTime) > 2000 ) {
		            Toast.makeText(NewsActivity.this, R.string.to_home_notice, Toast.LENGTH_SHORT).show();
		            mPressedTime = mNowTime;
		            result = false;
		        }else{
		            moveTaskToBack(true);
		        }
			 	return result;
			}
		}
		result = super.onKeyDown(keyCode, event);
		// "返回"键监听结束
		return result;
	}
	
	/**
	 * Time of the last back press that showed the toast. Starting at 0 makes the first press
	 * always show it.
	 */
	private long mPressedTime = 0;

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Empties and clears the static linearLayout so it no longer holds this activity's row
		// views. Each receiver is unregistered only if its flag shows it was registered.
		super.onDestroy();
		System.out.println(">>>>> NewsActivity onDestroy <<<<<<");
		if( linearLayout !=null)
		linearLayout.removeAllViews();
		linearLayout =null;
		if(isRegisted){
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		if(isRefreshRegistered){
			unregisterReceiver(refreshBizcardReceiver);
			isRefreshRegistered = false;
		}
		if(isRefreshShangtanTypesReceiverRegisted){
			unregisterReceiver(refreshShangtanTypesReceiver);
			isRefreshShangtanTypesReceiverRegisted = false;
		}
	}
	
	/**
	 * Acts only on RESULT_OK. A sent message opens its detail. A detail result flagged
	 * no_permission_for_msg_content under the all filter forces a full reload. Every OK result
	 * refreshes the type grid.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==SENDING_REQUEST_CODE&&data!=null){
				boolean msgHasSent = data.getBooleanExtra("msgHasSent", false);
				if(msgHasSent){
					data.setClass(this, NewsDetailActivity.class);
				    startActivityForResult(data,DETAIL_REQUEST_CODE);
				}
			}
			if(requestCode==DETAIL_REQUEST_CODE && data!=null&&type!=null && type.equals("all")){
				boolean no_permission_for_msg_content = data.getBooleanExtra("no_permission_for_msg_content", false);
				if(no_permission_for_msg_content){
					load("&type=all", true, null, true,progressLayout);
				}
			}
			queryShangtanType(null);
			
			// The pending state is set through the parked delayItem and vv. The alarm broadcasts
			// android.alarm.demo.action with the news id at timeMillis, or at the current time if
			// that extra is missing. FLAG_CANCEL_CURRENT with request code 0 means a new reminder
			// replaces any earlier one with the same action.
			if (requestCode==TO_CREATE_ALARM_REQUEST_CODE) {
				preUpdateMsgHandleState(delayItem,this, vv, msgpending);
				data.getStringExtra("time");
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent intent = new Intent("android.alarm.demo.action");
				intent.putExtra("newsid", data.getStringExtra("newsid"));
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, data.getLongExtra("timeMillis",System.currentTimeMillis()), sender);
			}
			if(requestCode==TO_BIZCARD_NEWS_REQUEST_CODE){
				refreshAllCount();
			}
			
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	 private void setTypeChecked(View contentView,LinearLayout orgLayout) {
		 
		 	((ImageView)contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon);
			((TextView)contentView.findViewById(R.id.all_text)).setTextColor(Color.WHITE);
		 	((ImageView)contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon);
			((TextView)contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.WHITE);
		 	((ImageView)contentView.findViewById(R.id.unread_img)).setImageResource(R.drawable.new_icon);
			((TextView)contentView.findViewById(R.id.unread_text)).setTextColor(Color.WHITE);
		 	((ImageView)contentView.findViewById(R.id.favorites_img)).setImageResource(R.drawable.favorite_icon);
			((TextView)contentView.findViewById(R.id.favorites_text)).setTextColor(Color.WHITE);
		 	((ImageView)contentView.findViewById(R.id.types_img)).setImageResource(R.drawable.types_icon);
		 	((TextView)contentView.findViewById(R.id.types_text)).setTextColor(Color.WHITE);
		 	
		 	int count = orgLayout.getChildCount();
			for(int i = 0;i<count;i++){
				View childView = orgLayout.getChildAt(i);
				if(childView instanceof LinearLayout){
					 ((ImageView)childView.findViewById(R.id.img)).setImageResource(R.drawable.organization);
					 ((TextView)childView.findViewById(R.id.orgName)).setTextColor(Color.WHITE);
				}
			}
		 	
		 	if(type!=null && type.equals("all")){
		 		((ImageView)contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon_selected);
				((TextView)contentView.findViewById(R.id.all_text)).setTextColor(Color.parseColor("#ff9500"));
		 	}else if(type!=null && type.equals("pubmsg")){
		 		((ImageView)contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon_selected);
				((TextView)contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.parseColor("#ff9500"));
		 	}else if(type!=null && type.equals("unread")){
		 		((ImageView)contentView.findViewById(R.id.unread_img)).setImageResource(R.drawable.new_icon_selected);
				((TextView)contentView.findViewById(R.id.unread_text)).setTextColor(Color.parseColor("#ff9500"));
		 	}else if(type!=null && type.equals("favorites")){
		 		((ImageView)contentView.findViewById(R.id.favorites_img)).setImageResource(R.drawable.favorite_icon_selected);
				((TextView)contentView.findViewById(R.id.favorites_text)).setTextColor(Color.parseColor("#ff9500"));
		 	}else if(type!=null && type.equals("types")){
		 		((ImageView)contentView.findViewById(R.id.types_img)).setImageResource(R.drawable.types_icon_selected);
		 		((TextView)contentView.findViewById(R.id.types_text)).setTextColor(Color.parseColor("#ff9500"));
		 	}else{
		 		for(int i = 0;i<count;i++){
					View childView = orgLayout.getChildAt(i);
					if(childView instanceof LinearLayout){
						String tag = childView.getTag().toString();
						if(type!=null && "company".equals(type)){
							if(tag!=null && tag.equals("personal") && fQyescode.equals(QyesApp.qyescode)){
								((ImageView)childView.findViewById(R.id.img)).setImageResource(R.drawable.organization_selected);
								((TextView)childView.findViewById(R.id.orgName)).setTextColor(Color.parseColor("#ff9500"));
								return;
							}
							if (fQyescode !=null && fQyescode.equals(tag)) {
								((ImageView)childView.findViewById(R.id.img)).setImageResource(R.drawable.organization_selected);
								((TextView)childView.findViewById(R.id.orgName)).setTextColor(Color.parseColor("#ff9500"));
								return;
							}
						}
					}
				}
		 	}
		 	
		 
	}


	/**
	 * Central filter switch. It dismisses the selection popup, resets paging and fQyescode, and
	 * reads local news, my-news and type rows. Offline it refuses filters whose data must come
	 * from the server: all, pubmsg and types only when their local list is empty, and the other
	 * listed keys always. It then sets type, saves some choices, shows the list view and draws or
	 * loads rows.
	 */
	public void onSelected(String key, String typeName,PullToRefreshBase pullToRefreshBase,boolean isLoadData) {
		if(selectPopupWindow!=null)
			selectPopupWindow.dismiss();
		pullupRowNumers = 0;
		fQyescode = QyesApp.qyescode;
		NewsService  newsService = new NewsService(this);
		List<Map<String,String>>  myNews = newsService.getMyNews();
		List<Map<String,String>> news = newsService.getAllNews();
		List<Map<String,String>> types=new ShangtanTypesService(NewsActivity.this).getAllShangtanTypes();
		String type_temp = key;
		if(type_temp.equals("all")){
			if(news.size()==0){
				if(!Utils.networkAvailable(this)){
 					Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
 					return ;
 				}
			}
		}else if(type_temp.equals("pubmsg")){
			if(myNews.size()==0){
				if(!Utils.networkAvailable(this)){
 					Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
 					return ;
 				}
			}
		}else if(type_temp.equals("types")){
			if(types.size()==0){
				if(!Utils.networkAvailable(this)){
 					Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
 					return ;
 				}
			}
		}else if(type_temp.equals("unread")||type_temp.equals("unhandle")||type_temp.equals("favorites")||type_temp.equals("attach")||type_temp.equals("pic")
				||type_temp.equals("chat")){
			
			if(!Utils.networkAvailable(this)){
					Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
					return ;
			}
		}else if(type_temp.equals(msgunhandle)||type_temp.equals(msghandled)||type_temp.equals(msgpending)){
			if(!Utils.networkAvailable(this)){
				Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
				return ;
			}
		}
		type = key;
		final SharedPreferences datas = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// Choices are saved under <account>_prefrence_type and <account>_prefrence_name. attach,
		// pic and the msg* keys are not saved, so the stored pair keeps the last saved choice.
		if(type.equals("types")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "types").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.types_shangtan)).commit();
		}else  if(type.equals("all")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "all").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.all_shangtan)).commit();
		}else  if(type.equals("pubmsg")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "pubmsg").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.my_shangtan)).commit();
		}else  if(type.equals("unread")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "unread").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.latest_shangtan)).commit();
		}else  if(type.equals("unhandle")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "unhandle").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.unhandle_shangtan)).commit();
		}else  if(type.equals("favorites")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "favorites").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.favorite_shangtan)).commit();
		}else  if(type.equals("chat")){
			datas.edit().putString(QyesApp.curAccount+"_prefrence_type", "chat").putString(QyesApp.curAccount+"_prefrence_name", getResources().getString(R.string.dialog)).commit();
		}
		if(shangtanTypesScrollView.getVisibility() == View.VISIBLE){
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
			shangtanTypesScrollView.setVisibility(View.INVISIBLE);
		}
		QyesApp.newsSearchLayout = searchLayout;
		// With local my-news rows, deleteOverloadRows and addMyNewsToNews run before the list is
		// redrawn from getAllNewsInMyNews. With none, the rows are loaded from the server.
		if("pubmsg".equals(type)){
			mPullRefreshScrollView.setParamters("&type=pubmsg");
			if(myNews.size()!=0){
				newsService.deleteOverloadRows();
				newsService.addMyNewsToNews();
				myNews = newsService.getAllNewsInMyNews();
				linearLayout.removeAllViews();
				for (Map<String,String> map : myNews) {
					View v = NewsUtils.buildNews(map,NewsActivity.this,false);
					linearLayout.addView(v);
					progressLayout.setVisibility(View.INVISIBLE);
					mPullRefreshScrollView.setParamters("&type=pubmsg");
				}
			}
			else{
				load("&type=pubmsg", true, null, false,progressLayout);
			}
			
		}else if("all".equals(type)){
			//全部
			linearLayout.removeAllViews();
			// Local rows are drawn at once. Only on the first such draw, a full refresh load
			// follows without the progress view. With no local rows, a normal load runs.
			mPullRefreshScrollView.setParamters("&type=all");
			if(news.size()!=0){
				for (Map<String,String> map : news) {
					View v = NewsUtils.buildNews(map,NewsActivity.this,false);
					linearLayout.addView(v);
				}
				if( isFirstLoadAllThings ){
					isFirstLoadAllThings = false;
					load("&type=all", true, null, true,null);
				}
			}
			else{
				load("&type=all", true, null, false,progressLayout);
			}
		}else if("unread".equals(type)){
			load("&type=unread", true, null, false,progressLayout);
		}else if("unhandle".equals(type)){
			load("&type=unhandle", true, null, false,progressLayout);
		}else if("favorites".equals(type)){
			load("&type=favorites", true, null, false,progressLayout);
		}else if("attach".equals(type)){
			load("&type=attach", true, null, false,progressLayout);
		}else if("pic".equals(type)){
			load("&type=pic", true, null, false,progressLayout);
		}else if("chat".equals(type)){
			load("&type=chat", true, null, false,progressLayout);
		}else if("types".equals(type)){
			
			// types switches to the grid view instead of loading list rows. isLoadData is passed
			// along but only the pull view decides whether to refetch.
			changeToShangtanTypes(pullToRefreshBase,isLoadData);
			
		}else if(msgunhandle.equals(type)){
			// From the local rows, only those whose msgHandleStatus is "0" are drawn, followed by
			// the same first-time full refresh as all.
			linearLayout.removeAllViews();
			mPullRefreshScrollView.setParamters("&type=msgunhandle");
			if(news.size()!=0){
				for (Map<String,String> map : news) {
					if("0".equals(map.get("msgHandleStatus"))){
						View v = NewsUtils.buildNews(map, this, false);
						linearLayout.addView(v);}
				}
				if ( isFirstLoadAllThings ) {
					isFirstLoadAllThings = false;
						load("&type=msgunhandle", true, null, true,null);
					}
				
			}
			else{
				load("&type=msgunhandle", true, null, false,progressLayout);
			}
		}else if(msghandled.equals(type)){
			load("&type=msghandled", true, null, false,progressLayout);
		}else if(msgpending.equals(type)){
			load("&type=msgpending", true, null, false,progressLayout);
		}
		
		
	}
	/**
	 * Shows the grid view and makes its search bar the active one. Types are fetched when the grid
	 * is empty or when a pull-to-refresh asked for it; otherwise the existing grid is kept. The
	 * mode fields are then set by setParameters4shangtyps.
	 */
	public void changeToShangtanTypes(PullToRefreshBase pullToRefreshBase,boolean isLoadData) {
		QyesApp.newsSearchLayout = searchLayout4ShangtanTypes;
			mPullRefreshScrollView.setVisibility(View.INVISIBLE);
			shangtanTypesScrollView.setVisibility(View.VISIBLE);
		if (shangtanTypesLayout.getChildCount()==0) {
			queryShangtanType(pullToRefreshBase);
		}else{
			if(pullToRefreshBase!=null){
				queryShangtanType(pullToRefreshBase);
			}
		}
		setParameters4shangtyps();
	}
	/**
	 * Raises the grid badge whose tag equals tag by one: blank becomes "1" and "3" becomes "4",
	 * while "9+" and non-numeric text stay unchanged. GridViewAdapter tags each badge with the
	 * type's qyescode and name joined by a comma. The badge is made visible after a change.
	 */
	public void refreshGridView(String tag) {
		if (shangtanTypesScrollView.findViewWithTag(tag) == null
				|| !(shangtanTypesScrollView.findViewWithTag(tag) instanceof TextView)) {
			return;
		}
		final TextView tv=(TextView)shangtanTypesScrollView.findViewWithTag(tag);
		String str =tv.getText().toString();
		if(str==null||"9+".equals(str)){
			return;
		}
			try {
				if(str.trim().equals("")){
					tv.setText("1");
				}else{
					int i = Integer.parseInt(str);
					tv.setText((i+1)+"");
				}
				tv.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
				}
	
	private PopupWindow initPopuWindow() {
		View optionwindow = this.getLayoutInflater().inflate(R.layout.options, null);
		optionwindow.findViewById(R.id.all).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("all",getResources().getString(R.string.all_shangtan),null,true);
			}
		});
		optionwindow.findViewById(R.id.pubmsg).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("pubmsg",getResources().getString(R.string.my_shangtan),null,true);		
			}
		});
		optionwindow.findViewById(R.id.unread).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("unread",getResources().getString(R.string.latest_shangtan),null,true);
				
			}
		});
		optionwindow.findViewById(R.id.unhandle).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("unhandle",getResources().getString(R.string.unhandle_shangtan),null,true);
			}
		});
		optionwindow.findViewById(R.id.favorites).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("favorites",getResources().getString(R.string.favorite_shangtan),null,true);
			}  
		});
		optionwindow.findViewById(R.id.types).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSelected("types",getResources().getString(R.string.types_shangtan),null,true);
			}
		});
		int width = getResources().getDisplayMetrics().widthPixels;
		int w = new Float(width*0.5).intValue();
		selectPopupWindow = new PopupWindow(optionwindow,w,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		selectPopupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				

				Drawable img_arrow_down = getResources().getDrawable(R.drawable.arrow_down);
				img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(), img_arrow_down.getMinimumHeight());
			}
		});
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		return selectPopupWindow;
	}
	
	/**
	 * Works like the editor action: a non-empty key searches the current type and an empty key
	 * reloads it. The keyboard is hidden only if some view has focus.
	 */
	public void search(View v) {
		searchEditText.setTag("searching");
		searchLayout.clearFocus();
		String key = Utils.getString(searchEditText.getText());
		if(!Utils.isStrictlyEmpty(key)){
			searchEditText.setTag("searching");
			String paramters = "&type="+type+"&key="+Utils.encodeURLParam(key);
			load(paramters, true, null, false,progressLayout);
		}else{
			load("&type="+type,true,null, false,progressLayout);
		}
		if(this.getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Clears the field. Only when a keyword search is active does it reload without a key. The
	 * receive filter keeps the stored account, e.g. "&tag=<id>&type=receive&key=", and other types
	 * send an empty tag.
	 */
	public void clear(View v) {
		
		searchEditText.setText("");
		if("searching".equals(searchEditText.getTag())){
			if(type.equals("receive")){
				load("&tag="+logingId_receive_duifang+"&type="+type+"&key=",true, null, false,progressLayout);
			}else{
				load("&tag="+""+"&type="+type+"&key=",true, null, false,progressLayout);
			}
			searchEditText.setTag("");
		}
	}
	/**
	 * Refetches the grid data unless the device is offline or a fetch is already running. The
	 * progress view is shown only for a first load of a visible, empty grid, while pull-to-refresh
	 * uses its own indicator and receives dataLoaded when done. On success initShangtanTypes
	 * redraws from the tables just saved, and on failure the message is toasted.
	 */
	public void queryShangtanType(final PullToRefreshBase pullToRefreshBase) {
		if(!Utils.networkAvailable(this)){
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}else{
			if(isLoadingShangtanTypes==true) return;
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					if(pullToRefreshBase!=null){
						progressLayout.setVisibility(View.INVISIBLE);
					}else if(shangtanTypesLayout.getChildCount()==0 && shangtanTypesLayout.getVisibility()==View.VISIBLE){
						progressLayout.setVisibility(View.VISIBLE);
					}else{
						progressLayout.setVisibility(View.INVISIBLE);
					}
				}
				@Override
				protected String doInBackground(Void... params) {
					try {
						// Set on the worker thread and cleared in onPostExecute on both success
						// and failure.
						isLoadingShangtanTypes = true;
						HttpResponse httpResponse = ApplicationServiceInvoker.listMessageByType(QyesApp.qyescode);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(result);
							if(jsonObj.has("result")&&"true".equals(jsonObj.getString("result"))){
								jsonObj = jsonObj.getJSONObject("content");
								ShangtanTypesService service = new ShangtanTypesService(NewsActivity.this);
								service.delAllShangtanTypes();
								service.delAllCompanies();
								List<Map<String,String>> type_list = new ArrayList<Map<String,String>>();
								List<Map<String,String>> company_list = new ArrayList<Map<String,String>>();
								JSONArray companyList = jsonObj.getJSONArray("companyList");
								for (int i = 0; i < companyList.length(); i++) {
									JSONObject company = companyList.getJSONObject(i);
									String name = company.getString("name");
									String qyescode = company.getString("qyescode");
									Map<String,String> map = new HashMap<String,String>();
									map.put("qyescode", qyescode);
									map.put("name", name);
									if(company.has("orgType")&&!company.isNull("orgType"))
										map.put("orgType", company.getString("orgType"));
									company_list.add(map);
									
								}
								service.batchSavingCompanies(company_list);
								if(jsonObj.has("types")){
									JSONObject types = jsonObj.getJSONObject("types");
									JSONArray names = types.names();
									
									for (int i = 0; i < names.length(); i++) {
										String qyescode_ = names.getString(i);
										JSONArray jsonArray = types.getJSONArray(qyescode_);
										for (int j = 0; j < jsonArray.length(); j++) {
											JSONObject type = jsonArray.getJSONObject(j);
											String count ;
											if(type.has("count"))
												count = type.getString("count");
											else count = "0";
											String name = type.getString("name");
											Map<String,String> map = new HashMap<String,String>();
											
											map.put("count", count);
											map.put("name", name);
											if(type.has("id")){
												map.put("fid", type.getString("id"));
											}
											if(type.has("isFlow")){
												map.put("isFlow", type.getString("isFlow"));
											}
											map.put("sourcecode", type.isNull("sourcecode")?"":type.getString("sourcecode"));
											map.put("qyescode", qyescode_);
											map.put("type", "org");
											if(type.has("formstyle")){
												String formstyle = type.getString("formstyle");
												map.put("formstyle", formstyle);
											}else{
												map.put("formstyle", "1");
											}
											map.put("typecode", type.getString("typecode"));
											
											
											type_list.add(map);
											
										}
										
									}
									
								}
								
								
								if(jsonObj.has("chats")){
									JSONObject chats = jsonObj.getJSONObject("chats");
									String count ;
									if(chats.has("count"))
										count = chats.getString("count");
									else count = "0";
									String name = chats.getString("name");
									Map<String,String> map = new HashMap<String,String>();
									map.put("count", count);
									map.put("name", name);
									map.put("sourcecode", chats.isNull("sourcecode")?"":chats.getString("sourcecode"));
									map.put("qyescode", QyesApp.qyescode);
									map.put("type", "聊天");
									
										if(chats.has("recent")&&!chats.isNull("recent")){
											JSONArray array = chats.getJSONArray("recent");
											for (int i = 0; i < array.length(); i++) {
												Map<String,String> recent_map = NewsAsyncTask.newJson2Map(array.getJSONObject(i));
												recent_map.put("type","聊天");
												type_list.add(recent_map);
											}
										}
										
										type_list.add(map);
								}
								
								if(jsonObj.has("other")){
									JSONArray others = jsonObj.getJSONArray("other");
									for (int i = 0; i < others.length(); i++) {
										JSONObject other = others.getJSONObject(i);
										String count ;
										if(other.has("count"))
											count = other.getString("count");
										else count = "0";
										String name = other.getString("name");
										Map<String,String> map = new HashMap<String,String>();
										map.put("count", count);
										map.put("name", name);
										map.put("sourcecode", other.isNull("sourcecode")?"":other.getString("sourcecode"));
										map.put("qyescode", QyesApp.qyescode);
										map.put("type", "other");
										if(other.has("formstyle")){
											String formstyle = other.getString("formstyle");
											map.put("formstyle", formstyle);
										}else{
											map.put("formstyle", "1");
										}
										map.put("sourcecode", other.isNull("sourcecode")?"":other.getString("sourcecode"));
										
										type_list.add(map);
									}
								}
								
								service.batchSavingShangtanType(type_list);
								return null;
							}
						}
						
					} catch (Exception e) {
						if(e!=null&&e.getMessage()!=null){
							
							return e.getMessage();
						}
					
					}
					

					// Reached when the response is unavailable, the result is not "true", or an
					// exception has no message.
					return getResources().getString(R.string.failed);
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					progressLayout.setVisibility(View.GONE);
					if(pullToRefreshBase!=null){
						pullToRefreshBase.dataLoaded();
					}
					if (result!=null){
						Toast.makeText(NewsActivity.this, result, Toast.LENGTH_SHORT).show();
					}else{
						initShangtanTypes();
					}
					isLoadingShangtanTypes = false;
				};
			}.execute();
			
		}
	}
	
	/**
	 * 加载默认情况下的数据
	 */
	private void initShangtanTypes() {
		// Redraws the grid from the stored tables, one section per source. First come companies
		// that have org types (non-Doulaikan builds list only companies of type "1"), then the
		// user's personal org types, then chat rows, then other rows. A section gets an extra map
		// holding only qyescode, which the adapter draws as a "more" cell, when the user manages
		// that company and its orgType is set and not "3", and always for the personal section.
		shangtanTypesLayout.removeAllViewsInLayout();
		ShangtanTypesService service = new ShangtanTypesService(NewsActivity.this);
		List<Map<String, String>> companyList = null;
		
		
		if (!QyesApp.isDoulaikan()) {
			 companyList = service.getCompaniesByType("1");
		} else {
			companyList = service.getAllCompanies();
		}
		for (int i = 0; i < companyList.size(); i++) {
			Map<String, String> company = companyList.get(i);
			String s = company.get("name");
			String qyescode = company.get("qyescode");
			List<Map<String, String>> list = service.getShangtanTypesByType("org", qyescode);
			if(list.size()!=0){
				IOrgManager orgMgr = OrgManager.getInstance();
				OrgInfoBean bean = orgMgr.getOrgInfo(qyescode);// 如果当前是机构管理
				if(bean!=null&&(bean.getIsSuperManager() == 1 || bean.getIsManager()==1)){
					Map<String,String> map = new HashMap<String, String>();
					map.put("qyescode", qyescode);
					if(company.get("orgType")!=null&&!"3".equals(company.get("orgType"))){
						list.add(map);
					}
				}
				if(company.get("orgType")!=null&&"3".equals(company.get("orgType"))){
				}
				shangtanTypesLayout.addView(createItemOfGridView(s, list, false));
			}
		}
		
		List<Map<String, String>> list = service.getShangtanTypesByType("org", QyesApp.qyescode);
		if(list.size()!=0){
			Map<String,String> map = new HashMap<String, String>();
			map.put("qyescode", QyesApp.qyescode);
			list.add(map);
			View view = createItemOfGridView(getResources().getString(R.string.personNotes), list,false);
			shangtanTypesLayout.addView(view);
		}
		
		
		List<Map<String, String>> chatsList = service.getShangtanTypesByType("聊天");
		if(chatsList.size()!=0){
			View view = createItemOfGridView(getResources().getString(R.string.dialog), chatsList,false);
			shangtanTypesLayout.addView(view);
		}
		
		List<Map<String, String>> otherList = service.getShangtanTypesByType("other");
		if(otherList.size()!=0){
			View view = createItemOfGridView(getResources().getString(R.string.other), otherList,false);
			shangtanTypesLayout.addView(view);
		}
		
		
	}
	
	/**
	 * Puts the screen in grid mode: shows the types view, resets paging, points fQyescode at the
	 * user's own qyescode and sets type to types.
	 */
	public void setParameters4shangtyps(){
		mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		shangtanTypesScrollView.setVisibility(View.VISIBLE);
		pullupRowNumers = 0;
		fQyescode = QyesApp.qyescode;
		type = "types";
	}
	
	/**
	 * One titled section with its own adapter. Cells register for context menus only when
	 * isSubscription is false, and the section view is tagged with the list's toString.
	 */
	private View createItemOfGridView(String name,List<Map<String,String>> list ,boolean isSubscription) {
		View view = getLayoutInflater().inflate(R.layout.shangtan_types_gridview,null);
		TextView nameTextView = (TextView)view.findViewById(R.id.title);
		nameTextView.setText(name);
		WrapContentGridView gridview = (WrapContentGridView)view.findViewById(R.id.gridview);
		GridViewAdapter adapter = new GridViewAdapter(list,isSubscription);
		gridview.setAdapter(adapter);
		view.setTag(list.toString());
		return view;
	}
	
	private void createShangtanTypeItem(String responseText) {
		shangtanTypesLayout.removeAllViewsInLayout();
		try {
			JSONObject jsonObj = new JSONObject(responseText);
			if("true".equals(jsonObj.getString("result"))){
				JSONArray jsonArray = jsonObj.getJSONArray("content");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject = (JSONObject)jsonArray.get(i);
					int typeCount = jsonObject.getInt("msgCount");
					String typeName = jsonObject.getString("msgType");
					Long lastMessageDate = jsonObject.getLong("msgCreateTime");
					String lastMessageTheme = jsonObject.getString("msgSubject");
					if(lastMessageTheme != null && "null".equals(lastMessageTheme)){
						lastMessageTheme = "";
					}
					String lastMessageReply = jsonObject.getString("msgLastComment");
					String ownerQyescode = jsonObject.getString("ownerQyescode");
					final RelativeLayout typeLayout;
					typeLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.shangtan_types_item,null);
					typeLayout.setBackgroundDrawable((getResources().getDrawable(((i+1)%2)==0?R.drawable.bizcard_news_item_odd_bg:R.drawable.bizcard_news_item_even_bg)));
					typeLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra("typeName", typeName);
							intent.putExtra("ownerQyescode", ownerQyescode);
							intent.putExtra("thingType", typeName);
							intent.setClass(NewsActivity.this, ShangtanShowByGroupActivity.class);
							startActivity(intent);
						}
					});
					TextView typeCountText = (TextView)typeLayout.findViewById(R.id.shangtanTypesCountText);
					TextView typeNameText = (TextView)typeLayout.findViewById(R.id.shangtanTypesNameText);
					TextView lastMessageDateText = (TextView)typeLayout.findViewById(R.id.shangtanTypesTimeText);
					TextView lastMessageThemeText = (TextView)typeLayout.findViewById(R.id.shangtanTypesThemeText);
					TextView lastMessageReplyText = (TextView)typeLayout.findViewById(R.id.shangtanTypesContentText);
					typeCountText.setText(typeCount<10?(typeCount+""):"9+");
					typeNameText.setText("<"+typeName+">");
					lastMessageDateText.setText(TimeUtils.long2DateStr(lastMessageDate, NewsActivity.this));
					lastMessageThemeText.setText(lastMessageTheme);
					lastMessageReplyText.setText(lastMessageReply);
					shangtanTypesLayout.addView(typeLayout);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void scanQrCode(View v) {
		Intent intent = new Intent(NewsActivity.this,MipcaActivityCapture.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the group screen for the chat group under the user's own qyescode.
	 */
	public void last_chat_go(View v) {
		
		Intent intent = new Intent(NewsActivity.this,ShangtanShowByGroupActivity.class);
		intent.putExtra("ownerQyescode", QyesApp.qyescode);
		intent.putExtra("typeName", "聊天");
		intent.putExtra("thingType", "聊天");
		intent.putExtra("group", "chats");
		startActivity(intent);
		
	}
	
	/**
	 * Sets the title, marks the all button selected, selects all, and resets the four column tabs.
	 */
	public void all_things(View v) {
		
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.shangtan);
		findViewById(R.id.all_things).setBackgroundResource(R.drawable.new_all_things_selected);
		//全部
		onSelected("all",getResources().getString(R.string.all_shangtan),null,true);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
	}
	public void my_favorties(View v) {
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.favorite_shangtan);
		onSelected("favorites",getResources().getString(R.string.favorite_shangtan),null,true);
	}
	
	public void nine_grid(View v) {
		
		onSelected("types",getResources().getString(R.string.types_shangtan),null,true);
	}
	
	/**
	 * For the list filters all, pubmsg, unread, unhandle and favorites, add receives v as given.
	 * Otherwise a new View tagged with fQyescode makes add use that org's forms.
	 */
	public void new_thing(View v) {
		
		if(type!=null&&(type.equals("all")||type.equals("pubmsg")||
				type.equals("unread")||type.equals("unhandle")||type.equals("favorites"))){
			add(v);
		}else{
			View view = new View(this);
			view.setTag(fQyescode);
			add(view);
		}
	}
	
	/**
	 * st_me_id opens the user's own card, and every other id opens ConfigActivity.
	 */
	public void new_settings(View v) {
		switch (v.getId()) {
		case R.id.st_me_id:
			Intent intent1 = new Intent(this, BizcardShowActivity.class);
			intent1.putExtra("fLoginId", QyesApp.curAccount);
			intent1.putExtra("fQyescode", QyesApp.qyescode);
			intent1.putExtra("qyescode", QyesApp.qyescode);
			String qyescode = QyesApp.qyescode;

			intent1.putExtra("bizcard_type", "person_bizcard");

			startActivity(intent1);
			break;
		default:
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	public void new_contacts(View v) {
		Intent intent = new Intent(this, BusinessCardActivity.class);
		startActivity(intent);
	}
	
	public void popMoreCompanyForms(View v){
		Intent intent = new Intent(NewsActivity.this,SubscriptionGridActivity.class);
		intent.putExtra("showCompanyForms", true);
		startActivity(intent);
	}
	
	public void backToNineGrid(View view) {
		if(  type!=null && !("types".equals(type))){
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		
	}

	/**
	 * Each home_* handler sets the title, resets the column tabs and selects one filter. Only this
	 * one marks the unhandle tab dark.
	 */
	public void home_taskTodo(View v) {
		
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.agent_process);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		unhandle_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		onSelected("unhandle",getResources().getString(R.string.unhandle_shangtan),null,true);
	}

	/**
	 * The msg* filters are passed with the all label as display name. onSelected does not save
	 * that name for these keys.
	 */
	public void home_msgunhandle(View v) {
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.shangtan);
		onSelected(msgunhandle,getResources().getString(R.string.all_shangtan),null,true);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
	}

	public void home_msghandled(View v) {
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.end_do);
		onSelected(msghandled,getResources().getString(R.string.all_shangtan),null,true);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
	}

	public void home_msgpending(View v) {
		((TextView)(TextView)findViewById(R.id.app_name)).setText(R.string.pre_do);
		onSelected(msgpending,getResources().getString(R.string.all_shangtan),null,true);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		unhandle_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
	}
		
	
	public void float_onclick(View v) {
		
		dialogFragment = new DiaFragment(NewsActivity.this);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, 1);
        dialogFragment.show(getSupportFragmentManager(), "float");
		
	}
	
	public void myQrcode(View v) {
		
		Intent intent1 = new Intent(this, BizcardShowActivity.class);
		intent1.putExtra("fLoginId", QyesApp.curAccount);
		intent1.putExtra("fQyescode", QyesApp.qyescode);
		intent1.putExtra("bizcard_type", "person_bizcard");

		startActivity(intent1);
		
	}
	
	/**
	 * gender defaults to "0" when there is no stored card info or no gender key. The QR payload is
	 * the current account under the key loginid, with the small head icon URL and an empty phone.
	 */
	public void personal_qr(View v){
		String my_head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		
		FriendService friendService = new FriendService(NewsActivity.this);
		Map<String , String> map = friendService.getPersonalBizcardInfo(QyesApp.curAccount);
		String gender = "0";
		if (map != null) {
			if (map.containsKey("gender")) {
				gender = map.get("gender");
			} else {
				gender = "0";
			}
		}
		 Intent intent = new Intent(this,ShowQrCodeActivity.class);
		 intent.putExtra("titleId", R.string.my_qrcode);
		 intent.putExtra("tipId", R.string.scan_qrcode_for_being_friend);
		 intent.putExtra("value", QyesApp.curAccount);
		 intent.putExtra("key", "loginid");
		 intent.putExtra("icon_url", my_head_url);
		 intent.putExtra("type", "card");
		 intent.putExtra("name", QyesApp.employeeName);
		 intent.putExtra("phone", "");
		 intent.putExtra("gender", gender);
		 startActivity(intent);
		
	}
	
	/******
	 * 点击主页面下方图标 切换tab
	 * @param v
	 */
	public void tabOnClick(View v) {
		TabUtil.startActivity(v,this);
	}
	
	public void to_DouLanKan(View v) {
		Intent intent = new Intent(NewsActivity.this,ShangquanActivity.class);
		startActivity(intent);
	}
	public void toShangTan(View v) {
		Intent intent = new Intent(this,NewsActivity.class);
		startActivity(intent);
	}
	public void toFindHome(View v) {
		Intent intent = new Intent(NewsActivity.this,ShangquanActivity.class);
		startActivity(intent);
	}
	
	public void to_add_float(View v) {
		
		AddFragment addFragment = new AddFragment(this, "addFriends");
        addFragment.setStyle(DialogFragment.STYLE_NORMAL, 1);
        addFragment.show(getSupportFragmentManager(), "new");
		
	}
	/**
	 * 获取未读数据
	 */
	public void setCountText(){
		
		// Reads the cached bizcardNewsCount from shangtan_cn, defaulting to 0, and shows it on the
		// badge.
		SharedPreferences datas = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		int bizcardNewsCount = datas.getInt("bizcardNewsCount", 0);
		setCount(bizcardNewsCount);
	}
	
	/**
	 * 0 hides the badge, 1 to 9 show the number, and anything above 9 shows "9+"; for example, 12
	 * shows as 9+.
	 */
	private void setCount(int bizcardNewsCount) {
		if(bizcardNewsCount==0){
			countText.setVisibility(View.INVISIBLE);
		}else{
			countText.setVisibility(View.VISIBLE);
			countText.setText(bizcardNewsCount>9?"9+":(bizcardNewsCount+""));
		}
	}
	
	
	/**
	 * Hides the banner and badge, then asks countAll4Card on a plain thread. Each content entry is
	 * handled by its key: news with a count above 0 sets the badge, while cr and fr put a
	 * formatted invitation or card notice into news_friend_org. Any of these shows the banner. UI
	 * changes go through runOnUiThread, and any exception leaves the banner hidden.
	 */
	public void refreshAllCount(){
		newsLayout.setVisibility(View.GONE);
		setCount(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = WebsiteServiceInvoker.countAll4Card();
					
					if(HttpUtil.isAvaliable(response)){
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						
						if("true".equals(jsonObj.getString("result"))&&!jsonObj.isNull("content")){
							JSONArray jsonArray = jsonObj.getJSONArray("content");
							int tl = 0;
							if(jsonArray.length() >0 ){
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									String key = json.getString("key");
									if(key.equals("news")){
										final int count = json.getInt("count");
										if(count>0){
											tl +=count; 
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setCount(count);
													newsLayout.setVisibility(View.VISIBLE);
												}
											});
										}
									}
									if(key.equals("cr")){
										final String name = json.getString("name");
										final String name1 = String.format(getResources().getString(R.string.invite_org_sms_start2), name);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													news_friend_org.setText(name1);
													newsLayout.setVisibility(View.VISIBLE);
												}
											});
										
									}
									if(key.equals("fr")){
										final String name = json.getString("name");
										final String name1 = String.format(getResources().getString(R.string.bizcard_news_notice_content2), name);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													news_friend_org.setText(name1);
													newsLayout.setVisibility(View.VISIBLE);
												}
											});
										
									}
									
								}
								

							}
							
						}
					}
				} catch (Exception e) {
				}
				
			}
		}).start();

	
		}
	
	/**
	 * Draws one grid section from its list of maps. The map decides the cell's shape: empty
	 * (hidden), qyescode only (a grey "more" cell), with a rootid (a person or group chat with a
	 * head image and unread badge), or otherwise a type (a first letter or downloaded icon plus a
	 * count badge).
	 */
	class  GridViewAdapter extends BaseAdapter{
		private List<Map<String,String>> mList;
		private boolean isSubscription = false;
		public GridViewAdapter(List<Map<String,String>> list,boolean isSubscription){
			this.mList = list;
			this.isSubscription = isSubscription;
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Map<String, String> getItem(int arg0) {
			return mList.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		
		public List<Map<String, String>> getList() {
			return mList;
		}
		

		@Override
		public View getView(final int position,View  view, ViewGroup arg2) {
			if(view==null){
				view = getLayoutInflater().inflate(R.layout.item_shangtan_types, null);
			}
			// A recycled view may have been registered by an earlier type cell. Unregistering
			// first means only type cells in non-subscription grids end up with a context menu.
			unregisterForContextMenu(view);
			final Map<String,String> map = mList.get(position);
			if (map.isEmpty()) {
				view.setVisibility(View.GONE);
				// The hidden cell consumes ACTION_DOWN, so pressing where it sits does nothing.
				view.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return arg1.getAction()==MotionEvent.ACTION_DOWN;
					}
				});
			}else {
				// createContextMenu reads this Map tag to tell grid cells from message rows.
				view.setTag(map);
				final ImageView imgView = (ImageView) view.findViewById(R.id.img);
				final ImageView headImageView = (ImageView) view.findViewById(R.id.headImg);
				headImageView.setVisibility(View.GONE);
				final TextView nameTextView = (TextView) view.findViewById(R.id.name);
				final TextView countextView = (TextView) view.findViewById(R.id.countTextView);
				final TextView firstLetterTextView = (TextView)view.findViewById(R.id.firstLetter);
				firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
					String name = (String)map.get("name");
					// The extra map added by initShangtanTypes has exactly one key, qyescode, and
					// is drawn as a grey "more" cell with no name.
					if(map.size()==1&&map.get("qyescode")!=null){
					imgView.setImageResource(R.drawable.addreceiver2);
					imgView.setVisibility(View.GONE);
					countextView.setVisibility(View.GONE);
					firstLetterTextView.setVisibility(View.VISIBLE);
					firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
					firstLetterTextView.setText(R.string.more);
					firstLetterTextView.setTextColor(Color.parseColor("#808080"));
					firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					nameTextView.setText("");
					}else if(map.containsKey("rootid")&&map.get("rootid")!=null){
						nameTextView.setSingleLine(true);
						imgView.setVisibility(View.GONE);
						firstLetterTextView.setVisibility(View.GONE);
						countextView.setVisibility(View.GONE);
						headImageView.setVisibility(View.VISIBLE);
						// Root ids starting with MSG-CT-G show the group-chat icon and
						// createUserName. Others load the creator's small head icon through
						// FinalBitmap, showing myhead while loading or on failure. The name comes
						// from CacheUtil when both version fields are present, and a memo in
						// QyesApp.memoCache overrides it.
						if(map.get("rootid")!=null&&map.get("rootid").startsWith("MSG-CT-G")){
							nameTextView.setText(map.get("createUserName"));
							headImageView.setImageResource(R.drawable.group_chat);
						}else{
							String loginId = map.get("createUser");
							String createUserName = map.get("createUserName");
							String cpcode  = map.get("cpcode");
							FinalBitmap fb = FinalBitmap.create(NewsActivity.this, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
							String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId);
							fb.configLoadfailImage(R.drawable.myhead);
							fb.configLoadingImage(R.drawable.myhead);
							fb.display(headImageView, head_url);
							if(map.get("name_ver")!=null&&map.get("avatar_ver")!=null){
								String name_ver = map.get("name_ver");
								String avatar_ver = map.get("avatar_ver");
								String ret = CacheUtil.getNameCache(loginId, name_ver, createUserName, avatar_ver, cpcode,NewsActivity.this);
								name = ret;
							}

							if(QyesApp.memoCache.get(loginId)!=null){
								nameTextView.setText(QyesApp.memoCache.get(loginId));
							}else{
								nameTextView.setText(name);
							}
						}
						String unread = map.get("unread");
						if(unread!=null && !"".equals(unread.trim())){
							try {
								// Counts above 10 show "9+", so "10" appears as 10 and "11" as 9+.
								// Text that does not parse leaves the badge hidden.
								if(Integer.parseInt(unread) >0 ){
									if(Integer.parseInt(unread)>10){
										countextView.setText("9+");
									}else{
										countextView.setText(unread);
									}
									countextView.setVisibility(View.VISIBLE);
								}
							} catch (NumberFormatException e) {
							}
						}
					}else{
							// The cell's letter is the first character of the name, or empty for
							// an empty name.
							String firstLetter  = "";
							if(name.length()>0){
								firstLetter = String.valueOf(name.charAt(0));
							}
							firstLetterTextView.setText(firstLetter);
					
					
					String sourcecode = map.get("sourcecode");
				imgView.setVisibility(View.GONE);
				firstLetterTextView.setVisibility(View.VISIBLE);
					// A non-blank sourcecode means an icon. Chat rows become a grey "more" cell.
					// Others load <website server>/form_picpath/<sourcecode>.png with ImageLoader,
					// cached in memory and on disk as RGB_565. The letter shows until loading
					// completes and again on failure or cancel.
					if(sourcecode!=null && !"".equals(sourcecode.trim())){
						
						if(map.containsKey("type")&&map.get("type")!=null&&map.get("type").equals(QyesApp.CHAT)){
							nameTextView.setText(R.string.more);
							nameTextView.setVisibility(View.INVISIBLE);
							imgView.setVisibility(View.GONE);
							firstLetterTextView.setVisibility(View.VISIBLE);
							firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
							firstLetterTextView.setText(R.string.more);
							firstLetterTextView.setTextColor(Color.parseColor("#808080"));
							firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						}else{
							String imgUrl = WebsiteServiceInvoker.getWebsiteServerURL()+"/form_picpath/"+sourcecode+".png";
							
							 DisplayImageOptions options = new DisplayImageOptions.Builder()  
								.cacheInMemory(true)
								.cacheOnDisk(true)
				                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		                .bitmapConfig(Bitmap.Config.RGB_565)
		                .build(); 
			                
							 firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
			                ImageLoader.getInstance().displayImage(imgUrl,imgView,options, new ImageLoadingListener() {
				                @Override  
				                public void onLoadingStarted(String arg0, View arg1) {
				                	firstLetterTextView.setVisibility(View.VISIBLE);
				                	imgView.setVisibility(View.GONE);
				                }  
				                  
				                @Override  
				                public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
				                	firstLetterTextView.setVisibility(View.VISIBLE);
				                	imgView.setVisibility(View.GONE);
				                }

								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap arg2) {
									((ImageView)arg1).setImageBitmap(arg2);
									arg1.setVisibility(View.VISIBLE);
									firstLetterTextView.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
									firstLetterTextView.setVisibility(View.VISIBLE);
									imgView.setVisibility(View.GONE);
									
								}  
				                  
				            });  
						}
					} else {
						firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
						firstLetterTextView.setVisibility(View.VISIBLE);
						imgView.setVisibility(View.GONE);
						
						if(map.containsKey("type")&&map.get("type")!=null&&map.get("type").equals(QyesApp.CHAT)){
							imgView.setVisibility(View.GONE);
							nameTextView.setVisibility(View.INVISIBLE);
							firstLetterTextView.setVisibility(View.VISIBLE);
							firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
							firstLetterTextView.setText(R.string.more);
							firstLetterTextView.setTextColor(Color.parseColor("#808080"));
							firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						}
					}
					
					// The count badge is hidden unless count parses above 0, with the same "9+"
					// rule as unread. Its qyescode,name tag is what refreshGridView looks up.
					nameTextView.setText(name);
					countextView.setTag(map.get("qyescode")+","+map.get("name"));
					countextView.setVisibility(View.GONE);
					String count = map.get("count");
					if(count!=null && !"".equals(count.trim())){
						try {
							if(Integer.parseInt(count) >0 ){
								if(Integer.parseInt(count)>10){
									countextView.setText("9+");
								}else{
									countextView.setText(count);
								}
								countextView.setVisibility(View.VISIBLE);
							}
						} catch (NumberFormatException e) {
						}
					}
					String s = map.get("qyescode");
					final String fid= map.get("fid");
					final String isFlow =map.get("isFlow");
					if(!isSubscription){
						registerForContextMenu(view);
					}
				}
				// A click does one of three things, matching the cell shape. A "more" cell opens
				// BusinessFormActivity for its qyescode. A chat cell opens NewsDetailActivity for
				// the local news id, first saving the map as a news row if no row has that root
				// id. A type cell opens ShangtanShowByGroupActivity with group set to qyescode,
				// chats or other. The badge is hidden after any click.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						View v = view.findViewById(R.id.name);
						int height = v.getHeight();
						
						if(map.size()==1&&map.get("qyescode")!=null){
							String qyescode= map.get("qyescode");
							
							Intent intent = new Intent(NewsActivity.this, BusinessFormActivity.class);
							intent.putExtra("tQyescode", qyescode);
							startActivityForResult(intent, TO_FORM_CUSTOM_REQUEST_CODE);
						
						}else if(map.containsKey("rootid")&&map.get("rootid")!=null){
							final String rootid = map.get("rootid");
							String id ;
							NewsService newsService = new NewsService(NewsActivity.this);
							Map<String, String> mm = newsService.getNewsByRootMsgIdentity(rootid);
							if(mm==null){
								
								
								// The type-list keys are stripped and unread is set to "0" before
								// saving. This changes the adapter's own map, so a later click on
								// this cell finds the saved row instead.
								map.remove("count");
								map.remove("qyescode");
								map.remove("name");
								map.remove("sourcecode");
								map.remove("formstyle");
								map.remove("typecode");
								map.remove("type");
								map.remove("fid");
								map.remove("isFlow");
								map.put("unread", "0");
								
								
								long temp = newsService.saveNews(map);
								id = String.valueOf(temp);
							}else{
								id = mm.get("id");
								// An existing row keeps its id, and its count is reset to "0".
								newsService.updateCountOfNews(rootid, "0");
							}
							Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
							intent.putExtra("newsid", id);
							startActivityForResult(intent, DETAIL_REQUEST_CODE );
							
						}else{
							String type = (String) map.get("type");
							String name = (String) map.get("name");
							String qyescode = (String) map.get("qyescode");
							Intent intent = new Intent();
							intent.putExtra("ownerQyescode", qyescode);
							intent.putExtra("typeName", name);
							if (type.equals("org")) {
								intent.putExtra("thingType", name);
								intent.putExtra("typecode", (String) map.get("typecode"));
								intent.putExtra("group", qyescode);
							}else if (type.equals("聊天")) {
								intent.putExtra("thingType", "聊天");
								intent.putExtra("group", "chats");
							}else {
								intent.putExtra("thingType", name);
								intent.putExtra("group", "other");
							}
							// In subscription grids, hideAdd is set for every type except the one
							// whose name equals the literal compared here.
							if(isSubscription){
								if(!name.equals("通告")){
									intent.putExtra("hideAdd", true);
								}
								
							}
							intent.setClass(NewsActivity.this, ShangtanShowByGroupActivity.class);
							startActivityForResult(intent, TO_SHANTAN_SHOW_BY_GROUP_REQUEST_CODE);
						}
						TextView textView= ((TextView)view.findViewById(R.id.countTextView));
						textView.setVisibility(View.GONE);
					}
				});
				
					
			}
				return view;
		}
		
		  public  int getHeightFromText(TextPaint paint, String name)
		     {
		     Rect bounds = new Rect();
		     paint.getTextBounds(name, 0, name.length(), bounds);
		     @SuppressWarnings("unused")
		     int w = bounds.width();
		     int h = bounds.height() + bounds.bottom;
		     return h;
		     }
	}

}
