/*
 * Shows one message thread, meaning a root message and its comments, and lets the user reply to
 * it. onCreate resolves the news row through NewsService, or builds a minimal map for threads
 * opened from the circle. It then renders the locally stored root message with buildMsg, pages
 * local comments in through pageBuildingCmt, and starts NewsDetailAsyncTask to load from the
 * server. Outgoing text, emotion, location, file, picture, video, voice and meeting comments are
 * saved through CmtService before NewsCmtUtil.buildCmt draws them. Each is then queued with
 * CmtTaskHelper or marked failed with a resend popup. The fields rootMsgIdetity, newsMap,
 * sessionId and createTimeOfLastCmtInView are shared by all these paths, and the two receivers
 * registered in onCreate are released in onDestroy.
 */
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;
import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.Utils;
import com.android.zhumu.ZhuMuSDK;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import java.io.File;
import org.json.JSONException;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.amap.api.location.AMapLocation;
import java.util.Collections;
import org.json.JSONObject;
import android.text.Selection;
import android.text.Spannable;
import android.view.inputmethod.InputMethodManager;
import com.daltavex.sns.gallery.PhotoActivity;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.upload.HttpMultipartPost4batch;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.Uploader;
import java.util.Calendar;
import java.util.Locale;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ImageButton;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.AttachUUIDUtil;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.alibaba.fastjson.JSON;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.tsz.afinal.FinalBitmap;
import org.json.JSONArray;
import com.daltavex.sns.async.CommentAsyncTask;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.LinkedHashMap;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import com.daltavex.sns.util.I18NUtil;
import java.io.IOException;
import android.app.Activity;
import android.hardware.SensorEvent;
import android.view.MotionEvent;
import com.daltavex.sns.async.MeetingAsyncTask;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;
import android.content.res.Resources;
import com.daltavex.sns.async.GetUserZhumuInfoAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.util.HttpUtil;
import com.android.zhumu.MeetOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sina.weibo.sdk.api.share.BaseResponse;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Activity for a message thread that also serves as its own image click handler (picOnClick),
 * proximity listener (audio routing), Weibo share result handler and meeting event listener. Most
 * request codes below are matched in onActivityResult as literal numbers, so a changed constant
 * must be changed there as well.
 */
public class NewsDetailActivity extends DaltavexActivity implements
 View.OnClickListener, SensorEventListener, IWeiboHandler.Response,
