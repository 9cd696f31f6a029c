package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.async.MeetingAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.android.zhumu.MeetServiceListener;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail screen for one news item: composes and resends comments, records voice notes, toggles the
 * tools and emotion panels, routes audio by the proximity sensor and shares to Weibo.
 */
public class NewsDetailActivity extends DaltavexActivity implements
  View.OnClickListener, SensorEventListener,
  IWeiboHandler.Response, MeetServiceListener, Serializable
{
  
  /**
   * Static, so the value is shared by every instance and survives between screens; it is forwarded
   * as come_from_shangquan.
   */
  public static boolean isShangquan = false;
  
  public RelativeLayout titleLayout;
  public EditText remarkEditText;
  public LinearLayout toolsLinearLayout;
  public LinearLayout emotionLayout = null;
  
  public String mBizType;
  private String mTopicdataid;
  
  public String rootMsgIdetity;
  private String parentMsgIdentity = "";
  private String mCreateUser;
  private String external;
  
  public String postStatus = "0";
  public String isLock = "0";
  public String summary = "";
  
  private boolean sendable = true;
  
  private String msgId;
  
  public String creatorQyescode;
  public boolean favorite;
  public Map<String, String> newsMap;
  private SensorManager _sensorManager = null;
  private Sensor mProximiny = null;
  private float f_proximiny;
  private AudioManager audioManager = null;
  public String serverCode;
  public String allowShare = "";
  
  
  private TextView recordingTipTextView;
  private TextView secondsOfRecordsOfTextView;
  private View progressBarForRecordLayout;
  private View recoding_animation_layout;
  private View cancelRecordOfLayout;
  private RelativeLayout recordLayout;
  private View tooShortRecordOfLayout;
  private Button talkBtn;
  private ImageView volumeImageView;
  private SoundMeter mSensor;
  
  
  /**
   * The comment is marked failed in the database first, and the row only switches to the error
   * icon if that update succeeds. Tapping the icon then offers resend or cancel in a popup.
   */
  public void setCmtError(final LinearLayout sendComment, final String path, final String seconds, final String cmtId, final String summary, final String location, final String cmtType)
  {
    final Map<String, String> cmtMap = new HashMap<String, String>();
    cmtMap.put("status", "failed");
    CmtService cmtService = new CmtService(this);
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
              // Without a network only a toast is shown and the row keeps its error icon.
              if (!Utils.networkAvailable(NewsDetailActivity.this))
              {
                Toast.makeText(NewsDetailActivity.this, R.string.check_network, 0).show();
              }
              else
              {
                ImageView imgview = (ImageView)sendComment.findViewById(R.id.send_status);
                // The background must be the loading AnimationDrawable for the cast below to work.
                // Clearing the image bitmap keeps the foreground from hiding the animation.
                imgview.setBackgroundResource(R.anim.animation_loading);
                imgview.setVisibility(View.VISIBLE);
                imgview.setImageBitmap(null);
                AnimationDrawable draw = (AnimationDrawable)imgview.getBackground();
                draw.start();
                
                // A file comment needs a non-blank path. Both branches queue the same sync task
                // for cmtId under the message found by rootMsgIdetity.
                if (cmtType.equals("file") && (path != null && !"".equals(path.trim())))
                {
                  String suffix = path;
                  
                  if (path.contains("."))
                  {
                    // For "a/b.amr" the suffix is "amr"; a path with no dot keeps the whole path.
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
                  
                  // cmtId must be a decimal long, or parseLong throws NumberFormatException.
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
  
  public void addAttachment(View b)
  {
    // Acts only while sendable is true; setSendable runs before the file picker opens.
    if (sendable)
    {
      setSendable();
      getCurrentFocus().clearFocus();
      
      Intent intent = new Intent(this, FileActivity.class);
      
      // Request code 100 marks the file picker result.
      startActivityForResult(intent, 100);
    }
    
  }
  
  /**
   * Hides the keyboard, toggles the tools panel and always closes the emotion panel, so the two
   * panels are never open together.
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
    
    
    // The dial entry is shown here only in WeiSha builds and is never hidden again in this method.
    if (QyesApp.isWeiSha())
    {
      toolsLinearLayout.findViewById(R.id.dail_for_weisha_ll).setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Video and dial leave the tools panel open; the other tools close it after starting.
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
        // A news row without an id is treated as a hard error rather than opening the editor
        // empty.
        throw new RuntimeException("Newsid shoudln't be null");
      }
      intent.putExtra("newsid", newsMap.get("id"));
      intent.putExtra("fromNewsDetailActivity", true);
      intent.putExtra("come_from_shangquan", isShangquan);
      
      // Request code 1500 marks the edit result.
      startActivityForResult(intent, 1500);
    }
  }
  
  private Handler handler4Record = new Handler();
  private boolean isTooShort = false;
  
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
   * The progress overlay shows first and switches to the recording animation after 300 ms.
   */
  private void startRecord()
  {
    recordLayout.setVisibility(View.VISIBLE);
    // Alpha 0x33 makes the overlay about 20% opaque.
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
    
    // Audio is kept in a folder per account, created on first use.
    String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
    if (!new File(audioPath).exists())
    {
      new File(audioPath).mkdirs();
    }
    // Pattern S adds milliseconds, so two recordings in the same second still get distinct .amr
    // names.
    String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + ".amr";
    String localPath = audioPath + File.separator + fileName;
    mSensor.start(localPath, new SoundMeter.OnRecordListener()
    {
      @Override
      public void onProgress(String str, String path, int allpros)
      {
        // A reported path whose file is missing counts as a failed recording and stops it.
        if (path != null)
        {
          File f = new File(path);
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
    
    mHandler.postDelayed(mPollTask, 300);
  }
  
  /**
   * Maps the smoothed signal to one of seven volume images, e.g. 0.4 gives amp3 and anything from
   * 1.2 up gives amp7. Does nothing while mSensor is null.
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
  
  private void tooShort4Recording()
  {
    // While isTooShort is true a long press cannot start recording; the next ACTION_DOWN resets
    // it. The warning stays up for 1000 ms before the stop.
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
   * Hides all four overlays and shows at most the one given; null hides them all.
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
   * Switches between voice mode (tag "2", talk button shown) and keyboard mode (tag "1", send
   * layout shown). v must carry a tag. Entering voice mode installs fresh listeners that replace
   * the old ones.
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
                // startedRecord refuses a second start within 1000 ms of the last one.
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
            // Returning false leaves the long press unconsumed.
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
            // A non-empty file is attached with its duration, then the meter's path and seconds
            // are reset so the next recording starts fresh. An empty or missing file is deleted.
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
            // The release area has 50 px of slack below the button and 100 px above it. For a
            // 200x80 button, a release at y = -120 or y = 131 cancels; y = -50 keeps the clip.
            int h = v.getHeight() + 50;
            
            switch (event.getAction())
            {
              case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN lets the button's own handling run, which is
                // what detects the long press that starts recording.
                isTooShort = false;
                recordLayout.setVisibility(View.VISIBLE);
                break;
              
              case MotionEvent.ACTION_UP:
              {
                // A clip that is too short is deleted and the warning overlay is shown instead of
                // attaching it.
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
              
              // Dragging outside the release area switches the prompt to cancel; dragging back
              // restores it. Move events are consumed.
              case MotionEvent.ACTION_MOVE:
              {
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
  
  /**
   * True means a new recording may start; cleared for 1000 ms after each start.
   */
  private boolean startedRecord = true;
  private Handler handler4StartRecord = new Handler();
  
  public void keyboard(View v)
  {
    
  }
  
  /**
   * newsMap must be non-null here. An optional Map tag on the view adds the contact's name, login,
   * company code and session. Request code 2200 marks the result.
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
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Proximity updates and audio playback stop while the screen is not in front.
    _sensorManager.unregisterListener(this);
    Utils.stopPlayAudio();
  }
  
  @Override
  public void onSensorChanged(SensorEvent arg0)
  {
    // A reading at or beyond the sensor's maximum range counts as far and sets ringtone mode. A
    // nearer reading sets in-call mode and replays the current audio.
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
  
  //***************** share to Weibo ******************//
  private IWeiboShareAPI mWeiboShareAPI;
  private boolean isInstalledWeibo;
  
  /**
   * Shares only when the Weibo client is installed and supports the API. API level 10351 and up
   * gets a multi-message with text and web page (type 1), older levels type 2; otherwise a toast
   * explains why.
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
  
  private void sendRequestToWeibo(final String thumb, final String summary, final String description, final int type, final String actionurl)
  {
    // The thumbnail is square, sized from the textviewweidth_american dimension.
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
        // A null, blank or literal "null" description falls back to the summary.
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
          // Without a downloaded thumbnail, the bundled link image is used.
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
          // Each request is tagged with the current time in milliseconds as its transaction.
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
        
        // The bitmap, downloaded or fallback, is recycled only after sendRequest returns.
        if (bm != null && !bm.isRecycled())
        { //回收bitmap
          bm.recycle();
        }
      }
    });
    
  }
  
}
