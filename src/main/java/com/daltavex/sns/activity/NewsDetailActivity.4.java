package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.gallery.PhotoActivity;
import com.daltavex.sns.receiver.CmtReceiver;
import com.daltavex.sns.receiver.CommentReceiver;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.upload.HttpMultipartPost4batch;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.Uploader;
import com.daltavex.sns.util.Utils;
import com.android.zhumu.MeetServiceListener;
import com.android.zhumu.ZhuMuSDK;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class NewsDetailActivity extends DaltavexActivity implements View.OnClickListener, SensorEventListener,IWeiboHandler.Response,MeetServiceListener,Serializable{

	public LinearLayout linearLayout;
	public EditText remarkEditText;
	public Map<String, String> newsMap;
	public FrameLayout frameLayout;
	public ProgressBar progressBar;
	public TextView locationTextView;
	public String serverCode;
	public String rootMsgIdetity;
	public String picPath;
	
	//添加任务
	public LinearLayout taskLinearLayout;
	private Map<String, String> assignedEmps = new HashMap<String, String>();
	private int[] imageIds=new int[25];
	public List<ImageView> distroyImgs = new ArrayList<ImageView>();
	/** 当前详情页面 是否可以发送内容 */
	private boolean sendable = true;	
	public String isLock = "0";
	private RelativeLayout recordLayout;
	private boolean fromSnsReceiver = false;
	/** 收藏按钮*/
	public Button favoriteBtn;
	
	private Bitmap bgBitmap;

	public String summary = "";
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	public static boolean show_flag=true;
 	private RelativeLayout cp_info_rl;
	private Boolean cp_info_flag=false ;
	public LinearLayout first_mst_layout;
	public static String cpSummary="";
	
	public LinearLayout emotionLayout = null;
	public String sessionId = "";
	
	private boolean isRegisted=false;
	
	private CmtReceiver cmtReceiver;
	public boolean favorite;
	private boolean isCmtReceiverRegistered;
	public ScrollView mScrollView;
	private String msgId;
	private Button operateBtn;
	private View optionwindow;
	private CommentReceiver receiver;
	private String scene;
	public LinearLayout toolsLinearLayout;
	public View valueview;
	private PopupWindow popupWindow = null;
	private int count = 0;
	private String assignedEmpsStr = "";
	
	//设置收藏按钮文字
	public void setFavoriteOfOperate(int id){
		// A fresh operate layout is inflated on each call. id is a string resource id.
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
			// Emotion summary format: "#@" + flag + ",row,col". For example, flag "e", row 2, col
			// 3 gives "#@e,2,3".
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
				cmtMap.put("createTime", System.currentTimeMillis()+"");
				cmtMap.put("fromType", "1");
				cmtMap.put("attachment", "");
				cmtMap.put("cmtType", "text");
				cmtMap.put("sessionId", sessionId);
				
				CmtService cmtService = new CmtService(this);
				long cmtId = cmtService.saveCmt(cmtMap);
				
				// An id of -1 from saveCmt skips building the bubble and syncing.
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These flags guard unregisterReceiver, which throws IllegalArgumentException for a
		// receiver that is not registered.
		if(isRegisted){
			unregisterReceiver(receiver);
			isRegisted=false;
		}
		// Recycling only a bitmap that is not yet recycled keeps repeated teardown harmless.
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
		// The listener is removed only when the SDK is initialized.
		if (zhuMuSDK.isInitialized())
			zhuMuSDK.removeListener(this);
	}
	
	/**
	 * 返回：标记为已读并保存未发送的输入内容
	 * @param v
	 */
	public void back(View v){
		// When opened from the receiver, MainActivity is started instead of marking read. The
		// draft is still saved below.
		if(fromSnsReceiver){
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		}else{
			// Without a msgId this returns before the draft is saved and without finishing.
			if(msgId==null){
				Log.e("NewsDetailActivity", "back, msgId is null");
				return;
			}
			
			NewsService newsSvc = new NewsService(this);
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("unread", "0");
			// Unread is cleared in both the news and the my-news records for this message.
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
		
		SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", MODE_PRIVATE); //私有数据
		if (remarkEditText != null && remarkEditText.getText() != null) {
			String value = remarkEditText.getText().toString();
			SharedPreferences.Editor editor = sharedPref.edit();
			// Drafts are keyed by environment and root message, so each thread keeps its own draft
			// in each environment.
			String keyString = EnvironmentManager.getInstance().getCurrentEnvironmentKey()+"_"+rootMsgIdetity;
			// A trailing "@" is dropped before the draft is saved, e.g. "hi @" is stored as "hi ".
			if (value.endsWith("@")) {
				value = value.substring(0, value.length() - 1);
			}
			editor.putString(keyString, value).commit();
		}
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back first collapses the expanded first message of a "CP" summary and shows the info bar
		// again. Clearing cp_info_flag lets the next Back press reach the checks below.
		if(keyCode== KeyEvent.KEYCODE_BACK && cp_info_flag && show_flag && cpSummary != null && cpSummary.startsWith("CP")  && first_mst_layout.getVisibility()==LinearLayout.VISIBLE){
			first_mst_layout.setVisibility(LinearLayout.GONE);
			cp_info_rl.setVisibility(LinearLayout.VISIBLE);
			operateBtn.setVisibility(View.VISIBLE);
			cp_info_flag=false ;
			return true;
		}
		
		// Each Back press closes only one open panel, in the order record, emotion, tools, and
		// consumes the key. The activity is left only when none is open.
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
			}
			else if(getIntent().getBooleanExtra("fromBizcardShowActivity",false)){
				//从个人名片消息列表跳转进来
				CmtService cmtService = new CmtService(this);
				// When opened from the business card list and the thread has no comments, its
				// local news row is deleted.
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
		
		// favorite() reads this tag to choose between add and delete.
		favoriteBtn.setTag(status);
	}
	
	/**
	 * 收藏或取消收藏
	 * @param v
	 */
	public void favorite(View v){
		FavoriteAsyncTask task;
		// The tag must already hold an Integer set by setFavoriteBtn: 0 adds a favorite, any other
		// value deletes it.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. Cancelled requests change nothing.
		if(resultCode == RESULT_OK){
			if(requestCode==100){	//选择文件上传
				String filePath = data.getStringExtra("filePath");
				
				addAttachmentItem(filePath, -1);
			}
			else if(requestCode==1000){	
				// A camera result is passed to PhotoActivity and comes back as request 1601.
				Intent intent = new Intent(this, PhotoActivity.class);
				intent.putExtra("path", picPath);
				intent.putExtra("fromClass", NewsDetailActivity.class.toString());
				startActivityForResult(intent, 1601);
			}
			else if(requestCode == 1601){
				if(data.getBooleanExtra("isYuanTu", false)){
					// The marker is appended only for the compress call and stripped afterwards.
					// For example, "a.jpg" becomes "a.jpg+++yuanTu" and then "a.jpg" again.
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
						// Each picked file name must contain a dot. The extension, dot included,
						// is kept for the copy.
						String ext = img.substring(img.lastIndexOf("."));
						String path = QyesApp.getImagesDir() + File.separator + android.text.format.DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+ext;
						path = Utils.compressPicAndRotate(img, path);
						// The path returned by the compressor is used, and the file is attached
						// only if it exists.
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
					// Files over 6*1024*1024 = 6,291,456 bytes are skipped with a toast. The rest
					// go up in one batch task, which runs even when the list is empty.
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
							// The message is reread from the database and rebuilt in place.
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
					int componentId = data.getIntExtra("componentId", -1);
					// The result applies only if its componentId is still a FormSpinner inside
					// taskLinearLayout.
					if(componentId==-1 || taskLinearLayout.findViewById(componentId) == null
							|| !(taskLinearLayout.findViewById(componentId) instanceof FormSpinner)){
						return;
					}
					
					FormSpinner spinner = (FormSpinner)taskLinearLayout.findViewById(componentId);
					String current = data.getStringExtra("current");
					// A missing current or "@@@" clears the choice. Otherwise value and options
					// become "current-selectedName", e.g. "a" and "b" give options ["a-b"].
					if(current!=null && !current.equals("@@@")){
						String selectedName = data.getStringExtra("selectedName");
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
					
					LinearLayout linearLayout = (LinearLayout)taskLinearLayout.findViewWithTag("skip");
					assignedEmps = (Map<String, String>) data.getSerializableExtra("assignMap");
					StringBuilder user=new StringBuilder();
					StringBuilder uname=new StringBuilder();
					// Keys and values are joined from the same iteration, so the two lists stay
					// aligned. For example, {u1:A, u2:B} gives "u1,u2" and "A,B". substring(1)
					// drops the leading comma.
					for(Map.Entry<String, String> entry : assignedEmps.entrySet()){
						String _user = entry.getKey();
						String _uname = entry.getValue();
						
						user.append(",").append(_user);
						uname.append(",").append(_uname);
					}
					if(user.length()>0){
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
					String remind_name = data.getStringExtra("remind_name");
					if(remind_name!=null){
						String inputedText = remarkEditText.getText().toString();
						// The name is appended with a trailing space, and the cursor is moved to
						// the end.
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
					if(data.getStringExtra("modify")!=null && data.getStringExtra("modify").equals("modify")){
						modify(null);
					}
					if(data.getStringExtra("publish")!=null && data.getStringExtra("publish").equals("publish")){
						// On publish, a TUWEN summary opens the share popup. Roots starting with
						// "MSG-CT" are not shared.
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
						// The address must contain ":". Only the part before the first colon is
						// shown, and the full address is kept in the tag. For example, "X:1,2"
						// shows "X".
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
						// The location is sent as a comment with the full address in the tag. Text
						// and tag are then cleared for normal input.
						remarkEditText.setTag(address);
						remarkEditText.setText(address.substring(0,address.indexOf(":")));
						send(remarkEditText);
						
						remarkEditText.setText("");
						remarkEditText.setTag(null);
					}
				}
			}else if(requestCode == 2502){
				// The detail view is reloaded from the server code of the current news.
				NewsDetailAsyncTask task = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, 
						frameLayout, null, linearLayout, -1, newsMap.get("serverCode"), scene);
				task.execute(false);
			}
			else if(requestCode == 1050){
				// The video path comes from shared public data, not the result intent.
				String videoPath = (String)getPublicData("videoPath");
				if(videoPath!=null  && new File(videoPath).exists()){
					addAttachmentItem(videoPath, -1);
				}
			}
		}
	}

}