MeetServiceListener,Serializable {

	/**
	 * Request code for the PhotoActivity preview that follows a comment photo. The preview's
	 * result may mark the picture to be kept as the original before it is compressed and attached.
	 */
	private static final int CHAKAN_YUANTU = 1601;

	/**
	 * Request code for ShowReceiversActivity, launched both by typing "@" and by addreceiver. Its
	 * result may carry a name to insert, a new lock state, or a modify or publish request.
	 */
	private static final int TO_SHOW_RECEIVER_REQUEST_CODE = 2200;

	public static final String TITLE_FOR_CHAT = "titleForChat";

	/**
	 * Preferences key for the open thread's root id; onCreate writes the same literal string under
	 * shangtan_cn.
	 */
	public static final String KEY_ROOT_ID = "news_detial_root_id";

	/**
	 * News row of this thread. Its serverCode is passed to every async task, upload and image path
	 * lookup, so it must be set before any of them run.
	 */
	public Map<String, String> newsMap;

	/**
	 * Numeric id parsed from the message's messageId in buildMsg; a non-numeric value throws
	 * NumberFormatException, which onCreate catches and shows as a toast.
	 */
	public long mid;

	/**
	 * Set when a recording ends too short; while true the long press will not start a new
	 * recording, and the next ACTION_DOWN clears it.
	 */
	private boolean isTooShort = false;

	private float downY;

	/**
	 * Favorite flag of the root message, set by buildMsg; chooses the label in the operations
	 * popup and is passed to ShowReceiversActivity.
	 */
	public boolean favorite;

	/**
	 * Its tag holds 0 or 1, written only by setFavoriteBtn; both click paths read that tag as an
	 * Integer, so setFavoriteBtn has to have run before the first click.
	 */
	public Button favoriteBtn;

	public String fid;

	/**
	 * View of the root message, tagged 0 and always the first child of linearLayout. buildMsg
	 * swaps it for a circle layout on MSG-SQ roots, and its height is the scroll offset used to
	 * jump past it to the comments.
	 */
	public LinearLayout first_mst_layout;

	public static final int TO_EDIT_REQUEST_CODE = 1500;

	/**
	 * Form picture field: the result's "pathes" are filtered to files of at most 6 MiB and
	 * uploaded together by HttpMultipartPost4batch.
	 */
	public static final int FIELD_PICTURES_REQUEST_CODE = 600;

	/**
	 * Camera shot for a form field; the result refreshes the gallery and uploads picPath as a
	 * picture (flag 1).
	 */
	public static final int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;

	/**
	 * Camera shot for a comment; the result opens the PhotoActivity preview for picPath instead of
	 * sending it directly.
	 */
	public static final int CMT_PICTURES_REQUEST_BY_INTENT_CODE = 1000;

	/**
	 * Recorded video for a comment; its path is read back from getPublicData("videoPath") rather
	 * than from the result intent.
	 */
	public static final int CMT_VIDEO_REQUEST_BY_INTENT_CODE = 1050;

	public static final int FIELD_VIDEO_REQUEST_BY_INTENT_CODE = 1650;

	/**
	 * File chosen for a form field; uploaded with Uploader flag 2.
	 */
	public static final int FIELD_ATTACH_REQUEST_CODE = 500;

	/**
	 * Gallery pictures for a form field; each one is compressed to a new file and uploaded as a
	 * picture.
	 */
	public static final int FIELD_GALLERY_REQUEST_CODE = 700;

	/**
	 * File chosen for a comment; the result's "filePath" becomes a file comment.
	 */
	public static final int CMT_ATTACH_REQUEST_CODE = 100;

	/**
	 * Gallery pictures for a comment; each one is compressed to a new file before it becomes a
	 * file comment.
	 */
	public static final int CMT_GALLERY_REQUEST_CODE = 400;

	/**
	 * CameraActivity launched in "only" mode by takePicture; the result's "path" becomes a file
	 * comment.
	 */
	public static final int CMT_CAMERA_REQUEST_CODE = 800;

	/**
	 * Product chosen for a form field; the result sets the name and link on the value view beside
	 * valueview.
	 */
	public static final int TO_PRODUCT_LIST_REQUEST_CODE = 2500;

	/**
	 * Return from the news list; the result reloads the thread through NewsDetailAsyncTask with
	 * position -1.
	 */
	public static final int TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE= 2502;

	// 选择工人的请求标示
	public static final int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;

	// 选择指定人的请求标示
	public static final int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2102;

	/**
	 * Result sets the spanner value of the FormSpinner whose id comes back as componentId; "@@@"
	 * or no selection clears it to an empty string.
	 */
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

	/**
	 * Bottom input bar container.
	 */
	public LinearLayout bottomLayout;

	/**
	 * Static cover URL used only in the infoStr that shareDoulaikan builds; shareCommonFun uses
	 * its own local of the same name.
	 */
	public static String  coverOfArticle;

	public static final String TAG = "NewsDetailActivity";

	public LinearLayout detailLayout;

	/**
	 * Static product price. buildMsg writes it only for a non-empty price field, and the shopping
	 * button is shown only while it is non-empty.
	 */
	public static String  price;

	/** 评论类型 */
	public static final String CMT_TYPE_TEXT = "text";

	/**
	 * cmtType value of comments that carry a local file (picture, video, voice or document), as
	 * written by addAttachmentItem.
	 */
	public static final String CMT_TYPE_FILE = "file";

	/** 已经发送 */
	public static final String CMT_STATUS_SENT = "sent";

	/** 正在发送 */
	public static final String CMT_STATUS_SENDING = "un_send";

	/** 发送失败 */
	public static final String CMT_STATUS_FAILED = "failed";

	/**
	 * Set once initOperateOptionsWindow has built the operations popup, so it is built at most
	 * once.
	 */
	public boolean flag = false;

	/**
	 * Path of the photo being taken. camera() passes it to the picker, onActivityResult reads it
	 * for codes 1000, 1601 and 1600, and onSaveInstanceState keeps it across recreation.
	 */
	public String picPath;

	/**
	 * 评论广播
	 */
	private CmtReceiver cmtReceiver;

	/**
	 * 评论广播是否被注册
	 */
	private boolean isCmtReceiverRegistered;

	/**
	 * Receiver for "com.daltavex.sns.comment.receiver"; isRegisted tracks whether onDestroy still
	 * has to unregister it.
	 */
	private CommentReceiver receiver;

	/**
	 * 存放文章主键
	 */
	public String article;

	/**
	 * Last distance reported by the proximity sensor.
	 */
	private float f_proximiny;

	private Dialog builder;

	/**
	 * 文章原创公司
	 */
	public String company;

	/**
	 * Static switch that must be true for buildMsg to show the product card, and for the back key
	 * to return to that card.
	 */
	public static boolean show_flag=true;

	/**
	 * 父消息主键
	 */
	private String parentMsgIdentity="";

	private String cpName;

	/**
	 * Creator's display name, from the news row or the intent's createUserName extra; buildMsg
	 * shows it as the root message title, falling back to summary when null.
	 */
	@SuppressWarnings("unused")
	private String createUserName;

	/**
	 * Phone number for dialPhone, taken from the cached business card or fetched from the server.
	 */
	private String createUserTelNumber;

    public static int ID_FOR_EMPLOYEE_COMPNOENT = 10000;

    /**
     * Server code from the news row; used for share JSON, store links, meetings and task
     * submission.
     */
    public String serverCode;

    /**
	 * 文章若是原创,则存放原创人qyescode;
	 */
	public String creatorQyescode;

	/**
	 * Static flag, true when the screen was opened with come_from_shangquan. It selects the
	 * synthetic news map, the product card and the shopping button, and it is forwarded to later
	 * screens.
	 */
	public static boolean isShangquan=false;

	/**
	 * 存放父主题主键
	 */
	public String rootMsgIdetity;

	/**
	 * Static summary read from the intent's cpSummary in buildMsg; the back key only returns to
	 * the product card when it starts with "CP".
	 */
	public static String cpSummary="";

	/**
	 * Parent message id passed to CommentAsyncTask and MeetingAsyncTask; it stays "" unless this
	 * setter is called.
	 */
	public void setParentMsgIdentity(String parentMsgIdentity) {
		this.parentMsgIdentity = parentMsgIdentity;
	}

	/**
	 * 最后一次评论的时间
	 */
	public String createTimeOfLastCmtInView;

	private String lastCompanyCode;

	public void setLastCompanyCode(String lastCompanyCode) {
		this.lastCompanyCode = lastCompanyCode;
	}

	/**
	 * 是否锁定
	 */
	public String isLock = "0";

	/**
	 * Biz type of the root message, set by buildMsg; together with mCreateUser it decides which
	 * entries the operations popup shows.
	 */
	public String mBizType;

	/**
	 * Login of the root message's creator. It is compared with QyesApp.curAccount to choose
	 * creator-only actions and start versus join meeting, and it is the contact that dialPhone
	 * looks up.
	 */
	private String mCreateUser;

	/**
	 * Topic data id from buildCurrent, passed to ProcessHistoryActivity by the history entry.
	 */
	private String mTopicdataid;

	/**
	 * Weibo share API created in onCreate; also handles responses delivered on recreation and
	 * through onNewIntent.
	 */
	private IWeiboShareAPI mWeiboShareAPI;

	/**
	 * Whether the Weibo app was installed when onCreate ran; shareWithWeibo only sends when true.
	 */
	private boolean isInstalledWeibo;

	private int Y;

	private int index = 0;

	/** 列表显示的摘要 */
	public String summary="";

	/**
	 * Background image of the guide overlay; swapped on the first "next" tap.
	 */
	private ImageView imgBg;

	/**
	 * Same view as remarkEditText, looked up a second time.
	 */
	private EditText editText;

	/**
	 * Tools panel (picture, video, locate, attachment, dial). Opening the input, the emotion panel
	 * or a tool hides it, and the back key closes it before leaving the screen.
	 */
	public LinearLayout toolsLinearLayout;

	/**
	 * Holds the form components and action buttons built by buildCurrent; results 2100, 2101 and
	 * 2102 look up their target views inside it.
	 */
	public LinearLayout taskLinearLayout;

	/**
	 * 应用关联表单时,需要信息
	 */
	public List<Map<String, String>> mappingfieldMap =  new ArrayList<Map<String, String>>();

	/**
	 * Operations button; invisible for MSG-CT roots and made visible by buildMsg for all others.
	 */
	private Button operateBtn;

	public FrameLayout frameLayout;

	private RelativeLayout cp_info_rl;

	/**
	 * "0" until the user taps the product card; once "1", later buildMsg runs no longer hide the
	 * root message behind the card.
	 */
	private String cp_layout_flag = "0";

	/**
	 * When set, back() opens MainActivity instead of marking the news read and returning a result.
	 */
	private boolean fromSnsReceiver=false;

	public PullToRefreshScrollView mPullRefreshScrollView;

	/**
	 * Location line of the root message; buildMsg fills it or hides it together with its parent.
	 */
	public TextView locationTextView;

	/**
	 * Location fields created by WidgetUtil.createComponent for the current form; onLocationOK
	 * writes the address into each one.
	 */
	private List<TextView> locationTextViewListOfWorkflow;

	/**
	 * Assignees chosen in SelectEmployeeActivity (login to name). Sent back as assignMap each time
	 * the picker opens, so the earlier choice is preselected.
	 */
	private Map<String, String> assignedEmps = new HashMap<String, String>();

	/**
	 * Comma-joined assignee logins derived from assignedEmps, passed to DoTaskAsyncTask when a
	 * task button is pressed.
	 */
	private String assignedEmpsStr = "";

	/**
	 * 是否注册广播
	 */
	private boolean isRegisted=false;

	/**
	 * Name of the calling class from the intent; when it equals this class's name, buildMsg may
	 * open an original link and close the screen.
	 */
	private String fromClass;

	private String titleForChat;

	public RelativeLayout titleLayout;

	public ProgressBar progressBar;

	/** 评论存在列表中的都加入该list */
	public List<String> cmtList = new ArrayList<String>();

	/**
	 * Scroll view inside the pull-to-refresh wrapper; linearLayout is its only child.
	 */
	public ScrollView mScrollView;

	/** 文章栏目id */
	public String column;

	/**
	 * external value of the news row; "4" (like a TUWEN summary) gives the creator modify and
	 * publish in the operations popup.
	 */
	private String external;

	/**
	 * Link for the shopping button; filled from a "按钮链接" field, the tmpShopUrl extra or a built
	 * store link.
	 */
	private String url;

	public String spId;

	private int supportApiLevel;

	/**
	 * Two of the four recording panels; switchRecordView keeps at most one of the four visible.
	 */
	private View cancelRecordOfLayout,tooShortRecordOfLayout;

	protected int currentFontStyle = 0;

	protected int currentBackImageId = 0;

	/**
	 * Folder of the background images; background id N is read from bg(N+1).png here.
	 */
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";

	/**
	 * Sensor manager from onCreate; onResume registers the proximity listener and onPause removes
	 * it.
	 */
	private SensorManager _sensorManager = null;

	private Sensor mProximiny = null;

	private AudioManager audioManager = null;

	private ImageView volumeImageView;

	/**
	 * Overlay that shows the recording state panels over the thread.
	 */
	private RelativeLayout recordLayout;

	private TextView recordingTipTextView, release_to_cancel_recordingTextView;

	private TextView secondsOfRecordsOfTextView;

	/**
	 * Row id of the root message in the message table, set by buildMsg; back() marks the news read
	 * by it and modify() looks the news up by it.
	 */
	private String msgId;

	/**
	 * Product code from a "产品编码" field, used to build the fallback store link.
	 */
	private String pcode;

    /**
     * Operation status of the root message, read from the local copy in onCreate and passed on to
     * ShowReceiversActivity.
     */
    public String postStatus="0";

	public LinearLayout linearLayout;

    private Button btnSkip, btnNext, btnTaste;

    /**
     * True while a task form built by buildCurrent waits for a location; onLocationOK then fills
     * the form, and setTaskFormLocation clears it.
     */
    public boolean isLocateTaskForm = false;

    /** 自定义表单所记载的位置信息 */
	public String taskFormLocation;

	/**
	 * Stops a second Geocoder lookup from starting while one runs in locate().
	 */
	private boolean locating=false;

	/**
	 * 0 before any fix, 1 while locating, 2 after success, 3 after failure or timeout; a task
	 * button shows "locating" only for 1.
	 */
	private int locate_status = 0;

	private LinearLayout cp_layout;

	private Boolean cp_info_flag = false;

	/**
	 * Decoded background bitmap; recycled in onDestroy.
	 */
	private Bitmap bgBitmap;

	private LinearLayout ll_newsdetail;

	private LinearLayout openTools;

	private LinearLayout send_bottom_layout;

	private LinearLayout sendBtn;

	private View recoding_animation_layout;

	public LinearLayout frame_layout;

	public View valueview;

	private View optionwindow;

	/**
	 * Volume poll period in milliseconds; mPollTask and startRecord use the literal 300.
	 */
	private static final int POLL_INTERVAL = 300;

	/** 录制音频 */
	private MediaRecorder mRecorder;

	/**
	 * Sound meter that records voice comments and reports amplitude, duration and the output path.
	 */
	private SoundMeter mSensor;

	private Button talkBtn;

	private View progressBarForRecordLayout;

	/**
	 * Debounce for the long press: cleared when a recording starts and restored 1000 ms later by
	 * handler4StartRecord.
	 */
	private boolean startedRecord = true;

	private Handler handler4Record = new Handler();

	private Handler handler4StartRecord = new Handler();

	/** 录音时定时读取音量并刷新显示 */
	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 300 ms as long as mSensor exists; only stopRecord's
			// removeCallbacks ends the loop.
			if (NewsDetailActivity.this.mSensor != null) {
				double amp = NewsDetailActivity.this.mSensor.getAmplitude();
				// Maps the amplitude to one of seven volume images.
				NewsDetailActivity.this.updateDisplay(amp);
				NewsDetailActivity.this.handler4Record.postDelayed(NewsDetailActivity.this.mPollTask, 300L);
			}
		}
	};

	private int picCount;

	private int picIndex;

	public List<String> picList = new ArrayList<String>();

	/**
	 * Image views whose bitmaps onDestroy recycles.
	 */
	public List<ImageView> distroyImgs = new ArrayList<ImageView>();

	/**
	 * Cover code returned by ShangquanRepliesActivity.createShangquan for MSG-SQ roots, sent in
	 * shareDoulaikan's JSON.
	 */
	private String cover = "";

	/**
	 * Drawable ids of the 25 faces f01 to f25, filled by createGridView.
	 */
	private int[] imageIds = new int[25];

	/**
	 * Comment input. Its tag holds a pending location ("address:lng,lat" or a geocoded address)
	 * that send, sendEmotion and addAttachmentItem store with the comment.
	 */
	public EditText remarkEditText;

	/**
	 * Holds one row per reminder; buildMsg rebuilds it from the alarm JSON.
	 */
	private LinearLayout alarmsLayout;

	public String dateStr = "";

	// 控制发送按钮能否点击
	private boolean sendable=true;

	/**
	 * scene extra of the intent, passed to every NewsDetailAsyncTask.
	 */
	private String scene;

	public String scope = "friend";

	public String allowShare = "";

	/**
	 * Private session of the thread; "" for the main thread. It filters the local comment queries,
	 * is stored with each new comment, and makes createItemOfReplies skip the session now shown.
	 */
	public String sessionId="";

	/**
	 * Meeting id of the root message, set by buildMsg when one exists.
	 */
	public String curMeetingId="";

	/**
	 * Emotion panel; it is hidden by tapping the input, by opening the tools, or by the back key.
	 */
	public LinearLayout emotionLayout = null;

	public ImageView[] dots = null;

	/**
	 * Current page of the emotion pager; reset to 0 whenever another face set tab is chosen.
	 */
	public int currentIndex = 0;

	public ViewPager emotionViewPager = null;

	/**
	 * Adapter of the emotion pager, set through NewsCmtUtil.setSelectedEmotion.
	 */
	public EmotionViewPagerAdapter viewPagerAdapter = null;

	private ImageView qpEmotionTab = null;

	private ImageView yellowEmotionTab = null;

	private ImageView blueEmotionTab = null;

	private ImageView mtEmotionTab = null;

	/**
	 * Thumbnails added to form fields by addResult.
	 */
	public List<ImageView> recyclableImageList = new ArrayList<ImageView>();

	private View view = null;

	/**
	 * Operations popup built by initPopuWindow; each entry dismisses it before acting.
	 */
	private PopupWindow selectPopupWindow = null;

	/**
	 * Guide overlay; null means no guide is showing, which onResume needs before it schedules one.
	 */
	private PopupWindow popupWindow = null;

	/**
	 * Taps on the guide's "next" button; only the first one changes the overlay.
	 */
	private int count = 0;

	/** 收到消息 0 时,若界面未关闭则弹出提示窗口 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// The message is posted with an 800 ms delay, so the screen may already be
					// closing when it arrives.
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

	/**
	 * Theme of the chosen font size, with the normal style as default; onCreate applies it before
	 * super.onCreate so the views are built with it.
	 */
	protected int getFontStyle() {
		
		return this.getSharedPreferences(//
				"shangtan_cn", Context.MODE_PRIVATE).getInt("fontStyle", R.style.normal_font_style);
	}

	/**
	 * The chosen background is stored as a string, with "0" meaning none; a non-numeric value
	 * makes parseInt throw.
	 */
	protected int getBackImageId() {
		String temp = this.getSharedPreferences(//
				"shangtan_cn", Context.MODE_PRIVATE).getString("currentBackImage", "0");
		
		return Integer.parseInt(temp);
	}

	/**
	 * Builds the whole screen, loads the thread and wires every listener; skipped entirely when
	 * the user has logged out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentFontStyle = getFontStyle();
		// setTheme has to come before super.onCreate and setContentView, or the views are created
		// with the default theme.
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);
		mappingfieldMap.clear();
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", 0);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		// A logged-out user is sent straight back; nothing else in onCreate runs.
		if (logout == true) {
			finish();
		} else {
			Utils.initUserConfig(this);
			setContentView(R.layout.news_detail);
			scene = getIntent().getStringExtra("scene");
			QYESApplication.getInstance().regToWX(this);
			sendBtn = (LinearLayout)findViewById(R.id.news_detail_send_btn);
            openTools = (LinearLayout) findViewById(R.id.ll_opentools);
            ll_newsdetail = (LinearLayout) findViewById(R.id.ll_newsdetail);
			
			this.operateBtn = (Button)findViewById(R.id.operate);
			// The shareDoulaikan entry is only kept when QyesApp.isDoulaikan() is true.
			if(!QyesApp.isDoulaikan()){
				findViewById(R.id.shareDoulaikan).setVisibility(View.GONE);
			}

			// Long.MAX_VALUE as a string is the paging cursor's "nothing paged yet" value;
			// pageBuildingCmt compares against this exact string.
			createTimeOfLastCmtInView = String.valueOf(Long.MAX_VALUE);
			this.fromClass = getIntent().getStringExtra("fromClass");
			String paraNewsId = getIntent().getStringExtra("newsid");
			Log.e(">>>>ffff", "paraNewsId=" + paraNewsId);
			Map<String, String> news = null;
			NewsService newsService = new NewsService(this);
			// Threads from the circle skip the local news lookup; a minimal news map is built for
			// them further down.
			if(getIntent().getBooleanExtra("come_from_shangquan",false)){
				isShangquan =  true;
			}else{
				// The flag is static: a thread not opened from the circle clears it.
				isShangquan = false;
				if (paraNewsId != null) {// 根据newsId取消息概述信息
				    news = newsService.getNewsById(paraNewsId);
				} else {
				    // Without a newsid extra the intent's serialized "m" map is saved or matched
				    // by rootid, and its row id is used.
				    paraNewsId = getParaNewsId(getIntent());
				    news = newsService.getNewsById(paraNewsId);
				}
			}
			
			currentBackImageId = this.getBackImageId();
			// Background id N loads bg(N+1).png from fileDir, e.g. id 2 reads bg3.png; id 0 keeps
			// the theme background.
			if (currentBackImageId != 0) {
				String filePath = fileDir + "/bg"
						+ (currentBackImageId + 1) + ".png";

				File imageFile = new File(filePath);
				imageFile.exists();
				bgBitmap = BitmapFactory.decodeFile(filePath);

				BitmapDrawable bd = new BitmapDrawable(bgBitmap);
				View root = ((ViewGroup) this.findViewById(android.R.id.content))
						.getChildAt(0);
				root.setBackgroundDrawable(bd);
			} 
			
			
			// 点击输入框输入内容时 默认或切换布局中表情键盘 功能栏隐藏
			remarkEditText = (EditText) findViewById(R.id.remark);
			// Tapping the input closes the emotion and tools panels so the keyboard has the room.
			remarkEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (emotionLayout.getVisibility() == View.VISIBLE) {
						emotionLayout.setVisibility(View.GONE);
					}
					if (toolsLinearLayout.getVisibility() == View.VISIBLE) {
						toolsLinearLayout.setVisibility(View.GONE);
					}
				}
			});
			
			remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						toolsLinearLayout = (LinearLayout) findViewById(R.id.tools);
						if (toolsLinearLayout.getVisibility() == View.VISIBLE) {
							toolsLinearLayout.setVisibility(View.GONE);
						}
					}
				}
			});

			// No news row: circle threads get a map with external "10", the "detail" string as
			// summary and the msgId extra as rootid; everything else is reported and closed.
			if (news == null) {
				if(getIntent().getBooleanExtra("come_from_shangquan",false)){
					news = new HashMap<String,String>();
					news.put("serverCode", getIntent().getStringExtra("serverCode"));
					news.put("external", "10");
					news.put("smry", getResources().getString(R.string.detail));
					news.put("rootid", getIntent().getStringExtra("msgId"));
					sessionId = getIntent().getStringExtra("sessionId");
					if(sessionId == null){
						sessionId = "";
					}
				} else {
		            Toast.makeText(this, "数据异常，请刷新列表后重试",
		                    Toast.LENGTH_SHORT).show();
		            finish();
		            // Returning here matters: the code below reads news without a null check.
		            return;
				}
			}
			
			// Opened from an unread reminder: the message's handle state is updated through
			// NewsActivity before the thread is shown.
			if(getIntent().getStringExtra("alarm_tag") != null && getIntent().getStringExtra("alarm_tag").equals("alarm_tag_unread")){
		    	if(news != null){
		    		NewsActivity.updateMsgHandleStateAsyncTask(news.get("rootid"), NewsActivity.linearLayout.findViewWithTag(news.get("id")),"msgunhandle",QyesApp.qyescode,this);
		    	}
			}
			
			this.external = news.get("external");
			this.summary = news.get("smry");
			this.createUserName = news.get("createUserName");
			// The news row may lack the creator's name; the intent's extra is used then.
			if(createUserName == null){
				createUserName = getIntent().getStringExtra("createUserName");
			}
			this.serverCode = news.get("serverCode");
			TextView tv = (TextView) findViewById(R.id.title);
			tv.setText(summary);
			bottomLayout = (LinearLayout) findViewById(R.id.bottom);
			frame_layout = (LinearLayout) findViewById(R.id.frame_layout);
			// Vertical container inside the scroll view. Its children are the root message, the
			// product card, the task form and then the comments, and createItemOfReplies inserts
			// its rows at index 1.
			linearLayout = new LinearLayout(this);
			linearLayout.setId(R.id.linear);
			FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(fparams);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg,null);
			
			// Not a "cmt@" tag, so the tag scans in updateCmtTag and findTheCmtView pass over the
			// root message.
			first_mst_layout.setTag(0);
			LinearLayout.LayoutParams first_params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			first_params.gravity = Gravity.CENTER_HORIZONTAL;
			first_mst_layout.setLayoutParams(first_params);
            linearLayout.addView(first_mst_layout);

            cp_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.cp_layout, null);
            linearLayout.addView(cp_layout);
            taskLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.news_detail_taskinput, null);
            linearLayout.addView(taskLinearLayout);
            // addView gave the task layout default LinearLayout params, which is why
            // getLayoutParams is not null here; the 20 px top margin separates it from the card.
            LinearLayout.LayoutParams tparams =(LinearLayout.LayoutParams)taskLinearLayout.getLayoutParams();
            tparams.topMargin = 20;

			detailLayout = (LinearLayout) first_mst_layout.findViewById(R.id.detailLayout);

			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mScrollView = (mPullRefreshScrollView).getRefreshableView();
			mScrollView.addView(linearLayout);
			// The news row may lack rootid; the intent's "rootid" extra is used then.
			this.rootMsgIdetity = news.get("rootid");
			if (this.rootMsgIdetity == null) {
				this.rootMsgIdetity = getIntent().getExtras().getString("rootid");
			}
			// Stores the open thread's root id under KEY_ROOT_ID's string.
			sharedPref.edit().putString("news_detial_root_id", rootMsgIdetity).commit();
			fromSnsReceiver = getIntent().getExtras().getBoolean("fromSnsReceiver");
			
			this.newsMap = news;
			locationTextView = (TextView) first_mst_layout.findViewById(R.id.location);
			alarmsLayout = (LinearLayout) first_mst_layout.findViewById(R.id.alarmsLayout);
			// Fallback to a detached layout so buildMsg can clear and fill it without null checks.
			if (alarmsLayout == null) {
				alarmsLayout = new LinearLayout(this);
			}
			
			this.editText = (EditText) findViewById(R.id.remark);
			
			favoriteBtn = (Button)findViewById(R.id.favoriteBtn);
			// Same fallback for the favorite button, which buildMsg and setFavoriteBtn use
			// unconditionally.
			if(favoriteBtn == null){
				favoriteBtn = new Button(this);
			}
			favoriteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if((Integer)favoriteBtn.getTag() == 0){
						FavoriteAsyncTask favoriteAsyncTask = new FavoriteAsyncTask(NewsDetailActivity.this, rootMsgIdetity, "", "add");
						favoriteAsyncTask.execute();
					}else{
						FavoriteAsyncTask favoriteAsyncTask = new FavoriteAsyncTask(NewsDetailActivity.this, rootMsgIdetity, "", "del");
						favoriteAsyncTask.execute();
					}
				}
			});
            
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			send_bottom_layout = (LinearLayout) findViewById(R.id.send_bottom_layout2);
			
			MsgService msgService = new MsgService(this);
			boolean isMsgNotExist = msgService.notExist(rootMsgIdetity);
			// A local copy of the root message exists: it is drawn at once and then refreshed from
			// the server.
			if(!isMsgNotExist){
			    try {
					// MSG-CT roots show no root message and no operations button; the title shows
					// the other party's name.
					if(rootMsgIdetity.startsWith("MSG-CT")){
						first_mst_layout.setVisibility(View.GONE);
						operateBtn.setVisibility(View.INVISIBLE);
						setNameOnTitle();
					}else{
						Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
						creatorQyescode = msgMap.get("cpcode");
						String content = msgMap.get("content");
						//判断该消息是否已经收藏
						String favorite = msgMap.get("favorite");
						this.postStatus = msgMap.get("postStatus");// 操作状态
			    		String messageId = msgMap.get("messageId");
			    		String attachment = msgMap.get("attachment");
			    		String location = msgMap.get("location");
			    		String bizType = msgMap.get("bizType");
			    		String createUser = msgMap.get("createUser");
						String timeStamp = msgMap.get("createTime");
				    	String fid = msgMap.get("fid");
				    	String id = msgMap.get("id");
				    	String isLock = msgMap.get("isLock");
				    	String alarm = msgMap.get("alarm");
				    	String cpcode = msgMap.get("cpcode");
						
			    		buildMsg(msgMap, content, Boolean.parseBoolean(favorite),
			    				messageId, attachment, location, bizType, createUser, timeStamp, fid, id, isLock, alarm, cpcode, sessionId);
					   }
					
					progressBar.setVisibility(View.INVISIBLE);
					
					CmtService commentService = new CmtService(this);
					
					
					// First page: up to 10 local comments for this root and session, keyed by the
					// cursor, which still holds the MAX_VALUE string here.
					List<Map<String, String>> paged_cmt_list = commentService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity, sessionId, 10, createTimeOfLastCmtInView);
					
					if(paged_cmt_list != null && paged_cmt_list.size() > 0){
						msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
						// Position 1 builds the page from the top and moves the cursor, so later
						// pulls continue from it.
						pageBuildingCmt(1,null);
						// Posted so it runs after layout, when heights are known; the view scrolls
						// past the root message only when that message is taller than
						// frame_layout.
						mScrollView.post(new Runnable() {
							@Override
							public void run() {
								int first_h = first_mst_layout.getHeight();
								int linear_h = frame_layout.getHeight();
								if(first_h > linear_h){
									mScrollView.scrollTo(0, first_h);
								}
							}
						});
					}
					
					
					NewsDetailAsyncTask newsDetailAsyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, 
							frameLayout, null,
							linearLayout, 1, newsMap.get("serverCode"),scene);
					// With a local copy the task is started with the single flag false; without
					// one (the else branch) it gets three true flags.
					newsDetailAsyncTask.execute(false);
					
					favoriteBtn.setEnabled(true);
					
				} catch (NumberFormatException e2) {
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(this, e2.getMessage(), Toast.LENGTH_LONG).show();
					Log.e("NewsDetailActivity", e2.getMessage());
				} catch (JSONException e2) {
					progressBar.setVisibility(View.INVISIBLE);
					if(QyesApp.debug){
						Toast.makeText(this, e2.getMessage(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, R.string.data_wrong, Toast.LENGTH_LONG).show();
					}
					
					Log.e("NewsDetailActivity", e2.getMessage());
				}
			   } else {
			      NewsDetailAsyncTask newsDetailAsyncTask = new NewsDetailAsyncTask(this, progressBar,
					rootMsgIdetity, frameLayout, null,
					linearLayout, 1, newsMap.get("serverCode"),scene);
			      // No local copy: the thread is loaded from the server only.
			      newsDetailAsyncTask.execute(true, true, true);
				}
			
			
			receiver = new CommentReceiver(this);
			isRegisted = true;
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.comment.receiver");
			registerReceiver(receiver, intentFilter);
			
			IntentFilter intentFilter_cmt = new IntentFilter("com.daltavex.sns.receiver.CmtReceiver");
			this.cmtReceiver = new CmtReceiver(this);
			registerReceiver(this.cmtReceiver, intentFilter_cmt);
			isCmtReceiverRegistered = true;
			// Publishes the open thread's root id in QyesApp.
			QyesApp.rootMsgIdentity = rootMsgIdetity;
			favoriteBtn.setEnabled(true);
			emotionLayout = (LinearLayout) findViewById(R.id.emotionLayout);
			qpEmotionTab = (ImageView) findViewById(R.id.qpEmotionTab);
			yellowEmotionTab = (ImageView) findViewById(R.id.yellowEmotionTab);
			blueEmotionTab = (ImageView) findViewById(R.id.blueEmotionTab);
			mtEmotionTab = (ImageView) findViewById(R.id.mtEmotionTab);
		
			// Each face set tab selects itself, deselects the other three, resets the pager to
			// page 0 and loads its faces; tapping the selected tab does nothing.
			qpEmotionTab.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!qpEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(true);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(false);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp",NewsDetailActivity.this);
					}
				}
				
			});
			yellowEmotionTab.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!yellowEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(true);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(false);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfYellow, "yellow",NewsDetailActivity.this);
					}
				}
				
			});
			blueEmotionTab.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!blueEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(true);
						mtEmotionTab.setSelected(false);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfBlue, "blue",NewsDetailActivity.this);
					}
				}
				
			});
			mtEmotionTab.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (!mtEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(true);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfMT, "mt",NewsDetailActivity.this);
					}
				}
				
			});
			
			emotionViewPager = (ViewPager) findViewById(R.id.emotionViewPager);
			// The first face set is selected when the screen opens.
			qpEmotionTab.setSelected(true);
			yellowEmotionTab.setSelected(false);
			blueEmotionTab.setSelected(false);
			mtEmotionTab.setSelected(false);
			NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", this);
			
			// Proximity sensor and audio manager used by onSensorChanged to route voice playback.
			_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			sendBtn.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(sendBtn, null);
			// Shows the send button only while there is text, and opens the receiver picker when a
			// typed "@" ends the text.
			remarkEditText.addTextChangedListener(new TextWatcher(){
				String lastStr="";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s.length() == 0){
						sendBtn.setVisibility(View.GONE);
						openTools.setVisibility(View.VISIBLE);
						CompatibleUtil.setBackGround(sendBtn, null);
					}else{
						sendBtn.setVisibility(View.VISIBLE);
						openTools.setVisibility(View.GONE);
						sendBtn.setBackgroundResource(R.drawable.btn_orange_bg2);
						if(s.toString().endsWith("@")){
							// lastStr holds the text before the change, so only growth triggers
							// the picker: "hi" to "hi@" (2 to 3 chars) opens it, while deleting
							// "hi@x" back to "hi@" (4 to 3) does not.
							if (s.length() > lastStr.length()) {
								Intent showReceiversIntent = new Intent(NewsDetailActivity.this,ShowReceiversActivity.class);
								showReceiversIntent.putExtra("show_mode", 2);
								showReceiversIntent.putExtra("rootid", rootMsgIdetity);
								startActivityForResult(showReceiversIntent, 2200);
							}
						}
					}
					lastStr = s.toString();
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					lastStr = s.toString();
				}
				
			});
			
			if(rootMsgIdetity != null){
				// Draft key is the environment key plus "_" plus the root id; back() writes it and
				// send() removes it.
				String draft = sharedPref.getString(EnvironmentManager.getInstance().getCurrentEnvironmentKey()+"_"+rootMsgIdetity, null);
				if(draft != null){
					remarkEditText.setText(draft);
				}
			}

			recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
			recordLayout.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(recordLayout, null);
			recoding_animation_layout = (View) recordLayout.findViewById(R.id.recoding_animation_layout);
			progressBarForRecordLayout = (View) recordLayout.findViewById(R.id.progressBarForRecordLayout);
			cancelRecordOfLayout = (View) recordLayout.findViewById(R.id.cancelRecordOfLayout);
			tooShortRecordOfLayout = (View) recordLayout.findViewById(R.id.tooShortRecordOfLayout);

			recordingTipTextView = (TextView) recoding_animation_layout.findViewById(R.id.recordingTipTextView);
			volumeImageView = (ImageView) recoding_animation_layout.findViewById(R.id.sound_wave_anim_imageview);
			talkBtn = (Button) findViewById(R.id.talk_btn);
			View tv_talk_btn_of_recording = recordLayout.findViewById(R.id.talk_btn_of_recording);
			tv_talk_btn_of_recording.setVisibility(View.GONE);

			release_to_cancel_recordingTextView = (TextView) recoding_animation_layout.findViewById(R.id.release_to_cancel_recordingTextView);
			secondsOfRecordsOfTextView = (TextView) recoding_animation_layout.findViewById(R.id.secondsOfRecordsOfTextView);
			toolsLinearLayout = (LinearLayout) findViewById(R.id.tools);
			
			mSensor = new SoundMeter();
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(NewsDetailActivity.this, "YOUR_WEIBO_APP_KEY");
			isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
			supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
			
			mWeiboShareAPI.registerApp();
			
			
			// After recreation the intent may carry a Weibo share response, which is handed to
			// onResponse.
			if (savedInstanceState != null) {
				mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
			}
			
			
			// The meeting listener is added only when the SDK is initialized; onDestroy removes it
			// under the same check.
			ZhuMuSDK zhuMuSDK = ZhuMuSDK.getInstance();
			if (zhuMuSDK.isInitialized()) {
				zhuMuSDK.addListener(this);
			}
		}
	}

    /**
     * Shows the guide unless MyPreferences records it as already shown for this class.
     */
    private void promptWindow(){
    	// 如果某个activity已经被引导过了，就不用再引导
		boolean isGuided = MyPreferences.activityIsGuided(NewsDetailActivity.this, this.getClass().getName());
		if(!isGuided){
			promptPopupwindow();
		}
    }

    /**
     * Full screen two-step guide, only where QyesApp.isWeiSha() holds. The taste button, the skip
     * button and the back key all close it and mark the guide shown, so it does not appear again.
     */
    private void promptPopupwindow(){
    	if(QyesApp.isWeiSha()){
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_prompt_chat,
					null);
			popupWindow = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupWindow.showAtLocation(ll_newsdetail, Gravity.CENTER, 0, 0);
			
			imgBg = (ImageView) view.findViewById(R.id.img_chat_bg);
			
			btnTaste = (Button) view.findViewById(R.id.btn_chat_taste);
			btnTaste.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (popupWindow != null) {
	                    popupWindow.dismiss();
	                    popupWindow = null;
	                    MyPreferences.setIsGuided(NewsDetailActivity.this.getApplicationContext(), NewsDetailActivity.this.getClass().getName());
					}
				}
			});
			
			btnSkip = (Button) view.findViewById(R.id.btn_chat_skip);
			btnSkip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (popupWindow != null) {
	                    popupWindow.dismiss();
	                    popupWindow = null;
	                    MyPreferences.setIsGuided(NewsDetailActivity.this.getApplicationContext(), NewsDetailActivity.this.getClass().getName());
					}
				}
			});
			
			btnNext = (Button) view.findViewById(R.id.btn_chat_next);
			btnNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					count ++;
					// Only the first tap switches to the second image and swaps skip and next for
					// the taste button; further taps change nothing.
					if(count == 1){
						imgBg.setBackgroundResource(R.drawable.bg_chat02);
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
					if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_BACK) {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow =
							null;
					
							MyPreferences.setIsGuided(NewsDetailActivity.this.getApplicationContext(), NewsDetailActivity.this.getClass().getName());
		                }
					}
					// Returning false leaves the back key event to the other handlers.
					return false;
				}
			});
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// Besides the view state saved by super, picPath is the only value kept across
		// recreation. It is read back in onRestoreInstanceState.
		outState.putString("picPath", picPath);
		Log.e("fffffffffff", "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
		picPath = savedInstanceState.getString("picPath");
		Log.e("fffffffffff", "onRestoreInstanceState");
	}

    /**
     * Restarts proximity updates at delay 0, the platform's fastest rate, and clears all of the
     * app's notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _sensorManager.registerListener(this, mProximiny, 0);
        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        
        if(popupWindow == null && !isFinishing()){
        	// The guide is scheduled 800 ms later through mHandler; while one is showing, no
        	// second one is queued.
        	mHandler.sendEmptyMessageDelayed(0, 800);
        }
    }

    /**
     * Appends one page of local comments. Position 1 builds from the top and -1 loads older ones
     * from a pull; an empty page falls back to the server. When refreshView is given, dataLoaded
     * is called on it once this method has drawn the page from the database or finds nothing to
     * load.
     */
    public void pageBuildingCmt(int cmtPosition, PullToRefreshBase refreshView) throws JSONException {
        CmtService cmtService = new CmtService(this);

        // A pull while the cursor still holds the MAX_VALUE string means this method has paged
        // nothing in yet, so the pull just ends.
        if (cmtPosition == -1 && String.valueOf(Long.MAX_VALUE).equals(createTimeOfLastCmtInView)) {
            if (refreshView != null)
                refreshView.dataLoaded();
        } else {
            List<Map<String, String>> cmtList = cmtService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity, sessionId, 10, createTimeOfLastCmtInView);
            if (cmtList != null && cmtList.size() > 0) {
                // For position 1 the list is reversed, so in both branches below the cursor
                // becomes the createTime of the last row the query returned.
                if (cmtPosition == 1)
                    Collections.reverse(cmtList);

                for (int index = 0; index < cmtList.size(); index++) {
                    Map<String, String> cmtMap = cmtList.get(index);
                    
                    NewsCmtUtil.buildCmt(cmtMap.get("createUser"), cmtMap.get("cpcode"), cmtMap.get("username"), 
                    		cmtMap.get("summary"), cmtMap.get("attachment"), cmtMap.get("createTime"), 
                    		Long.parseLong(cmtMap.get("mid")), 
                    		cmtMap.get("localFilePath"), 
                    		cmtPosition,cmtMap.get("location"), 
                    		cmtMap.get("timeLong"), cmtMap.get("status"),
                    		cmtMap.get("id"), cmtMap.get("cmtType"),
                    		NewsDetailActivity.this, cmtMap.get("name_ver"), 
                    		cmtMap.get("avatar_ver"),
                    		cmtMap.get("article"));
                    // lastCmtId follows the last row drawn, except on pulls of older comments.
                    if ((index == cmtList.size() - 1) && (cmtPosition != -1))
                        lastCmtId = Long.parseLong(cmtMap.get("mid"));
                    if (cmtPosition == 1) {
                        if (index == 0)
                            createTimeOfLastCmtInView = cmtMap.get("createTime");  /* 从头生成，记下首条评论的创建时间 */
                    } else {
                        if (index == cmtList.size() - 1)
                            createTimeOfLastCmtInView = cmtMap.get("createTime");
                    }
                }
                
                if (refreshView != null)
                    refreshView.dataLoaded();
            } else {   //数据库取到的没有，从网络检索评论条目
                // Nothing local: the server is asked, and refreshView is passed along so that task
                // can end the pull.
                NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, frameLayout, refreshView, linearLayout, cmtPosition, newsMap.get("serverCode"), scene);
                asyncTask.execute(true, false, true);
            }
        }
    }

    /**
     * Resolves a news row id from the intent's serialized "m" map. Its own "id" is removed first
     * so that saveNews assigns a new one; a row with the same rootid is reused instead of saving a
     * duplicate.
     */
    private String getParaNewsId(Intent intent) {
        String newsId = "";

        Map<String, String> newsMap = (Map<String, String>) intent.getSerializableExtra("m");
        newsMap.remove("id");
        NewsService svc = new NewsService(this);
        Map<String, String> oldObj = svc.getNewsByRootMsgIdentity(newsMap.get("rootid"));
        if (oldObj != null) {
            newsId = oldObj.get("id");
        } else {
            long id = svc.saveNews(newsMap);
            newsId = String.valueOf(id);
        }
        return newsId;  /* 返回news条目数据库id */
    }

    /**
     * With toast true the user picks a place in PoiAroundSearchActivity (request 0xa3, i.e. 163)
     * and the edit text is handed over through QYESApplication. With false a one-off fix is taken
     * and its address goes to the task form or becomes a location comment.
     */
    private void locateInChina(boolean toast) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            if (toast) {
                Intent intent = new Intent(this, PoiAroundSearchActivity.class);
                ((QYESApplication) getApplication()).setParameter4transferActivity(remarkEditText);
                startActivityForResult(intent, 0xa3);
            } else {
                view = getWindow().getDecorView();
                new MyMapLocate(this, toast) {
                    @Override
                    public void onLocateionReady() {
                        // Disables the locate button while a fix is pending; every callback below
                        // enables it again.
                        locate_status = 1;
                        ((Button)view.findViewById(R.id.locate)).setEnabled(false);
                    }

                    @Override
                    public void onLocationOK(AMapLocation location) {
                        locate_status = 2;
                        String desc = location.getExtras().getString("desc");
                        // Form mode: setTaskFormLocation also clears isLocateTaskForm, so a later
                        // fix goes to the comment branch instead.
                        if(isLocateTaskForm) {
                            setTaskFormLocation(desc);
                            Double longitude = location.getLongitude();
                            Double latitude = location.getLatitude();
                            for(TextView tv : locationTextViewListOfWorkflow) {
                                // Each location field gets "address:lng,lat" as its tag and the
                                // bare address as its text.
                                tv.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
                                tv.setText(location.getExtras().getString("desc"));
                            }
                        } else {
                            Double longitude = location.getLongitude();
                            Double latitude = location.getLatitude();
                            // The fix is sent as a comment by filling the input, calling send and
                            // clearing both text and tag again.
                            remarkEditText.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
                            remarkEditText.setText(desc);
                            send(remarkEditText);
                            remarkEditText.setText("");
                            remarkEditText.setTag(null);
                        }
                        ((Button)view.findViewById(R.id.locate)).setEnabled(true);
                        stopLocation();
                    }

                    @Override
                    public void onLocationError() {
                        ((Button)view.findViewById(R.id.locate)).setEnabled(true);
                        Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
                        stopLocation();
                        locate_status = 3;
                    }

                    @Override
                    public void onStopLocationByHandler() {
                        ((Button)view.findViewById(R.id.locate)).setEnabled(true);
                        Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
                        stopLocation();
                        locate_status = 3;
                    }
                }.startLocation(5000, 10, 10000);
            }
        }
    }

    /**
     * Builds the operations popup once, and only after buildMsg has set both the biz type and the
     * creator.
     */
    private void initOperateOptionsWindow(){
        if(mBizType != null && mCreateUser != null) {
            while(!flag){
                initWedget();
                flag = true;
            }
        }
    }

    /**
     * Builds a 150 by 150 focusable popup holding two plain buttons.
     */
    private PopupWindow makePopupWindow(Context cx){
        PopupWindow window = new PopupWindow(cx);
        Button b = null;
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        b = new Button(this);
        b.setText("first");
        b.setLayoutParams(layoutParams);

        Button b1 = new Button(this);
        b1.setText("Second");
        b1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(b);
        linearLayout.addView(b1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        window.setContentView(linearLayout);
        window.setWidth(150);
        window.setHeight(150);
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        return window;
    }

    /**
     * Puts the creator's name, login, company code, session and share flag into the view's tag and
     * opens ShowReceiversActivity through addreceiver; the local message must exist.
     */
    public void operate(View v) {
        Map<String, String> map = new HashMap<String, String>();
        
        MsgService msgService = new MsgService(this);
        Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
        
        map.put("name", msgMap.get("username"));
        map.put("loginId", msgMap.get("createUser"));
        map.put("cpcode", creatorQyescode);
        map.put("sessionId", this.sessionId);
        
        map.put("allowShare", this.allowShare);
        
        v.setTag(map);
        
        addreceiver(v);
    }

    /**
     * Gets the share URL off the main thread, then opens the share window. The infoStr it builds
     * joins URL, title, cover URL, summary, width 80 and height 80 with a fixed separator string,
     * and the JSON carries title, summary, server code, root id and cover.
     */
    private void shareCommonFun() {
    	new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;
            String shareUrl;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(NewsDetailActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.waiting));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                shareUrl = WebsiteServiceInvoker.getShareUrl(rootMsgIdetity, creatorQyescode, "");
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                super.onPostExecute(result);
                
                String titleOfArticle = summary;
                ShangtanTypesService shangtanTypesService = new ShangtanTypesService(NewsDetailActivity.this);
                Map<String, String> map = shangtanTypesService.getShangtanTypeSourcecodeAndFormstyle(fid,serverCode);
                String coverOfArticle = "";
                String cover = "";
                
                // A cover URL exists only when the form type's sourcecode is set and is neither
                // empty nor "null"; otherwise the cover fields stay "".
                if(map != null && map.get("sourcecode") != null && !"".equals(map.get("sourcecode")) && !"null".equals(map.get("sourcecode"))) {
                	coverOfArticle = WebsiteServiceInvoker.getWebsiteServerURL() + "/form_picpath/" +  map.get("sourcecode") + ".png";
                	
                	cover = map.get("sourcecode");
                } 
                String summaryOfArticle = NewsDetailActivity.this.summary;
                
                int w = 80;
                int h = 80;
                
                String separator = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";
                String infoStr = shareUrl + separator + titleOfArticle + separator + coverOfArticle + separator + summaryOfArticle +
                		separator + w + separator + h;
                
                JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("title", titleOfArticle);
	                json.put("summary", summaryOfArticle);
	                json.put("qyescode", serverCode);
	                json.put("code", rootMsgIdetity);
	                json.put("cover", cover);
	                json.put("msgIdentity", rootMsgIdetity);
                	NewsCmtUtil.popupShareWindow(infoStr,"thing", json.toString(), serverCode, NewsDetailActivity.this, true,null,null,null,null,null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }.execute();
    }

    private void initWedget(){
        initPopuWindow();
    }

    /**
     * Chooses the popup entries from biz type, creator and root id. The checks run in order and
     * later ones override earlier ones; for example a creator's modify entry on an MSG-CT root is
     * hidden again by the MSG-CT check.
     */
    private void initPopuWindow(){
        optionwindow = getLayoutInflater().inflate(R.layout.operate, null);
        
        if("流程表单".equals(mBizType)) {
            optionwindow.findViewById(R.id.historyLayout).setVisibility(View.VISIBLE); 
            optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
            optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
        }
        
        if("业务表单".equals(mBizType) && mCreateUser != null) {
            // Only the creator of a business form may modify it.
            if(QyesApp.curAccount.equals(mCreateUser)) {
                optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
            } else {
                optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
            }
        }
        
        if("文本消息".equals(mBizType)) {
        	optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
        	optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
        }
        
        // external "4" or a TUWEN summary: the creator also gets modify and publish, other users
        // get receivers and favorite.
        if(((this.external!=null && "4".equals(external))||(summary!=null && summary.equals(QyesApp.TUWEN))) && mCreateUser != null && QyesApp.curAccount != null) {
            if(QyesApp.curAccount.equals(mCreateUser)) {
                optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
            } else {
                optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
                optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
            }
        }

        if(!this.rootMsgIdetity.startsWith("MSG-CT")) {
        	//如果是评论消息，不显示“转发”
        	optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
        } else {
        	//如果是评论消息，修改按钮时不应该显示
        	optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
        }
        
        // For a message created by someone else whose company is not known to OrgManager, modify
        // is hidden.
        if(mCreateUser != null && !QyesApp.curAccount.equals(mCreateUser) && creatorQyescode!=null && OrgManager.getInstance().getOrgInfo(creatorQyescode) == null) {
        	optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
        }
        
        optionwindow.findViewById(R.id.modifyLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPopupWindow.dismiss();
                modify(v);
            }
        });

        if(favorite) {
            ((TextView)optionwindow.findViewById(R.id.favorite)).setText(R.string.favorite_cancel);
        } else {
            ((TextView)optionwindow.findViewById(R.id.favorite)).setText(R.string.favorite);
        }
        optionwindow.findViewById(R.id.favoriteLayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPopupWindow.dismiss();
                favorite(v);
            }
        });
        
        optionwindow.findViewById(R.id.partnersLayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPopupWindow.dismiss();
                
                Map<String, String> map = new HashMap<String, String>();
                
                MsgService msgService = new MsgService(NewsDetailActivity.this);
                Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
                
                map.put("name", msgMap.get("username"));
                map.put("loginId", msgMap.get("createUser"));
                map.put("cpcode", creatorQyescode);
                map.put("sessionId", sessionId);
                v.setTag(map);
                
                addreceiver(v);
            }
        });
        
        optionwindow.findViewById(R.id.historyLayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	selectPopupWindow.dismiss();
            	
            	Intent intent = new Intent(NewsDetailActivity.this,ProcessHistoryActivity.class);
            	intent.putExtra("topicdataid", mTopicdataid);
            	intent.putExtra("title", summary);
            	intent.putExtra("serverCode", newsMap.get("serverCode"));
            	startActivity(intent);
            }
        });
        
        optionwindow.findViewById(R.id.publishLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    selectPopupWindow.dismiss();
                    if(summary.equals(QyesApp.TUWEN)) {//如果是图文消息
                    	NewsCmtUtil.popupShareWindow(null,"tuwen", null, serverCode, NewsDetailActivity.this, true,null,null,null,null,null);
                    }else {  //如果是其他消息
                    	if(!rootMsgIdetity.startsWith("MSG-CT")) {
                    		shareCommonFun();
                    	}
                    }
            }
        });

        // Focusable so it receives touches; with a background drawable set, a touch outside
        // dismisses it.
        selectPopupWindow = new PopupWindow(optionwindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        selectPopupWindow.setOutsideTouchable(true);

        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

	//设置收藏按钮文字
	public void setFavoriteOfOperate(int id){
		this.optionwindow = getLayoutInflater().inflate(R.layout.operate, null);
		TextView favorite = (TextView) optionwindow.findViewById(R.id.favorite);
		
		favorite.setText(id);
	}

	/**
	 * 发送表情
	 */
	public void sendEmotion(int[][] imageIds, String emotionFlag, int row, int col){
		
		if(sendable){
			setSendable();
			String summary = "#@"+emotionFlag+","+row+","+col;
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if(getCurrentFocus()!=null)
		    	imm.hideSoftInputFromWindow(  getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			try {
				int h1 = first_mst_layout.getHeight();
				mScrollView.scrollTo(0,h1);
				
				Map<String, String> cmtMap = new HashMap<String, String>();
				cmtMap.put("rootMId", rootMsgIdetity);
				cmtMap.put("cpcode", QyesApp.qyescode);
				cmtMap.put("createUser", QyesApp.curAccount);
				cmtMap.put("status", "un_send");
				cmtMap.put("summary", summary);
				cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
				cmtMap.put("username", QyesApp.employeeName);
				// The local record is written with status "un_send" before any network check;
				// setCmtError changes it to "failed" when offline.
				cmtMap.put("createTime", System.currentTimeMillis()+"");
				cmtMap.put("fromType", "1");
				cmtMap.put("attachment", "");
				cmtMap.put("cmtType", "text");
				cmtMap.put("sessionId", sessionId);
				
				CmtService cmtService = new CmtService(this);
				long cmtId = cmtService.saveCmt(cmtMap);
				
				if(cmtId!=-1){
					LinearLayout cmtLinearLayout = null;
					cmtLinearLayout = NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName,
							summary, null, System.currentTimeMillis()+"", (long)-1, null, 1, remarkEditText.getTag(),
							null, "sending", cmtId+"", "text", this,"0", "0", null); 
					
					if(cmtLinearLayout!=null){
						//如果有网络，同步服务器
						if(Utils.networkAvailable(this)){
							MsgService msgService = new MsgService(this);
							Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
							String msgId = msgMap.get("id");
							// The sync task gets the root message's row id so the comment is
							// posted under it.
							CmtTaskHelper.addSyncTask(this, cmtId, msgId);
						}
						else
							setCmtError(cmtLinearLayout, "", null, cmtId+"", summary, "", "text");
					}
				} 
			} catch (JSONException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e("NewsDetailActivity", e.getMessage());
			}
		}
	}

	/**
	 * Releases the two receivers at most once each (guarded by their flags), recycles the
	 * background and collected bitmaps, and removes the meeting listener.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isRegisted){
			unregisterReceiver(receiver);
			isRegisted=false;
		}
		if(bgBitmap!=null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		if(isCmtReceiverRegistered){
			unregisterReceiver(cmtReceiver);
			isCmtReceiverRegistered = false;
		}
		
		for(ImageView img: distroyImgs){
			Utils.recycle(img);
		}
		
		ZhuMuSDK zhuMuSDK = ZhuMuSDK.getInstance();
		if (zhuMuSDK.isInitialized())
			zhuMuSDK.removeListener(this);
	}

	/**
	 * 返回：标记为已读并保存未发送的输入内容
	 * @param v
	 */
	public void back(View v){
		if(fromSnsReceiver){
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		}else{
			// Without a msgId the read marking is skipped; the draft is still saved below.
			if(msgId==null){
				Log.e("NewsDetailActivity", "back, msgId is null");
			}else{
			
			NewsService newsSvc = new NewsService(this);
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("unread", "0");
			newsSvc.updateNewsByMsgId(msgId, map1);
			newsSvc.updateMyNewsByMsgId(msgId, map1);
			
			//发送广播到主界面---NewsListActivity
			NewsUtils.sendBroadCastToNewsListActivity(NewsDetailActivity.this, msgId);
			
			Intent intent=new Intent();
			intent.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent.putExtra("msgId", msgId);
			sendBroadcast(intent);
			
			Intent intnet=new Intent();
			intnet.putExtra("newsid", this.getIntent().getStringExtra("newsid"));
			intnet.putExtra("index", 1);
			setResult(RESULT_OK,intnet);
			}
		}
		
		SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", MODE_PRIVATE); //私有数据
		if (remarkEditText != null && remarkEditText.getText() != null) {
			String value = remarkEditText.getText().toString();
			SharedPreferences.Editor editor = sharedPref.edit();
			String keyString = EnvironmentManager.getInstance().getCurrentEnvironmentKey()+"_"+rootMsgIdetity;
			// A trailing "@" is dropped so reopening does not restore a half-typed mention, e.g.
			// "hello @" is saved as "hello ".
			if (value.endsWith("@")) {
				value = value.substring(0, value.length() - 1);
			}
			editor.putString(keyString, value).commit();
		}
		this.finish();
	}

	/**
	 * The back key closes, in this order: the root message in favor of the product card, the
	 * recording overlay, the emotion panel, the tools panel and the guide. Only after that does it
	 * leave the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode== KeyEvent.KEYCODE_BACK && cp_info_flag && show_flag && cpSummary != null && cpSummary.startsWith("CP")  && first_mst_layout.getVisibility()==LinearLayout.VISIBLE){
			first_mst_layout.setVisibility(LinearLayout.GONE);
			cp_info_rl.setVisibility(LinearLayout.VISIBLE);
			operateBtn.setVisibility(View.VISIBLE);
			cp_info_flag=false ;
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(recordLayout.getVisibility() == View.VISIBLE){
				recordLayout.setVisibility(View.GONE);
				return true;
			}
			if(emotionLayout.getVisibility() == View.VISIBLE){
				emotionLayout.setVisibility(View.GONE);
				return true;
			}
			if(toolsLinearLayout.getVisibility() == View.VISIBLE){
				toolsLinearLayout.setVisibility(View.GONE);
				return true;
			}
			if(popupWindow!=null){
				popupWindow.dismiss();
				popupWindow = null;
				
				//添加了步骤的引导
				MyPreferences.setIsGuided(getApplicationContext(), this.getClass().getName());
				return true;
			}
			else if(getIntent().getBooleanExtra("fromBizcardShowActivity",false)){
				//从个人名片消息列表跳转进来
				CmtService cmtService = new CmtService(this);
				int count = cmtService.getCmtByRootMId(rootMsgIdetity);
				if(count==0){
					NewsService newsService = new NewsService(this);
					newsService.delNewsByRootId(rootMsgIdetity);
				}
			}
			else
				back(new View(this));
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds the root message to favorites, whatever its current state.
	 */
	public void ok(View v){
		FavoriteAsyncTask task = new FavoriteAsyncTask(this, rootMsgIdetity, "", "add");
		task.execute();
	}

	/**
	 * 根据是否收藏
	 * 1: 已收藏
	 * 0：未收藏
	 */
	public void setFavoriteBtn(int status){
		if(status==1){
			favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_selected));
		}
		else
			favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite));
		
		favoriteBtn.setTag(status);
	}

	/**
	 * 收藏或取消收藏
	 * @param v
	 */
	public void favorite(View v){
		FavoriteAsyncTask task;
		if((Integer)favoriteBtn.getTag()==0){
			task = new FavoriteAsyncTask(this, rootMsgIdetity, "", "add");
			task.execute();
		}
		else{
			task = new FavoriteAsyncTask(this, rootMsgIdetity, "", "del");
			task.execute();
		}
	}

	public void openSendActivity(View v){
	}

	/**
	 * Dispatches on the request code. Only RESULT_OK is handled; a cancelled picker leaves the
	 * screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode==100){	//选择文件上传
				String filePath = data.getStringExtra("filePath");
				
				addAttachmentItem(filePath, -1);
			}
			else if(requestCode==1000){	
				// Comment photos go through the PhotoActivity preview first; its result comes back
				// as 1601.
				Intent intent = new Intent(this, PhotoActivity.class);
				intent.putExtra("path", picPath);
				intent.putExtra("fromClass", NewsDetailActivity.class.toString());
				startActivityForResult(intent, 1601);
			}
			else if(requestCode == 1601){
				// The "+++yuanTu" marker is appended to the path for compressPicAndRotate and
				// removed afterwards, e.g. "/x/a.jpg" becomes "/x/a.jpg+++yuanTu" and then
				// "/x/a.jpg" again.
				if(data.getBooleanExtra("isYuanTu", false)){
					picPath = picPath + "+++yuanTu";
				}
				Utils.compressPicAndRotate(picPath, picPath);
				if(picPath.contains("+++yuanTu")){
					picPath = picPath.replace("+++yuanTu", "");
				}
				addAttachmentItem(picPath, -1);
			}
			else if(requestCode==400){	//从相册选择图片
				if(data==null) return;
				ArrayList<String> pathList = (ArrayList<String>)data.getSerializableExtra("path_list");
				if(pathList!=null){
					for(String img : pathList){
						// Each picture is compressed to a new file in the images folder named
						// after the current time plus its own extension, e.g. ".png" from "b.png".
						String ext = img.substring(img.lastIndexOf("."));
						String path = QyesApp.getImagesDir() + File.separator + android.text.format.DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+ext;
						path = Utils.compressPicAndRotate(img, path);
						// Only attached when compression actually produced the file.
						if(new File(path).exists()){
							addAttachmentItem(path, -1);
						}
					}
				}
			}
			else if(requestCode == 800){
				String path = data.getStringExtra("path");
				
				addAttachmentItem(path, -1);
			}
			else if(requestCode == 700){
				if(data==null) return;
				ArrayList<String> pathList = (ArrayList<String>)data.getSerializableExtra("path_list");
				if(pathList!=null){
					for(String img : pathList){
						String ext = img.substring(img.lastIndexOf("."));
						String path = QyesApp.getImagesDir() + File.separator + android.text.format.DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+ext;
						path = Utils.compressPicAndRotate(img, path);
						if(new File(path).exists()){
							Uploader.upload(path, 1, this, -1, newsMap.get("serverCode"));
						}
					}
				}
			}
			else if(requestCode == 600){
				
				List<String> pathes = (List<String>)data.getSerializableExtra("pathes");
				List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
				for(String path : pathes){
					// 6 * 1024 * 1024 = 6,291,456 bytes; larger pictures are skipped with a toast
					// and the rest are still uploaded.
					if(new File(path).length()>6*1024*1024){
						Toast.makeText(this, getResources().getString(R.string.picture_size_exceed), Toast.LENGTH_SHORT).show();
						continue;
					}
					
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("filePath", path);
					paramMap.put("flag", "1");
					paramList.add(paramMap);
				}
				HttpMultipartPost4batch task = new HttpMultipartPost4batch(this, paramList, newsMap.get("serverCode"));
				task.execute();
			}
			else if(requestCode == 500){
				String filePath = data.getStringExtra("filePath");
				Uploader.upload(filePath, 2, this, -1, newsMap.get("serverCode"));
			}
			else if(requestCode == 1500){
				//重新加载消息内容
				MsgService msgService = new MsgService(this);
				if(rootMsgIdetity!=null){
					Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
					if(msgMap!=null && msgMap.size()!=0){
						try {
							buildMsg(msgMap, msgMap.get("content"), Boolean.parseBoolean(msgMap.get("favorite")),
									msgMap.get("messageId"), msgMap.get("attachment"), msgMap.get("location"),
									msgMap.get("bizType"), msgMap.get("createUser"), msgMap.get("createTime"), msgMap.get("fid"),
									msgMap.get("id"), msgMap.get("isLock"), msgMap.get("alarm"), msgMap.get("cpcode"),
									msgMap.get("sessionId"));
						} catch (JSONException e) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
							Log.e("NewsDetailActivity", e.getMessage());
						}
					}
				}
			}
			else if(requestCode == 1000){
				if(picPath!=null && new File(picPath).exists()){
					//图库显示图片
					Utils.refreshGallery(this, picPath);
					
					addAttachmentItem(picPath, -1);
				}
			}
			else if(requestCode == 1600){
				Utils.refreshGallery(this, picPath);
				Uploader.upload(picPath, 1, this, -1, newsMap.get("serverCode"));
			}
			else if(requestCode == 2100){
				if(data!=null){
					// The componentId must name a FormSpinner inside the task form, or the result
					// is ignored.
					int componentId = data.getIntExtra("componentId", -1);
					if(componentId==-1 || taskLinearLayout.findViewById(componentId) == null
							|| !(taskLinearLayout.findViewById(componentId) instanceof FormSpinner)){
						return;
					}
					
					FormSpinner spinner = (FormSpinner)taskLinearLayout.findViewById(componentId);
					String current = data.getStringExtra("current");
					if(current!=null && !current.equals("@@@")){
						String selectedName = data.getStringExtra("selectedName");
						// The value and the single option take the form "login-name", e.g. "u1"
						// and "Name" give "u1-Name" and the options ["u1-Name"].
						spinner.setEmployeeValue(current+"-"+selectedName);
						Map<String, String> tag = (Map<String, String>) spinner.getTag();
						tag.put("options", "[\"" + current+"-"+selectedName + "\"]");
						spinner.setTag(tag);
					}else{
						spinner.setEmployeeValue(null);
						Map<String, String> tag = (Map<String, String>) spinner.getTag();
						tag.put("options", "[]");
						spinner.setTag(tag);
					}
				}
			}
			else if(requestCode == 2101){
				if(data!=null){
					int componentId = data.getIntExtra("componentId", -1);
					if(componentId==-1 || taskLinearLayout.findViewById(componentId) == null
							|| !(taskLinearLayout.findViewById(componentId) instanceof FormSpinner)){
						return;
					}
					
					FormSpinner spinner = (FormSpinner)taskLinearLayout.findViewById(componentId);
					String current = data.getStringExtra("current");
					if(current!=null && !current.equals("@@@")){
						String selectedName = data.getStringExtra("selectedName");
						spinner.setSpannerValue(selectedName);
					}else{
						spinner.setSpannerValue("");
					}
				}
			}
			else if(requestCode==2102){
				if(data!=null){
					
					// The assignee row is the one buildCurrent tagged "skip".
					LinearLayout linearLayout = (LinearLayout)taskLinearLayout.findViewWithTag("skip");
					assignedEmps = (Map<String, String>) data.getSerializableExtra("assignMap");
					StringBuilder user=new StringBuilder();
					StringBuilder uname=new StringBuilder();
					for(Map.Entry<String, String> entry : assignedEmps.entrySet()){
						String _user = entry.getKey();
						String _uname = entry.getValue();
						
						user.append(",").append(_user);
						uname.append(",").append(_uname);
					}
					if(user.length()>0){
						// Both strings start with a comma, which substring(1) drops, e.g. {a:A,
						// b:B} gives "a,b" and "A,B"; the order is that of the returned map.
						assignedEmpsStr = user.substring(1);
						((TextView)linearLayout.findViewById(R.id.value)).setText(uname.substring(1));
					}
					else{
						assignedEmpsStr = "";
						((TextView)linearLayout.findViewById(R.id.value)).setText("");
					}
				}
			}else if(requestCode==2200){
				
				if(data!=null){
					// A picked name is appended with a space after the typed "@" and the cursor is
					// moved to the end.
					String remind_name = data.getStringExtra("remind_name");
					if(remind_name!=null){
						String inputedText = remarkEditText.getText().toString();
						remarkEditText.setText(inputedText+remind_name+" ");
						
						CharSequence etext = remarkEditText.getText();
						if(etext instanceof Spannable)
						    Selection.setSelection((Spannable) etext, etext.length()); 
					}
					else{
						String isLock = data.getStringExtra("isLock");
						if(isLock!=null){
							this.isLock = isLock;
						}
					}
					// ShowReceiversActivity may also ask this screen to open the editor or the
					// share window.
					if(data.getStringExtra("modify")!=null && data.getStringExtra("modify").equals("modify")){
						modify(null);
					}
					if(data.getStringExtra("publish")!=null && data.getStringExtra("publish").equals("publish")){
						if(summary.equals(QyesApp.TUWEN)){
							NewsCmtUtil.popupShareWindow(null, "tuwen", null, serverCode, this, true,null,null,null,null, null);
						}else if(!rootMsgIdetity.startsWith("MSG-CT")){
							shareCommonFun();
						}
					}
				}
			}else if(requestCode == 2500){
				if(data != null){
					String pname = data.getStringExtra("pname");
					String plink = data.getStringExtra("plink");
					if(pname!=null && plink!=null && valueview!=null && valueview instanceof TextView){
						LinearLayout linearLayout = (LinearLayout)valueview.getParent();
						TextView textView = (TextView)linearLayout.findViewById(R.id.value);
						textView.setText(pname);
						textView.setTag(plink);
					}
				}
			}else if(requestCode == 50000){
				if(data!=null){
					String address  = (String)data.getStringExtra("address");
					if(address!=null && ((QYESApplication)getApplication()).getParameter4transferActivity()!=null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View){
						TextView locationTextView = (TextView)((QYESApplication)getApplication()).getParameter4transferActivity();
						// The address is "display:rest"; the text shows the part before the first
						// colon and the tag keeps the whole string.
						String text = address.substring(0,address.indexOf(":"));
						locationTextView.setText(text);
						locationTextView.setTag(address);
					}
				}
			}else if(requestCode == 163){
				if(data!=null){
					String address  = (String)data.getStringExtra("address");
					if(address!=null && ((QYESApplication)getApplication()).getParameter4transferActivity()!=null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View){
						// A place from PoiAroundSearchActivity is sent at once as a location
						// comment, then the input is cleared.
						remarkEditText.setTag(address);
						remarkEditText.setText(address.substring(0,address.indexOf(":")));
						send(remarkEditText);
						
						remarkEditText.setText("");
						remarkEditText.setTag(null);
					}
				}
			}else if(requestCode == 2502){
				NewsDetailAsyncTask task = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, 
						frameLayout, null, linearLayout, -1, newsMap.get("serverCode"), scene);
				task.execute(false);
			}
			else if(requestCode == 1050){
				String videoPath = (String)getPublicData("videoPath");
				if(videoPath!=null  && new File(videoPath).exists()){
					addAttachmentItem(videoPath, -1);
				}
			}
		}
	}

	/**
	 * Renders the root message and its attachments from the local record and updates the state
	 * that the other methods read (msgId, lock, creator, biz type, fid, session). Called again
	 * after an edit, so every container is cleared before it is refilled.
	 */
	public void buildMsg(Map msgInfo, String content, boolean favorite,
                         String mid, String attachs, String location,String bizType,String createUser,String createTime,String fid,String msgId,String isLock,String alarm,String cpcode,String sessionId) throws JSONException {

		// With isDlkHeart, a thread opened from another detail screen whose content has an "原文链接"
		// field opens that link (showValue preferred) in the browser and closes itself.
		if(QyesApp.isDlkHeart()&&!content.equals("null")){
			if(fromClass!=null&&fromClass.equals(NewsDetailActivity.class.toString())){
				JSONArray jsonn = new JSONArray(content);
				for(int j=0; j<jsonn.length(); j++){
					JSONObject jobj = jsonn.getJSONObject(j);
					if(jobj.has("label") || jobj.has("display")){
						if (jobj.has("value") && jobj.has("label") && jobj.get("label").equals("原文链接")){
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(jobj.has("showValue") ? jobj.getString("showValue") : jobj.getString("value"));
							intent.setData(content_url);
							startActivity(intent);
							finish();
							return;
						}
					}
				}
			}
		}
		this.msgId = msgId;
		this.isLock = isLock;
		this.creatorQyescode = cpcode;
		this.mBizType = bizType;
		this.mCreateUser = createUser;
		this.fid = fid;
		// An empty session id keeps the one set in onCreate.
		if(sessionId!=null&&!sessionId.equals("")){
			this.sessionId = sessionId;
		}

		if(rootMsgIdetity.startsWith("MSG-CT")){
			this.setNameOnTitle();
		}
			
		Map<String,String> newsTmp = new HashMap<String,String>();

		newsTmp.put("msgId", this.msgId);
		// Stores the message id on the news row so later lookups by msgId find it.
		new NewsService(this).updateNewsByRootId(rootMsgIdetity, newsTmp);

		// Circle roots replace the root view with the circle item layout at the same index, then
		// fill it through ShangquanRepliesActivity.createShangquan.
		if(rootMsgIdetity.startsWith("MSG-SQ")){
			int index = linearLayout.indexOfChild(first_mst_layout);
			linearLayout.removeView(first_mst_layout);
			this.first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_shangquan2,null);
			first_mst_layout.setTag(0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			first_mst_layout.setLayoutParams(params);
			linearLayout.addView(first_mst_layout,index);

			MsgService service = new MsgService(this);
			Map<String,String> map = service.getMsgByRootMsgIdentity(rootMsgIdetity);
			if(map!=null && !map.isEmpty()){
				cover =ShangquanRepliesActivity.createShangquan(map.get("companyName"),
						map.get("mobileSummary"),
						map.get("createTime"),
						map.get("content"),
						map.get("location"),
						map.get("attachment"),
						this,
						map.get("cpcode"),map.get("rootid"),map.get("praiseListStr"),map.get("username"));

			}
		}else{
			 // A message that carries an article shows its title; tapping it opens that article's
			 // thread in circle mode.
			 String article = (String)msgInfo.get("article");
		     if(article!=null&&!"".equals(article)){
		    	 View ar_info = findViewById(R.id.article_info_id);
		    	 ar_info.setVisibility(View.VISIBLE);
		    	 TextView anTv = (TextView)findViewById(R.id.article_name);
		    	 final com.alibaba.fastjson.JSONObject obj = JSON.parseObject(article);
		    	 anTv.setText(obj.getString("title"));
		    	 ar_info .setOnClickListener(new View.OnClickListener() {
		    		
		    		@Override
		    		public void onClick(View v) {
		    			Intent intent = new Intent(NewsDetailActivity.this, NewsDetailActivity.class);
		    			intent.putExtra("serverCode", obj.getString("qyescode"));
		    			intent.putExtra("msgId", obj.getString("code"));
		    			intent.putExtra("come_from_shangquan", true);
		    			NewsDetailActivity.this.startActivity(intent);
		    		}
		    	});
		     }
			// An article opened from its card in the circle shows that card, which opens its page.
			if(getIntent().getStringExtra("article") != null){
				ShangquanActivity.showTuWenLayout(getIntent().getStringExtra("article"), (LinearLayout) first_mst_layout.findViewById(R.id.articleOfNote), this);
			}
			
			((TextView) first_mst_layout.findViewById(R.id.titleTextView)).setText(this.createUserName!=null?this.createUserName:summary);
			WrapContentGridView wrapGridView = (WrapContentGridView) linearLayout.findViewById(R.id.pictures_gridview);
			LinearLayout filesLayout = (LinearLayout) linearLayout.findViewById(R.id.files);
			// Clears the files, gallery and audio views first so a redraw does not duplicate them.
			filesLayout.removeAllViews();
			wrapGridView.setVisibility(View.GONE);
			ImageButton audioBtn = (ImageButton) linearLayout.findViewById(R.id.audioBtn);
		    ((RelativeLayout)audioBtn.getParent()).setVisibility(View.GONE);
			audioBtn.setVisibility(View.GONE);

			this.mid = Long.parseLong(mid);
			this.favorite = favorite;
			if(this.favorite){
				this.setFavoriteBtn(1);
			}else{
				this.setFavoriteBtn(0);
			}
			 cpSummary = this.getIntent().getStringExtra("cpSummary");

			String companyName = (String) msgInfo.get("companyName");
			String u_name = (String) msgInfo.get("username");
			// Product card only for MSG-PD roots while show_flag and isShangquan are set; it
			// covers the root message until tapped.
			if(msgInfo.containsKey("rootid")&&((String)msgInfo.get("rootid")).startsWith("MSG-PD")&&show_flag&&isShangquan){
				if(cp_layout_flag.equals("0")){
					first_mst_layout.setVisibility(View.GONE);
					cp_layout.setVisibility(View.VISIBLE);
				}
				cp_info_rl = (RelativeLayout) cp_layout.findViewById(R.id.cp_info_rl);

				cp_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						cp_layout_flag = "1";
						cp_layout.setVisibility(View.GONE);
						first_mst_layout.setVisibility(View.VISIBLE);
					}
				});
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				((TextView) cp_info_rl.findViewById(R.id.time)).setText(format.format(new Date(Long.parseLong(createTime))));
				if(msgInfo.containsKey("rootid") && ((String)msgInfo.get("rootid")).startsWith("MSG-PD")){
					((TextView) cp_info_rl.findViewById(R.id.cp_number)).setText(cpSummary);
					((TextView) findViewById(R.id.title)).setText(cpSummary);
					((TextView) cp_info_rl.findViewById(R.id.companyAndUser)).setText(companyName+" - "+u_name);
					TextView view = ((TextView) cp_info_rl.findViewById(R.id.companyName));
					view.setText(companyName == null ? "":companyName);
				}else if(msgInfo.containsKey("rootid") && ((String)msgInfo.get("rootid")).startsWith("MSG-AT")){
					((TextView) cp_info_rl.findViewById(R.id.price)).setText( (String)msgInfo.get("summary") );
					((TextView) findViewById(R.id.title)).setText( (String)msgInfo.get("summary") ) ;
					((TextView) cp_info_rl.findViewById(R.id.companyAndUser)).setText( u_name);
					cp_info_rl.findViewById(R.id.companyName).setVisibility(View.INVISIBLE);
					cp_info_rl.findViewById(R.id.img).setVisibility(View.INVISIBLE);
				}
				cp_info_rl.findViewById(R.id.companyName).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewsDetailActivity.this,TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						AppRouteService service = new AppRouteService(NewsDetailActivity.this);
						String url = service.getRoute("sc:app")+"//store?storeCode="+ NewsDetailActivity.this.serverCode+"&mtn="+ QyesApp.token+"&loginId="+ QyesApp.curAccount;
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});
				JSONArray json = new JSONArray(content);
				for (int j = 0; j < json.length(); j++) {
					JSONObject jobj = json.getJSONObject(j);
					// For each field the display text is preferred to the label and showValue to
					// value.
					if (jobj.has("label") || jobj.has("display")) {
						if (jobj.has("value")) {
							String st = "";
							if(jobj.has("display")){
								st = jobj.getString("display");
							}else{
								st = jobj.getString("label");
							}
							String value = "";
							if(jobj.has("showValue")){
								value = jobj.getString("showValue");
							}else{
								value = jobj.getString("value");
							}
							if (st.equals("产品价格")) {
								((TextView) cp_info_rl.findViewById(R.id.price)).setText("￥ " + value);
								if (value!=null&&!value.equals(""))
									price = value;
							}
							if (st.equals("产品编码")) {
									pcode = jobj.getString("value");
							}
							if ("按钮链接".equals(st)) {
								url = value;
							}
							if ("摘要".equals(st)) {
								((TextView) cp_info_rl.findViewById(R.id.cp_number)).setText(value);
							}

							String component = jobj.getString("component");
							// Only the first picture of an Images field is shown on the card.
							if (component.equals("Images")) {//显示产品图像
								ImageView imageView = (ImageView) cp_info_rl
										.findViewById(R.id.imgOfArticle);
								if (value != null && !"".equals(value.trim())
										&& !"null".equals(value)) {
									try {
										List<String> pathes = new ArrayList<String>();
										Map<String,String> shareMap = new HashMap<String,String>();
										JSONArray jsonarray = new JSONArray(value);
										if(jsonarray.length()>0){

											JSONObject json2 = jsonarray.getJSONObject(0);

											String imgUrl = "";
											// 加载图片
											if (imgUrl.equals("")) {
												// Unuploaded pictures use their local path, pictures
												// with a local copy use that, and the rest use the
												// server path. Remote ones load their "_middle"
												// variant, e.g. "a.jpg" becomes "a_middle.jpg",
												// while local ones get a 150 px thumbnail.
												if(json2.has("un_upload")){
													imgUrl = AttachUUIDUtil.getFilePath(json2.getString("path"));
													if(imgUrl.startsWith("http")){

														FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
														fb.configLoadfailImage(R.drawable.default_image);
														fb.configLoadingImage(R.drawable.default_image);
														int jj = imgUrl.lastIndexOf('.');
														imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);
														fb.display(imageView, imgUrl);
													}else{
														Bitmap bm = Utils.createThumbnail(imgUrl, 150);
														imageView.setImageBitmap(bm);
													}
												}else if(json2.has("localPath")){
													imgUrl = json2.getString("localPath");
													if(new File(json2.getString("localPath")).exists()){
														if(imgUrl.startsWith("http")){
															FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
															fb.configLoadfailImage(R.drawable.default_image);
															fb.configLoadingImage(R.drawable.default_image);
															int jj = imgUrl.lastIndexOf('.');
															imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);
															fb.display(imageView, imgUrl);
														}else{
															Bitmap bm = Utils.createThumbnail(imgUrl, 150);
															imageView.setImageBitmap(bm);
														}
													}else{
														imgUrl = ApplicationFileServiceInvoker.getImagePath(newsMap.get("serverCode"), json2.getString("cloudPath"));
														if(imgUrl.startsWith("http")){

															FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),2097152,20971520,2);
															fb.configLoadfailImage(R.drawable.default_image);
															fb.configLoadingImage(R.drawable.default_image);

															int jj = imgUrl.lastIndexOf('.');
															imgUrl = imgUrl.substring(0,jj) + "_middle" + imgUrl.substring(jj);

															fb.display(imageView, imgUrl);
														}else{
															Bitmap bm = Utils.createThumbnail(imgUrl, 150);
															imageView.setImageBitmap(bm);
														}
													}
												}
											}

										}

									} catch (JSONException e) {
										if(QyesApp.debug){
											Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(this, R.string.data_wrong,Toast.LENGTH_LONG).show();
										}

									}
								}
							}
						}
					}
				}


				// Local flag that shadows the static price field; this.price still reads the
				// static.
				boolean price = false;
				if(this.price!=null&&!this.price.equals("")){
					price = true;
				}
				if(isShangquan&&price){
					View shopping_btn = cp_layout.findViewById(R.id.shopping_btn);

					if (QyesApp.isWeiSha()) {
						((Button) shopping_btn).setText("我要打样");
					}

						boolean ownShop = false;
						// Link fallback: the intent's tmpShopUrl, else a store link built from
						// pcode and the serverCode extra, which counts as the app's own shop.
						if(url == null || "".equals(url)){
							url = this.getIntent().getStringExtra("tmpShopUrl");
							if(url == null || "".equals(url)){
								String storeCode = this.getIntent().getStringExtra("serverCode");
								url = "https://shop.example/product/details?&pcode=" + pcode + "&storeCode="+storeCode;
								ownShop = true;
							}
						}
					// The token and login id go only to the app's own shop page and hosts.
					final boolean withToken = ownShop || ShangquanActivity.isAppHost(this, url);
					shopping_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(NewsDetailActivity.this,TuwenWebViewActivity.class);
							intent.putExtra("from", OrganizationActivity.class.toString());
							intent.putExtra("url", withToken ? url + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount : url);
							startActivity(intent);
						}
					});
				}
			}
			// Renders the form content into detailLayout.
			WidgetUtil.buildTextViewOfMsg(this, detailLayout, content, location,bizType,createUser,newsMap.get("serverCode"),isShangquan,frameLayout,newsMap.get("rootid"));

			if(rootMsgIdetity.startsWith("MSG-CT")){
				first_mst_layout.setVisibility(View.GONE);
				operateBtn.setVisibility(View.INVISIBLE);
			}
			// A location is shown when it is non-blank and not the text "null"; the display text
			// is the first part that WidgetUtil.parseLocationValue returns.
			if(location != null && !"".equals(location.trim())
					&& !"null".equals(location)){
				locationTextView.setVisibility(View.VISIBLE);
				((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
				final String s = WidgetUtil.parseLocationValue(location)[0];
				locationTextView.setText(s);
				locationTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// When QyesApp.american is set, the tap opens LocateAddressActivity with
						// the display text; otherwise AMapActivity gets the raw stored value.
						if (QyesApp.american){
							Intent intent = new Intent(NewsDetailActivity.this,LocateAddressActivity.class);
							intent.putExtra("address", s);
							startActivity(intent);
						}else {
							Intent intent = new Intent(NewsDetailActivity.this,AMapActivity.class);
							intent.putExtra("address", location);
							startActivity(intent);
						}
					}

				});
			}else{
				locationTextView.setText("");
				locationTextView.setVisibility(View.GONE);
				if((View)locationTextView.getParent() != null){
					((View)locationTextView.getParent()).setVisibility(View.GONE);
				}
			}

			alarmsLayout.removeAllViews();
			// Reminders are a JSON array string; each entry shows its time. Entries with
			// noticeType "1" are hidden, and the container is hidden only when a single entry is
			// hidden, e.g. two hidden entries still leave the container visible.
			if(alarm != null && !"".equals(alarm.trim())
					&& alarm.startsWith("[")
					&& alarm.endsWith("]")){
				alarmsLayout.setVisibility(View.VISIBLE);
				JSONArray jsonArray = new JSONArray(alarm);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
					((ImageView) itemLayout.findViewById(R.id.icon)).setImageResource(R.drawable.alarm_icon);
					itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
					TextView tv = (TextView) itemLayout.findViewById(R.id.name);
					tv.setPadding(5, 5, 5, 5);
					tv.setText(jsonObj.getString("time"));
					if(jsonObj.has("noticeType") && "1".equals(jsonObj.get("noticeType"))){
						itemLayout.setVisibility(View.GONE);
						if(jsonArray.length() == 1)
							alarmsLayout.setVisibility(View.GONE);
					}
					alarmsLayout.addView(itemLayout);
				}
			}

			//流程表单在这里隐藏定位
			if(bizType != null && "流程表单".equals(bizType)){
				locationTextView.setText("");
				locationTextView.setVisibility(View.GONE);
				if((View)locationTextView.getParent() != null){
					((View)locationTextView.getParent()).setVisibility(View.GONE);
				}
			}

			LinearLayout videoLayout = (LinearLayout) linearLayout
					.findViewById(R.id.videoLayout);
			videoLayout.removeAllViews();

			JSONArray attachment = new JSONArray(attachs);

			if(attachment.length() == 0){
			}
			if (attachment.length() > 0) {
				List<String> pathes = new ArrayList<String>();
				Map<String,String> shareMap = new HashMap<String,String>();
				for (int i = 0; i < attachment.length(); i++) {
					JSONObject attach = attachment.getJSONObject(i);
					// 未发送的消息的附件数组中没有fileNum字段
					String path = "";
					String title= "";
					// Unuploaded attachments have no name or fileNum, so their name comes from the
					// path.
					if(attach.has("un_upload")){
						title = AttachUUIDUtil.getFileName(attach.getString("path"));
					}else{
						title = attach.getString("name");
					}
					path = attach.getString("path");
					// Pictures go to the gallery and to shareMap as "fileNum,title" (" , " when
					// unuploaded); .amr goes to the audio button, .mp4 to a video item and
					// anything else to a file row.
					if(isPicture(title)){
						if(attach.has("un_upload")){
							pathes.add(AttachUUIDUtil.getFilePath(attach.getString("path")));
							shareMap.put(AttachUUIDUtil.getFilePath(attach.getString("path")), " , ");
						}else{
							String filePath = getFilePath(attach);
							pathes.add(filePath);
							shareMap.put(filePath, attach.getString("fileNum")+","+title);
						}
					}else if(title.toLowerCase().endsWith(".amr")){
						audioBtn.setVisibility(View.VISIBLE);
						if(attach.has("un_upload")){
							((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
							((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
							Utils.bindAudioPlayer(audioBtn,AttachUUIDUtil.getFilePath(attach.getString("path")),this);
						}else{
							((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
							((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
							// A recording with a local copy plays from it; otherwise it is
							// downloaded by fileNum.
							if(attach.has("localPath")){//本地有录音文件
								Utils.bindAudioPlayer(audioBtn,attach.getString("localPath"),this);
							}else{
							Utils.downloadAmr(attach.getString("fileNum"),
									title, audioBtn, this,
									newsMap.get("serverCode"));
							}
						}

					}else{
						if(title.toLowerCase().endsWith(".mp4")){
							if(attach.has("un_upload")){
								Utils.createVideoItem(AttachUUIDUtil.getFilePath(AttachUUIDUtil.getFilePath(attach.getString("path"))),
										null, videoLayout, this);
							}else{

							// 下载视频
							String id = attach.getString("id");
							String type = attach.getString("type");
							String fileNum = attach.getString("fileNum");
							String attachSize = attach.getString("attachSize");
							String timeLong = attach
									.getString("timeLong");
							String uuid = attach.getString("_local_uuid");
							Map<String, String> map = new HashMap<String, String>();
							map.put("path", path);
							map.put("name", title);
							map.put("fileNum", fileNum);
							map.put("attachSize", attachSize);
							map.put("timeLong", timeLong);
							map.put("type", type);
							map.put("_local_uuid", uuid);
							map.put("fileid", "$" + id);
							map.put("id", id);
							map.put("companyCode", newsMap.get("serverCode"));

							// A video with a local copy is shown from it; otherwise it is
							// downloaded by fileNum.
							if(attach.has("localPath")){
								String localPath = attach.getString("localPath");
								if(localPath!=null)
									map.put("localPath", localPath); //已经下载后的文件路径
								Utils.createVideoItem(localPath,
										map, videoLayout, this);
							}else{
							Utils.downloadMp4(attach
											.getString("fileNum"), title,
									map, videoLayout, this,newsMap.get("serverCode"));
							}
						}
						}else{
							if(attach.has("un_upload")){
								String filepath = AttachUUIDUtil.getFilePath(attach.getString("path"));
								buildFileView(title, filesLayout, filepath,null);
							}else{
								String fileNum = attach.getString("fileNum");
								String filepath = null;
								// Only a local copy that still exists is used; otherwise the row
								// downloads by fileNum when tapped.
								if(attach.has("localPath")&& new File(attach.getString("localPath")).exists()){
									filepath = attach.getString("localPath");
								}
								buildFileView(title, filesLayout, filepath, fileNum);
							}
						}
					}
				}
				if (pathes.size() > 0) {
					wrapGridView.setVisibility(View.VISIBLE);

					PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
							NewsDetailActivity.this, pathes);
					wrapGridView.setAdapter(picturesGriview);

					wrapGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
														View arg1, int arg2, long arg3) {
									// Opens the viewer with every picture of the message, each as
									// large path plus a "_middle" small path, starting at the
									// tapped one.
									if(arg1.getTag()!=null){
										List<Map<String, String>> pathes_ = new ArrayList<Map<String, String>>();
										for(String pathItem : pathes){
											Map<String, String> map = new HashMap<String, String>();
											map.put("large", pathItem);
											//加载小图
											int i = pathItem.lastIndexOf('.');
											String smallPath = pathItem.substring(0,i) + "_middle" + pathItem.substring(i);
											map.put("small", smallPath);
											pathes_.add(map);
										}

										int position = arg2;

										arg1.getTag().toString();
										Intent intent = new Intent(
												NewsDetailActivity.this,
												StandardImageXML.class);
										intent.putExtra("pathes",
												(Serializable) pathes_);
										intent.putExtra("position", position);
										startActivity(intent);
									}
								}
							});
					wrapGridView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//图片长按分享
								@Override
								public boolean onItemLongClick(
										AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
									if(arg1.getTag()!=null){
										String path = arg1.getTag().toString();
										// Remote pictures are shared from
										// downloads/<account>/share/<fileNum>, created on first
										// use; local ones only if the file exists.
										if (path.startsWith("http")) {
											String fileNum = shareMap.get(path).split(",")[0];
											String title = shareMap.get(path).split(",")[1];
											String dir = QyesApp.getAppDir()+ File.separator + "downloads"+ File.separator + QyesApp.curAccount+ File.separator + "share"+ File.separator+fileNum;
											if (!new File(dir).exists()) {
												if (new File(dir).mkdirs()) {
													NewsCmtUtil
															.popupShareWindow(dir
																			+ title,
																	"file",fileNum,
																	newsMap.get("serverCode"),
																	NewsDetailActivity.this,
																	false,
																	null, null, null, null, null);
												}
											} else {
												NewsCmtUtil.popupShareWindow(
														dir + title, "file",fileNum,
														newsMap.get("serverCode"),
														NewsDetailActivity.this,
														false, null, null, null,
														null, null);
											}
										} else {
											if (new File(path).exists()) {
												NewsCmtUtil.popupShareWindow(
														path, "file","","",
														NewsDetailActivity.this,
														false, null, null, null,
														null, null);
											}
										}

									}
									return true;
								}
							});
				} else {
					wrapGridView.setVisibility(View.GONE);
				}
			}

			// createTime is epoch milliseconds shown as "yyyy-MM-dd HH:mm".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			((TextView)first_mst_layout.findViewById(R.id.createTime)).setText(format.format(new Date(Long.parseLong(createTime))));
			((TextView)first_mst_layout.findViewById(R.id.timeTextView)).setText(format.format(new Date(Long.parseLong(createTime))));
			
			
			Button meetingBtn = (Button)first_mst_layout.findViewById(R.id.meetingBtn);
			String meetingId =(String)msgInfo.get("meetingId");
			if (!Utils.isEmpty(meetingId)) {
				this.curMeetingId = meetingId;
				// The creator starts the meeting and everyone else joins it.
				if(QyesApp.curAccount.equals(createUser)){
					meetingBtn.setText(getResources().getString(R.string.start_meeting));
				}else{
					meetingBtn.setText(getResources().getString(R.string.join_meeting));
				}
				meetingBtn.setVisibility(View.VISIBLE);
			}else{
				meetingBtn.setVisibility(View.GONE);
			}
			
			// The tag is "1:<id>" for the creator and "2:<id>" for others; meeting() cuts off the
			// first two characters to get the id.
			meetingBtn.setTag((QyesApp.curAccount.equals(createUser)?"1":"2")
					+":"+meetingId);

			if(!rootMsgIdetity.startsWith("MSG-CT")){
				operateBtn.setVisibility(View.VISIBLE);
			}

		}
	}

    // 在标题栏显示会话名称
    public void setNameOnTitle() throws JSONException {

        MsgService msgService = new MsgService(NewsDetailActivity.this);
        Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
        String receiverInfo = msgMap.get("receiverInfo");

        if (rootMsgIdetity != null && rootMsgIdetity.startsWith("MSG-CT-G")) {
            if (msgMap.containsKey("cpcode")) {

                OrgManager orgManager = OrgManager.getInstance();
                OrgInfoBean cpBean = orgManager.getOrgInfo(msgMap.get("cpcode"));
                if (cpBean != null) {
                    TextView tv = (TextView) findViewById(R.id.title);
                    tv.setText(cpBean.getOrgShortName());
                } else {
                    ((TextView) findViewById(R.id.title)).setText(msgMap.get("username"));
                }
            } else {
                ((TextView) findViewById(R.id.title)).setText(msgMap.get("username"));
            }
        } else if (receiverInfo != null && !"".equals(receiverInfo.trim()) &&
                receiverInfo.startsWith("[") && receiverInfo.contains("loginId")) {
            JSONArray jay = new JSONArray(receiverInfo);
            JSONObject jobj = jay.getJSONObject(0);
            String loginId = jobj.getString("loginId");
            String name = jobj.getString("name");

            String createUser = msgMap.get("createUser");
            String createName = msgMap.get("username");

            if (!loginId.equals(QyesApp.curAccount)) {
                name = CacheUtil.getNameCache(loginId, "0", name, "0", null, NewsDetailActivity.this);
                if (QyesApp.memoCache.get(loginId) != null) {
                    ((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(loginId));
                } else {
                    ((TextView) findViewById(R.id.title)).setText(name);
                }
            } else if (!createUser.equals(QyesApp.curAccount)) {
                createName = CacheUtil.getNameCache(createUser, "0", createName, "0", null, NewsDetailActivity.this);
                if (QyesApp.memoCache.get(createUser) != null) {
                    ((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(createUser));
                } else {
                    ((TextView) findViewById(R.id.title)).setText(createName);
                }
            }
        }
    }

    // 获取附件的路径，本地文件存在时优先使用本地路径
    private String getFilePath(JSONObject dbFileJson) {
        String sourcePath = "";

        try {

            if (dbFileJson.has("localPath")) {
                String tem = dbFileJson.getString("localPath");

                File loalFile = new File(tem);
                if (loalFile.exists()) {
                    return tem;
                }
            }

            if (dbFileJson.has("path")) {
                String tem = dbFileJson.getString("path");
                sourcePath = ApplicationFileServiceInvoker.getImagePath(newsMap.get("serverCode"), tem);

            }
        } catch (Exception ex) {

        }

        return sourcePath;
    }

    // 判断是否是图片
    public static boolean isPicture(String fileName) {
        return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".gif") || fileName.toLowerCase().endsWith(".bmp")
                || fileName.toLowerCase().endsWith(".jpeg");
    }

    /**
     * 展示一个Item 附件
     *
     * @param displayName
     * @param filesLayout
     * @param localPath
     * @param fileNum
     */
    private void buildFileView(final String displayName, LinearLayout filesLayout, final String localPath, final String fileNum) {
        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.item_attachment, null);
        itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
        TextView fileNameTV = (TextView) itemLayout.findViewById(R.id.name);
        fileNameTV.setText(displayName);
        fileNameTV.setClickable(true);
        fileNameTV.setTextColor(getResources().getColor(R.color.myblue));
        fileNameTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (localPath != null) {
                    Utils.openFile(localPath, NewsDetailActivity.this);
                } else {
                    String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
                            + QyesApp.curAccount + File.separator + fileNum + "_" + displayName;
                    File f = new File(path);
                    if (!f.exists()) {
                        Utils.downloadAttachment(fileNum, displayName, NewsDetailActivity.this, newsMap.get("serverCode"));
                    } else {
                        Utils.openFile(path, NewsDetailActivity.this);
                    }
                }
            }
        });


        fileNameTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (localPath != null) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        NewsCmtUtil.popupShareWindow(localPath, "file", "", "", NewsDetailActivity.this, false, null, null, null, null, null);

                    }
                } else {
                    String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
                            + QyesApp.curAccount + File.separator + "share" + File.separator + fileNum;
                    File file = new File(path);
                    if (!file.exists()) {
                        boolean md = file.mkdirs();
                        if (md) {
                            //创建成功
                            NewsCmtUtil.popupShareWindow(path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"), NewsDetailActivity.this, false, null, null, null, null, null);

                        }
                    } else {
                        NewsCmtUtil.popupShareWindow(path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"), NewsDetailActivity.this, false, null, null, null, null, null);


                    }
                }
                return true;
            }
        });
        filesLayout.addView(itemLayout);

    }

    /**
     * Stores the form location and ends form mode, so later fixes become comments.
     */
    public void setTaskFormLocation(String taskFormLocation) {
        this.taskFormLocation = taskFormLocation;
        isLocateTaskForm = false;
    }

    /**
     * 获取任务表单状态 并展示任务操作控件
     *
     * @param formStatus
     * @param id
     * @param fQyescode
     * @param assignedEmpStr
     */
    public void buildCurrent(String formStatus, String id, final String fQyescode, String assignedEmpStr) {
        mTopicdataid = id;
        taskLinearLayout.removeAllViews();
        try {
            JSONObject currentJson = new JSONObject(formStatus);
            if (currentJson.length() == 0 || !currentJson.has("islocation") || !currentJson.has("isrequired")) {
                return;
            }
            isLocateTaskForm = true;
            if (currentJson.has("chooseEmpsStr")) {
                // chooseEmpsStr in the status overrides the assignee list passed in.
                assignedEmpStr = currentJson.getString("chooseEmpsStr");
            }
            final String isrequired = currentJson.getString("isrequired");
            final String current_node = currentJson.getString("current_node");
            JSONArray button_array = currentJson.getJSONArray("buttons");
            final JSONArray components = currentJson.getJSONArray("components");
            if (components.length() > 0) {
                taskLinearLayout.setVisibility(View.VISIBLE);
                // 生成表单控件
                locationTextViewListOfWorkflow = WidgetUtil.createComponent(components, taskLinearLayout, this, fQyescode);

                // 表单需要定位时开始定位
                if ("true".equals(currentJson.getString("islocation"))) {
                    // Forms with islocation "true" start a fix at once, so the location is ready
                    // when a button is pressed.
                    locateInChina(false);
                }
                final String finalChooseEmpsStr = assignedEmpStr;
                // The assignee row appears only for a non-blank list other than the text "null".
                if (assignedEmpStr != null && !"null".equals(assignedEmpStr) && !"".equals(assignedEmpStr.trim())) {
                    LinearLayout empLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner, null);
                    empLayout.setTag("skip");
                    TextView displayTV = (TextView) empLayout.findViewById(R.id.display);
                    displayTV.setText(R.string.assign_to);
                    empLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 传递已分配的人员和可选人员列表
                            Intent assignEmp = new Intent(NewsDetailActivity.this, SelectEmployeeActivity.class);
                            assignEmp.putExtra("assignMap", (Serializable) assignedEmps);
                            assignEmp.putExtra("TYPE", 3);
                            String[] empsTmp = finalChooseEmpsStr.split(",");
                            if (empsTmp.length > 0) {
                                List<String> tmpList = new ArrayList<String>();
                                for (String aEmp : empsTmp) {
                                    tmpList.add(aEmp);
                                }
                                assignEmp.putExtra("spannerList", (Serializable) tmpList);
                                startActivityForResult(assignEmp, 2102);
                            }
                        }
                    });
                    taskLinearLayout.addView(empLayout);
                }
            }
            // 展示任务操作的按钮
            for (int i = 0; i < button_array.length(); i++) {
                taskLinearLayout.setVisibility(View.VISIBLE);
                JSONObject button = button_array.getJSONObject(i);
                Button btn = (Button) getLayoutInflater().inflate(
                        R.layout.process_btn_submit, null);
                final String key = button.getString("buttonCode");
                btn.setText(button.getString("display"));
                taskLinearLayout.addView(btn);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn.getLayoutParams();
                layout.topMargin = 20;

                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A required location must be present before submitting; the toast
                        // distinguishes a fix still running (status 1) from a failed or absent
                        // one.
                        if ("true".equals(isrequired) && StringUtil.isNull(taskFormLocation)) {

                            if (locate_status == 1) {
                                Toast.makeText(NewsDetailActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            int childcount = taskLinearLayout.getChildCount();

                            Map<String, String> allCompentValueJson = new LinkedHashMap<String, String>();
                            List<Map<String, String>> errorsAttr = new ArrayList<Map<String, String>>();
                            try {

                                String titleContent = "";
                                if (components.length() > 0) {
                                    Map<String, Object> retuenMap = WidgetUtil.getValueFromInputLayout(childcount, allCompentValueJson, errorsAttr, titleContent, taskLinearLayout);
                                    titleContent = retuenMap.get("title").toString();
                                    // Any validation error stops the submit.
                                    if (retuenMap.get("errors") != null) {
                                        Toast.makeText(NewsDetailActivity.this, retuenMap.get("errors").toString(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                // Values are sent as an array of {"id","value"} objects in the
                                // order the form returned them.
                                JSONArray array = new JSONArray();
                                for (Map.Entry<String, String> entry : allCompentValueJson.entrySet()) {
                                    JSONObject json = new JSONObject();
                                    json.put("id", entry.getKey());
                                    json.put("value", entry.getValue());
                                    array.put(json);
                                }
                                if (Utils.networkAvailable(NewsDetailActivity.this)) {

                                    // 从数据库里取出消息，构造我的消息以及我收到的消息用来更新本地的缓存
                                    NewsService newsService = new NewsService(NewsDetailActivity.this);
                                    Map<String, String> newsMap = newsService.getNewsByRootMsgIdentity(rootMsgIdetity);
                                    Map<String, String> myNewsMap = newsService.getMyNewsByRootMsgIdentity(rootMsgIdetity);
                                    MsgService msgService = new MsgService(NewsDetailActivity.this);
                                    Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
                                    // The news row copies are updated (time, unlocked, no reply,
                                    // no id) for DoTaskAsyncTask to refresh the local lists.
                                    newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
                                    newsMap.put("lock", "false");
                                    newsMap.remove("reply");
                                    newsMap.remove("id");

                                    if (myNewsMap != null) {
                                        myNewsMap.put("reply", QyesApp.employeeName + ":" + titleContent);
                                        myNewsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
                                        myNewsMap.put("updateTime", String
                                                .valueOf(System.currentTimeMillis()));
                                        myNewsMap.put("lock", "false");
                                        myNewsMap.remove("reply");
                                        myNewsMap.remove("id");

                                    }

                                    //1、构造新的表单内容并赋值
                                    JSONArray jArray = new JSONArray(msgMap.get("content"));
                                    // Each entry collected in errorsAttr is appended to the
                                    // message content as a component object; Spinner and Employee
                                    // entries also keep their options.
                                    for (Map<String, String> m : errorsAttr) {
                                        try {
                                            JSONObject jsonObj = new JSONObject();
                                            jsonObj.put("display", m.get("display"));
                                            jsonObj.put("value", m.get("value"));
                                            jsonObj.put("id", m.get("id"));
                                            jsonObj.put("component", m.get("component"));
                                            if (m.get("type") != null) {
                                                jsonObj.put("type", m.get("type"));
                                            }
                                            if ("Spinner".equals(m.get("component"))
                                                    || "Employee".equals(m.get("component"))) {
                                                jsonObj.put("options", m.get("options"));
                                            }

                                            jsonObj.put("multiselect", m.get("multiselect"));
                                            jArray.put(jsonObj);
                                        } catch (JSONException itemEx) {
                                            Log.e("CreateNoteActivity", itemEx.getMessage());
                                            Toast.makeText(NewsDetailActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    msgMap.put("content", jArray.toString());
                                    String modifyTimestamp = msgMap.get("modifyTimestamp");
                                    DoTaskAsyncTask doTask = new DoTaskAsyncTask(NewsDetailActivity.this,
                                            fid, msgMap.get("formId"), taskFormLocation, key, current_node,
                                            msgMap, newsMap, myNewsMap, titleContent, "update", rootMsgIdetity, serverCode, assignedEmpsStr, modifyTimestamp, "");
                                    // The values array is passed as a single JSON string.
                                    doTask.execute(new String[]{array.toString()});
                                } else {
                                    Toast.makeText(NewsDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }


                    }
                });
            }

        } catch (JSONException e) {
            if (QyesApp.debug) {
                Toast.makeText(NewsDetailActivity.this, "buildCurrent--" + e.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NewsDetailActivity.this, R.string.data_wrong, Toast.LENGTH_LONG).show();
            }
            Log.e("NewsDetailActivity", e.getMessage());
        }
        LinearLayout dynamicLayuot = new LinearLayout(NewsDetailActivity.this);

    }

    /**
     * "1" yields the mobile label, any other value the web label.
     */
    private String from(String accessS) {
        String froms = "";
        if (accessS.equals("1")) {
            froms = "来自 " + "手机版";
        } else {
            froms = "来自 " + "网页版";
        }
        return froms;
    }

    /**
     * True for "<13 digits>,<text>" with exactly two parts, e.g. "1234567890123,meet"; "123,meet"
     * and "a,b,c" are false.
     */
    private boolean isAlarmSummary(String subject) {
        boolean isAlarmSummary = false;
        if (subject != null && subject.contains(",")
                && subject.split(",").length == 2) {
            String alamTime = subject.split(",")[0];
            if (alamTime.length() == 13) {
                try {
                    Long.parseLong(alamTime);
                    isAlarmSummary = true;
                } catch (Exception e) {

                }
            }
        }
        return isAlarmSummary;
    }

    /**
     * 拼接每一个评论的tag
     *
     * @param cmtId
     * @param createUser
     * @param createTimestamp
     * @param seqNumber
     * @return
     */
    public String getCmtTag(String cmtId, String createUser,
                            String createTimestamp, String seqNumber) {
        // 格式: cmt@评论id:创建人:seqNumber:创建时间
        return "cmt@" + cmtId + ":" + createUser + ":" + seqNumber + ":" + createTimestamp;

    }

    /**
     * 获取评论的创建时间
     *
     * @param theCmt -- the Cmt tag
     * @return
     */
    public long getCreateTimeFromTag(String theCmt) {
        long last2Colons = 0L;
        try {
            int lastColons = theCmt.lastIndexOf(":");
            String timeStr = theCmt.substring(lastColons + 1);
            last2Colons = Long.parseLong(timeStr);
        } catch (Exception e) {
            Log.e("", Log.getStackTraceString(e));
        }
        return last2Colons;
    }

    /**
     * 更新评论的tag信息
     *
     * @param oldCmtTag
     * @param newCmtTag
     */
    public void updateCmtTag(String oldCmtTag, String newCmtTag) {
        int count = linearLayout.getChildCount();
        for (int k = 0; k < count; k++) {
            View oneView = linearLayout.getChildAt(k);
            String cmtTag = Utils.getString(oneView.getTag());
            if (cmtTag.equals(oldCmtTag)) {
                //Got IT
                Log.d("updateCmtTag", "OK--oldTag=" + oldCmtTag + ":newTag=" + newCmtTag);
                oneView.setTag(newCmtTag);
                break;
            }
        }
    }

    /**
     * 找到评论的view
     *
     * @param cmtId
     * @return
     */
    public View findTheCmtView(String cmtId) {
        View theView = null;
        int count = linearLayout.getChildCount();
        String thePrefix = "cmt@" + cmtId + ":";
        for (int k = 0; k < count; k++) {
            View child = linearLayout.getChildAt(k);
            String cmtTag = Utils.getString(child.getTag());
            if (cmtTag.startsWith(thePrefix)) {
                theView = child;
                break;
            }
        }
        return theView;
    }

    @Override
    public void onClick(View v) {
        picOnClick(v);
    }

    /**
     * The tag of the tapped view is its local path. All comment pictures are collected in order,
     * with attachments of type "1" as server paths and other pictures by local path. If the tapped
     * path is a comment's local file, it is swapped for that comment's server path so indexOf
     * finds it.
     */
    private void picOnClick(View v) {
        try {
            String localpath = v.getTag().toString();
            CmtService cmtService = new CmtService(NewsDetailActivity.this);
            List<Map<String, String>> commentList = cmtService.getCmtsByRootId(rootMsgIdetity);
            Collections.reverse(commentList); // 将list 进行翻转
            List<String> pathsString = new ArrayList<String>();
            for (int i = 0; i < commentList.size(); i++) {
                Map<String, String> map = commentList.get(i);
                String fileobj = map.get("attachment");
                String companycode = map.get("cpcode");
                boolean skip = true;
                if (fileobj != null && !fileobj.trim().equals("")
                        && !"[]".equals(fileobj.trim()) && !fileobj.equals("null")) {
                    JSONArray array = new JSONArray(fileobj);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        String fileName = obj.getString("path");
                        obj.getString("name");

                        String type = obj.getString("type");
                        if ("1".equals(type)) {
                            skip = false;
                            pathsString.add(ApplicationFileServiceInvoker.getImagePath(companycode, fileName));
                            if (map.get("localFilePath") != null && localpath.equals(map.get("localFilePath"))) {
                                localpath = ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
                            }

                        }
                    }
                }
                if (skip) {
                    String localFilePath = map.get("localFilePath");
                    if (localFilePath != null && !"".equals(localFilePath.trim())) {
                        if (isPicture(localFilePath)) {
                            pathsString.add(localFilePath);
                        }
                    }
                }
            }

            // -1 means the tapped picture is not among the comment pictures; nothing opens.
            int index = pathsString.indexOf(localpath);
            if (index != -1) {
                // 网络图片同时提供中等尺寸的地址
                List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
                for (String path : pathsString) {
                    Map<String, String> pathmap = new HashMap<String, String>();
                    if (path.startsWith("http")) {
                        pathmap.put("large", path);
                        int indexDot = path.lastIndexOf('.');
                        String smallUrl = path.substring(0, indexDot) + "_middle"
                                + path.substring(indexDot);
                        pathmap.put("small", smallUrl);
                    } else {
                        pathmap.put("large", path);
                    }
                    pathes.add(pathmap);
                }

                // A large picture already in the image loader's disk cache opens alone; otherwise
                // the full list opens at that index.
                if (ImageLoader.getInstance().getDiskCache()
                        .get(pathes.get(index).get("large")).exists()) {

                    Intent originalPic = new Intent(NewsDetailActivity.this, ActivityOriginalPhoto.class);
                    originalPic.putExtra("large", pathes.get(index).get("large"));
                    startActivity(originalPic);
                } else {
                    Intent intent = new Intent(this, OriginalPhotoActivity.class);
                    intent.putExtra("pathes", (Serializable) pathes);
                    intent.putExtra("position", index);
                    startActivity(intent);

                }

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 当文件上传完成后，串联起文件id拼接评论的具体内容，然后开始发送评论
     *
     * @param fileId
     * @param cmtLayout
     * @param cmtId
     */
    public void onUploadedFile(String fileId, LinearLayout cmtLayout, String cmtId) {

        CommentAsyncTask asyncTask = new CommentAsyncTask(NewsDetailActivity.this, "",
                parentMsgIdentity, rootMsgIdetity, cmtLayout, newsMap, fileId, "", cmtId);
        asyncTask.execute(new Void[0]);
    }

	/**
	 * Adds an uploaded file to the form field in valueview: flag 1 a picture, 2 a file, 3 a
	 * recording. The name is taken after the last "_", e.g. "/d/123_report.pdf" gives
	 * "report.pdf", and an empty fileNum means nothing is added.
	 */
	public void addResult(String fileid,String filePath, String cloudPath, String fileNum,String cloudType, int flag, int timeLong) {
		String filename = filePath.substring(filePath.lastIndexOf("_") + 1);
		if (flag == 1) { // 图片
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
			Bitmap bm = Utils.createThumbnail(filePath, 100);
			ImageView img = (ImageView) itemLayouyt.findViewById(R.id.img);
			recyclableImageList.add(img);
			img.setImageBitmap(bm);
			// valueview's tag holds the field's list of file maps; adding and deleting keep that
			// list and the shown items in step.
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", cloudType);
			m.put("localPath", filePath);
			list.add(m);
			itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
                             list.remove(m);
                             ((LinearLayout) valueview).removeView(itemLayouyt);
				}
			});
			((LinearLayout) valueview).addView(itemLayouyt);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 2) { // 文件
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
			TextView tv = (TextView) itemLayout.findViewById(R.id.name);
			tv.setText(filename);
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "file");
			m.put("localPath", filePath);
			list.add(m);
			itemLayout.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							list.remove(m);
							((LinearLayout) valueview).removeView(itemLayout);
						}
					});
			((LinearLayout) valueview).addView(itemLayout);
			valueview.setFocusable(true);
			valueview.requestFocus();
		} else if (flag == 3) { // 录音
			if (fileNum == null || "".equals(fileNum.trim())) {
				return;
			}
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "audio");
			m.put("localPath", filePath);
			((ImageButton) valueview).setTag(m);
			final RelativeLayout parent = (RelativeLayout) valueview.getParent();
			parent.setVisibility(View.VISIBLE);
			Utils.bindAudioPlayer((ImageButton) valueview, filePath, this);
			parent.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					parent.findViewById(R.id.value).setTag(null);
					parent.setVisibility(View.INVISIBLE);
					Object player = parent.getTag();
					if (player != null) {
						MediaPlayer mp = (MediaPlayer) player;
						mp.stop();
					}
				}
			});
			valueview.setFocusable(true);
			valueview.requestFocus();
		}		
	}

	/**
	 * Blocks the throttled actions for about one second; a background thread sets sendable back
	 * after sleeping 1000 ms, so a second tap within that time is ignored.
	 */
	private void setSendable(){
		sendable=false;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}	
				sendable=true;
			}
		}).start();
	}

	/**
	 * 点击消息下面的评论栏目，发送评论
	 * 
	 * @param v
	 */
	public void send(View v) {
		if(!sendable)return;
		setSendable();
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String content = remarkEditText.getText().toString().trim();
		if (content.length() > 0) {
			try {
				// Text is trimmed first, so 1000 visible characters is the limit; 1001 only shows
				// the size toast.
				if (content.length() > 1000) {
					Toast.makeText(this,I18NUtil.getMessage(R.string.comment_size_exceed,new Object[]{1000}), Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", MODE_PRIVATE);
					Editor edit = sharedPref.edit();
					// The draft for this thread is dropped once a comment is sent.
					edit.remove(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_" + this.rootMsgIdetity).commit();
					int h1 = first_mst_layout.getHeight();
					mScrollView.scrollTo(0, h1);
					Long createTime = System.currentTimeMillis();
					Map<String, String> cmtMap = new HashMap<String, String>();
					cmtMap.put("rootMId", this.rootMsgIdetity);
					cmtMap.put("cpcode", QyesApp.qyescode);
					cmtMap.put("createUser", QyesApp.curAccount);
					cmtMap.put("status", "un_send");
					cmtMap.put("summary", content);
					cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
					cmtMap.put("username", QyesApp.employeeName);
					cmtMap.put("createTime", String.valueOf(createTime));
					cmtMap.put("fromType", "1");
					cmtMap.put("attachment", "");
					cmtMap.put("cmtType", "text");
					cmtMap.put("sessionId", sessionId);
					CmtService cmtService = new CmtService(this);
					if (Utils.networkAvailable(this)) {
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1) {
							LinearLayout layout = NewsCmtUtil.buildCmt(
									QyesApp.curAccount, QyesApp.qyescode,
									QyesApp.employeeName, content, null,
									String.valueOf(createTime),
									-1L,
									null, 1,
									remarkEditText.getTag(), null,"un_send",String.valueOf(cmtId), "text",this,"0","0",null);
							remarkEditText.setText("");
							if (layout != null) {
								MsgService msgService = new MsgService(this);
								String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
								CmtTaskHelper.addSyncTask(this, cmtId, msgId);
							}
						}
					} else {
						cmtMap.put("status", "failed");
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1) {
							NewsCmtUtil.buildCmt(QyesApp.curAccount,
									QyesApp.qyescode, QyesApp.employeeName,
									content, null, String.valueOf(createTime),
									-1L, null, 1,
									remarkEditText.getTag(), null,"failed",String.valueOf(cmtId), "text",this,"0","0",null);
							remarkEditText.setText("");
						}
					}
				}
			} catch (JSONException e) {
				Toast.makeText(NewsDetailActivity.this, e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e("NewsDetailActivity",e.getMessage());
			}
		} else {
			Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 点击消息下面的定位图标
	 * 
	 * @param v
	 */
	public void locate(View v) {
		if(!sendable)return;
		setSendable();
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.check_network),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (QyesApp.american) {
			if (locating) {
				return;
			}
			locating = true;
			new AsyncTask<Void, Integer, String>() { // 位置可能暂时取不到，所以这里加一个重试机制来定位
				@Override
				protected String doInBackground(Void... params) {
					LocationManager loctionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					String provider = LocationManager.NETWORK_PROVIDER;
					Location location = loctionManager
							.getLastKnownLocation(provider);
					// A known location gets up to five more lookups 300 ms apart. Without one,
					// five polls 300 ms apart follow, each with the same retries, so the worst
					// case is about 5 * (300 + 5 * 300) = 9000 ms.
					if (location != null) {
						String s = getAddress(location);
						if (s != null) {
							return s;
						} else {
							for (int j = 5; j > 0; j--) { // 如果取到的经纬度不是空，再试5次获取地址信息
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								s = getAddress(location);
								if (s != null) {
									return s;
								}
							}
							return null;
						}
					}
					for (int i = 5; i > 0; i--) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						location = loctionManager
								.getLastKnownLocation(provider);
						if (location != null) {
							String s = getAddress(location);
							if (s != null) {
								return s;
							} else {
								for (int j = 5; j > 0; j--) { // 如果取到的经纬度不是空，再试5次获取地址信息
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									s = getAddress(location);

									if (s != null) {
										return s;
									}
								}
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					locating = false;
					if (result == null) {
						Toast.makeText(NewsDetailActivity.this,
								"cannot locate the locality", 0).show();
					} else {
						remarkEditText.setText(result);
						remarkEditText.setTag(result);
						// The tap on locate must not hold back the send it asked for.
						sendable = true;
						send(remarkEditText);
						remarkEditText.setText("");
					}
				}
			}.execute();
		} else {
			locateInChina(true);
		}
	}

	/**
	 * Joins country, admin area, sub-locality, thoroughfare and sub-thoroughfare without
	 * separators; null when all are missing or the Geocoder throws IOException.
	 */
	private String getAddress(Location location) {
		Double latitude = location.getLatitude();// 纬度
		Double longtitude = location.getLongitude();// 经度
		Geocoder geo = new Geocoder(this, Locale.getDefault());
		try {
			// 解析经纬度
			List<Address> adList = geo.getFromLocation(latitude, longtitude, 1);
			if (adList != null && adList.size() > 0) {
				Address ad = adList.get(0);
				if (ad != null) {
					StringBuilder sb = new StringBuilder();
					if (ad.getCountryName() != null) {
						sb.append(ad.getCountryName());
					}
					if (ad.getAdminArea() != null) {
						sb.append(ad.getAdminArea());
					}
					if (ad.getSubLocality() != null) {
						sb.append(ad.getSubLocality());
					}
					if (ad.getThoroughfare() != null) {
						sb.append(ad.getThoroughfare());
					}
					if (ad.getSubThoroughfare() != null) {
						sb.append(ad.getSubThoroughfare());
					}
					if (sb.length() > 0) {
						return sb.toString();
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	// 拍照
	public void camera(View v) {
		if(!sendable){
			return;
		} 
		setSendable();	
		WidgetUtil.choosePicDialog(1000, 400, 0, NewsDetailActivity.this,
				"intent", picPath,5);
	}

	// 录视频
	public void recordVideo(View v) {
		if(!sendable){
			return;
		}
		setSendable();
		Utils.recordVideo(this);
	}

	/**
	 * Opens CameraActivity in "only" mode; the result comes back as 800.
	 */
	public void takePicture() {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("only", true);
		startActivityForResult(intent, 800);
	}

	public void emotion(View v){
		emotionLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up drawables f01 to f25 by reflection, e.g. i = 7 gives "f07" and i = 12 gives "f12".
	 * A failed lookup leaves 0 in that slot. The faces are shown in a grid of six columns.
	 */
	private GridView createGridView() {
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 25; i++) {
			try {
				String str = null;
				if (i < 10) {
					str = "f0" + i;
				} else {
					str = "f" + i;
				}
				int resourceId = Integer.parseInt(R.drawable.class.getDeclaredField(str).get(null).toString());
				imageIds[i - 1] = resourceId;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i - 1]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell,
				new String[] { "image" },
				new int[] { R.id.image });
		view.setAdapter(simpleAdapter);
		view.setNumColumns(6);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	/**
	 * 见评论列表中的文件加入视图
	 * 
	 * @param filePath
	 */
	public void addAttachmentItem(String filePath, int timeLong) {
		try {
			// 添加列表项
			int h1 = first_mst_layout.getHeight();
			mScrollView.scrollTo(0, h1);
			Map<String, String> cmtMap = new HashMap<String, String>();
			cmtMap.put("rootMId", this.rootMsgIdetity);
			cmtMap.put("cpcode", QyesApp.qyescode);
			cmtMap.put("createUser", QyesApp.curAccount);
			cmtMap.put("status", "un_send");
			cmtMap.put("summary", "");
			cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
			cmtMap.put("username", QyesApp.employeeName);
			cmtMap.put("createTime", String.valueOf(System.currentTimeMillis()));
			cmtMap.put("fromType", "1");
			cmtMap.put("attachment", "");
			cmtMap.put("timeLong", String.valueOf(timeLong));
			cmtMap.put("localFilePath", filePath);
			cmtMap.put("cmtType", "file");
			cmtMap.put("sessionId", sessionId);
			CmtService cmtService = new CmtService(this);
			long cmtId = cmtService.saveCmt(cmtMap);
			String seconds = null;
			if (timeLong != -1) {
				seconds = String.valueOf(timeLong);
			}
			if (cmtId != -1) {
				LinearLayout layout = NewsCmtUtil.buildCmt(
						QyesApp.curAccount, QyesApp.qyescode,
						QyesApp.employeeName, "", null,
						String.valueOf(System.currentTimeMillis()),
						-1L,
						filePath, 1, "", seconds,"un_send",String.valueOf(cmtId), "file",this,"0","0",null);
				if (layout != null) {
					String fileType = "";
					if (filePath.contains(".")) {
						fileType = filePath.substring(filePath.lastIndexOf(".") + 1);
					}
					if (Utils.networkAvailable(this)) {
						sendFile(cmtId, layout);
					} else {
						setCmtError(layout, filePath, seconds, String.valueOf(cmtId),"", "", "file");
					}
				}
			}
		} catch (JSONException e) {
			Toast.makeText(NewsDetailActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();
			Log.e("NewsDetailActivity",e.getMessage());
		}
	}

	/**
	 * Queues the saved comment for sync under the root message's row id.
	 */
	private void sendFile(long cmtId, LinearLayout cmtLayout) {
		MsgService msgService = new MsgService(this);
		String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
		CmtTaskHelper.addSyncTask(NewsDetailActivity.this, cmtId, msgId);
	}

	/**
	 * 给发评论失败的消息增加一个重新发送功能
	 * 
	 * 
	 * @param layout
	 *            评论生成的视图
	 * @param path
	 *            评论中文件的路径
	 * @param seconds
	 *            如果评论中是语音，这是录音的时长
	 * @param cmtId
	 *            这条评论在数据库中的id
	 * @param summary
	 *            评论文本部分
	 * @param location
	 *            评论的位置
	 * @param cmtType
	 *            评论类型，如 text、file
	 */
	public void setCmtErrorView(final LinearLayout layout, final String path,
			final String seconds, final String cmtId, final String summary,
			final String location, final String cmtType) {
		layout.findViewById(R.id.send_status).setBackgroundResource(R.drawable.error);
		layout.findViewById(R.id.send_status).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.time).setVisibility(View.GONE);
		layout.findViewById(R.id.send_status).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						final LinearLayout popupwindowView = (LinearLayout) getLayoutInflater().inflate(
								R.layout.delete_cmt__popwindow_layout, null);
						final PopupWindow popupwindow = new PopupWindow(popupwindowView, ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, true);
						popupwindow.setOutsideTouchable(true);
						popupwindow.setAnimationStyle(R.style.resend_animation);
						popupwindow.setBackgroundDrawable(new BitmapDrawable());
						View titleLayout = (View) findViewById(R.id.titleLayout);
						popupwindow.showAsDropDown(titleLayout, 0, 0);
						popupwindowView.findViewById(R.id.resent).setOnClickListener(
										new OnClickListener() {
											public void onClick(View arg0) {
												popupwindow.dismiss();
												if (!Utils.networkAvailable(NewsDetailActivity.this)) {
													Toast.makeText(NewsDetailActivity.this, R.string.check_network,Toast.LENGTH_SHORT).show();
													return;
												}
												ImageView statusImg = (ImageView) layout.findViewById(R.id.send_status);
												statusImg.setBackgroundResource(R.anim.animation_loading);
												statusImg.setVisibility(View.VISIBLE);
												statusImg.setImageBitmap(null);
												final AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
												draw.start();
												if (cmtType.equals("file") && path != null && !"".equals(path.trim())) {
													String fileType = "";
													if (path.contains(".")) {
														fileType = path.substring(path.lastIndexOf(".") + 1);
													}
													int timeLong = -1;
													if (seconds != null && !"".equals(seconds.trim())) {
														try {
															timeLong = Integer.parseInt(seconds);
														} catch (NumberFormatException e) {}
													}
													MsgService msgService = new MsgService(NewsDetailActivity.this);
													String msgId = (String) msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
													CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
												} else {
													CommentAsyncTask asyncTask = new CommentAsyncTask(
															NewsDetailActivity.this, summary,
															parentMsgIdentity,
															rootMsgIdetity, layout,
															newsMap, null,location.toString(),cmtId);
													asyncTask.execute();
												}
											}
										});
						popupwindowView.findViewById(R.id.cancel).setOnClickListener(
										new OnClickListener() {
											public void onClick(View arg0) {
												popupwindow.dismiss();
											}
										});
					}
				});
	}

  /**
   * Marks the comment failed in the database and, only if that update succeeded, shows the error
   * icon with a resend popup that queues the comment for sync again.
   */
  public void setCmtError(final LinearLayout sendComment, final String path, final String seconds, final String cmtId, final String summary, final String location, final String cmtType)
  {
    final Map<String, String> cmtMap = new HashMap<String, String>();
    cmtMap.put("status", "failed");
    CmtService cmtService = new CmtService(this);
    // The view changes only when the stored status did, so the screen and the database stay in
    // step.
    if (cmtService.updateCmt(cmtId, cmtMap))
    {
      sendComment.findViewById(R.id.send_status).setBackgroundResource(R.drawable.error);
      sendComment.findViewById(R.id.send_status).setVisibility(View.VISIBLE);
      sendComment.findViewById(R.id.time).setVisibility(View.GONE);
      sendComment.findViewById(R.id.send_status).setOnClickListener(new View.OnClickListener()
      {
        
        public void onClick(View v)
        {
          final LinearLayout popupwindowView = (LinearLayout)getLayoutInflater().inflate(R.layout.delete_cmt__popwindow_layout, null);
          
          final PopupWindow popupwindow = new PopupWindow(popupwindowView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
          popupwindow.setOutsideTouchable(true);
          popupwindow.setAnimationStyle(R.style.resend_animation);
          popupwindow.setBackgroundDrawable(new BitmapDrawable());
          View commentPublishlayout =  findViewById(R.id.titleLayout);
          popupwindow.showAsDropDown(commentPublishlayout, 0, 0);
          
          popupwindowView.findViewById(R.id.resent).setOnClickListener(new View.OnClickListener()
          {
            
            @Override
            public void onClick(View arg0)
            {
              popupwindow.dismiss();
              if (!Utils.networkAvailable(NewsDetailActivity.this))
              {
                Toast.makeText(NewsDetailActivity.this, R.string.check_network, 0).show();
              }
              else
              {
                ImageView imgview = (ImageView)sendComment.findViewById(R.id.send_status);
                imgview.setBackgroundResource(R.anim.animation_loading);
                imgview.setVisibility(View.VISIBLE);
                imgview.setImageBitmap(null);
                AnimationDrawable draw = (AnimationDrawable)imgview.getBackground();
                draw.start();
                
                // Files and text comments are both queued through CmtTaskHelper.
                if (cmtType.equals("file") && (path != null && !"".equals(path.trim())))
                {
                  String suffix = path;
                  
                  if (path.contains("."))
                  {
                    suffix = suffix.substring(suffix.lastIndexOf(".") + 1, suffix.length());
                  }
                  
                  if (seconds == null || "".equals(seconds.trim()))
                  {
                    
                  }
                  else
                  {
                    int nseconds = 0;
                    try
                    {
                      nseconds = Integer.parseInt(seconds);
                    }
                    catch (NumberFormatException e)
                    {
                      
                    }
                  }
                  MsgService msgService = new MsgService(NewsDetailActivity.this);
                  String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
                  
                  CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
                }
                else
                {
                  MsgService msgService = new MsgService(NewsDetailActivity.this);
                  String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
                  
                  CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
                }
                
              }
            }
          });
          popupwindowView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
          {
            
            @Override
            public void onClick(View arg0)
            {
              popupwindow.dismiss();
            }
            
          });
        }
        
      });
    }
    
  }

  public void clearContent()
  {
    remarkEditText.setText("");
  }

  /**
   * Throttled; opens FileActivity, whose result comes back as 100.
   */
  public void addAttachment(View b)
  {
    if (sendable)
    {
      setSendable();
      getCurrentFocus().clearFocus();
      
      Intent intent = new Intent(this, FileActivity.class);
      
      startActivityForResult(intent, 100);
    }
    
  }

  /**
   * Hides the keyboard, toggles the tools panel and closes the emotion panel; the dial row appears
   * when QyesApp.isWeiSha() holds.
   */
  public void opentools(View v)
  {
    if (getCurrentFocus() != null)
    {
      ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    if (toolsLinearLayout.getVisibility() == View.VISIBLE)
    {
      toolsLinearLayout.setVisibility(View.GONE);
    }
    else
    {
      toolsLinearLayout.setVisibility(View.VISIBLE);
    }
    if (emotionLayout.getVisibility() == View.VISIBLE)
    {
      emotionLayout.setVisibility(View.GONE);
    }
    
    
    if (QyesApp.isWeiSha())
    {
      toolsLinearLayout.findViewById(R.id.dail_for_weisha_ll).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Routes a tool tap; every tool except the meeting and dial entries also closes the panel.
   */
  public void toolsClick(View view)
  {
    switch (view.getId())
    {
      case R.id.picture:
        camera(view);
        toolsLinearLayout.setVisibility(View.GONE);
        break;
      case R.id.shortvideo:
        recordVideo(view);
        toolsLinearLayout.setVisibility(View.GONE);
        break;
      case R.id.video:
        new MeetingAsyncTask(this, parentMsgIdentity, rootMsgIdetity).execute();
        break;
      case R.id.locate:
        locate(view);
        toolsLinearLayout.setVisibility(View.GONE);
        break;
      case R.id.addAttachment:
        addAttachment(view);
        toolsLinearLayout.setVisibility(View.GONE);
        break;
      case R.id.dail_for_weisha:
        dialPhone();
        break;
    }
  }

  /**
   * Toggles the emotion panel and hides the keyboard and the tools panel.
   * @param view
   */
  public void selectEmotion(View view)
  {
    if (getCurrentFocus() != null)
    {
      ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    if (toolsLinearLayout.getVisibility() == View.VISIBLE)
    {
      toolsLinearLayout.setVisibility(View.GONE);
    }
    if (emotionLayout.getVisibility() == View.VISIBLE)
    {
      emotionLayout.setVisibility(View.GONE);
    }
    else
    {
      emotionLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Marks the news with the given root id as read.
   */
  public void loadSucessful(String rootid)
  {
    NewsService daoNewsService = new NewsService(NewsDetailActivity.this);
    if (daoNewsService.newsExists(rootid))
    {
      Map<String, String> map = new HashMap<String, String>();
      map.put("unread", "0");
      daoNewsService.updateNewsByRootId(rootid, map);
    }
    if (daoNewsService.myNewsExists(rootid))
    {
      Map<String, String> map = new HashMap<String, String>();
      map.put("unread", "0");
      daoNewsService.updateMyNewsByRootId(rootid, map);
    }
  }

  /**
   * Opens the editor for the news row found by msgId; an empty row id throws. The 1500 result
   * redraws the message.
   */
  public void modify(View v)
  {
    Intent intent = new Intent(NewsDetailActivity.this, CreateNoteActivity.class);
    NewsService newsService = new NewsService(this);
    Map<String, String> newsMap = newsService.getNewsByMsgId(msgId);
    if (newsMap != null)
    {
      String newsid = newsMap.get("id");
      if (StringUtil.isNull(newsid))
      {
        throw new RuntimeException("Newsid shoudln't be null");
      }
      intent.putExtra("newsid", newsMap.get("id"));
      intent.putExtra("fromNewsDetailActivity", true);
      intent.putExtra("come_from_shangquan", isShangquan);
      
      startActivityForResult(intent, 1500);
    }
  }

  /**
   * 停止录音，更别录音的状态界面显示
   */
  private void stopRecord()
  {
    handler4Record.removeCallbacks(mPollTask);
    mSensor.stop();
    volumeImageView.setImageResource(R.drawable.amp1);
    talkBtn.setText(R.string.press_to_record);
    recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
    secondsOfRecordsOfTextView.setText("");
    
    recordLayout.setVisibility(View.GONE);
    switchRecordView(null);
  }

  /**
   * Shows the progress panel, switches to the animation after 300 ms and records to
   * audio/<account>/ under a name made from the time in "yyyy-MM-dd-HH-mm-ss-S" plus ".amr".
   */
  private void startRecord()
  {
    recordLayout.setVisibility(View.VISIBLE);
    recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
    talkBtn.setText(R.string.release_to_stop);
    switchRecordView(progressBarForRecordLayout);
    Handler mHandler = new Handler();
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        switchRecordView(recoding_animation_layout);
      }
    }, 300);
    
    String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
    if (!new File(audioPath).exists())
    {
      new File(audioPath).mkdirs();
    }
    String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + ".amr";
    String localPath = audioPath + File.separator + fileName;
    mSensor.start(localPath, new SoundMeter.OnRecordListener()
    {
      @Override
      public void onProgress(String str, String path, int allpros)
      {
        if (path != null)
        {
          File f = new File(path);
          // A missing output file during recording is reported and ends the recording.
          if (!f.exists())
          {
            Toast.makeText(NewsDetailActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
            stopRecord();
            return;
          }
        }
        secondsOfRecordsOfTextView.setText(str);
      }
      
      @Override
      public void onTimeUp()
      {
        stopRecord();
      }
    });
    
    handler4Record.postDelayed(mPollTask, 300);
  }

  /**
   * Picks one of seven images by amplitude, e.g. 0.1 gives amp1, 0.4 gives amp3, 1.1 gives amp6
   * and anything from 1.2 up gives amp7.
   */
  private void updateDisplay(double signalEMA)
  {
    
    if (mSensor != null)
    {
      if (signalEMA < 0.2)
      {
        volumeImageView.setImageResource(R.drawable.amp1);
      }
      else if (signalEMA < 0.3)
      {
        volumeImageView.setImageResource(R.drawable.amp2);
      }
      else if (signalEMA < 0.5)
      {
        volumeImageView.setImageResource(R.drawable.amp3);
      }
      else if (signalEMA < 0.8)
      {
        volumeImageView.setImageResource(R.drawable.amp4);
      }
      else if (signalEMA < 1.0)
      {
        volumeImageView.setImageResource(R.drawable.amp5);
      }
      else if (signalEMA < 1.2)
      {
        volumeImageView.setImageResource(R.drawable.amp6);
      }
      else
      {
        volumeImageView.setImageResource(R.drawable.amp7);
      }
    }
    
  }

  /**
   * Shows the too-short panel for one second, then stopRecord clears it.
   */
  private void tooShort4Recording()
  {
    isTooShort = true;
    switchRecordView(tooShortRecordOfLayout);
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      public void run()
      {
        stopRecord();
      }
    }, 1000);
  }

  /**
   * Hides all four recording panels, then shows the given one; null leaves them all hidden.
   */
  private void switchRecordView(View visibleView)
  {
    progressBarForRecordLayout.setVisibility(View.GONE);
    recoding_animation_layout.setVisibility(View.GONE);
    cancelRecordOfLayout.setVisibility(View.GONE);
    tooShortRecordOfLayout.setVisibility(View.GONE);
    
    if (visibleView != null)
    {
      visibleView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Switches between typing and hold-to-talk; the view's tag becomes "2" in talk mode and "1" in
   * typing mode. A long press starts recording and the touch handler ends, cancels or discards it.
   */
  public void microphone(View v)
  {
    Utils.stopPlayAudio();
    if (sendable)
    {
      setSendable();
      
      String tag = v.getTag().toString();
      if (talkBtn.getVisibility() == View.GONE)
      {
        v.setTag("2");
        v.setBackgroundResource(R.drawable.keyboard_bg);
        findViewById(R.id.sendLayout).setVisibility(View.GONE);
        talkBtn.setVisibility(View.VISIBLE);
        talkBtn.setText(R.string.press_to_record);
        
        talkBtn.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View arg0)
          {
            if (!isTooShort)
            {
              boolean sdCardExist = Environment.getExternalStorageDirectory().exists();
              if (!sdCardExist)
              {
                Toast.makeText(NewsDetailActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
              }
              else
              {
                // The long press starts a recording only when the last one began at least a second
                // ago.
                if (startedRecord)
                {
                  startRecord();
                  startedRecord = false;
                  handler4StartRecord.postDelayed(new Runnable()
                  {
                    public void run()
                    {
                      startedRecord = true;
                    }
                  }, 1000);
                }
              }
            }
            return false;
          }
        });
        
        talkBtn.setOnTouchListener(new View.OnTouchListener()
        {
          /**
           * 录音完毕，执行有关事件
           */
          
          private void createAudio()
          {
            // A non-empty file becomes a voice comment with its length; the meter's path and
            // seconds are reset for the next recording.
            File f = new File(mSensor.getPath());
            if (f.exists() && f.length() != 0)
            {
              recordLayout.setVisibility(View.GONE);
              addAttachmentItem(mSensor.getPath(), mSensor.getSeconds());
              mSensor.setSeconds(0);
              mSensor.setPath(null);
            }
            else
            {
              f.delete();
              Toast.makeText(NewsDetailActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
            }
          }
          
          @Override
          public boolean onTouch(View v, MotionEvent event)
          {
            boolean res = false;
            float x = event.getX();
            float y = event.getY();
            
            int w = v.getWidth();
            int h = v.getHeight() + 50;
            
            switch (event.getAction())
            {
              case MotionEvent.ACTION_DOWN:
                isTooShort = false;
                recordLayout.setVisibility(View.VISIBLE);
                break;
              
              case MotionEvent.ACTION_UP:
              {
                // Too short: the file is deleted and the warning is shown.
                if (mSensor != null && mSensor.isTooShort())
                {
                  if (mSensor.getPath() != null)
                  {
                    new File(mSensor.getPath()).delete();
                  }
                  
                  tooShort4Recording();
                  res = true;
                }
                else
                {
                  stopRecord();
                  
                  // The release counts inside when x is within the button's width and y is between
                  // -100 and the height plus 50. For example, with a 100 px button, y = -150
                  // deletes the recording while y = -50 keeps it.
                  if (x < 0 || x > w || y < -100 || y > h)
                  {
                    new File(mSensor.getPath()).delete();
                    stopRecord();
                  }
                  else
                  {
                    createAudio();
                  }
                }
                break;
              }
              
              case MotionEvent.ACTION_MOVE:
              {
                // Moving outside the same bounds switches to the cancel hint; moving back restores
                // the recording view.
                if (x < 0 || x > w || y < -100 || y > h)
                {
                  switchRecordView(cancelRecordOfLayout);
                  talkBtn.setText(R.string.release_to_cancel_sending);
                  recordingTipTextView.setText(R.string.release_to_cancel_sending);
                }
                else
                {
                  talkBtn.setText(R.string.glide_up_to_cancel_sending);
                  recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
                  switchRecordView(recoding_animation_layout);
                }
                res = true;
                break;
              }
              
            }
            return res;
          }
        });
        
      }
      else
      {
        v.setTag("1");
        v.setBackgroundResource(R.drawable.record_audio_bg);
        findViewById(R.id.sendLayout).setVisibility(View.VISIBLE);
        talkBtn.setVisibility(View.GONE);
      }
      
    }
  }

  public void keyboard(View v)
  {
    
  }

  /**
   * Opens ShowReceiversActivity with the thread's state; a view tag, when present, adds the
   * creator's name, login, company and session. The result comes back as 2200.
   */
  public void addreceiver(View v)
  {
    Intent intent = new Intent(NewsDetailActivity.this, ShowReceiversActivity.class);
    intent.putExtra("rootid", rootMsgIdetity);
    intent.putExtra("title", summary);
    
    intent.putExtra("mBizType", mBizType);
    intent.putExtra("mCreateUser", mCreateUser);
    
    intent.putExtra("external", external);
    intent.putExtra("summary", summary);
    
    intent.putExtra("creatorQyescode", creatorQyescode);
    intent.putExtra("favorite", favorite);
    intent.putExtra("mTopicdataid", mTopicdataid);
    intent.putExtra("serverCode2", newsMap.get("serverCode"));
    intent.putExtra("isLock2", isLock);
    intent.putExtra("allowShare2", allowShare);
    intent.putExtra("postStatus", postStatus);
    
    intent.putExtra("come_from_shangquan", isShangquan);
    
    if (v.getTag() != null)
    {
      @SuppressWarnings("unchecked")
      Map<String, String> map = (Map<String, String>)v.getTag();
      intent.putExtra("name", map.get("name"));
      intent.putExtra("loginId", map.get("loginId"));
      intent.putExtra("cpcode", map.get("cpcode"));
      intent.putExtra("serverCode", serverCode);
      intent.putExtra("sessionId", map.get("sessionId"));
    }
    
    startActivityForResult(intent, 2200);
  }

  /**
   * Called every time the screen leaves the foreground, so stopRecord has to cope with no
   * recording running.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    // Proximity updates, any recording and audio playback stop while the screen is not in front.
    _sensorManager.unregisterListener(this);
    stopRecord();
    Utils.stopPlayAudio();
  }

  /**
   * A reading at or beyond the sensor's maximum range selects ringtone mode; anything closer
   * selects in-call mode and restarts playback through Utils.replayAudio.
   */
  @Override
  public void onSensorChanged(SensorEvent arg0)
  {
    f_proximiny = arg0.values[0];
    if (f_proximiny >= mProximiny.getMaximumRange())
    {
      audioManager.setMode(AudioManager.MODE_RINGTONE);
    }
    else
    {
      audioManager.setMode(AudioManager.MODE_IN_CALL);
      Utils.replayAudio();
      
    }
  }

  /**
   * Sends only when the Weibo app is installed and supports the API; a supported level of at least
   * 10351 sends a multi-message (type 1), anything lower a single message (type 2).
   */
  public void shareWithWeibo(String thumb, String summary, String description, String actionurl)
  {
    
    if (isInstalledWeibo)
    {
      if (mWeiboShareAPI.isWeiboAppSupportAPI())
      {
        int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
        if (supportApi >= 10351)
        {
          sendRequestToWeibo(thumb, summary, description, 1, actionurl);
        }
        else
        {
          sendRequestToWeibo(thumb, summary, description, 2, actionurl);
        }
      }
      else
      {
        Toast.makeText(this, R.string.weibosdk_demo_not_support_api_hint, Toast.LENGTH_SHORT).show();
      }
      
    }
    else
    {
      Toast.makeText(this, R.string.no_weibo_client, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Loads a square thumbnail sized by R.dimen.textviewweidth_american, falling back to link_large.
   * The description falls back to the summary when blank or "null". The request uses the current
   * time as its transaction, and the bitmap is recycled after sending.
   */
  private void sendRequestToWeibo(final String thumb, final String summary, final String description, final int type, final String actionurl)
  {
    int px = new Float(getResources().getDimension(R.dimen.textviewweidth_american)).intValue();
    
    TuwenWebViewActivity.getThumbbmp(thumb, this, px, px, new TuwenWebViewActivity.OnObtainedThumbmpListener()
    {
      
      @Override
      public void onObtainedThumbmp(Bitmap bm)
      {
        
        WebpageObject webPageObject = new WebpageObject();
        webPageObject.identify = Utility.generateGUID();
        webPageObject.title = summary;
        String desc = null;
        if (description == null || "".equals(description.trim()) || "null".equals(description))
        {
          desc = summary;
        }
        else
        {
          desc = description;
        }
        webPageObject.description = desc;
        webPageObject.actionUrl = actionurl;
        
        if (bm != null)
        {
          webPageObject.setThumbImage(bm);
        }
        else
        {
          bm = BitmapFactory.decodeResource(getResources(), R.drawable.link_large);
          webPageObject.setThumbImage(bm);
        }
        if (type == 1)
        {
          WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
          
          TextObject textObject = new TextObject();
          textObject.text = summary;
          weiboMessage.textObject = textObject;
          weiboMessage.mediaObject = webPageObject;
          
          SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
          request.transaction = String.valueOf(System.currentTimeMillis());
          request.multiMessage = weiboMessage;
          mWeiboShareAPI.sendRequest(NewsDetailActivity.this, request);
        }
        else
        {
          WeiboMessage weiboMessage = new WeiboMessage();
          SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
          request.transaction = String.valueOf(System.currentTimeMillis());
          request.message = weiboMessage;
          mWeiboShareAPI.sendRequest(NewsDetailActivity.this, request);
        }
        
        if (bm != null && !bm.isRecycled())
        { //回收bitmap
          bm.recycle();
        }
      }
    });
    
  }

	/**
	 * errCode 0 reports success, 1 cancellation and 2 failure with the SDK's message; other codes
	 * show nothing.
	 */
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

	/**
	 * Share results arrive as a new intent and go to onResponse.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Shares the thread link: the short id is the part after the last "-", e.g. "MSG-PD-123" gives
	 * "123", and the link is the website URL plus "/cas/<serverCode>/<short id>".
	 */
	public void shareDoulaikan(View v) {
		JSONObject jo = new JSONObject();

		String shortId = rootMsgIdetity.substring(rootMsgIdetity
				.lastIndexOf("-") + 1);
		String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/"
				+ serverCode + "/" + shortId;
		String titleOfArticle = title4Doulaikan;
		String summaryOfArticle = summary4Doulaikan;
		int w = 80;
		int h = 80;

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
			jo.put("cover", cover);
			jo.put("msgIdentity", rootMsgIdetity);

			NewsCmtUtil.popupShareWindow(infoStr, "thing", jo.toString(),
					serverCode, this, true, null, null, null, null, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tag "1:<id>" starts the meeting, fetching the user's meeting account first when none is
	 * stored; any other tag joins it.
	 */
	public void meeting(View v) {
		String tag = (String) v.getTag();
		if (tag != null) {
			String meetingId = tag.substring(2);
			if (tag.startsWith("1:")) {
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
	 * Starts the meeting, first fetching the meeting account through GetUserZhumuInfoAsyncTask
	 * when none is stored.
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

	/**
	 * Needs a network and an initialized SDK; a return value of 0 posts a system comment that the
	 * user joined.
	 */
	public void startMeeting(String meetingId) {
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

		int ret = zhumusdk.startMeeting(this, QyesApp.zhumuUserId,
				QyesApp.zhumuUserToken, 101, meetingId, QyesApp.employeeName,
				opts);
		Log.d("", "ret=" + ret);
		if (ret == 0) {
			sendMeetingComment(QyesApp.employeeName + "加入会议");
		}
	}

	/**
	 * Same checks as startMeeting; a return value of 0 posts the joined comment.
	 */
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
	 * Posts a system comment (scene "autoSystem", drawn as the system user) with the same save,
	 * draw and sync path as send.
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

	/**
	 * Event 3 with error 4 shows a version toast; event 0 posts a comment that the user left.
	 */
	@Override
	public void onMeetingEvent(int meetingEvent, int errorCode,
			int internalErrorCode) {
		Log.i("onMeetingEvent", "meetingEvent=" + meetingEvent);
		if (meetingEvent == 3) {
			if (errorCode == 4) {
				Toast.makeText(this, "Version of SDK is too low!",
						Toast.LENGTH_LONG).show();
			}
		}

		if (meetingEvent == 0) {
			sendMeetingComment(QyesApp.employeeName + "离开会议");
		}
	}

	/**
	 * Adds one row per other private session. Sessions equal to the current one are skipped, and
	 * each row is inserted at index 1, so the last reply ends up directly below the root message.
	 */
	public void createItemOfReplies(List<Map<String, String>> replies) {
		if (replies != null && replies.size() > 0) {
			try {
				for (int i = 0; i < replies.size(); i++) {
					Map<String, String> replyMap = replies.get(i);
					final String sessionId = replyMap.get("sessionId");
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

					// "~~##" is removed and text over 15 characters is cut to 15 plus "...".
					lastContent = lastContent == null ? "" : lastContent.replace("~~##", "");

					if (lastContent != null && lastContent.length() > 15) {
						lastContent = lastContent.substring(0, 15) + "...";
					}
					((TextView) contentLayout.findViewById(R.id.summary))
							.setText(lastContent);

					if ("null".equals(lastContent)

							|| "".equals(lastContent.trim())) {
						((TextView) contentLayout.findViewById(R.id.summary))
								.setText("暂时还没有悄悄话");
					}

					// Opens this thread again in circle mode for that session.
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
	 * Dials the creator's bound phone. The cached business card is used when it has a number;
	 * otherwise the card is fetched from the server before dialing.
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
						dialog.setCancelable(false);
						dialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							HttpResponse response = WebsiteServiceInvoker
									.getUserCardInfo(mCreateUser, "");
							// An unusable response returns the "failed" string, which
							// onPostExecute turns into a toast.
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
									createUserTelNumber = contentJson
											.isNull("bindPhone") ? "" : contentJson
											.getString("bindPhone");
								}
							} else {
								return getResources().getString(R.string.failed);
							}
						} catch (Exception e) {
							e.printStackTrace();
							return String.valueOf(e);
						}
						// Without an error the result is null, so onPostExecute dials whenever a
						// non-empty number was stored.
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
