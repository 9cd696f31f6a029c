package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.async.GetMsgAsyncTask;
import com.daltavex.sns.cs.widget.ScrollTabsAdapter;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener {
	public String fid;
	public String qyescode;
	public String msgId;
	public LinearLayout alarmLayout;
	public LinearLayout attachmentLayout;
	private LinearLayout locationLayout;

	public LinearLayout attachImgLayout;
	public LinearLayout attachVideoLayout;
	public TextView locationTextView;

	public HorizontalScrollView imgScroll;

	private TextView titleTextView;
	private Map<String, String> m;
	private LinearLayout notetypeLinearLayout;
	private String typecode;
	private LinearLayout inputLayout;
	private String cur_form_code;
	private String TAG = "CreateNoteActivity";
	
	private WrapContentGridView peopleGriview;	
	
	/**
	 * 从外部分享过来的文字
	 */
	private String articleStr;
	public boolean heardFlag=false;

	private boolean showFormsOfCompany = false;
	private LinearLayout ll_rootlayout;

	public JSONArray receiverInfo = new JSONArray();
	public ImageButton audioBtn;
	public RelativeLayout audioLayout;
	protected int currentFontStyle = 0;
	public boolean showFormListOnWindowFocusChanged = true;
	
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	private boolean isOriginalReceiverEmpty = true;
	public String fileTypeFromOtherApps;
	private ImageView volumeImageView;
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();
	public boolean fromOtherApps = false;

	private View recoding_animation_layout;
	private TextView recordingTipTextView;
	private View progressBarForRecordLayout;
	private View cancelRecordOfLayout;
	private View tooShortRecordOfLayout;
	private RelativeLayout recordLayout;
	private Button talkBtn;
	private TextView secondsOfRecordsOfTextView;
	private TextView release_to_cancel_recordingTextView;
	private SoundMeter mSensor;
	private String scene;
	private String rootid;

	private boolean shareFromMySelf;

	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;
	private AudioManager audioManager = null;
	public List<Map<String, String>> mappingfieldMap = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		currentFontStyle=getFontStyle();
    	this.setTheme(currentFontStyle);
        super.onCreate(savedInstanceState);
        mappingfieldMap.clear();
        SharedPreferences sp = getSharedPreferences("shangtan_cn",Context.MODE_PRIVATE);
        boolean shouldLogout = sp.getBoolean("logout_flag", false);
        if(shouldLogout){
        	this.finish();
        	return;
        }
		Intent intent = getIntent();
		boolean has = intent.getBooleanExtra("come_from_shangquan",
			false);
		if (has) {
			scene = "postToSquare";
		}
        String action = intent.getAction();
        String type = intent.getType();
        fileTypeFromOtherApps=type;
        cur_form_code=intent.getStringExtra("source_code");
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
         		 && type != null) {
        	shareFromMySelf = sp.getBoolean("shareFromMySelf", false);
        	articleStr=intent.getStringExtra(Intent.EXTRA_TEXT);
              if (articleStr != null || intent.getParcelableExtra(Intent.EXTRA_STREAM) != null
             				|| intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
           		List<Uri>imageUris = new ArrayList<Uri>();
           		if(articleStr==null){
           		if (Intent.ACTION_SEND.equals(action)) {
           			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
           				imageUris.add(imageUri);
           		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
           			imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
           		}
           		}
         		
           		if(imageUris.size()>9){
           			Toast.makeText(this, R.string.picture_limit_desc, Toast.LENGTH_SHORT).show();
           			this.finish();
           			return;
           		}
           		for(Uri imageUri:imageUris){
           			   String p=null;
           			   p=imageUri.getPath();
	                  if(p!=null&&new File(p).exists()){
	                  }else{
	                       String[] proj = { MediaStore.Images.Media.DATA };
	                       Cursor cursor = managedQuery( imageUri, proj, null, null, null );
	                       if(cursor == null) {//暂定为文件路径
	                    	   String temp=imageUri.getPath();
	                    	   File temFile=new File(temp);
	                    	   if(temFile.exists()){
	                    		   p=temp;
	                    	   }
	                    	   else if(temp.startsWith("/storage/")){
		   	                    	 p=temp.replace("/storage/","/mnt/");
		   	                       }
	                       } else {
		                   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		                   cursor.moveToFirst();
		                   p=cursor.getString(column_index);
		                   if(Integer.parseInt(Build.VERSION.SDK) < 14) {
  		                      cursor.close();
		                   }
	                       }
	                      File temFile =new File(p);
	                  if(!temFile.exists()){
	                	  Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
	    	   				this.finish();
	    	   				return;
	                      }
	                  }

                  if(isPrivateFile(p)){
                	  Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
	   				this.finish();
	   				return;
                  }

                  if((new File(p)).length()>6*1024*1024){
                	  Toast.makeText(this, R.string.file_size_exceed, Toast.LENGTH_SHORT).show();
	   				this.finish();
	   				return;
				  }

                   filePathList4ShareFromOtherApps.add(p);  
                 
           	}
           		for(String path :filePathList4ShareFromOtherApps){
           		String newPath = QyesApp.getAppDir()+ File.separator + "downloads"+File.separator+QyesApp.curAccount+File.separator+"temp"+File.separator+DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
           		boolean flag;
           		if(!new File(newPath).exists()){
           			boolean cre_ok_flag=new File(newPath).mkdirs();
               		if(cre_ok_flag){
               			newPath = newPath+ File.separator+path.substring(path.lastIndexOf(File.separator)+1);
               			if(NewsDetailActivity.isPicture(path)){
               				String tempPath = Utils.compressPicAndRotate(path, newPath);
               				if(tempPath!=null&&tempPath.equals(newPath)){
               					flag=true;
               				}
               				else flag=false;
               			}else
               				flag =  FileUtil.copyFile(path,newPath);
               			if(!flag){
               				this.finish();
               				return;
               			}
               		}
           		}
                else {
                	newPath = newPath+ File.separator+path.substring(path.lastIndexOf(File.separator)+1);
           			if(NewsDetailActivity.isPicture(path)){
           				String tempPath = Utils.compressPicAndRotate(path, newPath);
           				if(tempPath!=null&&tempPath.equals(newPath)){
           					flag=true;
           				}
           				else flag=false;
           			}else
           				flag =  FileUtil.copyFile(path,newPath);
           			if(!flag){
           				this.finish();
           				return;
           			}
               		}
                newFilePathListFromOtherApps.add(newPath);  	
           		}
           		fromOtherApps = true;
           		if(QyesApp.curAccount==null){
					QyesApp.curAccount=null;
					QyesApp.token=null;
					if(QyesApp.PUSH_TYPE!=QyesApp.JPUSH){
						PushManager.getInstance().turnOffPush(this);
					}
		    		QyesApp.stopPush = true;
		    		QyesApp.radioBtnId = R.id.activity_group_radioButton0;
		    		sp.edit().remove("password").commit();
		    		Intent in = new Intent(this,LoginActivity.class);
		    		in.putExtra("fromOtherApps", true);
		    		in.putExtra("filePathFromOtherApps", (Serializable)filePathList4ShareFromOtherApps);
		    		in.putExtra("newPath4ShareFromOtherApps", (Serializable)newFilePathListFromOtherApps);
		    		in.putExtra("fileTypeFromOtherApps", fileTypeFromOtherApps);
		    		this.startActivity(in);
					Intent intent4News = new Intent();
	        		intent4News.putExtra("close", true);   		
	        		this.setResult(RESULT_OK, intent4News);
	        		this.finish();
					return;
				}
           		Intent toNewsIntent = new Intent(this,
      					NewsList4TuwenActivity.class);
      			toNewsIntent.putExtra("fromCreateNoteActivity", true);
      			toNewsIntent.putExtra("file_path",
      					(Serializable)newFilePathListFromOtherApps);
      			toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
      			toNewsIntent.putExtra("shareFromMySelf",shareFromMySelf);
      			toNewsIntent.putExtra("article", articleStr);
      			this.startActivityForResult(toNewsIntent, 2400);
              }else {
           		this.finish();
           		return;
    		}
        }else {
        	fromOtherApps = intent.getBooleanExtra("fromOtherApps", false);
        	
    		if (fromOtherApps) {
    			newFilePathListFromOtherApps = (List<String>) intent
    					.getSerializableExtra("filePathFromOtherApps");
    			fileTypeFromOtherApps = intent
    					.getStringExtra("fileTypeFromOtherApps");
    			filePathList4ShareFromOtherApps = (List<String>) intent
    					.getSerializableExtra("newPath4ShareFromOtherApps");
    			if(newFilePathListFromOtherApps!=null&&newFilePathListFromOtherApps!=null){
    				for(String p : newFilePathListFromOtherApps){
    					if(!(new File(p)).exists()){
    						Toast.makeText(this, R.string.file_not_exist,
    								Toast.LENGTH_SHORT).show();
    						this.finish();
    						return;
    					}
    				}
    			}
    			if(filePathList4ShareFromOtherApps!=null){
    				for(String p : filePathList4ShareFromOtherApps){
    					if(isPrivateFile(p)){
    						Toast.makeText(this, R.string.file_not_exist,
    								Toast.LENGTH_SHORT).show();
    						this.finish();
    						return;
    					}
    				}
    			}
    			
    			Intent toNewsIntent = new Intent(this,
    					NewsList4TuwenActivity.class);
    			toNewsIntent.putExtra("fromCreateNoteActivity", true);
    			toNewsIntent.putExtra("file_path",
    					(Serializable)filePathList4ShareFromOtherApps);
    			toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
    			toNewsIntent.putExtra("shareFromMySelf",shareFromMySelf);
    			toNewsIntent.putExtra("article", articleStr);
    			this.startActivityForResult(toNewsIntent, 2400);
    		}
        }
    	
    
    	Utils.initUserConfig(this);
        if (savedInstanceState != null) {
            fid = savedInstanceState.getString("fid");
            qyescode = savedInstanceState.getString("qyescode");
        }
        setContentView(R.layout.create_note);
        findViewById(R.id.scroll).setLongClickable(true);
        alarmLayout = (LinearLayout) findViewById(R.id.alarmLayout);
        ll_rootlayout = (LinearLayout) findViewById(R.id.rootLayout);
   		imgScroll = (HorizontalScrollView) findViewById(R.id.imgScroll);
        notetypeLinearLayout = (LinearLayout) findViewById(R.id.top);
        titleTextView = (TextView) findViewById(R.id.title);
      
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
     	attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
     	attachImgLayout = (LinearLayout) findViewById(R.id.imgLayout);
     	attachVideoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		locationTextView= (TextView) findViewById(R.id.location);
        audioBtn = (ImageButton) findViewById(R.id.audioBtn);
        audioLayout = (RelativeLayout) findViewById(R.id.audioLayout);
        locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
        peopleGriview = (WrapContentGridView) findViewById(R.id.people_gridview);
		peopleGriview.setOnItemClickListener(null);
		String newsId = getIntent().getStringExtra("newsid");
		if (!StringUtil.isNull(newsId)) {
			findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
			showFormListOnWindowFocusChanged = false;
			NewsService service = new NewsService(this);
			MsgService msgService = new MsgService(this);
			m = service.getNewsById(newsId);
			qyescode=m.get("serverCode");
			if(getIntent().getBooleanExtra("fromNewsDetailActivity",false)){
				findViewById(R.id.sendTo).setVisibility(View.GONE);;
			}
			String sendStatus = (String)m.get("sendStatus");
			if("true".equals(sendStatus)){//如果已发送替换操作
				findViewById(R.id.send_btn).setVisibility(View.GONE);
				Button saveBtn = (Button)findViewById(R.id.save_btn);
				saveBtn.setText(getResources().getString(R.string.baocun));
				peopleGriview.setVisibility(View.GONE);
				findViewById(R.id.sendTo).setVisibility(View.GONE);
				findViewById(R.id.belowPeople_gridview).setVisibility(View.GONE);
			}
			String smry = (String) m.get("smry");		
			titleTextView.setText(smry);
			findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
			findViewById(R.id.typeClick).setOnClickListener(null);
			msgId=(String)m.get("msgId");
			rootid=m.get("rootid");
			if(rootid!=null){
				Map<String,String>temp=msgService.getMsgByRootMsgIdentity(rootid);
				if(temp.size()==0){
					GetMsgAsyncTask gta = new GetMsgAsyncTask(this, rootid,m.get("ownerQyescode"));
					gta.execute();
				}else {

					try {
						
						msgId=temp.get("id");
						Map<String,String>newsTmp=new HashMap<String,String>();
						newsTmp.put("msgId",msgId);
						service.updateNewsByRootId(rootid, newsTmp);
						
						initForm4Edit(temp);
						String receiverInfo_str=temp.get("receiverInfo");
						receiverInfo = new JSONArray(receiverInfo_str);
						setUpReceiverEmpty(receiverInfo_str);
						initPeopleGrid(receiverInfo);
			
						setReceivers(peopleList);
					} catch (JSONException e) {
						if (QyesApp.debug) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
						Log.e(TAG, e.getMessage());
					}
				}
				
			}else {
				
			Map<String,String>temp=msgService.getMsgById(msgId);
			if(temp.size()==0){
				Toast.makeText(this, "该笔记已被清除", Toast.LENGTH_SHORT).show();
				return;	
			}
			try {
				initForm4Edit(temp);
				receiverInfo = new JSONArray(temp.get("receiverInfo"));
				setUpReceiverEmpty(temp.get("receiverInfo"));
				initPeopleGrid(receiverInfo);
				setReceivers(peopleList);
			} catch (JSONException e) {
				if (QyesApp.debug) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, e.getMessage());
			}
			}
			
		} else {
			showFormsOfCompany = getIntent().getBooleanExtra(
					"showFormsOfCompany", false);

			typecode = (String) getIntent().getStringExtra(
					"typecode");
			if(typecode!=null){
				findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
				findViewById(R.id.typeClick).setVisibility(View.GONE);
			}			
			qyescode = (String) getIntent().getStringExtra(
					"qyescode");
			if(cur_form_code==null||cur_form_code.equals("")||heardFlag){
			
				initTypes(null);
				initPeopleGrid(receiverInfo);
				
			
			}
			
		}
		recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
		recoding_animation_layout = recordLayout
				.findViewById(R.id.recoding_animation_layout);
		progressBarForRecordLayout = recordLayout
				.findViewById(R.id.progressBarForRecordLayout);
		cancelRecordOfLayout = recordLayout
				.findViewById(R.id.cancelRecordOfLayout);
		tooShortRecordOfLayout = recordLayout
				.findViewById(R.id.tooShortRecordOfLayout);

		recordingTipTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.recordingTipTextView);

		volumeImageView = (ImageView) recoding_animation_layout
				.findViewById(R.id.sound_wave_anim_imageview);
		talkBtn = (Button) recordLayout.findViewById(R.id.talk_btn_of_recording);

		release_to_cancel_recordingTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.release_to_cancel_recordingTextView);
		secondsOfRecordsOfTextView = (TextView) recoding_animation_layout
				.findViewById(R.id.secondsOfRecordsOfTextView);
		mSensor = new SoundMeter();
		_sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		mProximiny = _sensorManager.getDefaultSensor(8);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		 findViewById(R.id.save_btn).setVisibility(View.GONE);
        
    }

    void initTabs() {
		ScrollTabsAdapter adapter = new ScrollTabsAdapter(this);
		FormService formService = new FormService(this);
		List<Map<String, String>> data = formService.getFormsByQyescode(QyesApp.qyescode);
		adapter.clear();
		for (Map<String, String> m : data) {
			String tv2 = (String) m.get("fid") + "@"
					+ (String) m.get("qyescode") + ","
					+ (String) m.get("name");
			adapter.add(m.get("name"), tv2);
		}
		
	}

	public void setUpReceiverEmpty(String receiverInfo){
		if (receiverInfo == null || "".equals(receiverInfo)||"[]".equals(receiverInfo)||"null".equals(receiverInfo))
			isOriginalReceiverEmpty=true;
		else isOriginalReceiverEmpty=false;
	}
	private boolean isPrivateFile(String path){
		if(path==null){
			return false;
		}
		try {
			String canonical = new File(path).getCanonicalPath();
			String appDir = new File(String.valueOf(QyesApp.getAppDir())).getCanonicalPath();
			if(canonical.equals(appDir)||canonical.startsWith(appDir+File.separator)){
				return false;
			}
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir)||canonical.startsWith(dataDir+File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	private void promptWindow(){
		if (MyPreferences.activityIsGuided(this, getClass().getName())) {
		}
	}

}
