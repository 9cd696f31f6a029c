package com.daltavex.sns.activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.CmtReceiver;
import com.daltavex.sns.receiver.CommentReceiver;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.Utils;
import com.android.zhumu.MeetServiceListener;
import com.android.zhumu.ZhuMuSDK;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

/**
 * Detail screen for one message thread. It stacks a summary block, a co-processing block and a
 * task block above paged comments, with an input bar, an emotion panel and a voice-record overlay
 * below.
 */
public class NewsDetailActivity extends DaltavexActivity implements View.OnClickListener ,SensorEventListener, IWeiboHandler.Response,MeetServiceListener,Serializable{
	public static boolean isShangquan = false;
	private LinearLayout alarmsLayout;
	public LinearLayout bottomLayout;
	private View cancelRecordOfLayout;
	public TextView locationTextView;
	private String external;//external类型  10表示消息
	private String fromClass;
	private String createUserName; //消息创建人名
	public String creatorQyescode;//创建者的Qyescode
	public String serverCode; //消息归属的服务号
	public String rootMsgIdetity;
	public LinearLayout detailLayout;
	/**
	 * Paging cursor for comments. Each page holds comments created before this value.
	 */
	private String createTimeOfLastCmtInView; //在当前视图时间最早的评论(rootIdentity消息的评论)
	private EditText editText;
	public Button favoriteBtn;
	public FrameLayout frameLayout;
	public LinearLayout frame_layout;
	public LinearLayout first_mst_layout;//消息概述部分布局
	private LinearLayout cp_layout;//协同处理部份布局
	public LinearLayout taskLinearLayout;//Task部份布局
	public LinearLayout linearLayout;//非固定部分布局
	private LinearLayout ll_newsdetail;
	public PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout send_bottom_layout;
	public ScrollView mScrollView;
	private LinearLayout openTools;
	private Button operateBtn;
	public ProgressBar progressBar;
	private View progressBarForRecordLayout;
	private View recoding_animation_layout;
	private RelativeLayout recordLayout;
	private TextView recordingTipTextView;
	private TextView release_to_cancel_recordingTextView;
	public EditText remarkEditText;
	private String scene;
	private TextView secondsOfRecordsOfTextView;
	private LinearLayout sendBtn;
	private Button talkBtn;
	private View tooShortRecordOfLayout;
	private ImageView volumeImageView;
	public String postStatus = "0";// 操作状态
	public List<Map<String, String>> mappingfieldMap = new ArrayList<Map<String, String>>();//存储字段映射表
	private CmtReceiver cmtReceiver;
	private boolean isCmtReceiverRegistered;
	public Map<String,String> newsMap;
	private CommentReceiver receiver;
	private boolean fromSnsReceiver = false;
	private boolean isRegisted = false;
	private SoundMeter mSensor;
	private IWeiboShareAPI mWeiboShareAPI;
	private boolean isInstalledWeibo;
	private int supportApiLevel;
	
	// 摘要
	public String summary = "";

	protected int currentFontStyle = 0;

	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;        //距离传感器

	private AudioManager audioManager = null;

	public LinearLayout toolsLinearLayout;//加号布局
	protected int currentBackImageId = 0;
	private Bitmap bgBitmap;
	protected String fileDir = Environment.getExternalStorageDirectory()
			+ "/shangtan_cn/backimage/";
	
