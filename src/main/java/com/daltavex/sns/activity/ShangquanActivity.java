/*
 * Shows a scrolling feed of posts from the website service, with column and subscription filters,
 * search, praise and delete actions, and flavor-specific headers, square blocks and carousels.
 * onCreate builds one vertical container inside the pull-to-refresh scroll view: search bar,
 * optional square blocks, header strip, custom views, recent columns, unread bar, then the item
 * list. Rows from ShangquanService are drawn first for a quick start, and a network load then
 * replaces them. Every feed switch goes through the public load, which keeps the current type,
 * fQyescode, spId, key and spPar in fields and hands the query to ShangquanAsyncTask. The private
 * load and reload rebuild that query from those fields, so pulls, searches and returns from child
 * screens repeat the current feed. create turns a page of result JSON into item views through
 * createItemOfShangquan, and counts them in start for paging.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.daltavex.sns.BuildConfig;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionGridActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.SqureViewPageAdapter;
import com.daltavex.sns.adapter.SqureZiDingYiAdapter;
import com.daltavex.sns.async.GetSquareDataAsync;
import com.daltavex.sns.async.ShangquanAsyncTask;
import com.daltavex.sns.cs.interf.GetStringInterface;
import com.daltavex.sns.cs.ui.BusinessDrawerFragment;
import com.daltavex.sns.cs.ui.CustomDrawerLayout;
import com.daltavex.sns.cs.ui.FiltrerFragment;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.db.ShangquanhistoryService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.fragment.DlkFragment;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.ShangquanReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.MyScrollView;
import com.daltavex.sns.util.MyScrollView.onScrollChageListener;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.view.AutoSizeImageVIew;
import com.daltavex.sns.view.ImageCycleView;
import com.daltavex.sns.weisha.AddFragment;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NavigationDrawerCallbacks and OnFocusChangeListener are implemented with empty bodies further
 * down, so neither callback changes any state here.
 */
public class ShangquanActivity extends AbsSubActivity implements View.OnFocusChangeListener,BusinessDrawerFragment.NavigationDrawerCallbacks{
	private static final String TAG = "ShangquanActivity";

    private static final int TO_BIZCARD_REQUEST_CODE = 121;
    
	private RadioGroup lanmuRadioGroup;
	private RadioGroup topLanmuRadioGroup;
	private TextView app_doulaikan_name;
	private LinearLayout recordsContainer;//记录
	private LinearLayout doulaikan_scroll;
    private com.daltavex.sns.pull.PullToRefreshScrollView srcollview2;
    LinearLayout squre_zidingyi3;//自定义
	public ViewPager viewPager;
	private LinearLayout viewPager1;
	/**
	 * Extra query suffix, a "&tag=..." pair chosen in the top tab strip. load appends it after key
	 * and spId on every request, and it stays in force for later loads and reloads until another
	 * top tab replaces it.
	 */
	public String spPar = "";
	/**
	 * Base query of the last load whose type was "all", saved before load appends key, spId and
	 * spPar. It starts as "&type=all" and becomes "&type=industry&fQyescode=78626" after a
	 * dlk_weisha load, which lets the private load repeat the right "all" request.
	 */
	private String allParamters = "&type=all";
	/**
	 * Last "MM/dd" date met while binding items; createItemOfShangquan replaces it whenever an
	 * item's date differs from it.
	 */
	private String dateStr = "";
	LinearLayout linearLayout_parent;
	
	public String companyName;
	public String fQyescode;
	private PopupWindow mPopupwinow = null;

	public static final String FROM_SHANGQUAN = "come_from_shangquan";
	public static final String SEPARATE = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";
	public static final String TONG_GAO = "通告";

	private static RelativeLayout title;
	private LinearLayout shangtan;
	private ImageCycleView icv;
	private View sl;
	private BusinessDrawerFragment mNavigationDrawerFragment;
	/**
	 * onCreate adds the square blocks only when this is 3, and onResume skips the unread refresh
	 * when it is 2; it starts at 0.
	 */
	int flag_int = 0;

	/**
	 * Offset of the next page. create sets it to the request's start and adds one per item it
	 * appends, so after a first page of 10 items it is 10 and pullUpToLoadMore asks from 10.
	 */
	public int start;
	public LinearLayout linearLayout;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	/**
	 * Items asked for per load. pullUpToLoadMore raises it to 20 for a single request while cached
	 * rows are on screen and sets it back to 10 right after that call.
	 */
	private int pageCount = 10;
	/**
	 * Written only by the public load. The private load, setLatestColumn, setTypeChecked and
	 * create read it to choose the request, the column list, the checked popup row and whether the
	 * cache is rewritten.
	 */
	public String type = "all";//all 全部，pub 自己发布的，company 某企业的，user 某用户的
	public String titleName;//标题，用以展示当前是哪个系列的圈脉
	private String createUser;//创建者，用于加载个人的圈脉
	/**
	 * Search text, sent URL-encoded as "&key=" with every load. It stays in force for every later
	 * load and page until search or clear sets a new value.
	 */
	public String key = "";
    /**
     * Column id sent as "&spId=". A column chip or the subscription grid sets it; every other
     * source switch clears it first, so an organisation or "all" feed is not narrowed to one
     * column.
     */
    public String spId = "";
	private EditText searchEditText;
	/**
	 * Static so showSearchLayout and hideSearchLayout can reach it without an instance; it holds
	 * the view inflated by the most recent onCreate.
	 */
	public static LinearLayout searchLayout;
	private TextView titleTextView;
	public static final int INDEX = 2;
    private LinearLayout ll_Shangquan;
    private Button btnTaste, btnSkip, btnNext;
    private PopupWindow selectPopupWindow = null;
    protected int currentFontStyle = 0;
    /**
     * True while receiver is registered, so onDestroy unregisters it at most once.
     */
    private boolean isRegisted = false ;
    private ShangquanReceiver receiver;
    private Bitmap bgBitmap;
    /**
     * Subscription columns as returned by ShangquanService. It is null until setSubscriptions has
     * finished, and while it is null popMoreSubscription starts that fetch instead of opening the
     * grid.
     */
    private List<Map<String,String>>subscriptions;
    
    /**
     * Maps an organisation's qyescode to its subscription map, filled by iniSubscriptions. Column
     * chip clicks and the subscription grid result read the organisation "name" from it, so the
     * entry has to exist before either runs.
     */
    public Map<String, Map<String, String>> companyMap = new HashMap<String, Map<String, String>>();
    private PopupWindow popupWindow;
    private Button tryBtn;
    
    private ImageView imgBg;
    public RelativeLayout progressLayout;
    /**
     * True from the moment cached rows are drawn until create handles a network page of type
     * "all". While it is true pullUpToLoadMore reloads 20 items from 0 rather than paging past
     * rows that came from the cache.
     */
    private boolean loadDataFromCache;
    /**
     * Unread bar, hidden until refreshUnReadCount gets a count above zero; its TextView is found
     * by the tag "newsTextView".
     */
    private LinearLayout newsLayout;
    private LinearLayout columnsLayout;
    
	/**
	 * Theme stored under "fontStyle" in the "shangtan_cn" preferences, or normal_font_style when
	 * none was saved; onCreate applies it before super.onCreate.
	 */
	protected int getFontStyle(){
		SharedPreferences sp = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		return sp.getInt("fontStyle", R.style.normal_font_style);
	}
	
    /**
     * Parses "currentBackImage" from the same preferences, with "0" when absent; a stored value
     * that is not a whole number throws NumberFormatException.
     */
    protected int getBackImageId(){
    	SharedPreferences sp = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
    	String temp = sp.getString("currentBackImage", "0");
    	return Integer.parseInt(temp);
    }
    
    protected int currentBackImageId = 0;
    /**
     * Built once per instance from the external storage root when the activity object is
     * constructed.
     */
    protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";
	@Override
	public void onDestroy() {
		// The bitmap is recycled only when one exists and is still live. The receiver is
		// unregistered only while isRegisted is true, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if(bgBitmap != null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Collapsed state of the columns block: the organisation columns (scrollLayout) hidden, the
	 * recent chips shown with their "more" button. The fold button returns here from
	 * showColumnsOfOrganization.
	 */
	public void showLatestColumns(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.GONE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).findViewById(R.id.more_for_columns)
					.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Expanded state: the organisation columns are shown under the recent chips. "more" becomes
	 * INVISIBLE rather than GONE, so the chip row keeps its layout space.
	 */
	public void showColumnsOfOrganization(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).findViewById(R.id.more_for_columns)
						.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Used for the "pub" feed, where setLatestColumn shows no columns at all.
	 */
	public void hideColumnLayout(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.GONE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView, otherwise the
		// inflated views would not use the stored font style.
		currentFontStyle = getFontStyle();
		setTheme(currentFontStyle );
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan);
		// The bottom tab bar shows only when the launching intent carries TabUtil.TABFLAG.
		String fromMain = getIntent().getStringExtra(TabUtil.TABFLAG);
		if (fromMain == null) {
			findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		}

		TabUtil.initHost(this);
        titleTextView = (TextView) findViewById(R.id.title);
        // The title's tag mirrors the current type and starts as "all"; load rewrites it on every
        // feed switch.
        titleTextView.setTag("all");
        titleTextView.setText(getResources().getString(R.string.all_shangquan));
        titleName =  getResources().getString(R.string.all_shangquan);
		lanmuRadioGroup = (RadioGroup) findViewById(R.id.lanmuLayout);
		
		app_doulaikan_name = (TextView) findViewById(R.id.app_doulaikan_name);
		titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setTag("all");
        titleTextView.setText(getResources().getString(R.string.all_shangquan));
        shangtan = (LinearLayout) findViewById(R.id.shangtan);
        ll_Shangquan = (LinearLayout) findViewById(R.id.ll_shangquan);
        // Sole child of the scroll view. Views are added to it in the order they appear on screen,
        // so the order of the addView calls below sets the layout from top to bottom.
        linearLayout_parent = new LinearLayout(this);
        linearLayout_parent.setId(R.id.linear);
        linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
        
        /*****  弹出搜索框   *****/
        searchLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_layout, null);
        // The search bar starts hidden. showSearchLayout reveals it, and its under_line appears
        // only in the DlkHeart branch at the end of onCreate.
        searchLayout.setBackgroundResource(R.color.light_gray);
        searchLayout.setVisibility(View.GONE);
        linearLayout_parent.addView(searchLayout);
        searchLayout.findViewById(R.id.under_line).setVisibility(View.GONE);
   
        // The square blocks are fetched only when flag_int is 3. They get their own container at
        // the top of the list, and GetSquareDataAsync receives the progress bar shown while they
        // load.
        if(flag_int==3){
        	LinearLayout linearLayout_parent_of_alltypes = new LinearLayout(this);
            linearLayout_parent_of_alltypes.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout_parent_of_alltypes.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout progressBar_sq = (LinearLayout) getLayoutInflater().inflate(R.layout.shangquan_progressbar, null);
            ProgressBar bar = (ProgressBar)progressBar_sq.findViewById(R.id.progressBar_shangquan);
            linearLayout_parent_of_alltypes.addView(progressBar_sq);
            linearLayout_parent.addView(linearLayout_parent_of_alltypes);
            getSqureData(linearLayout_parent_of_alltypes,progressBar_sq); 
        }
        
        // The header strip has one layout for the WeiSha flavor and another for the rest. It
        // starts hidden, and only the DlkHeart and WeiSha branches near the end of onCreate show
        // it.
        if (QyesApp.isWeiSha()) {
            doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(R.layout.doulaikan_scroll_weisha, null);
        }else{
        	doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(R.layout.doulaikan_scroll, null);
        }
        findViewById(R.id.xianbei_sq_title).setVisibility(View.GONE);
        doulaikan_scroll.setVisibility(View.GONE);
        linearLayout_parent.addView(doulaikan_scroll);
        
        // Blocks described in QyesApp.squreArray go here, between the header strip and the columns
        // block.
        initCustomView(linearLayout_parent);
        
