package com.daltavex.sns.activity;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.util.PingYinUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener{

	public LinearLayout attachmentLayout;
	private LinearLayout inputLayout;
	public LinearLayout attachImgLayout;
	public LinearLayout attachVideoLayout;
	public ImageButton audioBtn;
	private String typeString;
	public TextView locationTextView;
	private Handler handler4Record = new Handler();
	private boolean isTooShort = false;
	
	/**
	 * Maps the smoothed level to one of seven images, for example 0.45 gives amp3 and 1.2 or more
	 * gives amp7. Nothing changes while there is no meter.
	 */
	private void updateDisplay(double signalEMA) {
		if (mSensor != null) {
			if (signalEMA < 0.2) {
				volumeImageView.setImageResource(R.drawable.amp1);
			} else if (signalEMA < 0.3) {
				volumeImageView.setImageResource(R.drawable.amp2);
			} else if (signalEMA < 0.5) {
				volumeImageView.setImageResource(R.drawable.amp3);
			} else if (signalEMA < 0.8) {
				volumeImageView.setImageResource(R.drawable.amp4);
			} else if (signalEMA < 1.0) {
				volumeImageView.setImageResource(R.drawable.amp5);
			} else if (signalEMA < 1.2) {
				volumeImageView.setImageResource(R.drawable.amp6);
			} else {
				volumeImageView.setImageResource(R.drawable.amp7);
			}
		}
	}

	public RelativeLayout audioLayout;
	private TextView secondsOfRecordsOfTextView;
	private View progressBarForRecordLayout;

	private View recoding_animation_layout;

	private ImageView volumeImageView;

	private View cancelRecordOfLayout;

	private View tooShortRecordOfLayout;

	private RelativeLayout recordLayout;

	private TextView recordingTipTextView;

	private Button talkBtn ;
	private String title;
	
	private SoundMeter mSensor;

	public String fid;
	
	public String qyescode;

	/**
	 * 表单名称
	 */
	public String formName ;
	/**
	 * 表单类型
	 */
	public String formType ;
	
	private String sourcecode = "";
	
	public JSONArray	receiverInfo	= new JSONArray();

	private String	TAG	= "CreateNoteActivity";
	private String scene;
	
	public static JSONArray ttJsonAry = new JSONArray();

	

	private void stopRecord() {
		handler4Record.removeCallbacks(mPollTask);
		mSensor.stop();
		volumeImageView.setImageResource(R.drawable.amp1);
		talkBtn.setText(R.string.press_to_record);
		recordingTipTextView
				.setText(R.string.glide_up_to_cancel_sending);
		secondsOfRecordsOfTextView.setText("");
		recordLayout.setVisibility(View.GONE);
		switchRecordView(null);
	}

	private void startRecord(){
		talkBtn.setText(R.string.release_to_stop);
		switchRecordView(progressBarForRecordLayout);
		// The progress view shows first and is swapped for the level animation after 300 ms. Level
		// polling starts after the same delay.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				switchRecordView(recoding_animation_layout);
			}
		}, 300);

		final String audioPath = QyesApp.getAppDir()+File.separator+"audio"+File.separator+QyesApp.curAccount;
		if(!new File(audioPath).exists()){new File(audioPath).mkdirs();} 
		// The trailing "S" adds milliseconds, so two recordings started within the same second get
		// different file names.
		String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date())+".amr";
		String localPath = audioPath+File.separator+fileName;
		
		mSensor.start(localPath,new SoundMeter.OnRecordListener() {
			@Override
			public void onProgress(String str, String path, int second) {
				// If the recorder reports a path whose file does not exist, recording stops and
				// the elapsed-time text is not updated.
				if(path != null) {
					File f = new File(path);
					if(!f.exists()) {
						Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
						stopRecord();
						return;
					}
				}
				secondsOfRecordsOfTextView.setText(str);
			}
			@Override
			public void onTimeUp() {
				stopRecord();
			}
		});
		
		mHandler.postDelayed(mPollTask, 300);
	}

	/**
	 * Hides all four overlays, then shows at most one; passing null leaves them all hidden.
	 */
	private void switchRecordView(View v) {
		progressBarForRecordLayout.setVisibility(View.GONE);
		recoding_animation_layout.setVisibility(View.GONE);
		cancelRecordOfLayout.setVisibility(View.GONE);
		tooShortRecordOfLayout.setVisibility(View.GONE);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	public void record(View view) {
		Utils.stopPlayAudio();
		isTooShort = false;
		
		recordLayout.setVisibility(View.VISIBLE);
		recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
		talkBtn.setVisibility(View.VISIBLE);
		talkBtn.setText(R.string.press_to_record);

		talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A press made while the too-short notice is showing does not start a recording;
				// record() clears the flag again.
				if(!isTooShort) {
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(CreateNoteActivity.this, "No SDCard",
								Toast.LENGTH_SHORT).show();
					} else {
						startRecord();
						// Once recording starts, the long-click listener is replaced with one that
						// only consumes the event, so further long presses cannot start a second
						// recording during this press.
						talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view){
								return true;
							}
						});
					}
				}
				return false;
			}
		});
		
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				float x = event.getX();
	            float y = event.getY();
	            int w = view.getWidth();
	            int h = view.getHeight() + 50;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
		            // Releasing or dragging outside this box cancels the recording: left of 0,
		            // right of the width, more than 100 px above the top, or more than 50 px below
		            // the bottom. For a 200×80 button that means x < 0, x > 200, y < -100 or y >
		            // 130.
		            if(x < 0 || x > w || y < -100 || y > h){
		            	switchRecordView(cancelRecordOfLayout);
		            	talkBtn.setText(R.string.release_to_cancel_sending);
		            	recordingTipTextView.setText(R.string.release_to_cancel_sending);
					}else{
					   talkBtn.setText(R.string.glide_up_to_cancel_sending);
					   recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
					   switchRecordView(recoding_animation_layout);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_UP:
					// A release before the minimum length deletes the partial file and shows the
					// too-short notice instead of attaching anything.
					if (mSensor != null && mSensor.isTooShort()) {
						if (mSensor.getPath() != null) {
							File f = new File(mSensor.getPath());
							f.delete();
						}
						tooShort4Recording();
						return true;
					}
					stopRecord();
					// The same cancel zone as ACTION_MOVE: releasing there deletes the recorded
					// file instead of attaching it.
					if(x < 0 || x > w || y < -100 || y > h){
						File file = new File(mSensor.getPath());
						file.delete();
						stopRecord();
						break;
					}
					createAudio();
					break;
				default:
					break;
				}
				return false;
			}
			private void createAudio() {
				File f = new File(mSensor.getPath());
				// Only an existing, non-empty file is attached. The button tag is "path,seconds",
				// and the delete button clears that tag so the audio is no longer attached.
				if (f.exists() && f.length() != 0) {
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					audioBtn.setTag(mSensor.getPath() + "," + mSensor.getSeconds());
					Utils.bindAudioPlayer(audioBtn,mSensor.getPath(),CreateNoteActivity.this);
					audioLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							audioBtn.setTag(null);
							audioLayout.setVisibility(View.GONE);
							Utils.stopPlayAudio();
						}
					});
				} else {
					f.delete();
					Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
				}
			};
		});
	}
	
	/**
	 * 随便录录的保存事件
	 * @param v
	 * @throws JSONException
	 */
	public void save(View v)throws JSONException{
		if (!Utils.isFastClick()) {
			if(formName != null && QyesApp.TUWEN.equals(formName)) {
				String ret = checkTuwen();
				if(ret != null) {
					Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
				}else {
					// Tuwen notes are addressed only to the current account, then go through the
					// normal send path.
					receiverInfo = new JSONArray();
					JSONObject json = new JSONObject();
					json.put("tLoginId",QyesApp.curAccount);
					json.put("tQyescode","");
					json.put("loginId",QyesApp.curAccount);
					json.put("qyescode",QyesApp.qyescode);
					json.put("name",QyesApp.employeeName);
					json.put("deptId","");
					json.put("type","");
					json.put("pyszm",PingYinUtil.getPingYin(QyesApp.employeeName));
					json.put("position","");
					receiverInfo.put(json);
					send(new View(this));
				}
			}
			else {
				// The button stays disabled during the synchronous save, so a second tap cannot
				// start another save.
				v.setEnabled(false);
				new MsgService(this);
				setRecentUsedForm();
				CreateNodeActivityHelper.maintainDefaultNoteValue(this, inputLayout, attachImgLayout, attachVideoLayout,attachmentLayout, audioBtn, locationTextView);
				save(null, null, true, true);
				v.setEnabled(true);
			}
		}
	}

	private void tooShort4Recording() {
		// Setting isTooShort blocks the long-click start until record() resets it. The notice
		// stays up for 1000 ms, then stopRecord() hides the whole recording panel.
		isTooShort = true;
		switchRecordView(tooShortRecordOfLayout);
		talkBtn.setVisibility(View.GONE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopRecord();
			}
		}, 1000);
	}

	public String checkTuwen(){
		String ret = null;
		boolean titleIsNull = true;
		boolean summaryIsNull = true;
		boolean coverIsNull = true;
		boolean productIsNull = true;
		boolean articleLinkIsNull = true;
		boolean piclistIsNull = true;
		View tv_component = inputLayout.findViewById(R.id.tuwen_title_component_id);
		View ts_component = inputLayout.findViewById(R.id.tuwen_summary_component_id);
		View tc_component = inputLayout.findViewById(R.id.tuwen_cover_component_id);
		View tp_component = inputLayout.findViewById(R.id.tuwen_product_component_id);
		View tal_component = inputLayout.findViewById(R.id.tuwen_article_link_component_id);
		View tpl_component = inputLayout.findViewById(R.id.tuwen_piclist_component_id);
		
		// Title, summary, cover and article-link components must all be present, otherwise the
		// data is reported as wrong. Returns null when valid, otherwise the message to show.
		if(tv_component == null || ts_component == null || tc_component == null || tal_component == null) {
			ret = getResources().getString(R.string.data_wrong);
		}
		else {
			View titleView = tv_component.findViewById(R.id.value);
			String title = ((EditText)titleView).getText().toString();
			if(!StringUtil.isNull(title)) {
				titleIsNull = false;
			}
			View summaryView = ts_component.findViewById(R.id.value);
			String summary = ((EditText)summaryView).getText().toString();
			if(!StringUtil.isNull(summary)) {
				summaryIsNull = false;
			}
			View coverView = tc_component.findViewById(R.id.value);
			int c = ((LinearLayout)coverView).getChildCount();
			if(c > 0) {
				coverIsNull = false;
			}
			
			// At least one of title, summary or cover is required, and then at least one of
			// product, article link or picture list.
			if(titleIsNull && summaryIsNull && coverIsNull) {
				ret = getResources().getString(R.string.tuwen_title_summary_cover_must_be_filled_out);
			}
			else {
				if(tp_component != null) {
					Object productObj = tp_component.findViewById(R.id.value).getTag();
					// The product tag counts as empty when it is blank or holds only one to three
					// "<=@=>" separators with nothing between them.
					if(productObj != null && !productObj.equals("") && !productObj.equals("<=@=>") && !productObj.equals("<=@=><=@=>") && !productObj.equals("<=@=><=@=><=@=>")) {
						productIsNull = false;
					}
				}
				String articleLink =  ((EditText)tal_component.findViewById(R.id.value)).getText().toString();
				if(!StringUtil.isNull(articleLink)) {
					articleLinkIsNull = false;
				}
				
				View plView = tpl_component.findViewById(R.id.value);
				int plc = ((LinearLayout)plView).getChildCount();
				if(plc > 0) {
					piclistIsNull = false;
				}
				
				if(articleLinkIsNull && productIsNull && piclistIsNull) {
					ret = getResources().getString(R.string.choose_product_or_article_link);
				}
			}
		}
		return ret;
	}
	
	/**
	 * 发送按钮的事件
	 * @param v
	 * @throws JSONException
	 */
	public void send(View v)throws JSONException{
		
		typeString = ((EditText)findViewById(R.id.value_type)).getText().toString();
		if("dlk_xb".equals("dlk_weisha")&&typeString.length()==0&&((LinearLayout)findViewById(R.id.my_news_type)).getVisibility()==View.VISIBLE){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.inputtype), Toast.LENGTH_SHORT).show();
		}else if(formName != null && !QyesApp.TUWEN.equals(formName) && !QyesApp.isDlkHeart() && receiverInfo.length()==0&&!"postToSquare".equals(scene)){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.people_not_empty), Toast.LENGTH_SHORT).show();
		}
		else
		{	
			if(formName != null && QyesApp.TUWEN.equals(formName)) {
				String ret = checkTuwen();
				if(ret != null) {
					Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			CreateNodeActivityHelper.maintainDefaultNoteValue(this, inputLayout, attachImgLayout,
					attachVideoLayout, attachmentLayout, audioBtn, locationTextView);
		setRecentUsedForm();
		save(null, null, true, false);
		}
	}
	/**
	 * 最近使用表单
	 */
	private void setRecentUsedForm() {
		FormService formService = new FormService(this);
		Map<String, String> formmap=formService.getFormByIdAndQyescode(fid,qyescode);
		// Stamps the form with the current time in milliseconds under "recent". A form row must
		// exist for fid and qyescode.
		formmap.put("recent", String.valueOf(System.currentTimeMillis()));
		formService.updateForm(fid, formmap,qyescode);
	}
	
	private void save(String key,String current_node,boolean recentContact,boolean fromSaveBtn){
		String location;
		// A missing location tag is saved as an empty string.
		if(locationTextView.getTag()==null){
			location = "";
		}else{
			location = locationTextView.getTag().toString();
		}
		
		Map<String, Object> resultMap = new  LinkedHashMap<String, Object>();
		try{
			resultMap = WidgetUtil.getValueFromInputLayout4CreateNote(this,inputLayout);
		}catch(JSONException e1){
			if(QyesApp.debug){
				Log.e(TAG, e1.getMessage());
				Toast.makeText(this,e1.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		LinearLayout thingtag_container = (LinearLayout)findViewById(R.id.thingtag_container);
		for(int i =0;i<thingtag_container.getChildCount();i++){
			Button btn = (Button) thingtag_container.getChildAt(i);
			// Focusable tag buttons count as selected; their JSON tags are appended to the shared
			// static ttJsonAry.
			if(btn.isFocusable()){
				JSONObject obj = (JSONObject) btn.getTag();
				ttJsonAry.put(obj);
			}
		}
		if(!QyesApp.TJBRsourceCode.equals("")&&QyesApp.TJBRsourceCode.equals(sourcecode)&&WidgetUtil.isShenfenZ&&!WidgetUtil.zjhRightOrNot){
			Toast.makeText(this, "身份证号不合法，请重新输入！",	Toast.LENGTH_SHORT).show();
		}else if(resultMap.get("errors")!=null){
			Toast.makeText(this,resultMap.get("errors").toString(),	Toast.LENGTH_SHORT).show();
		}else{
			if(formType != null){
				Boolean empty = (Boolean)resultMap.get("empty");
				// Form type "0" refuses to save when every field is empty.
				if(empty && formType.equals("0") ){
					Toast.makeText(this, getResources().getString(R.string.field_not_empty),Toast.LENGTH_SHORT).show();
				}else{
					title = resultMap.get("title").toString();
					JSONArray ary = (JSONArray) resultMap.get("contentValue");
					if(ary != null && !ary.equals("")){
						if(key != null){
							try{
								JSONObject jsonObj = new JSONObject();
								// A key of the form "code###optype###display" fills all three
								// fields, so "a###b###c" gives buttonCode "a", optype "b" and
								// display "c". Any other key is stored whole as buttonCode.
								String[] ary2 = key.split("###");
								if (ary2.length==3) {
									String keyyy = ary2[0];
									String optype = ary2[1];
									String display = ary2[2];
									jsonObj.put("buttonCode", keyyy);
									jsonObj.put("optype", optype);
									jsonObj.put("display", display);
								}else{
									jsonObj.put("buttonCode", key);
								}
								
								ary.put(jsonObj);
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
						saveDataToDatabase(ary, location, fromSaveBtn, recentContact, key, current_node);
					}else{
						Toast.makeText(this, R.string.failed,Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