	public LinearLayout emotionLayout = null;
	public int currentIndex = 0;
	public ViewPager emotionViewPager = null;
	private ImageView qpEmotionTab = null;
	private ImageView yellowEmotionTab = null;
	private ImageView blueEmotionTab = null;
	private ImageView mtEmotionTab = null;
	public String sessionId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and before setContentView, or the
		// inflated views keep the default style.
		currentFontStyle = getFontStyle();
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);
		mappingfieldMap.clear();
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", 0);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		// After a logout the screen closes without building any UI. No receivers are registered
		// and no fields are assigned on this path.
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

			// The cursor starts above any real timestamp, so the first page query does not exclude
			// any stored comment.
			createTimeOfLastCmtInView = String.valueOf(Long.MAX_VALUE);
			this.fromClass = getIntent().getStringExtra("fromClass");
			String paraNewsId = getIntent().getStringExtra("newsid");
			Log.e(">>>>ffff", "paraNewsId=" + paraNewsId);
			Map<String, String> news = null;
			NewsService newsService = new NewsService(this);
			// Threads opened from shangquan skip the local lookup. news stays null here and is
			// built from the intent extras further down.
			if(getIntent().getBooleanExtra("come_from_shangquan",false)){
				isShangquan =  true;
			}else{
				if (paraNewsId != null) {// 根据newsId取消息概述信息
				    news = newsService.getNewsById(paraNewsId);
				} else {
				    paraNewsId = getParaNewsId(getIntent());
				    news = newsService.getNewsById(paraNewsId);
				}
			}
			
			currentBackImageId = this.getBackImageId();
			// An id of 0 means no custom background. For any other id n the file bg(n+1).png is
			// loaded, so id 2 loads bg3.png.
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
			// Tapping the input hides the emotion and tools panels. Both fields are only assigned
			// later in onCreate, which has finished before any tap can arrive.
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
						// The tools layout is looked up again here rather than read from the
						// field, which is only assigned near the end of onCreate.
						toolsLinearLayout = (LinearLayout) findViewById(R.id.tools);
						if (toolsLinearLayout.getVisibility() == View.VISIBLE) {
							toolsLinearLayout.setVisibility(View.GONE);
						}
					}
				}
			});

			// From here on, news must not be null. Shangquan threads get a minimal map built from
			// the extras, and every other missing thread closes the screen.
			if (news == null) {
				if(getIntent().getBooleanExtra("come_from_shangquan",false)){
					news = new HashMap<String,String>();
					news.put("serverCode", getIntent().getStringExtra("serverCode"));
					// "10" marks the thread as a message.
					news.put("external", "10");
					news.put("smry", getResources().getString(R.string.detail));
					news.put("rootid", getIntent().getStringExtra("msgId"));
					sessionId = getIntent().getStringExtra("sessionId");
					// sessionId is never null after this point, because it is passed on to the
					// comment query and to buildMsg.
					if(sessionId == null){
						sessionId = "";
					}
				} else {
		            Toast.makeText(this, "数据异常，请刷新列表后重试",
		                    Toast.LENGTH_SHORT).show();
		            finish();
		            // The return is required, since everything below dereferences news.
		            return;
				}
			}
			
			if(getIntent().getStringExtra("alarm_tag") != null && getIntent().getStringExtra("alarm_tag").equals("alarm_tag_unread")){
		    	if(news != null){
		    		// This reaches into NewsActivity's static list layout, so that layout must
		    		// already exist when an unread alarm opens this screen.
		    		NewsActivity.updateMsgHandleStateAsyncTask(news.get("rootid"), NewsActivity.linearLayout.findViewWithTag(news.get("id")),"msgunhandle",QyesApp.qyescode,this);
		    	}
			}
			
			this.external = news.get("external");
			this.summary = news.get("smry");
			this.createUserName = news.get("createUserName");
			if(createUserName == null){
				createUserName = getIntent().getStringExtra("createUserName");
			}
			this.serverCode = news.get("serverCode");
			TextView tv = (TextView) findViewById(R.id.title);
			tv.setText(summary);
			bottomLayout = (LinearLayout) findViewById(R.id.bottom);
			frame_layout = (LinearLayout) findViewById(R.id.frame_layout);
			linearLayout = new LinearLayout(this);
			linearLayout.setId(R.id.linear);
			FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(fparams);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg,null);
			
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
            // Layout params are only present after addView. The parent is a LinearLayout, so the
            // cast holds. The margin of 20 is in raw pixels.
            LinearLayout.LayoutParams tparams =(LinearLayout.LayoutParams)taskLinearLayout.getLayoutParams();
            tparams.topMargin = 20;

			detailLayout = (LinearLayout) first_mst_layout.findViewById(R.id.detailLayout);

			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mScrollView = (mPullRefreshScrollView).getRefreshableView();
			// A ScrollView takes a single direct child, so all blocks live inside linearLayout.
			mScrollView.addView(linearLayout);
			this.rootMsgIdetity = news.get("rootid");
			if (this.rootMsgIdetity == null) {
				// If the news map has no root id, the root id is taken from the intent extras.
				this.rootMsgIdetity = getIntent().getExtras().getString("rootid");
			}
			sharedPref.edit().putString("news_detial_root_id", rootMsgIdetity).commit();
			fromSnsReceiver = getIntent().getExtras().getBoolean("fromSnsReceiver");
			
			this.newsMap = news;
			locationTextView = (TextView) first_mst_layout.findViewById(R.id.location);
			alarmsLayout = (LinearLayout) first_mst_layout.findViewById(R.id.alarmsLayout);
			if (alarmsLayout == null) {
				alarmsLayout = new LinearLayout(this);
			}
			
			this.editText = (EditText) findViewById(R.id.remark);
			
			favoriteBtn = (Button)findViewById(R.id.favoriteBtn);
			// A detached button stands in when the layout has none, so the listener and setEnabled
			// calls below never hit null.
			if(favoriteBtn == null){
				favoriteBtn = new Button(this);
			}
			favoriteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tag 0 means the thread is not yet a favorite, so a click adds it. Any other
					// value removes it. The tag must be set to an Integer before the first click,
					// because a null tag fails on unboxing.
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
			// When the thread is already stored locally, it is drawn from the database first and
			// then refreshed. Otherwise it is fetched remotely with all three flags set to true.
			if(!isMsgNotExist){
			    try {
					// Roots starting with "MSG-CT" have no summary block or operate button, and a
					// name is shown on the title instead.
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
					
					
					// Loads up to 10 comments of this thread and session, older than the cursor.
					List<Map<String, String>> paged_cmt_list = commentService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity, sessionId, 10, createTimeOfLastCmtInView);
					
					if(paged_cmt_list != null && paged_cmt_list.size() > 0){
						msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
						pageBuildingCmt(1,null);
						// post runs after layout, so the heights are measured by then. If the
						// summary is taller than the frame, the view scrolls past it to the
						// comments. For example, a 900 px summary in a 600 px frame scrolls to
						// y=900.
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
					newsDetailAsyncTask.execute(false);
					
					favoriteBtn.setEnabled(true);
					
				} catch (NumberFormatException e2) {
					// A NumberFormatException always shows its raw message. A JSONException shows
					// its raw text only in debug builds and the generic data_wrong text otherwise.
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
			      newsDetailAsyncTask.execute(true, true, true);
				}
			
			
			receiver = new CommentReceiver(this);
			// The registration flags are set only on this non-logout path, so they show which
			// receivers this instance actually holds.
			isRegisted = true;
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.comment.receiver");
			registerReceiver(receiver, intentFilter);
			
			IntentFilter intentFilter_cmt = new IntentFilter("com.daltavex.sns.receiver.CmtReceiver");
			this.cmtReceiver = new CmtReceiver(this);
			registerReceiver(this.cmtReceiver, intentFilter_cmt);
			isCmtReceiverRegistered = true;
			// Static value shared across the app. It holds the root id of the thread opened most
			// recently.
			QyesApp.rootMsgIdentity = rootMsgIdetity;
			favoriteBtn.setEnabled(true);
			emotionLayout = (LinearLayout) findViewById(R.id.emotionLayout);
			qpEmotionTab = (ImageView) findViewById(R.id.qpEmotionTab);
			yellowEmotionTab = (ImageView) findViewById(R.id.yellowEmotionTab);
			blueEmotionTab = (ImageView) findViewById(R.id.blueEmotionTab);
			mtEmotionTab = (ImageView) findViewById(R.id.mtEmotionTab);
		
			// The four tabs are mutually exclusive. Tapping the tab that is already selected does
			// nothing, and switching tabs resets the pager index to 0.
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
			// The qp set is the default emotion set when the screen opens.
			qpEmotionTab.setSelected(true);
			yellowEmotionTab.setSelected(false);
			blueEmotionTab.setSelected(false);
			mtEmotionTab.setSelected(false);
			NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", this);
			
			_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
			// On devices without a proximity sensor, getDefaultSensor returns null.
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			sendBtn.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(sendBtn, null);
			// With empty input, the tools button shows and the send button hides. Any text does
			// the reverse.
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
						// The receiver picker opens only when the text grew and now ends in "@".
						// Typing "hi@" after "hi" opens it, while deleting "x" from "hi@x" does
						// not. Request code 2200 identifies its result.
						if(s.toString().endsWith("@")){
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
					// Records the text before the edit, so onTextChanged compares against the
					// previous length.
					lastStr = s.toString();
				}
				
			});
			
			if(rootMsgIdetity != null){
				// Drafts are keyed by environment key, "_" and root id, so each environment and
				// thread keeps its own draft. This runs after the TextWatcher is added, so a
				// restored draft also switches on the send button.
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
			
			
			if (savedInstanceState != null) {
				// A Weibo response is only read from the intent when the activity is recreated
				// from saved state.
				mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
			}
			
			
			ZhuMuSDK zhuMuSDK = ZhuMuSDK.getInstance();
			// The meeting listener is added only if the SDK is already initialized. Otherwise this
			// screen receives no meeting callbacks.
			if (zhuMuSDK.isInitialized()) {
				zhuMuSDK.addListener(this);
			}
		}
	}
	
}