        /***** 近期栏目  *****/
		columnsLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.shangquan_columns_layout, null);
		// Fold collapses the columns block back to the recent chips, and "more" expands it to the
		// organisation columns.
		columnsLayout.findViewById(R.id.fold).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showLatestColumns();
			}
		});
		columnsLayout.findViewById(R.id.more_for_columns).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showColumnsOfOrganization();
			}
		});

        linearLayout_parent.addView(columnsLayout);
        
        /****新消息提示层*****/
        newsLayout = new LinearLayout(this);
        // Tapping the unread bar opens ShangquanNewsActivity for a result; a RESULT_OK return
        // reloads the current feed in onActivityResult.
        newsLayout.setBackgroundResource(R.drawable.orange_round_border_for_shangquan_column);
        newsLayout.setOrientation(LinearLayout.HORIZONTAL);
        newsLayout.setPadding(10, 10, 10, 10);
        newsLayout.setVisibility(View.GONE);
        newsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ShangquanActivity.this, ShangquanNewsActivity.class);
				startActivityForResult(intent, TO_NEWS_ACTIVITY_REQUEST_CODE);
			}
		});
        
        ImageView myHeadImg = new ImageView(this);
        myHeadImg.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
		// Loads the current user's small head icon at 50x50 px, with the myhead drawable shown
		// while loading and when loading fails.
		FinalBitmap fb_cmt = FinalBitmap.create(this, QyesApp.getCacheDir(), 2*1024*1024, 20*1024*1024, 2);
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);
		String head_url=ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		fb_cmt.display(myHeadImg, head_url, 50, 50);
        newsLayout.addView(myHeadImg);
        
        // The LinearLayout params exist only after the view is added to newsLayout, so the margin
        // and gravity are set after addView.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myHeadImg.getLayoutParams();
        params.leftMargin = 5;
        params.gravity = Gravity.CENTER_VERTICAL;
        
        TextView newsTextView =  new TextView(this);
        newsTextView.setTag("newsTextView");
        newsTextView.setTextColor(Color.parseColor("#ff9500"));
        newsTextView.setPadding(0, 0, 20, 0);
        newsTextView.setGravity(Gravity.CENTER_VERTICAL);
        
        Resources res =getResources();
        Drawable arrow_right = res.getDrawable(R.drawable.arrow_right);
        arrow_right.setBounds(0,0, arrow_right.getMinimumWidth(),arrow_right.getMinimumHeight());
        newsTextView.setCompoundDrawables(null,null, arrow_right, null);
        
        newsLayout.addView(newsTextView);
        ((LinearLayout.LayoutParams)newsTextView.getLayoutParams()).setMargins(20,0, 0, 0);
        ((LinearLayout.LayoutParams)newsTextView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        linearLayout_parent.addView(newsLayout);
        // Centres the bar horizontally with 20 px above and below it; the params are read after
        // addView for the same reason as above.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) newsLayout.getLayoutParams();
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params1.setMargins(0,20,0,20);
        
        /****   列表容器  ****/
    	progressLayout = (RelativeLayout) findViewById(R.id.progressing);
		// Item container. Each item gets 1 px margins in createItemOfShangquan, so the items sit
		// apart inside this #cccccc background.
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#cccccc"));
        linearLayout.setPadding(0, 0, 0, 0);
        linearLayout_parent.addView(linearLayout);
        
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mScrollView =  mPullRefreshScrollView.getRefreshableView();
		// The refreshable ScrollView takes the whole built container as its only child.
		mScrollView.addView(linearLayout_parent);

        
        ((MyScrollView)mScrollView).setOnScrollChangeListener(new onScrollChageListener(){

			@Override
			public void onScrollChage(ScrollView who, int l, int t, int oldl,int oldt) {
				// For XianBei the alpha of sl's background follows the scroll offset across icv as
				// t / height * 200. Scrolling 150 px over a 300 px icv gives 100; from icv's full
				// height on, it stays at 200.
				if (QyesApp.isXianBei()) {
					if(icv != null && icv.getHeight() > 0){
						int height = icv.getHeight();
						if(t < height){
							int progress = (int)((new Float(t)/new Float(height))*200);
							sl.getBackground().setAlpha(progress);
						}else{
							sl.getBackground().setAlpha(200);
						}
					}
				}
			}
        	
        });
        
        searchEditText = (EditText) findViewById(R.id.search_edittext);
        // Search from the keyboard action. It returns true, consuming the action, only when the
        // network is missing; after starting a search it returns false, so the default action
        // handling still runs. A key that Utils.isStrictlyEmpty rejects searches with "", which
        // clears any earlier key.
        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //隐藏键盘
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                searchLayout.clearFocus();
                String key = Utils.getString(v.getText());
                if (Utils.isStrictlyEmpty(key)) {
                	// Only the empty-key path tags the box with "searching".
                	searchEditText.setTag("searching");
                    if (!Utils.networkAvailable(ShangquanActivity.this)) {
                        Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // The list stays hidden until the new page arrives; create shows it again on a
                    // successful result.
                    mPullRefreshScrollView.setVisibility(View.GONE);
                    //检索全部
                    search("");
                } else {
                    if (!Utils.networkAvailable(ShangquanActivity.this)) {
                        Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mPullRefreshScrollView.setVisibility(View.GONE);
                    search(key);
                }
                return false;
            }
        });

        // The clear button shows only while the box holds text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((LinearLayout) searchEditText.getParent()).findViewById(R.id.clearBtn).setVisibility(
                        s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
		
		
		/********************下拉刷新上拉加载更多的参数******************************/
		mPullRefreshScrollView.setParamters("&type=all");
		
		/***********************失败加载的重新加载*********************/
		tryBtn = (Button) findViewById(R.id.try_again);
		// Try again repeats the current feed from offset 0 with the progress view.
		tryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reload(progressLayout);
			}
		});
		
		
		/*****************从本地加载数据实现快速启动*********************/
		final ShangquanService service = new ShangquanService(this);
		// Cached rows written by create for the "all" feed, read before any network call so
		// something is on screen at once.
		final List<Map<String, String>> list = service.getAllShangquan();
        // With cached rows they are drawn first and the network load follows; with none the load
        // starts at once and shows progressLayout.
        if(list.size()>0){
            Handler handle = new Handler();
            // Posted with a 50 ms delay, so it runs only after onCreate has returned and
            // fromBizcardShow, read near the end of onCreate, already holds the intent's value.
            // When it is true the business-card load owns the list, and the cached rows are not
            // drawn.
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(fromBizcardShow){
                        return;
                    }
    				try {
    					// Reverses the cached list in place, so rows are drawn in the reverse of
    					// the order getAllShangquan returns.
    					Collections.reverse(list);
    					for(int i=0;i<list.size();i++){
    						Map<String, String> map = list.get(i);
    						JSONObject jsonObj = new JSONObject(JSON.toJSONString(map));
    						JSONArray filesJson = new JSONArray();
    						// The cache stores msgFiles as a string. It is parsed only when it is
    						// present, not "" or "null", and contains both brackets; anything else
    						// leaves an empty file list, so the row gets the text-only layout
    						// unless it has an attached article.
    						if (jsonObj.has("msgFiles") && !jsonObj.isNull("msgFiles") 
    								&& !"".equals(jsonObj.getString("msgFiles"))&& !"null".equals(jsonObj.getString("msgFiles"))
    								&& jsonObj.getString("msgFiles").contains("[") && jsonObj.getString("msgFiles").contains("]")) {
    								filesJson = new JSONArray(jsonObj.getString("msgFiles"));
    						}
    						
    						createItemOfShangquan(jsonObj, filesJson, null);
    					}
    					mPullRefreshScrollView.setVisibility(View.VISIBLE);
    				} catch (JSONException e) {
    					e.printStackTrace();
   					 Log.e(TAG, e.getMessage());
    				}
    				// Marks the screen as showing cached rows, then loads the fresh first page.
    				// The dlk_weisha request passes no progress view, so the cached rows stay
    				// visible while it runs.
    				loadDataFromCache = true;
    				if(BuildConfig.FLAVOR.equals("dlk_weisha")){
    					load("&type=industry&fQyescode=78626", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,null);
    				}
    				else{
    					load("&type=all", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
    				}
                }
            }, 50);
        }
		else{
			// No cache: dlk_weisha starts on the industry feed for the fixed fQyescode and every
			// other flavor starts on the plain "all" feed, both with the progress view.
			if(BuildConfig.FLAVOR.equals("dlk_weisha")){
    			load("&type=industry&fQyescode=78626", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
    		}
    		else{
    			load("&type=all", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
    		}
		}
		
			
		/*****************注册广播*********************/
		receiver = new ShangquanReceiver(this);
		// The receiver reacts to broadcasts carrying this action string; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.ShangquanReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;
		
		/********************设置订阅单位************************/
		setSubscriptions();
		
		initLeftViewsFrame();
		// Puts a new FiltrerFragment into drawer_content, replacing whatever was there.
		initDataFrament();
		
		// DlkHeart hides the public search button, renames the header and shows the top tab strip
		// with its search underline; WeiSha only shows the strip. Both wire the top tabs through
		// initHeartTopSpName.
		if(QyesApp.isDlkHeart()){
			findViewById(R.id.search_public_msg_id).setVisibility(View.INVISIBLE);
			app_doulaikan_name.setText("社区");
			doulaikan_scroll.setVisibility(View.VISIBLE);
			searchLayout.findViewById(R.id.under_line).setVisibility(View.VISIBLE);
			initHeartTopSpName();
		}
		else if(QyesApp.isWeiSha()){
			doulaikan_scroll.setVisibility(View.VISIBLE);
			initHeartTopSpName();
		}
		/***************从名片页进入时加载自己发布的*******************/
		fromBizcardShow = getIntent().getBooleanExtra("fromBizcardShow", false);
		// Coming from the business card page starts a load for the user's own posts. The cached
		// fast start then skips its default load.
		if(fromBizcardShow){
			spId = "";
			load("&type=pub", 0, null, "pub", "", getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
		}

		// XianBei shows the chihuoyu view and sets its own header text.
		if (QyesApp.isXianBei()) {
			findViewById(R.id.chihuoyu).setVisibility(View.VISIBLE);
			app_doulaikan_name.setText("吃遍天下");
		}
	}
	/**
	 * Each call commits a fresh FiltrerFragment into drawer_content.
	 */
	private void initDataFrament() {
		getSupportFragmentManager().beginTransaction().replace(R.id.drawer_content,new FiltrerFragment()).commit();
	}
	/** 清除搜索条件 */
	public void clear(View v) {
		// With no network it returns before touching the box, so the old key stays in force;
		// otherwise it empties the box and reloads the current feed with no key.
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		mPullRefreshScrollView.setVisibility(View.GONE);
		((EditText) searchEditText).setText("");
		search("");
	}


	/**
	 * Entry for every feed switch and page. When offline it only toasts and changes no field.
	 * Otherwise it appends key, spId and spPar to paramters, stores type, fQyescode, titleName and
	 * createUser for later reloads, sets the title and runs ShangquanAsyncTask with start, count
	 * and the progress view. Example: "&type=company&fQyescode=X" with key "tea" and spId "" sends
	 * "&type=company&fQyescode=X&key=" + the encoded "tea" + "&spId=" + spPar.
	 */
	public void load(String paramters, int start, PullToRefreshBase pullToRefreshBase,// pullToRefreshBase可能为NULL
			String type, String fQyescode,String titleName,String createUser,int count,RelativeLayout progressLayout) {
		
		//隐藏键盘
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, this.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Saved before the suffix is added, so the private load can reuse the bare "all" query and
		// add the current suffix once, instead of stacking a second copy.
		if ("all".equals(type)) {
			allParamters = paramters;
		}
		paramters +=("&key=" + Utils.encodeURLParam(this.key) + "&spId=" + this.spId + spPar);
		// The pull view gets the full query as well.
		mPullRefreshScrollView.setParamters(paramters);
		this.type = type;
		this.fQyescode = fQyescode;
		// subscription follows fQyescode, so iniSubscriptions re-checks the radio button whose tag
		// equals it; for "all" and "pub" it becomes "".
		this.subscription = fQyescode;
		
		titleTextView.setText(titleName);
		
		this.titleName = titleName;
		this.createUser = createUser;
		// The title's tag carries the type, as onCreate set it for the first feed.
		titleTextView.setTag(type);
		
		ShangquanAsyncTask asyncTask = new ShangquanAsyncTask(this, start, pullToRefreshBase, progressLayout, paramters, count,spId);
		asyncTask.execute();
	}
	

	/**
	 * Asks the server for the unread count on a new thread and touches newsLayout only on the UI
	 * thread. The reply has to be an object whose result is "true" and whose content is an
	 * integer; any other reply or any exception leaves the bar as it was. Called from onResume,
	 * after each RESULT_OK child result and after each pull.
	 */
	public void refreshUnReadCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker.getNewsCount();
					if (HttpUtil.isAvaliable(httpResponse)) {
						String jsonStr = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(jsonStr);
						if ("true".equals(jsonObj.getString("result"))) {
							final int newsCount = jsonObj.getInt("content");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A count above zero shows the bar with the count before
									// news_count_tip; zero or less hides it.
									if (newsCount > 0) {
										newsLayout.setVisibility(View.VISIBLE);
										((TextView)newsLayout.findViewWithTag("newsTextView")).setText(newsCount + getResources().getString(R.string.news_count_tip));
									} else {
										newsLayout.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				} catch (ParseException e) {
				} catch (IOException | JSONException e1) {
				}
				catch(Exception e){
				}
			}
		}).start();
	}
	
	/**
	 * Fills the recent-column chips for the current feed. The "pub" feed hides the whole columns
	 * block.
	 */
	private void setLatestColumn(){
		if(type != null && "pub".equals(type)){
			hideColumnLayout();
		}else{
			final ShangquanService service = new ShangquanService(this);
			final List<Map<String,String>> list;
			// The organisation's own recent columns are used only for a "company" feed with a
			// known fQyescode; every other feed shows the 10 most recent columns overall.
			if(fQyescode == null || "".equals(fQyescode) || !"company".equals(type)){
				list = service.getLatestColumns(10);
			}else{
				list = service.getLatestColumnsOfCompany(10,fQyescode);
			}
			
			showLatestColumns();
			final LinearLayout latest_itemLayout = (LinearLayout) columnsLayout.findViewById(R.id.latest_item);
			// Old chips are removed first, so repeated calls replace the row instead of adding to
			// it.
			latest_itemLayout.removeAllViews();
			// With no recent columns the recent-columns block is hidden; iniSubscriptions shows it
			// again for its "more" once there are columns.
			if(list.size() == 0){
				columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.GONE);
			}else{
				// Posted so the row has been laid out and getWidth returns its real width. Chips
				// are added while each fits: it needs its text width plus 35 dp. With 720 px left,
				// a chip whose text measures 100 px where 35 dp is 70 px takes 170 and leaves 550.
				// The first chip that does not fit ends the loop, so later, shorter ones are not
				// tried.
				latest_itemLayout.post(new Runnable() {
					@Override
					public void run() {
						int remainWidth = latest_itemLayout.getWidth();
						for(Map<String,String> map : list){
							TextView tv = createColumn(map);
							Paint paint = new Paint();
							paint.setTextSize(tv.getTextSize());
							float itemWidth = paint.measureText(tv.getText().toString()) + Utils.dip2px(ShangquanActivity.this, 35);
							if(remainWidth > itemWidth){
								latest_itemLayout.addView(tv);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
								params.setMargins(10, 10, 10, 10);
								remainWidth = (int)(remainWidth - itemWidth);
								
							}else{
								break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Draws one page of a feed from a result JSON object. A result other than "true" only toasts
	 * failed. start 0 means a new feed: the list is cleared first and an empty page toasts
	 * no_data. A JSONException, also one thrown while drawing an item, toasts failed and keeps the
	 * items already drawn.
	 */
	public void create(int start, String resultJson) {
		try {
			final ShangquanService service = new ShangquanService(this);
			JSONObject jsonObj = new JSONObject(resultJson);
			if (!"true".equals(jsonObj.getString("result"))) {
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			} else {
				mPullRefreshScrollView.setVisibility(View.VISIBLE);
				String content = jsonObj.getString("content");
				JSONArray contentArray = new JSONArray(content);
				// start is set to the request's offset and grows by one per appended item, so a
				// page of 10 from offset 10 leaves it at 20.
				this.start = start;
				if (start == 0) {
					linearLayout.removeAllViews();
					if (contentArray.length() == 0) {
						Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
					}
				}
				// A network page of the "all" feed ends the cached state. On the first page the
				// stored rows are deleted and saved again below, so the cache only holds the head
				// of the latest "all" feed.
				if(type.equals("all")){
					//从网络上获取数据，并且用于更新缓存
					loadDataFromCache = false;
					if(start == 0){
						service.delAllShangquan();
					}
					
				}
				
				for (int i = 0; i < contentArray.length(); i++) {
					JSONArray msgFiles = new JSONArray();
					JSONObject json = contentArray.getJSONObject(i);
					// Here msgFiles arrives as a real JSON array, unlike the string form kept in
					// the cache.
					if (json.has("msgFiles") && !json.isNull("msgFiles")) {
							msgFiles = json.getJSONArray("msgFiles");
					}
					
					// Only the first five items of a fresh "all" page are cached, as maps built by
					// fastjson from the item JSON.
					if(type.equals("all") && start == 0 && i < 5){
						Map resultMap = JSON.parseObject(json.toString(), new TypeReference<Map>(){});
						service.saveShangquan(resultMap);
					}
					createItemOfShangquan(json, msgFiles, null);
					
					this.start++;
				}
			}

		} catch (JSONException e1) {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void CreateBanner(String resultJson) {
	}
	
	private String subscription = "all";
	/**
	 * Fetches the subscription columns on a new thread. Each content entry has to carry name,
	 * qyescode, isAdmin and sps. The stored columns are deleted before the loop, so an entry
	 * without one of those fields throws, leaves the store empty and only logs. On success the
	 * saved list becomes subscriptions and iniSubscriptions runs on the UI thread.
	 */
	public void setSubscriptions(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					HttpResponse response = WebsiteServiceInvoker.listSquareProgram("n");
					if(HttpUtil.isAvaliable(response)){
						
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.getString("result").equals("true")){
							List<Map<String,String>> columnList = new ArrayList<Map<String,String>>();
							JSONArray array = jsonObject.getJSONArray("content");
							ShangquanService service = new ShangquanService(ShangquanActivity.this);
							service.delSubscriptionColumn();
							for(int i = 0;i<array.length();i++){
								JSONObject json = array.getJSONObject(i);
								Map<String,String> map = new HashMap<String,String>();
								String name = json.getString("name");
								map.put("name", name);
								String qyescode = json.getString("qyescode");
								map.put("qyescode", qyescode);
								String isAdmin = json.getString("isAdmin");
								map.put("isAdmin", isAdmin);
								String sps = json.getString("sps");
								map.put("sps", sps);
								columnList.add(map);
							}
							subscriptions = service.batchSaveSubscriptionColumns(columnList);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									iniSubscriptions();
								}
							});
						}
					}
				}
				catch(Exception e){
					if (e != null && e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}).start();
		
	}
	
	/***********************顶部栏目切换*********************/
	private void initHeartTopSpName(){
		// Top tab strip. The checked button's text decides spPar and the request; every choice
		// clears spId and loads as type "all", so allParamters becomes the request chosen here.
		topLanmuRadioGroup = (RadioGroup) findViewById(R.id.lanmuLayout_top);
		topLanmuRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					RadioButton rbtn = (RadioButton) radioGroup.findViewById(id);
					String spName = rbtn.getText().toString();
					String spTypeString = "";
					// dlk_heart always asks for "&type=all"; "全部" sends an empty tag and any other
					// tab sends its own text as the tag.
					if(BuildConfig.FLAVOR.equals("dlk_heart")){
						if (!"全部".equals(spName)) {
							spPar = "&tag=" + spName;
							spTypeString = "&type="+"all";
						} else {
							spPar = "&tag=";
							spTypeString = "&type="+"all";
						}
						mPullRefreshScrollView.setVisibility(View.GONE);
                        spId = "";
						load(spTypeString, 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,
								progressLayout);
					}
					else{
						// Other flavors ask for the industry feed of the fixed fQyescode. "订阅"
						// switches that to "&type=all" with the same fQyescode, and "只看卖" and
						// "只看买" send the tags "我要卖" and "我要买" instead of their own text.
						if (!"全部".equals(spName)) {
							spPar = "&tag="+spName;
							spTypeString = "&type="+"industry&fQyescode=78626";
							if("订阅".equals(spName)){
								spTypeString = "&type=all&fQyescode=78626";
							}
							if("只看卖".equals(spName)){
								spPar = "&tag=我要卖";
							}
							if("只看买".equals(spName)){
								spPar = "&tag=我要买";
							}
						} else {
							spPar = "&tag=";
							spTypeString = "&type="+"industry&fQyescode=78626";
						}
						mPullRefreshScrollView.setVisibility(View.GONE);
                        spId = "";
						load(spTypeString, 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,
								progressLayout);
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the subscription radio buttons from subscriptions, refreshes the recent chips and
	 * re-checks the current source. Runs after setSubscriptions and after the subscription grid
	 * returns.
	 */
	private void iniSubscriptions(){
		int count = lanmuRadioGroup.getChildCount();
		// The first three children stay and every later one is removed, so a second call rebuilds
		// the buttons instead of adding a second set.
		lanmuRadioGroup.removeViews(3, count-3);
		for(final Map<String,String> map : subscriptions){
			// Each subscription gets a 1x20 dp separator, 8 dp from the top in #ff9500, followed
			// by its button.
			final View separateLine = new View(this,null,R.style.subscription_radio_button_separate_line);
			RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(Utils.dip2px(this, 1),Utils.dip2px(this, 20));
			p.topMargin = Utils.dip2px(this, 8);
			p.gravity = Gravity.TOP;
			separateLine.setLayoutParams(p);
			separateLine.setBackgroundColor(Color.parseColor("#ff9500"));
			lanmuRadioGroup.addView(separateLine);

			final RadioButton rbtn = (RadioButton) getLayoutInflater().inflate(R.layout.subscription_radio_btn,
					null);
			lanmuRadioGroup.addView(rbtn);
			// The button's layout params exist only once it is in the group, so the 80x50 dp size
			// is set after addView.
			rbtn.getLayoutParams().width = Utils.dip2px(this, 80);
			rbtn.getLayoutParams().height = Utils.dip2px(this, 50);
			// The tag carries the organisation's qyescode, which the change listener reads, and
			// companyMap keeps the whole map for later name lookups.
			rbtn.setTag(map.get("qyescode"));
			rbtn.setText(map.get("name"));
			companyMap.put(map.get("qyescode"), map);
		}
		// The recent columns, and with them the "more" button that opens the columns and their
		// "all columns" button, once there are columns to choose from.
		setLatestColumn();
		if (subscriptions.size() > 0 && !"pub".equals(type)) {
			showLatestColumns();
		}
		// Restores the check on the button whose tag equals the current source. The listener is
		// detached first, so this does not start a load.
		lanmuRadioGroup.setOnCheckedChangeListener(null);
		if(lanmuRadioGroup.findViewWithTag(subscription) != null 
				&& lanmuRadioGroup.findViewWithTag(subscription) instanceof RadioButton){
			((RadioButton)lanmuRadioGroup.findViewWithTag(subscription)).setChecked(true);
		}
		
		
		// Tag "all" or "pub" picks that feed; any other tag is an organisation's qyescode and
		// loads its company feed titled with the button text. A button without a tag does nothing,
		// and when offline nothing loads.
		lanmuRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					RadioButton rbtn = (RadioButton) radioGroup.findViewById(id);
					if(rbtn.getTag() != null){
						String qyescode = rbtn.getTag().toString();
						if(qyescode.equals("all")){
							mPullRefreshScrollView.setVisibility(View.GONE);
                            spId = "";
							load("&type=all", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
						}
						else if(qyescode.equals("pub")){
							mPullRefreshScrollView.setVisibility(View.GONE);
                            spId = "";
							load("&type=pub", 0, null, "pub", "", getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
						}
						else{
							String orgName = rbtn.getText().toString();
							mPullRefreshScrollView.setVisibility(View.GONE);
                            spId = "";
							companyName = orgName;
							load("&type=company&fQyescode=" + qyescode, 0, null, "company", qyescode, orgName, "", pageCount, progressLayout);
						}
					}
				}
			}
		});
	}

	/**
	 * Builds one recent-column chip. columnMap has to contain spId, name and qyescode, because
	 * each is read with toString. An empty name is replaced in the caller's map by default_column,
	 * so that map is changed too.
	 */
	public TextView createColumn(final Map columnMap){
		final String spId = columnMap.get("spId").toString();		
		
		if("".equals(columnMap.get("name"))){
			columnMap.put("name", getResources().getString(R.string.default_column));
		}
		
		final String columnName = columnMap.get("name").toString();
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		tv.setTextColor(Color.parseColor("#cccccc"));
		tv.setText(columnName);
		tv.setSingleLine(true);
		final String qyescode = columnMap.get("qyescode").toString();
		tv.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					ShangquanService service = new ShangquanService(ShangquanActivity.this);
					// Stamping last_time and saving it moves this column to the front of the
					// recent list. setLatestColumn then redraws the chips of its organisation,
					// once the load has set it.
					columnMap.put("last_time", String.valueOf(System.currentTimeMillis()));
					service.updateLatestColum(columnMap);
                    ShangquanActivity.this.spId = spId;
					mPullRefreshScrollView.setVisibility(View.GONE);
					companyName = companyMap.get(qyescode).get("name");
					load("&type=company&fQyescode=" + qyescode, 0, null, "company", qyescode, columnName,"",pageCount,progressLayout);
					setLatestColumn();
				}
			}
		});
		return tv;
	}
	
	private boolean fromBizcardShow;
	/**
	 * Opens the type popup under the title bar with "all", "pub" and one row per organisation from
	 * OrgManager, then marks the current choice. The title arrow points up while the popup is
	 * open; the dismiss listener set in initPopuWindow turns it down again.
	 */
	public void typeClick(View v){
		selectPopupWindow = initPopuWindow();
		View contentView = selectPopupWindow.getContentView();
		List<OrgInfoBean> list = OrgManager.getInstance().getAllOrgInfo();
		contentView.findViewById(R.id.seprate4org).setVisibility(View.GONE);
		LinearLayout orgLayout = (LinearLayout)contentView.findViewById(R.id.orgLayout);
		orgLayout.removeAllViews();
		if(list.size() > 0){
			contentView.findViewById(R.id.seprate4org).setVisibility(View.VISIBLE);
		}
		
		// n counts organisations only up to three and is used only for the popup height, so the
		// height grows for at most three rows.
		int n = 0;
		for(int i = 0;i<list.size();i++){
			if(i < 3){
				n++;//统计可见的单位个数，最多3个
			}
			OrgInfoBean orgInfo = list.get(i);
			final String qyescode = orgInfo.getQyescode();
			final String orgName = orgInfo.getOrgShortName();
			LinearLayout itemView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.organizations_item_popupwindow, null);
			itemView.setTag(qyescode);
			orgLayout.addView(itemView);
			
			((TextView)itemView.findViewById(R.id.orgName)).setText(orgInfo.getOrgShortName());
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					selectPopupWindow.dismiss();
					if (!Utils.networkAvailable(ShangquanActivity.this)) {
						Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						mPullRefreshScrollView.setVisibility(View.GONE);
                        spId = "";
						companyName = orgName;
						load("&type=company&fQyescode=" + qyescode, 0, null, "company", qyescode, orgName, "",pageCount,progressLayout);
					}
				}				
			});
			// A separator goes between two rows, never after the last; "#e4e4e4e4" is parsed as
			// ARGB.
			if(i != list.size() -1){
				View seprateLine = new View(this);
				orgLayout.addView(seprateLine);
				seprateLine.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
				seprateLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(this, 1)));
			}
		}
		setTypeChecked(contentView,orgLayout);
		// The height is n * 50 px converted to dp, plus 170 dp, plus 35 dp when any organisation
		// is listed, then converted back to px. If px2dip(150) gives 75, three organisations give
		// 75 + 170 + 35 = 280 dp.
		int height = Utils.px2dip(this, n * 50) + 170;
		if(n > 0){
			height += 35;
		}
		int height2 = Utils.dip2px(this, height);
		selectPopupWindow.setHeight(height2);
		int widthPixels = ShangquanActivity.this.getResources().getDisplayMetrics().widthPixels;
		// Shown a quarter of the screen width to the right of the title bar; the popup itself is
		// half the screen wide.
		selectPopupWindow.showAsDropDown(findViewById(R.id.titleBarLayout), new Float(widthPixels*0.25).intValue(), 0);
		Resources res =getResources();
        Drawable img_arrow_up = res.getDrawable(R.drawable.arrow_up);
        img_arrow_up.setBounds(0,0, img_arrow_up.getMinimumWidth(),img_arrow_up.getMinimumHeight());
		titleTextView.setCompoundDrawables(null, null, img_arrow_up, null);
	}
	

	
	/**
	 * Every row is first reset to its plain icon and white text, and then only the current choice
	 * is highlighted in #ff9500.
	 */
	private void setTypeChecked(View contentView,LinearLayout orgLayout){
		((ImageView)contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon);
		((TextView)contentView.findViewById(R.id.all_text)).setTextColor(Color.WHITE);
		((ImageView)contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon);
		((TextView)contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.WHITE);
		int count = orgLayout.getChildCount();
		for(int i =0;i < count;i++){
			View childView = orgLayout.getChildAt(i);
			if(childView instanceof LinearLayout){
				((ImageView)childView.findViewById(R.id.img)).setImageResource(R.drawable.organization);
				((TextView)childView.findViewById(R.id.orgName)).setTextColor(Color.WHITE);
			}
		}
		
		if(type != null && type.equals("all")){
			((ImageView)contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon_selected);
			((TextView)contentView.findViewById(R.id.all_text)).setTextColor(Color.parseColor("#ff9500"));
		}else if(type != null && type.equals("pub")){
			((ImageView)contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon_selected);
			((TextView)contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.parseColor("#ff9500"));
		}else{
			for(int i =0;i < count;i++){
				View childView = orgLayout.getChildAt(i);
				if(childView instanceof LinearLayout){
					String tag = childView.getTag().toString();
					// An organisation row is highlighted only for its whole feed: fQyescode has to
					// match its tag and spId has to be empty, so a single-column feed highlights
					// no row.
					if(fQyescode != null && fQyescode.equals(tag) && (spId == null || "".equals(spId))){
						((ImageView)childView.findViewById(R.id.img)).setImageResource(R.drawable.organization_selected);
						((TextView)childView.findViewById(R.id.orgName)).setTextColor(Color.parseColor("#ff9500"));
						break;
					}
				}
			}	
		}
		
	}
	
	/**
	 * Builds the type popup and stores it in selectPopupWindow, which the row handlers dismiss.
	 * The "all" and "pub" rows load those feeds and clear spId; unread, favorites, types and the
	 * line under pub are hidden.
	 */
	private PopupWindow initPopuWindow() {
        View optionwindow = getLayoutInflater().inflate(R.layout.options, null);
        
        ((TextView)optionwindow.findViewById(R.id.all_text)).setText(R.string.all_shangquan);
        optionwindow.findViewById(R.id.all).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				selectPopupWindow.dismiss();
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					mPullRefreshScrollView.setVisibility(View.GONE);
                    spId = "";
					load("&type=all", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
				}
			}       	
        });
        
        ((TextView)optionwindow.findViewById(R.id.pubmsg_text)).setText(R.string.my_shangquan);
        optionwindow.findViewById(R.id.line_below_pubmsg).setVisibility(View.GONE);
        optionwindow.findViewById(R.id.pubmsg).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				selectPopupWindow.dismiss();
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					mPullRefreshScrollView.setVisibility(View.GONE);
                    spId = "";
					load("&type=pub", 0, null, "pub", "", getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
				}
			}       	
        });
        
        
        optionwindow.findViewById(R.id.unread).setVisibility(View.GONE);
        optionwindow.findViewById(R.id.line_below_unread).setVisibility(View.GONE);
		optionwindow.findViewById(R.id.favorites).setVisibility(View.GONE);
		optionwindow.findViewById(R.id.line_below_favorites).setVisibility(View.GONE);
		
		optionwindow.findViewById(R.id.types).setVisibility(View.GONE);
		int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        // Half the screen wide and focusable, so it takes key events while open.
        selectPopupWindow = new PopupWindow(optionwindow, new Float(widthPixels*0.5).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        selectPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				Resources res =getResources();
				Drawable img_arrow_down = res.getDrawable(R.drawable.arrow_down);
				img_arrow_down.setBounds(0,0, img_arrow_down.getMinimumWidth(),img_arrow_down.getMinimumHeight());
				titleTextView.setCompoundDrawables(null, null,img_arrow_down, null);
			}
        });
        selectPopupWindow.setOutsideTouchable(true);
        // An outside touch dismisses the popup only with setOutsideTouchable and a background
        // drawable present, so an empty BitmapDrawable is set.
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        return selectPopupWindow;
    }
	
	/***********新手引导***************/
	private Handler mHandler = new Handler() {
		// Message 0 comes 500 ms after onResume; the guide opens only if the activity has not been
		// paused since and is not finishing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(!isFinishing() && isPopupWindowShow){
					promptWindow();
				}
				break;
			}
		}

	};
	/**
	 * Set in onResume and cleared in onPause, so a guide delayed past a pause is not shown.
	 */
	private boolean isPopupWindowShow = true;
	@Override
	protected void onResume() {
		isPopupWindowShow = true;

		// A guide is scheduled only while none is open. popupWindow stays set while the guide
		// shows and goes back to null when it is dismissed.
		if (popupWindow == null && !isFinishing()) {
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		super.onResume();
		// Skips the unread refresh when flag_int is 2.
		if(flag_int != 2)
			refreshUnReadCount();
	}
	@Override
	protected void onPause() {
		isPopupWindowShow = false;
		System.out.println("<<<<<<<< NewsActivity onPause <<<<<<<");
		super.onPause();
	}
	
	private void promptWindow() {
		// The guide shows once per activity class: skip or back saves the class name as guided in
		// MyPreferences.
		boolean activityIsGuided = MyPreferences.activityIsGuided(this, this.getClass().getName());
		if (!activityIsGuided) {
			promptPopupwindow();
		}
	}
	
	private int count = 0;//利用count的值不同，决定不同标记的显示和隐藏
	private void promptPopupwindow() {
		// Only the WeiSha flavor has a guide; it covers the whole screen, centred on ll_shangquan.
		if(QyesApp.isWeiSha()){
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.layout_prompt_square, null);
			popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.showAtLocation((View) findViewById(R.id.ll_shangquan), Gravity.CENTER, 0, 0);
			
			imgBg = (ImageView) view.findViewById(R.id.img_square_bg);
			btnTaste = (Button) view.findViewById(R.id.btn_square_taste);
			btnSkip = (Button) view.findViewById(R.id.btn_square_skip);
			btnSkip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
					}
				}
			});
			btnNext = (Button) view.findViewById(R.id.btn_square_next);
			btnNext.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The first press of next swaps in the second image, hides skip and next and
					// leaves only the taste button.
					count++;
					if (count == 1) {
						imgBg.setBackgroundResource(R.drawable.bg_square02);
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnTaste.setVisibility(View.VISIBLE);
					}
				}
			});
			
			// The guide's view has to be focusable to receive the back key. The listener returns
			// false, so the event still reaches the rest of the handling.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
					if (arg2.getAction() == KeyEvent.ACTION_DOWN) {
						if (arg1 == KeyEvent.KEYCODE_BACK) {
							if (popupWindow != null) {
								popupWindow.dismiss();
								popupWindow = null;
								MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
							}
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * 用户点击添加按钮进行添加操作
	 */
	public void add(View v) {
		// A RESULT_OK from the create screen reloads the current feed.
		Intent intent = new Intent(this, CreateShangquanActivity.class);
		startActivityForResult(intent, TO_CREATE_ACTIVITY_REQUEST_CODE);
	}

	private static final int TO_EDIT_BIZCARD_REQUEST_CODE = 100;
	private static final int TO_CREATE_ACTIVITY_REQUEST_CODE = 103;
	protected static final int TO_NEWS_ACTIVITY_REQUEST_CODE = 104;
	protected static final int TO_CMT_ACTIVITY_REQUEST_CODE = 105;
	protected static final int TO_SUBSCRIPTION_GRID_REQUEST_CODE = 107;
	protected static final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 110;
	private static final int REQUEST_CODE_FINISH = 500;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Nothing below runs unless the child returned RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == TO_CREATE_ACTIVITY_REQUEST_CODE) {
				reload(null);
			}
			if(requestCode == TO_REPLIES_ACTIVITY_REQUEST_CODE){
				reload(null);
			}
			if(requestCode == TO_NEWS_ACTIVITY_REQUEST_CODE){
				reload(null);
			}
			// The detail screen returns the row's view tag (item JSON + "," + file JSON, as
			// createItemOfShangquan sets it), the new item JSON and its files. The matching row is
			// rebound in place and its cached row is updated by msgId. A tag that no longer
			// matches a view is ignored.
			if(requestCode == TO_CMT_ACTIVITY_REQUEST_CODE && data != null){
				String tag = data.getStringExtra("tag");
				String json = data.getStringExtra("json");
				String filesJson = data.getStringExtra("filesJson");
				if(tag != null && json != null && filesJson != null && linearLayout.findViewWithTag(tag) != null){
					RelativeLayout oldLayout = (RelativeLayout) linearLayout.findViewWithTag(tag);
					try {
						JSONObject jsonObj = new JSONObject(json);
						ShangquanService service = new ShangquanService(this);
						Map resultMap = JSON.parseObject(json.toString(), new TypeReference<Map>(){});
						service.updateShangquan(resultMap, jsonObj.getString("msgId"));
						createItemOfShangquan(jsonObj,new JSONArray(filesJson),oldLayout);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			// The grid's data has to be present, and its qyescode has to be in companyMap for the
			// name lookup.
			if(requestCode == TO_SUBSCRIPTION_GRID_REQUEST_CODE){
	              String spId = data.getStringExtra("spId");
	              String qyescode = data.getStringExtra("qyescode");
	              String columnName = data.getStringExtra("columnName");
	              final ShangquanService service = new ShangquanService(this);
	              // The chosen column becomes the most recent one, as a chip's own click makes it.
	              Map<String, String> columnMap = new HashMap<String, String>();
	              columnMap.put("spId", spId);
	              columnMap.put("qyescode", qyescode);
	              columnMap.put("name", columnName);
	              columnMap.put("last_time", String.valueOf(System.currentTimeMillis()));
	              service.updateLatestColum(columnMap);
	              // subscriptions is read back from the store so iniSubscriptions redraws the
	              // group and chips from the updated columns.
	              subscriptions = service.getSubscriptionColumns();
                  this.spId = spId;
	              mPullRefreshScrollView.setVisibility(View.GONE);
	              companyName = companyMap.get(qyescode).get("name");
	              load("&type=company&fQyescode=" + qyescode, 0, null, "company", qyescode, columnName, "", pageCount, progressLayout);
	              this.iniSubscriptions();
             }
			// Any RESULT_OK return also refreshes the unread count.
			refreshUnReadCount();
		}

	}

	public void search(String key) {
		// The key applies to the current feed type and stays set for later loads and pages.
		this.key = key;
		reload(progressLayout);
	}
	
	/**
	 * 点击放大镜进行查询
	 */
	public void search(View v) {
        //隐藏键盘
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        searchLayout.clearFocus();
        // Reads the box text; text that Utils.isStrictlyEmpty rejects searches with "", the same
        // as the keyboard action.
        String key = searchEditText.getText().toString();
        if (Utils.isStrictlyEmpty(key)) {
            if (!Utils.networkAvailable(this)) {
                Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
                return;
            }
            mPullRefreshScrollView.setVisibility(View.GONE);
            search("");
        } else {
            if (!Utils.networkAvailable(this)) {
                Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
                return;
            }
            mPullRefreshScrollView.setVisibility(View.GONE);
            search(key);
        }
    }
	
	  /**
	   * Same as search(View), but the key comes from the caller and the search box is left
	   * unchanged.
	   */
	  public void search(View v, String key) {
	    //隐藏键盘
	    if (getCurrentFocus() != null) {
	        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	                InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    searchLayout.clearFocus();
	    if (Utils.isStrictlyEmpty(key)) {
	        if (!Utils.networkAvailable(this)) {
	            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
	            return;
	        }
	        mPullRefreshScrollView.setVisibility(View.GONE);
	        search("");
	    } else {
	        if (!Utils.networkAvailable(this)) {
	            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
	            return;
	        }
	        mPullRefreshScrollView.setVisibility(View.GONE);
	        search(key);
	    }
	}

	/**
	 * Repeats the current feed from offset 0, with whatever progress view the caller passes.
	 */
	public void reload(RelativeLayout progressLayout) {
		load(null, 0,progressLayout);
	}

	/**************************
	 * 按当前类型重新加载
	 * start 从第几组数据开始获取
	 *******************************/
	private void load(PullToRefreshBase pullToRefreshBase, int start,RelativeLayout progressLayout) {
		String paramters;
		// Rebuilds the request from the current type. "all" reuses the request of the last
		// all-type load (the dlk_weisha feeds carry type=industry or a fixed fQyescode), "pub"
		// needs no extra id, "company" reuses fQyescode and "user" reuses createUser. A null or
		// unknown type loads nothing.
		if(type != null){
			if (type.equals("all") || type.equals("pub")) {
				paramters = type.equals("all") ? allParamters : "&type=pub";
				load(paramters, start, pullToRefreshBase, type, "",titleName,
						"", pageCount,progressLayout);
			} else if (type.equals("company")) {
				paramters = "&type=company&fQyescode=" + fQyescode;
				load(paramters, start, pullToRefreshBase, type, fQyescode, titleName, "", pageCount,progressLayout);
			} else if (type.equals("user")) {
				paramters = "&type=user&createUser=" + createUser;
				load(paramters, start, pullToRefreshBase, type, "", titleName, createUser,pageCount,progressLayout);
			}
		}
	}
	

	/**
	 * Loads the next page from start. While cached rows are shown it reloads 20 items from 0
	 * instead, so the network page replaces the cached rows rather than following them. The count
	 * is read when load builds its task, so setting pageCount back to 10 right after the call does
	 * not shrink that request.
	 */
	public void pullUpToLoadMore(PullToRefreshBase pullToRefreshBase) {
		if(loadDataFromCache){
			start = 0;
			pageCount = 20;
		}
		load(pullToRefreshBase, start,null);
		pageCount = 10;
		refreshUnReadCount();
	}

	/**
	 * Reloads the current feed from offset 0 without the progress view, then refreshes the unread
	 * count.
	 */
	public void pullDownToFresh(PullToRefreshBase pullToRefreshBase) {
		load(pullToRefreshBase, 0,null);
		refreshUnReadCount();
	}

    /**
     * Builds or rebinds the view of one item. With oldLayout null it reads the files, picks a
     * layout and appends it to linearLayout. With an existing layout (from onActivityResult) files
     * and article are skipped, so only the title text, counters, tags and listeners are set again
     * and the row keeps its place. A missing required field throws JSONException.
     */
    public void createItemOfShangquan(final JSONObject json,final JSONArray filesJson,RelativeLayout oldLayout) throws JSONException {
		View layout = oldLayout;
		List<String> imgs = new ArrayList<String>();
		String article_temp = null;
		DisplayMetrics outMetrics = new DisplayMetrics();
		// The screen width w sets the size at which item images are decoded.
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int w = outMetrics.widthPixels;
		int heightPixels = outMetrics.heightPixels;
		if(oldLayout == null){			
			final ArrayList<Map<String, String>> attachment = new ArrayList<Map<String, String>>();
			Map<String,String> voice = new HashMap<String,String>();
			for (int j = 0; j < filesJson.length(); j++) {
				JSONObject file = filesJson.getJSONObject(j);
				final String fileType = file.getString("fileType");
				// Images get the "_middle" variant, named by inserting that suffix before the
				// extension: "a/b.jpg" becomes "a/b_middle.jpg". A path with no dot adds no image.
				if (fileType.equals("image")) {
					String filePath = file.getString("filePath");
					int i = filePath.lastIndexOf('.');
					if (i != -1) {
						String name = filePath.substring(0, i) + "_middle"
								+ filePath.substring(i);
						String companycode = file.getString("companyCode");
						String pictureUrl_middle = ApplicationFileServiceInvoker
								.getImagePath(companycode, name);
						imgs.add(pictureUrl_middle);
					}
				} else if (fileType.equals("voice")) {
					// A voice file keeps only the last voice entry's number and name; every other
					// non-image file goes into attachment.
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					voice.put("fileNum", fileNum);
					voice.put("displayName", displayName);
				} else {
					final Map<String, String> map = new HashMap<String, String>();
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					map.put("fileNum", fileNum);
					map.put("displayName", displayName);
					attachment.add(map);
				}
			}
			// Only attachArticle supplies the article. A non-empty "article" field leaves
			// article_temp null, and attachArticle is then not read.
			if(json.has("article") && !json.isNull("article") 
					&& !"null".equals(json.getString("article")) 
					&& !"".equals(json.getString("article").trim())){
			}else if(json.has("attachArticle") && !json.isNull("attachArticle") 
					&& !"null".equals(json.getString("attachArticle")) 
					&& !"".equals(json.getString("attachArticle").trim())){
				article_temp = json.getString("attachArticle");
			}
			
			
			// An attached article takes article_layout; exactly three images take item_shangquan5;
			// any other image count takes item_shangquan3; no image takes item_shangquan4.
			if (article_temp != null) {
				layout = getLayoutInflater().inflate(R.layout.article_layout, null);
			} else if (imgs.size() > 0) {				
				if(imgs.size() == 3){
					layout = getLayoutInflater().inflate(R.layout.item_shangquan5, null);
				}else{
					layout = getLayoutInflater().inflate(R.layout.item_shangquan3, null);
				}
				 
			} else {
				layout = getLayoutInflater().inflate(R.layout.item_shangquan4, null);
			}
		}
		final String article = article_temp;
		// The tag is the item JSON plus "," plus its file JSON; the detail screen returns it so
		// onActivityResult can find this row again.
		layout.setTag(json.toString() + "," + filesJson.toString());
		
		String createUser = json.getString("createUser");
		String cpcode = json.getString("createCompanyCode");
		String name = json.getString("createUserName");
		// With both version fields present, CacheUtil returns the name for this creator and those
		// versions.
		if(json.has("name_ver") && !json.isNull("name_ver") 
				&& json.has("avatar_ver") && !json.isNull("avatar_ver")){
			String name_ver = json.getString("name_ver");
			String avatar_ver = json.getString("avatar_ver");
	        String ret = CacheUtil.getNameCache(createUser, name_ver, name, avatar_ver, cpcode, this);
	        name = ret;
		}
		
        
		if (name != null && "null".equals(name)) {
		}
		String cpname = json.getString("companyName");
		if (cpname == null || "null".equals(cpname)) {
			cpname = "";
		}
		final String itemCpName = cpname;
		String time = json.getString("createTime");
		if (time == null || "null".equals(time)) {
			time = "";
		}
		String tempDate = "";
		if (!"".equals(time)) {
			// createTime is epoch milliseconds, formatted as "MM/dd" for the row's time view; ""
			// or "null" leaves the time blank.
			tempDate = TimeUtils.long2DateStr(Long.parseLong(time), this, "MM/dd");
			if (!tempDate.equals(dateStr)) {
				dateStr = tempDate;
				
			} 
			
			String timeForShow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time)));
			}

		String content = json.getString("content");
		if (content == null || "null".equals(content)) {
			content = "";
		}
		if("".equals(content.trim())){
			json.getString("summary");
		}
		// The summary, not the content, is the row's text, and it goes to the detail screen as
		// cpSummary.
		final String summary =   json.getString("summary");
				
		
		if(article != null){
			showTuWenLayout(article,(LinearLayout)layout,this);
		}else{
			((TextView) layout.findViewById(R.id.title)).setText(summary);
			if(imgs.size() == 3){
				ImageView imgView01 = (ImageView) layout.findViewById(R.id.image_01);
				ImageView imgView02 = (ImageView) layout.findViewById(R.id.image_02);
				ImageView imgView03 = (ImageView) layout.findViewById(R.id.image_03);
				FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2*1024*1024, 20*1024*1024, 2);
				final String head_url = imgs.get(0);
				final String head_url01 = imgs.get(1);
				final String head_url02 = imgs.get(2);
				fb.configLoadfailImage(R.drawable.default_image);
				fb.configLoadingImage(R.drawable.default_image);
				// All three images are decoded at (w - 5) / 3 by (w - 20) * 2 / 9 px; on a 1080 px
				// screen that is 358 by 235.
				fb.display(imgView01, head_url, (w - 5) / 3 , (w - 20) * 2 / 9 );
				fb.display(imgView02, head_url01, (w - 5) / 3 , (w - 20) * 2 / 9 );
				fb.display(imgView03, head_url02, (w - 5) / 3 , (w - 20) * 2 / 9 );
			}else{
				if(imgs.size() > 0){
					ImageView imgView = (ImageView) layout.findViewById(R.id.image);
					FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2*1024*1024, 20*1024*1024, 2);
					final String head_url = imgs.get(0);
					fb.configLoadfailImage(R.drawable.default_image);
					fb.configLoadingImage(R.drawable.default_image);
					fb.display(imgView, head_url, (w - 5) / 3 , (w - 20) * 2 / 9 );
				}
			}

		}		
		
		// A present, non-"null" newReplyCount shows after think_talk in the comment view;
		// otherwise the layout's own text stays.
		if(json.has("newReplyCount") && !json.isNull("newReplyCount") && !"null".equals(json.getString("newReplyCount"))){
			((TextView) layout.findViewById(R.id.comment)).setText(getResources().getString(R.string.think_talk)+ " "+json.getString("newReplyCount"));
		}
		final String companyCode=json.getString("companyCode");
		TextView nameView = ((TextView) layout.findViewById(R.id.name));
		nameView.setText(cpname);
		// The company name opens that company's store page, built from the "sc:app" route with the
		// session token and login id, when companyCode is set.
		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(companyCode!=null){
				Intent intent=new Intent(ShangquanActivity.this,TuwenWebViewActivity.class);
				intent.putExtra("from", OrganizationActivity.class.toString());
				AppRouteService service = new AppRouteService(ShangquanActivity.this);
				String url = service.getRoute("sc:app") + "//store?storeCode="+companyCode+"&mtn=" + QyesApp.token
						+ "&loginId=" + QyesApp.curAccount;
				intent.putExtra("url", url);
				startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(ShangquanActivity.this, OrgInfoActivity.class);
					intent.putExtra("status", 0);
					// Otherwise a known organisation opens its info with cancelSubFollow. An
					// unknown one is looked up with searchOrg and accepted only when it exists and
					// its orgType is "3"; any other answer or an exception returns without opening
					// anything.
					OrgInfoBean orgInfo=OrgManager.getInstance().getOrgInfo(companyCode);
					if(orgInfo!=null){
						intent.putExtra("cancelSubFollow", true);
						intent.putExtra("qyescode", orgInfo.getQyescode());
					}else{
					try {
						HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(companyCode, false);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String jsonStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(jsonStr);
							if (jsonObj.getBoolean("result")) {
								if (!jsonObj.has("content") || jsonObj.getJSONObject("content").length() <= 0) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.org_not_exist), 0);
									return;
								}else{
									JSONObject obj = jsonObj.getJSONObject("content");
									if(!obj.has("orgType") || obj.isNull("orgType")){
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), 0);
										return;
									}else{
										if(!"3".equals(obj.getString("orgType"))){
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscription_not_exist), 0);
											return;
										}else{
											orgInfo = new OrgInfoBean();
											orgInfo.setOrgname(obj.getString("name"));
											orgInfo.setQyescode(obj.getString("qyescode"));
											orgInfo.setOrgShortName(obj.getString("shortName"));
											orgInfo.setProvince(obj.getString("province"));
											orgInfo.setCity(obj.getString("city"));
											orgInfo.setAddress(obj.getString("address"));
											orgInfo.setMainIndustry(obj.getString("mainIndustry"));
											orgInfo.setSubIndustry(obj.getString("subIndustry"));
											orgInfo.setCompanyId(obj.getString("companyId"));
											orgInfo.setBrmurl(obj.getString("brmurl"));
											orgInfo.setBrmfileurl(obj.getString("brmfileurl"));
											orgInfo.setInviteAuthority(obj.getString("invitePermission"));
											orgInfo.setOrgType(obj.getString("orgType"));
										}
									}
								}
							}
						}
						// A looked-up organisation opens in apply mode.
						intent.putExtra("apply", true);
					} catch (Exception e) {
						Log.e("", "",e);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), 0);
						return;
					}
					}
					 intent.putExtra("orginfo", orgInfo);
					 intent.putExtra("search_type", 3);
					startActivityForResult(intent,REQUEST_CODE_FINISH);
				}
			}
		});
		
		((TextView) layout.findViewById(R.id.time)).setText(tempDate);//加时间点
		final ImageView goodBtn = (ImageView) layout.findViewById(R.id.praiseImage);
		boolean praise_temp = false;
		if(json.has("praised"))
			praise_temp = json.getBoolean("praised");
		// A missing "praised" field counts as not praised.
		final boolean praise = praise_temp;
		final String praiseCount = json.getString("praiseCount");
		final TextView praiseCountTextView = (TextView) layout.findViewById(R.id.praise);				
		praiseCountTextView.setText(getResources().getString(R.string.good)+" "+praiseCount);
		
		final String msgId = json.getString("msgId");
		goodBtn.setTag(msgId);
		praiseCountTextView.setTag(msgId+"_tv");
		if (praise) {
			// The tag set to msgId just above is replaced here, so the button's tag only holds
			// "praised" or "unpraised", which the click handler reads.
			goodBtn.setTag("praised");
			goodBtn.setImageResource(R.drawable.good2);
		} else {
			goodBtn.setTag("unpraised");
			goodBtn.setImageResource(R.drawable.good);
		}
		
		// Sends a praise when the tag says "unpraised" and an unpraise otherwise. On a "true"
		// reply the item JSON's praised flag and the cached row are updated in the background, and
		// onPostExecute flips the icon and counter. A null result means success; any string is
		// toasted.
		layout.findViewById(R.id.praiseLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.networkAvailable(ShangquanActivity.this)) {
					Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					final String status_praised = goodBtn.getTag().toString();
					new AsyncTask<Void, Integer, String>() {
						private ProgressDialog dialog;

						@Override
						protected void onPreExecute() {
							dialog = new ProgressDialog(ShangquanActivity.this);
							dialog.setMessage(ShangquanActivity.this.getResources().getString(R.string.waiting));
							dialog.setCancelable(false);
							dialog.show();
						}

						@Override
						protected String doInBackground(Void... params) {
							try {
								/*************点赞**************/
								HttpResponse httpResponse;
								if ("unpraised".equals(status_praised)) {
									httpResponse = WebsiteServiceInvoker.praiseMessage(msgId);
								} else {
									httpResponse = WebsiteServiceInvoker.unpraiseMessage(msgId);
								}
								if (HttpUtil.isAvaliable(httpResponse)) {
									String result = EntityUtils.toString(httpResponse.getEntity());
									JSONObject jobj = new JSONObject(result);
									if (jobj.has("result")) {
										String success = jobj.getString("result");
										if ("true".equals(success)) {
											if ("unpraised".equals(status_praised)) {
												json.put("praised", true);
											} else {
												json.put("praised", false);
											}
											ShangquanService service = new ShangquanService(ShangquanActivity.this);
											Map resultMap = JSON.parseObject(json.toString(), new TypeReference<Map>(){});
											service.updateShangquan(resultMap, msgId);
											return null;
										} else {
											String msg = jobj.getString("msg");
											// Three known error codes map to their own tip
											// strings; any other false reply falls through to
											// failed.
											if (msg.equals("81.105")) {
												return ShangquanActivity.this.getResources().getString(R.string.tip_has_praised);
											} else if (msg.equals("81.101")) {
												return ShangquanActivity.this.getResources().getString(R.string.shangquan_not_exist);
											} else if (msg.equals("81.106")) {
												return ShangquanActivity.this.getResources().getString(R.string.not_praised);
											}
										}
									}
								}
							} catch (ClientProtocolException e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
							} catch (ParseException e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
							} catch (IOException e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
								return e.getMessage();
							} catch (Exception e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
								return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
							}
							return ShangquanActivity.this.getResources().getString(R.string.failed);
						}

						@Override
						protected void onPostExecute(String result) {
							dialog.dismiss();
							if (result != null) {
								Toast.makeText(ShangquanActivity.this, result, Toast.LENGTH_SHORT).show();
							} else {
								if ("unpraised".equals(status_praised)) {
									goodBtn.setTag("praised");
									goodBtn.setImageResource(R.drawable.good2);
									// The counter text is the good label, a space, then the count:
									// "good 12" splits to "12" and becomes "good 13". Text that
									// does not parse as a number leaves the counter unchanged.
									String[] ss = praiseCountTextView.getText().toString().split(" ");
									String count = "0";
									if(ss.length > 1){
										count = ss[1];
									}
									try{
										praiseCountTextView.setText(ShangquanActivity.this.getResources().getString(R.string.good)+" "+(Integer.parseInt(count) +1));
									}catch (Exception e) {
									}
								} else {
									goodBtn.setTag("unpraised");
									goodBtn.setImageResource(R.drawable.good);
									String[] ss = praiseCountTextView.getText().toString().split(" ");
									String count = "0";
									if(ss.length > 1){
										count = ss[1];
									}
									try{
										praiseCountTextView.setText(ShangquanActivity.this.getResources().getString(R.string.good)+" "+(Integer.parseInt(count) - 1));
									}catch (Exception e) {
									}
								}
							}
						}

					}.execute();
				}
			}
		});
		
		if(QyesApp.isXianBei()){
			
			// XianBei rows get a quanlishuo entry that opens the detail screen with the scene
			// "circle".
			layout.findViewById(R.id.quanlishuo).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.quanlishuo).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShangquanActivity.this, NewsDetailActivity.class);
					intent.putExtra(ShangquanActivity.FROM_SHANGQUAN, true);
					intent.putExtra("msgId", msgId);
					intent.putExtra("serverCode", companyCode);
					intent.putExtra("cpSummary", summary);
					intent.putExtra("cpName", itemCpName);
					intent.putExtra("createUser", createUser);
					intent.putExtra("scene", "circle");
					startActivityForResult(intent, ShangquanActivity.TO_CMT_ACTIVITY_REQUEST_CODE);
				}
			});
			
		}
		
		// The delete entry shows to the creator, or to a manager or super manager of the item's
		// company as OrgManager reports.
		boolean isOwner = false;
		if(QyesApp.curAccount != null && createUser != null){
			isOwner = QyesApp.curAccount.equals(createUser);
		}
		OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(json.getString("companyCode"));
		if(bean != null && (bean.getIsManager() == 1 || bean.getIsSuperManager() == 1)){
			isOwner = true;
		}
		if(isOwner){
			TextView delTextView = (TextView) layout.findViewById(R.id.del);
			delTextView.setVisibility(View.VISIBLE);
			final View view = layout;
			delTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ShangquanActivity.this);
					builder.create();
					builder.setTitle(getResources().getString(R.string.remove_shangquan));
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!Utils.networkAvailable(ShangquanActivity.this)) {
								Toast.makeText(ShangquanActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							} else {
								// Hides the message on the server; a null result means the reply's
								// result was "true". In debug builds JSON and other failures are
								// also saved to a file with the raw reply.
								new AsyncTask<Void, Void, String>() {
									private ProgressDialog dialog;

									@Override
									protected void onPreExecute() {
										dialog = new ProgressDialog(ShangquanActivity.this);
										dialog.setMessage(ShangquanActivity.this.getResources().getString(R.string.waiting));
										dialog.setCancelable(false);
										dialog.show();
									}

									@Override
									protected String doInBackground(Void... params) {
										String exInfo = "";
										try {
											HttpResponse httpResponse = WebsiteServiceInvoker.hideMessage(msgId);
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
											Log.e(TAG, String.valueOf(e.getMessage()));
											return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
										} catch (ParseException e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
										} catch (IOException e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
										} catch (JSONException e) {
											Log.e(TAG, e.getMessage());
											if(QyesApp.debug){
												ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
											}
											return e.getMessage();
										} catch (Exception e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											if(QyesApp.debug){
												ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
											}
											return e.getMessage() != null ? e.getMessage() : ShangquanActivity.this.getResources().getString(R.string.failed);
										}
										return ShangquanActivity.this.getResources().getString(R.string.failed);
									}

									@Override
									protected void onPostExecute(String result) {
										dialog.dismiss();
										if (result != null) {
											// Debug builds toast the raw error; others toast the
											// generic failure.
											if(QyesApp.debug){
												Toast.makeText(ShangquanActivity.this, result, Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(ShangquanActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
											}
										} else {
											// The row is hidden, not removed, so it still counts
											// among linearLayout's children; the cache is not
											// changed.
											view.setVisibility(View.GONE);
										}
									}
								}.execute();
							}
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();

				}
			});
		}

		// Only new rows are added; a rebound row already sits in the list.
		if(oldLayout == null){
			linearLayout.addView(layout);
		}

		((LinearLayout.LayoutParams) layout.getLayoutParams()).bottomMargin = 1;
		// Only the first child gets a 1 px top margin; every row gets 1 px below.
		if (linearLayout.getChildCount() == 1) {
			((LinearLayout.LayoutParams) layout.getLayoutParams()).topMargin = 1;
		}
		String toShopUrl = null;
		// A bindData.linkUrl is kept as the shop link; the literal "null" counts as none.
		if(json.has("bindData")){
			JSONObject jo = json.getJSONObject("bindData");
			if(jo != null && jo.has("linkUrl"))
			{
				toShopUrl = jo.getString("linkUrl");
				if ("null".equals(toShopUrl)) {
					toShopUrl = null;
				}
			}
		}
		final String tmpShopUrl = toShopUrl;
			
		// Article rows get their click from showTuWenLayout instead, so this handler is set only
		// for other rows.
		if(article == null){
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Every open of a row is saved to the history store first.
			    	ShangquanhistoryService shangquanhistoryService = new ShangquanhistoryService(ShangquanActivity.this);
			    	Map resultMap = JSON.parseObject(json.toString(), new TypeReference<Map>(){});
			    	shangquanhistoryService.saveShangquanhistory(resultMap);
					
					// The replies screen opens only when createUser equals the current account
					// followed by "------"; otherwise the row opens as a shop page or a detail.
					if(createUser.equals(QyesApp.curAccount + "------")){
						Intent intent = new Intent(ShangquanActivity.this, ShangquanRepliesActivity.class);
						intent.putExtra("rootMsgIdentity", msgId);
						intent.putExtra("createUser", createUser);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("summary", summary);
						startActivityForResult(intent, TO_REPLIES_ACTIVITY_REQUEST_CODE);
					}else{
						if(QyesApp.isWeiSha() && tmpShopUrl != null){
							Intent intent = new Intent(ShangquanActivity.this, TuwenWebViewActivity.class);
							intent.putExtra("from",OrganizationActivity.class.toString());
							String url = tmpShopUrl;
							// The token and login id are appended only for hosts of the app's own
							// servers, and with "&", so the link is expected to carry a query
							// already.
							if (isAppHost(ShangquanActivity.this, tmpShopUrl)) {
								url = tmpShopUrl + "&mtn=" + QyesApp.token
										+ "&loginId=" + QyesApp.curAccount;
							}
							intent.putExtra("url", url);
							startActivity(intent);
						}else{
							// The detail returns through TO_CMT_ACTIVITY_REQUEST_CODE with the
							// updated item, which onActivityResult rebinds in place.
							Intent intent = new Intent(ShangquanActivity.this, NewsDetailActivity.class);
							intent.putExtra(ShangquanActivity.FROM_SHANGQUAN, true);
							intent.putExtra("msgId", msgId);
							intent.putExtra("serverCode", companyCode);
							intent.putExtra("cpSummary", summary);
							intent.putExtra("cpName", itemCpName);
							intent.putExtra("createUser", createUser);
							intent.putExtra("tmpShopUrl", tmpShopUrl);
							startActivityForResult(intent, ShangquanActivity.TO_CMT_ACTIVITY_REQUEST_CODE);
						}
						
					}
				}
			});
		}
		
	
	}
	

	private void setText(RelativeLayout layout,String s){
		String s1;
		// Newlines become <br/> because Html.fromHtml drops raw line breaks; null or the literal
		// "null" leaves the text view unchanged.
		if (s != null && !s.equals("null")) {
			s1 = s.replace("\n", "<br/>");
			((TextView) layout.findViewById(R.id.text)).setText(Html.fromHtml(s1, Utils.createImageGetter(this), null));
		}
	}
	
	/**
	 * True when the URL's host equals, ignoring case, the host of the website server URL or of the
	 * "sc:app" route. A URL with no host is false, and a base that is null, turned into "null",
	 * has no host and never matches.
	 */
	public static boolean isAppHost(Context context, String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		String[] bases = { String.valueOf(WebsiteServiceInvoker.getWebsiteServerURL()),
				String.valueOf(new AppRouteService(context).getRoute("sc:app")) };
		for (String base : bases) {
			String baseHost = Uri.parse(base).getHost();
			if (baseHost != null && host.equalsIgnoreCase(baseHost)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isNull(String str){
		// The literal text "null" and blank strings count as missing, as well as null itself.
		if(str == null || "null".equals(str) || "".equals(str.trim())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Fills an article card from the article's JSON and sets its clicks; other activities call it
	 * too, and the activity's class chooses sizes, cover rules and what a click does. title and
	 * summary are required, code, qyescode, cover, msgIdentity and url are optional. The image
	 * view ends hidden on every path.
	 */
	public static void showTuWenLayout(final String article, LinearLayout articleLayout,final Activity activity) throws JSONException{
			articleLayout.setVisibility(View.VISIBLE);
			JSONObject artJson = new JSONObject(article);
			final String titleOfArticle = artJson.getString("title");
			String codeTemp = "";
			if(artJson.has("code")){
				codeTemp = artJson.getString("code");
			}
			final String code = codeTemp;
			final String summaryOfArticle = artJson.getString("summary");
			String qyescode = "";
			String cover = "";
			String msgIdentity = "";
			FinalBitmap fb4article = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2*1024*1024, 20*1024*1024, 2);
			fb4article.configLoadfailImage(R.drawable.link_large);
			fb4article.configLoadingImage(R.drawable.link_large);
			if(artJson.has("qyescode")){
				qyescode = artJson.getString("qyescode");
				// A cover starting with "st_" is a server-made picture under /form_picpath/ as a
				// .png. Without qyescode the cover stays "".
				if(artJson.has("cover") && artJson.getString("cover").startsWith("st_")){//应用生成的图文封面
					cover =  WebsiteServiceInvoker.getWebsiteServerURL()+"/form_picpath/"+artJson.getString("cover")+".png";
					fb4article.configLoadfailImage(R.drawable.link_large);
					fb4article.configLoadingImage(R.drawable.link_large);
				}else if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					if(((NewsDetailActivity)activity).summary.equals(QyesApp.TUWEN)
							|| code.startsWith("MSG-SQ")){
						if(!artJson.isNull("cover") && !"null".equals(artJson.getString("cover"))){
							cover = ApplicationFileServiceInvoker.getImagePath(qyescode, artJson.getString("cover"));
						}else{
							cover = null;
						}
					}
				}else{
					if(!artJson.isNull("cover") && !"null".equals(artJson.getString("cover"))){
						cover = ApplicationFileServiceInvoker.getImagePath(qyescode, artJson.getString("cover"));
					}else{
						cover = null;
					}
				}
			}
			// Without msgIdentity the code stands in as the identity used for links.
			if(artJson.has("msgIdentity")){
				msgIdentity = artJson.getString("msgIdentity");
			}else{
				msgIdentity = code;
			}
			final String qyescode_f = qyescode;
			final String codeOfArticle = code;
			final String msgIdentity_f = msgIdentity;
			final String coverOfArticle = cover;
			// optString gives "" when url is absent, which isNull treats as no link.
			final String pageLink = artJson.optString("url");
			
			final TextView titleTextViewOfArticle = (TextView) articleLayout.findViewById(R.id.titleOfArticle);
			titleTextViewOfArticle.setVisibility(View.GONE);
			final ImageView imgOfArticle = ((ImageView) articleLayout.findViewById(R.id.imgOfArticle));
			imgOfArticle.setVisibility(View.GONE);
			final TextView summaryTextViewOfArticle = ((TextView)articleLayout.findViewById(R.id.summaryOfArticle));
			summaryTextViewOfArticle.setVisibility(View.GONE);
			// The side of the small cover is 90 dp in this activity and 80 dp elsewhere, always 80
			// dp tall.
			int eighty = 80;
			if(activity.getClass().toString().equals(ShangquanActivity.class.toString())){
				eighty = 90;
			}
			int width = Utils.dip2px(activity, eighty);
			int height = Utils.dip2px(activity, 80);
			// With a title and neither summary nor cover, the title gets the small link icon on
			// its left; otherwise the summary and cover decide the rest.
			if(!isNull(titleOfArticle)){
				titleTextViewOfArticle.setText(titleOfArticle);
				titleTextViewOfArticle.setVisibility(View.VISIBLE);
				if(isNull(summaryOfArticle) && isNull(coverOfArticle)){
					Resources res =activity.getResources();
					Drawable link_small_drawable = res.getDrawable(R.drawable.link_small);
					link_small_drawable.setBounds(0,0, link_small_drawable.getMinimumWidth(),link_small_drawable.getMinimumHeight());
					titleTextViewOfArticle.setCompoundDrawables(link_small_drawable, null,null, null);
				}else{
					if(!isNull(summaryOfArticle)){
						imgOfArticle.setImageResource(R.drawable.link_large);
						if(activity.getClass().toString().equals(ShangquanActivity.class.toString())){
							summaryTextViewOfArticle.setText(summaryOfArticle);
						}else{
							// Outside this activity the summary is indented with three spaces.
							summaryTextViewOfArticle.setText("   "+summaryOfArticle);
						}
						summaryTextViewOfArticle.setVisibility(View.VISIBLE);
					}
					if(!isNull(coverOfArticle)){
						imgOfArticle.setVisibility(View.GONE);
						if(isNull(summaryOfArticle)){
							if(activity.getClass().toString().equals(ShangquanActivity.class.toString())
									|| activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())
									|| activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
								// A cover with no summary is drawn wide: the screen width minus 40
								// dp, with half that height. On a 1080 px screen where 40 dp is
								// 120 px that is 960 by 480; other screens use 195 by 90 dp.
								width = activity.getResources().getDisplayMetrics().widthPixels - Utils.dip2px(activity, 40);
								height = new Float(width*0.5f).intValue();
							}else{
								width = Utils.dip2px(activity, 195);
								height = Utils.dip2px(activity, 90);
								
							}
							imgOfArticle.getLayoutParams().width = width;
							imgOfArticle.getLayoutParams().height = height;
							if(imgOfArticle.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams){
								((android.widget.LinearLayout.LayoutParams)imgOfArticle.getLayoutParams()).gravity = Gravity.CENTER;
								((LinearLayout)imgOfArticle.getParent()).setGravity(Gravity.CENTER);
							}else if(imgOfArticle.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams){
								((android.widget.RelativeLayout.LayoutParams)imgOfArticle.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
								((android.widget.RelativeLayout.LayoutParams)imgOfArticle.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
								((RelativeLayout)imgOfArticle.getParent()).findViewById(R.id.summaryOfArticle).setVisibility(View.GONE);
							}
							fb4article.display(imgOfArticle, coverOfArticle, width,height);
						}else{
							fb4article.display(imgOfArticle, coverOfArticle, Utils.dip2px(activity, eighty),Utils.dip2px(activity, 80));
						}
					}else{
						imgOfArticle.setVisibility(View.GONE);
						imgOfArticle.setImageResource(R.drawable.link_large);
					}
				}				
			}else{
				// Without a title the summary is shown indented; a cover is still loaded into the
				// image view at its small or wide size.
				if(!isNull(summaryOfArticle) && !isNull(coverOfArticle)){
					fb4article.display(imgOfArticle, coverOfArticle, Utils.dip2px(activity, eighty),Utils.dip2px(activity, 80));
					imgOfArticle.setVisibility(View.GONE);
					summaryTextViewOfArticle.setText(new StringBuilder().append("   ").append(summaryOfArticle).toString());
					summaryTextViewOfArticle.setVisibility(View.VISIBLE);
				}else if(!isNull(summaryOfArticle)){
					imgOfArticle.setImageResource(R.drawable.link_large);
					imgOfArticle.setVisibility(View.GONE);
					summaryTextViewOfArticle.setText(new StringBuilder().append("   ").append(summaryOfArticle).toString());
					summaryTextViewOfArticle.setVisibility(View.VISIBLE);
				}else{
					if(activity.getClass().toString().equals(ShangquanActivity.class.toString())
							|| activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())
							|| activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
						width = activity.getResources().getDisplayMetrics().widthPixels - Utils.dip2px(activity, 40);
						height = new Float(width*0.5f).intValue();
					}else{
						width = Utils.dip2px(activity, 195);
						height = Utils.dip2px(activity, 90);
						
					}
					imgOfArticle.getLayoutParams().width = width;
					imgOfArticle.getLayoutParams().height = height;
					fb4article.display(imgOfArticle, coverOfArticle, width,height);
					imgOfArticle.setVisibility(View.GONE);
				}				
			}	
			// The final size is captured for the click and long-press handlers.
			final int w = width;
			final int h = height;
			articleLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A store or link page saved to the circle carries its link and opens as that page.
					if(!isNull(pageLink)){
						Intent intent = new Intent(activity, TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						intent.putExtra("url", pageLink);
						activity.startActivity(intent);
						return;
					}
					// In a note's detail the article opens as its page, as its long press shares it.
					if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
						// In a detail screen the card opens as its article page instead of opening
						// another detail.
						sqTuWenShowActivity(activity, titleOfArticle, codeOfArticle, coverOfArticle, article, qyescode_f, summaryOfArticle, w, h, msgIdentity_f);
						return;
					}
					Intent intent = new Intent(activity,NewsDetailActivity.class);
					intent.putExtra(ShangquanActivity.FROM_SHANGQUAN, true);
					intent.putExtra("msgId", msgIdentity_f);
					intent.putExtra("serverCode", qyescode_f);
					intent.putExtra("fromClass", NewsDetailActivity.class.toString());
					intent.putExtra("article", article);
					activity.startActivity(intent);
				}
			});
			
			/**
			 * 图文详情的长按
			 */
			if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
				articleLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The part after the first "-" of the code, lower-cased, names the shared
						// page: "MSG-SQ-AB" gives "sq-ab".
						String code_short = codeOfArticle.substring(codeOfArticle.indexOf("-")+1).toLowerCase();						
						String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/article/" + qyescode_f + "/"
								+ code_short;
						String IMG_SEPARATE = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";
						// Six fields joined with the same separator as SEPARATE, in the order url,
						// title, cover, summary, width, height.
						String infoStr = url+IMG_SEPARATE//0
								+titleOfArticle+IMG_SEPARATE//1
								+coverOfArticle+IMG_SEPARATE//2
								+summaryOfArticle+IMG_SEPARATE//3
								+w+IMG_SEPARATE//4
								+h;//5
						NewsCmtUtil.popupShareWindow(infoStr, "tuwen", article, qyescode_f, activity, false, null, null, null, null, null);
						
						return true;
					}
				});
			}
	}
	
	/**
	 * Opens the article in a web view; the URL depends on the identity's prefix. Share is offered
	 * only from a detail screen whose isLock is not "1".
	 */
	private static void  sqTuWenShowActivity(Activity activity,String titleOfArticle,String codeOfArticle,String coverOfArticle,String article,String qyescode,String summaryOfArticle,int w,int h,String msgIdentity){
		Intent intent = new Intent(activity,TuwenWebViewActivity.class);
		intent.putExtra("title", titleOfArticle);
		intent.putExtra("code", codeOfArticle);
		intent.putExtra("coverUrl", coverOfArticle);
		intent.putExtra("article", article);
		intent.putExtra("qyescode", qyescode);
		intent.putExtra("summary", summaryOfArticle);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			intent.putExtra("fromActivity", NewsDetailActivity.class.toString());
			boolean show = true;
			if(((NewsDetailActivity)activity).isLock != null && "1".equals(((NewsDetailActivity)activity).isLock)){
				show = false;
			}
			intent.putExtra("show_share_popupwindow", show);
		}else{
			intent.putExtra("show_share_popupwindow", false);
		}
		// "MSG-SQ" identities go to /cas/ with the part after the last "-": "MSG-SQ-12-34" gives
		// "34". Other "MSG-" identities go whole to /thing/; anything else goes to /article/ with
		// its last part.
		if(msgIdentity.startsWith("MSG-SQ")){//说明是商圈消息
			String identity = msgIdentity.substring(msgIdentity.lastIndexOf("-")+1);
			String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/" + qyescode + "/"
					+ identity;
			intent.putExtra("url", url);
		}else if(msgIdentity.startsWith("MSG-")){
			intent.putExtra("tuwen_for_thing", true);
			String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/thing/" + qyescode + "/"
					+ msgIdentity;
			intent.putExtra("url", url);
		}else{
			String identity = msgIdentity.substring(msgIdentity.lastIndexOf("-")+1);
			String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/article/" + qyescode + "/"
					+ identity;
			intent.putExtra("url", url);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * 返回按钮的响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the guide and marks it seen, and nothing else happens on that press.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !QyesApp.isXianBei()) {
			if (getParent() == null) {
				// At top level a second back within 2000 ms sends the task to the background
				// instead of finishing; with a parent activity the key goes to the parent.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					moveTaskToBack(true);
				}
			} else {
				return getParent().onKeyDown(keyCode, event);
			}
		} else if (QyesApp.isXianBei()){
			Intent intent = new Intent(this, XBFirstActivity.class);
			  startActivity(intent);
			  finish();
			return super.onKeyDown(keyCode, event);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	
	/**
	 * Time of the last first back press, compared with the next press.
	 */
	private long mExitTime;

	public void addDouLaiKan(View v){
		add(v);
		
	}
	
	public void toShangTan(View v){
		Intent intent = new Intent(this, NewsActivity.class);
		startActivity(intent);
		
	}
	
	public void new_contacts(View v){//联系人界面
		Intent intent = new Intent(this, BusinessCardActivity.class); 
		startActivity(intent);
		
	}
	
	public void new_settings(View v){
		// Opens the current user's own card; a result for TO_EDIT_BIZCARD_REQUEST_CODE is not
		// handled in onActivityResult.
		Intent intent1 = new Intent(this, BizcardShowActivity.class);

		intent1.putExtra("fLoginId",  QyesApp.curAccount);
		intent1.putExtra("fQyescode", QyesApp.qyescode);
		intent1.putExtra("bizcard_type", "person_bizcard");
		startActivityForResult(intent1, TO_EDIT_BIZCARD_REQUEST_CODE);
		
	}
	
	public void toSelect(View v){
		// Opens the filter drawer from the end edge.
		CustomDrawerLayout drawerLayout = (CustomDrawerLayout) findViewById(R.id.weisha_drawerlayout);
		drawerLayout.openDrawer(Gravity.END);
	}
	
	public void to_add_float(View v){
		AddFragment dialogFragment = new AddFragment(this,"addFriends");
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, 1);
		dialogFragment.show(getSupportFragmentManager(), "new");
	}
	
	public void popMoreSubscription(View v){
		Intent intent = new Intent(this,SubscriptionGridActivity.class);
		// Without subscriptions it starts the fetch and opens nothing, so the grid only opens on a
		// later tap once the list is there.
		if(subscriptions == null){
			setSubscriptions();
		}else{
			intent.putExtra("subscription_list", (Serializable)subscriptions);
			startActivityForResult(intent, TO_SUBSCRIPTION_GRID_REQUEST_CODE);
		}
	}
	
	private TextView all_subscription;
	private TextView my_publish;
	public void backToAll(View v) {
		// Only the patient flavor shows the 350 px menu of "all" and "my publish"; each row
		// renames the header, clears spId and loads its feed.
		if(QyesApp.isPatient()){
			View llyPopView = getLayoutInflater().inflate(R.layout.dialog_doulaikan_menu,
					null);
			all_subscription = (TextView) llyPopView.findViewById(R.id.all_subscription);
			my_publish = (TextView) llyPopView.findViewById(R.id.my_publish);
			
			all_subscription.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPopupwinow != null) {
						mPopupwinow.dismiss();
						mPopupwinow = null;
					}
					app_doulaikan_name
							.setText(R.string.all_subscription);
                    spId = "";
					load("&type=all", 0, null, "all", "", getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
				}
			});
			my_publish.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPopupwinow != null) {
						mPopupwinow.dismiss();
						mPopupwinow = null;
					}
					app_doulaikan_name
							.setText(R.string.my_publish);
                    spId = "";
					load("&type=pub", 0, null, "pub", "", getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
				}
			});
			// The window is created only when none is kept; a row click dismisses it and drops the
			// reference, so the next call builds a new one.
			if (mPopupwinow == null) {
				mPopupwinow = new PopupWindow(llyPopView, 350, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				mPopupwinow.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {

					}
				});
			}
			mPopupwinow.setFocusable(true);
			mPopupwinow.setOutsideTouchable(true);
			mPopupwinow.update();
			mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
			mPopupwinow.showAsDropDown(app_doulaikan_name, -55, 0);
		}
		else{
			if(type != null && !"all".equals(type)){
			}
		}
	}
	
	public void toFindHome(View v){
		// Starts a new instance of this activity on top of the current one.
		Intent intent = new Intent(this, ShangquanActivity.class);
    	startActivity(intent);
	}
	
	public void left_myt_public_no(View v){
		mNavigationDrawerFragment.openDrawerMenu();
	}
	
	private void initLeftViewsFrame() {
	}
	
	private DlkFragment dialogFragment;
	public void float_onclick(View v){
		
		// A new DlkFragment is shown each time, under the tag "float".
		dialogFragment = new DlkFragment(this);
		dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, 1);
		dialogFragment.show(getSupportFragmentManager(), "float");
	}
	
	public void searchPublicMsg(View v){
		Intent intent = new Intent(this, MySubscriptionActivity.class);
		startActivity(intent);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	/**
	 * Both static toggles need onCreate to have run; they act on the search bar of the latest
	 * instance.
	 */
	public static void showSearchLayout(){
		searchLayout.setVisibility(View.VISIBLE);
	}
	
	public static void hideSearchLayout(){
		searchLayout.setVisibility(View.GONE);
	}

	public void tabOnClick(View v) {
		TabUtil.startActivity(v, this);
	}

	private LinearLayout type1_mst_layout;
	private ViewPager view_pager_type1;
	
	private void getSqureData(LinearLayout after,LinearLayout progressLayout){
		// GetSquareDataAsync hands back a JSON array string, or null, which adds nothing. Each
		// entry is built by inittypeView into after; a parse error stops at that entry.
		new GetSquareDataAsync(this,progressLayout,new GetStringInterface() {
			@Override
			public void getStringData(String stringData) {
				if(stringData != null){
					try {
						JSONArray jarray = new JSONArray(stringData);
						for(int i=0;i<jarray.length();i++){
							inittypeView(jarray.getJSONObject(i),after);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		).execute();
	}
	
	private View getDatas(int type) {
		switch (type) {		
		default:
			break;
		}
		return null;
	}
	/**
	 * The images of item n of a square group. "image" holds a JSON array encoded as a string, so
	 * it is parsed a second time; an item that fails to parse gives null and is skipped.
	 */
	private static JSONArray imagesOf(JSONArray items, int n) {
		try {
			return new JSONArray(items.getJSONObject(n).getString("image"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds one square block by its "type". Type 1 becomes an auto-scrolling carousel with one
	 * page per image and a dot per page; type 4 adds its images straight into after; other types
	 * add nothing.
	 */
	private void inittypeView(JSONObject object,LinearLayout after) {
				type1_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.type1_mst_layout, null); 
				view_pager_type1 = (ViewPager) type1_mst_layout.findViewById(R.id.view_pager_squre);			
				
				try {
					switch(object.getInt("type")){
					case 1:
						LinearLayout ll_dotGroup = (LinearLayout) type1_mst_layout.findViewById(R.id.dotgroup);
						TextView title_text = (TextView)type1_mst_layout.findViewById(R.id.title_text);
						if(title_text.getVisibility() == View.VISIBLE){
							title_text.setVisibility(View.GONE);
						}						
						List<View> datas = new ArrayList<View>();						
						if(object.has("groups")){
							JSONArray jsonArraygroups = object.getJSONArray("groups");
							for(int i=0;i<jsonArraygroups.length();i++){
								JSONArray jsonArrayitem = jsonArraygroups.getJSONObject(i).getJSONArray("items");
								for(int n=0;n <jsonArrayitem.length();n++){
									JSONArray jsonArrayimages = imagesOf(jsonArrayitem, n);
									if (jsonArrayimages == null) {
										continue;
									}
									for (int j = 0; j <jsonArrayimages.length(); j++) {
										 View imageViewItem= View.inflate(this, R.layout.shangquan_item_img, null);
										 AutoSizeImageVIew autoImageVIew = (AutoSizeImageVIew) imageViewItem.findViewById(R.id.shangquan_image_type4);
										 // Type 1 images get ratio 1.777f and type 4 images 0.8f,
										 // as passed to setRatio.
										 autoImageVIew.setRatio(1.777f);
										 String baseurl=  jsonArrayimages.getJSONObject(j).getString("cloudPath");
										 String imgUrl=ApplicationFileServiceInvoker.getImagePath(QyesApp.mainCompany, baseurl); 
										 // Images are cached in memory and on disk, decoded with
										 // power-of-two sampling and stored as RGB_565, which uses
										 // two bytes per pixel.
										 DisplayImageOptions options = new DisplayImageOptions.Builder()  
										    .cacheInMemory(true)  
										    .cacheOnDisc(true)  
										    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
										    .bitmapConfig(Bitmap.Config.RGB_565)   
										    .build();
										 ImageLoader.getInstance().displayImage(imgUrl, autoImageVIew, options);
										 datas.add(imageViewItem);
									}
								}
							}
						}
						
						SqureViewPageAdapter squreViewPageAdapter = new SqureViewPageAdapter(datas,this);
						view_pager_type1.setAdapter(squreViewPageAdapter);
						// The page listener and the auto-scroll task share curIndex for the
						// current page.
						view_pager_type1.setOnPageChangeListener(new MyPageChangeListener(ll_dotGroup,view_pager_type1));
						initPoints(datas.size(), ll_dotGroup);
						//添加定时器，自动轮换
						startAutoScroll(squreViewPageAdapter,view_pager_type1);
						// A type 1 block is added to after only once all its pages are built.
						after.addView(type1_mst_layout);
						break;
					case 2:
						
						break;
					case 3:
						
						break;
					case 4:
						if(object.has("groups")){
							JSONArray jsonArraygroups = object.getJSONArray("groups");
							for(int i=0;i<jsonArraygroups.length();i++){
								JSONArray jsonArrayitem = jsonArraygroups.getJSONObject(i).getJSONArray("items");
								for(int n=0;n <jsonArrayitem.length();n++){
									JSONArray jsonArrayimages = imagesOf(jsonArrayitem, n);
									if (jsonArrayimages == null) {
										continue;
									}
									for (int j = 0; j <jsonArrayimages.length(); j++) {
										 View imageViewItem= View.inflate(this, R.layout.shangquan_item_img, null);
										 AutoSizeImageVIew autoImageVIew = (AutoSizeImageVIew) imageViewItem.findViewById(R.id.shangquan_image_type4);
										 autoImageVIew.setRatio(0.8f);
										 String baseurl=  jsonArrayimages.getJSONObject(j).getString("cloudPath");
										 String imgUrl=ApplicationFileServiceInvoker.getImagePath(QyesApp.mainCompany, baseurl); 
										 DisplayImageOptions options = new DisplayImageOptions.Builder()  
										    .cacheInMemory(true)  
										    .cacheOnDisc(true)  
										    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
										    .bitmapConfig(Bitmap.Config.RGB_565)   
										    .build();
										 ImageLoader.getInstance().displayImage(imgUrl, autoImageVIew, options);
										 after.addView(imageViewItem);
									}
								}
							}
						}
						break;
					case 5:
						
						break;
					case 6:
						
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
		}
		
	/**
	 * Each carousel gets its own single-thread scheduler; with a fixed delay the first step comes
	 * after 2 s and each next one 10 s after the previous finished.
	 */
	private void startAutoScroll(SqureViewPageAdapter squreViewPageAdapter,ViewPager view_pager1) {
		// 创建一个单线程的ScheduledExecutorService
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

		// 创建一个ViewPagerTask任务，在其run方法中实现ViewPager的滚动
		ViewPagerTask viewPagerTask = new ViewPagerTask(squreViewPageAdapter,view_pager1);
		// 延时2秒后开始，之后每隔10秒执行一次
		scheduledExecutorService.scheduleWithFixedDelay(viewPagerTask,2,10, TimeUnit.SECONDS);
	}
	
	/**
	 * Index of the selected dot, one field shared by every carousel's listener and auto-scroll
	 * task.
	 */
	private int curIndex = 0;
	/**
	 * Adds one 30x30 px dot per page with 20 px to its right, then selects the dot at curIndex.
	 */
	private void initPoints(int count,LinearLayout pareLayout) {
		for (int i = 0; i < count; i++) {

			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
			params.setMargins(0, 0, 20, 0);
			iv.setLayoutParams(params);
			iv.setImageResource(R.drawable.emotion_dot);

			pareLayout.addView(iv);
		}
		((ImageView) pareLayout.getChildAt(curIndex))
				.setImageResource(R.drawable.emotion_dot_selected);
	}
	
	/**
	 * 页面切换时更新指示点，并在首尾两端循环切换
	 */
	class MyPageChangeListener implements OnPageChangeListener {
		/**
		 * True once the pager is settling, false again when a drag starts; the wrap in
		 * onPageScrollStateChanged runs only when the pager comes to rest without having settled.
		 */
		boolean isSettling = false;	
		private LinearLayout ll_dotGroup;
		private ViewPager view_pager;
		public MyPageChangeListener(LinearLayout ll_dotGroup, ViewPager view_pager) {
			super();
			this.ll_dotGroup = ll_dotGroup;
			this.view_pager = view_pager;
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * The new page's dot is selected and the previous one cleared, read from curIndex before
		 * it moves to position.
		 */
		public void onPageSelected(int position) {
			ImageView imageView1 = (ImageView) ll_dotGroup.getChildAt(position);
			ImageView imageView2 = (ImageView) ll_dotGroup.getChildAt(curIndex);
			if (imageView1 != null) {
				imageView1
						.setImageResource(R.drawable.emotion_dot_selected);
			}

			if (imageView2 != null) {
				imageView2.setImageResource(R.drawable.emotion_dot);
			}

			curIndex = position;
		}

		/**
		 * At rest after a drag that did not change page, the last page wraps to the first and the
		 * first to the last; page changes that settled are left alone.
		 */
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case 0:
				if (view_pager.getCurrentItem() == view_pager.getAdapter()
						.getCount() - 1 && !isSettling) {
					view_pager.setCurrentItem(0);
				} else if (view_pager.getCurrentItem() == 0 && !isSettling) {
					view_pager.setCurrentItem(view_pager.getAdapter()
							.getCount() - 1);
				}
				break;
			case 1:// 手势滑动中
				isSettling = false;
				break;
			case 2:// 界面切换中
				isSettling = true;
				break;
			}
		}

	}
	
	/**
	 * Runs on the scheduler thread and moves the pager on the UI thread.
	 */
	private class ViewPagerTask implements Runnable {
		private SqureViewPageAdapter squreViewPageAdapter;
		private ViewPager view_pager1;

		public ViewPagerTask(SqureViewPageAdapter squreViewPageAdapter,ViewPager view_pager1) {
			super();
			this.squreViewPageAdapter = squreViewPageAdapter;
			this.view_pager1 = view_pager1;
		}

		public void run() {
			runOnUiThread(new Runnable() {

				public void run() {
					// 获取总的页数
					int count = squreViewPageAdapter.getCount();
					// 设置要显示的页面
					view_pager1.setCurrentItem((curIndex+ 1) % count);
				}
			});

		}

	}
	

	/**
	 * Sets up the scroll view found as scrollView1 to pull both ways, with its loading labels, and
	 * points searchLayout at the view in the content layout.
	 */
	private void initView() {
		
		// 初始化View
		srcollview2 = (com.daltavex.sns.pull.PullToRefreshScrollView) findViewById(R.id.scrollView1);
		// 设置模式
		srcollview2.setMode(com.daltavex.sns.pull.PullToRefreshBase.Mode.BOTH);
		srcollview2.getLoadingLayoutProxy().setPullLabel("下拉加载");
		srcollview2.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
		srcollview2.getLoadingLayoutProxy().setReleaseLabel("松手加载成功");		
		recordsContainer = (LinearLayout) findViewById(R.id.med_records_container);
		searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
	}
	
	void initCustomView(LinearLayout linearLayout_parent) {
		// Only entries of type "3" add anything: a pager whose SqureZiDingYiAdapter gets the
		// entry's groups. A malformed entry is logged and skipped.
		if(QyesApp.squreArray.length()>0){
			for(int i = 0;i < QyesApp.squreArray.length();i++){
				try {
					JSONObject object = QyesApp.squreArray.getJSONObject(i);
					String type = object.getString("type");
					
					if(type != null && type.equals("banner")){
					}else if(type == null || !type.equals("2")){
						
					}
					
					if(type != null && type.equals("3")){
						viewPager1 = (LinearLayout)getLayoutInflater().inflate(R.layout.squre_zidingyi3, null);
					    linearLayout_parent.addView(viewPager1);
					    viewPager = (ViewPager) viewPager1.findViewById(R.id.viewpager);
					    JSONArray groupsAry = object.getJSONArray("groups");
					    viewPager.setAdapter(new SqureZiDingYiAdapter(this,groupsAry));
					}
					
					if(type != null && type.equals("4")){
						
					}
					if(type != null && type.equals("5")){
						
					}
					if(type != null && type.equals("6")){
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
