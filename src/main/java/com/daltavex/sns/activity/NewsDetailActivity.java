package com.daltavex.sns.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.CmtReceiver;
import com.daltavex.sns.receiver.CommentReceiver;
import com.android.zhumu.MeetServiceListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsDetailActivity extends DaltavexActivity implements
 View.OnClickListener, SensorEventListener, IWeiboHandler.Response,
MeetServiceListener,Serializable {

	private static final int CHAKAN_YUANTU = 1601;

	private static final int TO_SHOW_RECEIVER_REQUEST_CODE = 2200;

	public static final String TITLE_FOR_CHAT = "titleForChat";

	public static final String KEY_ROOT_ID = "news_detial_root_id";
	
	public Map<String, String> newsMap;

	public long mid;

	private boolean isTooShort = false;
	
	private float downY;
	
	public boolean favorite;

	public Button favoriteBtn;

	public String fid;

	public LinearLayout first_mst_layout;

	public static final int TO_EDIT_REQUEST_CODE = 1500;
	
	/**
	 * Request codes must stay distinct within this activity, because results are told apart only
	 * by this number; pick new values outside those already listed.
	 */
	public static final int FIELD_PICTURES_REQUEST_CODE = 600;		  // 现场图片
	public static final int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;		  // 现场图片
	public static final int CMT_PICTURES_REQUEST_BY_INTENT_CODE = 1000;		  // 图片
	public static final int CMT_VIDEO_REQUEST_BY_INTENT_CODE = 1050;		  // 视频
	public static final int FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1650;		  // 现场视频
	
	public static final int FIELD_ATTACH_REQUEST_CODE = 500;              // 现场附件
	public static final int FIELD_GALLERY_REQUEST_CODE = 700;
	
	public static final int CMT_ATTACH_REQUEST_CODE = 100;			     // 评论文件
	public static final int CMT_GALLERY_REQUEST_CODE = 400; 			 // 评论图库
	public static final int CMT_CAMERA_REQUEST_CODE = 800;              // 评论须拍照片

	public static final int TO_PRODUCT_LIST_REQUEST_CODE = 2500;
	
	public static final int TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE= 2502;

	// 选择工人的请求标示
	public static final int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;

	// 选择指定人的请求标示
	public static final int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2102;
	public static final int TO_SELECT_SPANNER_REQUEST_CODE = 2101;
	
	// 最新回复的主键
	public long lastCmtId=0;

	/**
	 * 搜索位置请求标示
	 */
	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 163;

	/**
	 * 每页评论数
	 */
	public static final int CMT_PAGE_COUNT = 10;

	public LinearLayout bottomLayout;
	
	/**
	 * Static, so the value is shared by every instance of this activity and outlives it; a later
	 * detail page sees what an earlier one set unless it is overwritten.
	 */
	public static String  coverOfArticle;

	public static final String TAG = "NewsDetailActivity";

	public LinearLayout detailLayout;

	public static String  price;

	/** 评论类型 */
	public static final String CMT_TYPE_TEXT = "text";
	public static final String CMT_TYPE_FILE = "file";

	/** 已经发送 */
	public static final String CMT_STATUS_SENT = "sent";

	/** 正在发送 */
	public static final String CMT_STATUS_SENDING = "un_send";

	/** 发送失败 */
	public static final String CMT_STATUS_FAILED = "failed";

	public boolean flag = false;

	public String picPath;

	/**
	 * 评论广播
	 */
	private CmtReceiver cmtReceiver;

	/**
	 * 评论广播是否被注册
	 */
	private boolean isCmtReceiverRegistered;

	private CommentReceiver receiver;

	/**
	 * 存放文章主键
	 */
	public String article;
	private float f_proximiny;

	private Dialog builder;

	/**
	 * 文章原创公司
	 */
	public String company;

	/**
	 * Static and mutable like coverOfArticle, so it persists across instances and is not reset
	 * when a new page opens.
	 */
	public static boolean show_flag=true;

	/**
	 * 父消息主键
	 */
	private String parentMsgIdentity="";
	
	private String cpName;
	
	@SuppressWarnings("unused")
	private String createUserName;

	private String createUserTelNumber;
	
    /**
     * Static and not final, so any code can change it, and the change is seen by all instances.
     */
    public static int ID_FOR_EMPLOYEE_COMPNOENT = 10000;
	
    public String serverCode;
    
    /**
	 * 文章若是原创,则存放原创人qyescode;
	 */
	public String creatorQyescode;
	
	public static boolean isShangquan=false;
	
	/**
	 * 存放父主题主键
	 */
	public String rootMsgIdetity;
	
	public static String cpSummary="";
	
	public void setParentMsgIdentity(String parentMsgIdentity) {
		this.parentMsgIdentity = parentMsgIdentity;
	}

	/**
	 * 最后一次评论的时间
	 */
	@SuppressWarnings("unused")
	private String createTimeOfLastCmtInView;

	private String lastCompanyCode;

	public void setLastCompanyCode(String lastCompanyCode) {
		this.lastCompanyCode = lastCompanyCode;
	}

	/**
	 * 是否锁定
	 */
	public String isLock = "0";

	public String mBizType;

	private String mCreateUser;

	private String mTopicdataid;

	private IWeiboShareAPI mWeiboShareAPI;

	private boolean isInstalledWeibo;

	private int Y;

	private int index = 0;

	/** 列表显示的摘要 */
	public String summary="";

	private ImageView imgBg;

	private EditText editText;

	public LinearLayout toolsLinearLayout;

	public LinearLayout taskLinearLayout;

	/**
	 * 应用关联表单时,需要信息
	 */
	public List<Map<String, String>> mappingfieldMap =  new ArrayList<Map<String, String>>();

	private Button operateBtn;

	public FrameLayout frameLayout;

	private RelativeLayout cp_info_rl;

	private String cp_layout_flag = "0";

	private boolean fromSnsReceiver=false;

	public PullToRefreshScrollView mPullRefreshScrollView;

	public TextView locationTextView;

	private List<TextView> locationTextViewListOfWorkflow;

	private Map<String, String> assignedEmps = new HashMap<String, String>();

	private String assignedEmpsStr = "";
	
	/**
	 * 是否注册广播
	 */
	private boolean isRegisted=false;
	
	private String fromClass;

	private String titleForChat;

	public RelativeLayout titleLayout;

	public ProgressBar progressBar;

	/** 评论存在列表中的都加入该list */
	public List<String> cmtList = new ArrayList<String>();

	public ScrollView mScrollView;

	/** 文章栏目id */
	public String column;

	private String external;

	private String url;

	public String spId;

	private int supportApiLevel;

	private View cancelRecordOfLayout,tooShortRecordOfLayout;//取消录制按钮,录制时间太短按钮

	protected int currentFontStyle = 0;

	protected int currentBackImageId = 0;

	/**
	 * Resolved once when the activity object is built, from the external storage root at that
	 * moment.
	 */
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";
	
	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;

	private AudioManager audioManager = null;

	private ImageView volumeImageView; // 音量变换图标

	private RelativeLayout recordLayout; // 录制音频界面容器

	private TextView recordingTipTextView, release_to_cancel_recordingTextView; // 录制中、放手取消提示

	private TextView secondsOfRecordsOfTextView; // 录制是时间

	private String msgId; // 消息标示

	private String pcode; // 产品代码

    public String postStatus="0";   //主题状态
	
	public LinearLayout linearLayout;
	
    private Button btnSkip, btnNext, btnTaste;
    
    public boolean isLocateTaskForm = false;

    /** 自定义表单所记载的位置信息 */
	public String taskFormLocation;
	
	private boolean locating=false;

	private int locate_status = 0;
	
	private LinearLayout cp_layout;

	private Boolean cp_info_flag = false;
	
	private Bitmap bgBitmap;
	
	private LinearLayout ll_newsdetail;

	private LinearLayout openTools;

	private LinearLayout send_bottom_layout;

	private LinearLayout sendBtn;

	private View recoding_animation_layout;
	
	public LinearLayout frame_layout;

	public View valueview;

	private View optionwindow;
	
	private static final int POLL_INTERVAL = 300;
	
	/** 录制音频 */
	private MediaRecorder mRecorder;

	private SoundMeter mSensor;

	private Button talkBtn;

	private View progressBarForRecordLayout;

	private boolean startedRecord = true;

	/**
	 * Both handlers are created with the activity and bind to the looper of that thread, so posted
	 * runnables run on the UI thread.
	 */
	private Handler handler4Record = new Handler();

	private Handler handler4StartRecord = new Handler();

	/** 录音时定时读取音量并刷新显示 */
	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			if (NewsDetailActivity.this.mSensor != null) {
				double amp = NewsDetailActivity.this.mSensor.getAmplitude();
				NewsDetailActivity.this.updateDisplay(amp);
				// The delay is the literal 300L, not POLL_INTERVAL, so changing that constant
				// alone does not change the polling rate.
				NewsDetailActivity.this.handler4Record.postDelayed(NewsDetailActivity.this.mPollTask, 300L);
			}
		}
	};

	private int picCount;

	private int picIndex;

	public List<String> picList = new ArrayList<String>();

	public List<ImageView> distroyImgs = new ArrayList<ImageView>();

	private String cover = "";

	/**
	 * Fixed at 25 slots; code that fills it must stay within indices 0 to 24.
	 */
	private int[] imageIds = new int[25];

	public EditText remarkEditText;
	
	private LinearLayout alarmsLayout;

	public String dateStr = "";
	
	// 控制发送按钮能否点击
	private boolean sendable=true;
	
	private String scene;

	public String scope = "friend";

	public String allowShare = "";
	
	public String sessionId="";
	
	public String curMeetingId="";

	public LinearLayout emotionLayout = null;

	public ImageView[] dots = null;

	public int currentIndex = 0;

	public ViewPager emotionViewPager = null;

	public EmotionViewPagerAdapter viewPagerAdapter = null;
	
	private ImageView qpEmotionTab = null;

	private ImageView yellowEmotionTab = null;

	private ImageView blueEmotionTab = null;

	private ImageView mtEmotionTab = null;

	public List<ImageView> recyclableImageList = new ArrayList<ImageView>();

	private View view = null;

	private PopupWindow selectPopupWindow = null;

	private PopupWindow popupWindow = null;

	private int count = 0;

	/** 收到消息 0 时,若界面未关闭则弹出提示窗口 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (!NewsDetailActivity.this.isFinishing()) {
						NewsDetailActivity.this.promptWindow();
					}
					break;
				default:
					break;
			}
		}
	};
   
	public String title4Doulaikan="";
	
	public String summary4Doulaikan="";

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	protected int getFontStyle() {
		
		// Shares the "shangtan_cn" preference file with getBackImageId. When no style has been
		// saved, normal_font_style is used.
		return this.getSharedPreferences(//
				"shangtan_cn", Context.MODE_PRIVATE).getInt("fontStyle", R.style.normal_font_style);
	}
	
	protected int getBackImageId() {
		String temp = this.getSharedPreferences(//
				"shangtan_cn", Context.MODE_PRIVATE).getString("currentBackImage", "0");
		
		// The image id is stored as a string, so a missing key gives 0. A stored value that is not
		// a whole number makes parseInt throw NumberFormatException.
		return Integer.parseInt(temp);
	}
	
		
}
