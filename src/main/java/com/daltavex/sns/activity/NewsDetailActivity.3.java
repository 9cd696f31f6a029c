package com.daltavex.sns.activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.Utils;
import com.amap.api.location.AMapLocation;
import com.android.zhumu.MeetServiceListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends DaltavexActivity implements OnClickListener,SensorEventListener, IWeiboHandler.Response, MeetServiceListener,Serializable {

    public static String coverOfArticle;
    private Button btnNext, btnSkip, btnTaste;
    private List<TextView> locationTextViewListOfWorkflow; //流程表单中，填入地理位置信息的TextView
    public boolean favorite;
    public String fid;
    public String picPath;
    public String serverCode;
    private String cover = "";
    /**
     * Counts taps on the guide's next button.
     */
    private int count = 0;
    
    public FrameLayout frameLayout;
    public LinearLayout linearLayout;
    public ProgressBar progressBar;

    public String rootMsgIdetity; //消息标识
    private String mTopicdataid;//消息对应的流程表单数据ID
    public String mBizType; //业务类型
    private String mCreateUser; //创建者
    public String creatorQyescode; //创建对象的企业识别码
    public boolean isLocateTaskForm = false;//在流程表单中定位时为true
    private PopupWindow selectPopupWindow = null;  /** 选择器界面  **/
    public long lastCmtId = 0;/* 评论列表中最后生成的评论条目的mid */     
    public String summary = ""; //消息摘要
    /**
     * Starts at 0, meaning no location attempt yet.
     */
    private int locate_status = 0;
    private SensorManager _sensorManager = null;
    private Sensor mProximiny = null;
    
    private View view = null;
    private String external;
    private String scene;
    public String allowShare = "";//是否允许转发
    public String sessionId="";
    public Map<String, String> newsMap;
    private LinearLayout ll_newsdetail;
    public EditText remarkEditText;

	private ImageView imgBg;
    
    private void promptWindow(){
    	// 如果某个activity已经被引导过了，就不用再引导
		boolean isGuided = MyPreferences.activityIsGuided(NewsDetailActivity.this, this.getClass().getName());
		if(!isGuided){
			promptPopupwindow();
		}
    }
    
    /** 引导层 */
    private PopupWindow popupWindow = null;
    private void promptPopupwindow(){
    	// The guide exists only when isWeiSha is true. Otherwise nothing is shown and the guided
    	// flag is never written.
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
					// Taste, skip and back each close the guide and mark it done. The null check
					// makes sure the flag is written only once.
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
					// Only the first tap on next changes anything: it shows the second image and
					// swaps in the taste button. Later taps just raise count.
					if(count == 1){
						imgBg.setBackgroundResource(R.drawable.bg_chat02);
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnTaste.setVisibility(View.VISIBLE);
					} 
				}
			});
			
			// The content view must be focusable to receive the back key in onKey below.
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
					// Returning false leaves the back key unconsumed, even after the guide is
					// closed.
					return false;
				}
			});
		}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState){
		
		// picPath is the only value kept across recreation. It is read back in
		// onRestoreInstanceState.
		outState.putString("picPath", picPath);
		Log.e("fffffffffff", "onSaveInstanceState");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		
		picPath = savedInstanceState.getString("picPath");
		Log.e("fffffffffff", "onRestoreInstanceState");
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // A rate of 0 is SENSOR_DELAY_FASTEST.
        _sensorManager.registerListener(this, mProximiny, 0);
        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every notification this app has shown is cleared each time this screen resumes.
        notificationManager.cancelAll();
        
        // The guide is posted 800 ms later, and only when no guide is already showing. The handler
        // checks isFinishing again because the activity may close during the delay.
        if(popupWindow == null && !isFinishing()){
        	mHandler.sendEmptyMessageDelayed(0, 800);
        }
    }

    /** param cmtPosition 1,则从上端生成，-1则从下端生成 */
    private String createTimeOfLastCmtInView;
    public void pageBuildingCmt(int cmtPosition, PullToRefreshBase refreshView) throws JSONException {
        CmtService cmtService = new CmtService(this);

        // A bottom load stops when the cursor holds the text of Long.MAX_VALUE,
        // "9223372036854775807". It then skips both the local query and the network and only
        // reports the load as finished.
        if (cmtPosition == -1 && String.valueOf(Long.MAX_VALUE).equals(createTimeOfLastCmtInView)) {
            if (refreshView != null)
                refreshView.dataLoaded();
        } else {
            // Pages hold 10 entries. The cursor is null until the first page has been built.
            List<Map<String, String>> cmtList = cmtService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity, sessionId, 10, createTimeOfLastCmtInView);
            if (cmtList != null && cmtList.size() > 0) {
                // A top load reverses the page before building. Index 0 and the last index
                // therefore swap roles, and the cursor and lastCmtId below are read after the
                // reversal.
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
                    // lastCmtId moves only on top loads and the first load. A bottom load (-1)
                    // leaves it alone. The "mid" value must be a numeric string, or Long.parseLong
                    // throws.
                    if ((index == cmtList.size() - 1) && (cmtPosition != -1))
                        lastCmtId = Long.parseLong(cmtMap.get("mid"));
                    if (cmtPosition == 1) {
                        if (index == 0)
                            createTimeOfLastCmtInView = cmtMap.get("createTime");  /* 从头生成，记下首条评论的创建时间 */
                    } else {
                        // A bottom load keeps the creation time of the last built entry, so the
                        // next bottom page continues from there.
                        if (index == cmtList.size() - 1)
                            createTimeOfLastCmtInView = cmtMap.get("createTime");
                    }
                }
                
                if (refreshView != null)
                    refreshView.dataLoaded();
            } else {   //数据库取到的没有，从网络检索评论条目
                // This runs only when the local page is null or empty. newsMap must be set by now,
                // since its "serverCode" is read here.
                NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, frameLayout, refreshView, linearLayout, cmtPosition, newsMap.get("serverCode"), scene);
                asyncTask.execute(true, false, true);
            }
        }
    }

    private String getParaNewsId(Intent intent) {
        String newsId = "";

        // The extra "m" must be present. Its map loses "id" before saving, so the new row gets its
        // own id rather than the sender's. The caller's map is changed in place.
        Map<String, String> newsMap = (Map<String, String>) intent.getSerializableExtra("m");
        newsMap.remove("id");
        NewsService svc = new NewsService(this);
        Map<String, String> oldObj = svc.getNewsByRootMsgIdentity(newsMap.get("rootid"));
        // If a row with the same "rootid" exists, its id is reused and nothing is saved, so
        // repeated opens do not add duplicate rows.
        if (oldObj != null) {
            newsId = oldObj.get("id");
        } else {
            long id = svc.saveNews(newsMap);
            newsId = String.valueOf(id);
        }
        return newsId;  /* 返回news条目数据库id */
    }

    private void locateInChina(boolean toast) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            // When toast is true, the POI search screen opens with request code 0xa3 (163), and
            // remarkEditText is handed over through the application. When it is false, the
            // location is found in place.
            if (toast) {
                Intent intent = new Intent(this, PoiAroundSearchActivity.class);
                ((QYESApplication) getApplication()).setParameter4transferActivity(remarkEditText);
                startActivityForResult(intent, 0xa3);
            } else {
                new MyMapLocate(this, toast) {
                    @Override
                    public void onLocateionReady() {
                        // locate_status is 1 while waiting, 2 on success, and 3 on error or a stop
                        // from the handler.
                        locate_status = 1;
                        ((Button)view.findViewById(R.id.locate)).setEnabled(false);
                    }

                    @Override
                    public void onLocationOK(AMapLocation location) {
                        locate_status = 2;
                        String desc = location.getExtras().getString("desc");
                        // In form mode every collected TextView gets the same place, so
                        // locationTextViewListOfWorkflow must be non-null.
                        if(isLocateTaskForm) {
                            setTaskFormLocation(desc);
                            Double longitude = location.getLongitude();
                            Double latitude = location.getLatitude();
                            for(TextView tv : locationTextViewListOfWorkflow) {
                                // The tag has the form "desc:longitude,latitude", for example
                                // "desc:116.39,39.9".
                                tv.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
                                tv.setText(location.getExtras().getString("desc"));
                            }
                        } else {
                            Double longitude = location.getLongitude();
                            Double latitude = location.getLatitude();
                            remarkEditText.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
                            remarkEditText.setText(desc);
                            // The location is sent as a message. Text and tag are then cleared so
                            // that the next typed message carries no location.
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

    public boolean flag = false;
    private void initOperateOptionsWindow(){
        // The menu is built only after both the business type and the creator are known.
        if(mBizType != null && mCreateUser != null) {
            // The loop body runs at most once. Setting flag back to false lets the menu be rebuilt
            // on the next call.
            while(!flag){
                initWedget();
                flag = true;
            }
        }
    }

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

    private View optionwindow;
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(!isFinishing())
					promptWindow();
				break;
			}
		}
    };
    
    public void operate(View v) {
        Map<String, String> map = new HashMap<String, String>();
        
        MsgService msgService = new MsgService(this);
        // A message row must exist for rootMsgIdetity, or reading msgMap fails. The map travels to
        // addreceiver as the view's tag.
        Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
        
        map.put("name", msgMap.get("username"));
        map.put("loginId", msgMap.get("createUser"));
        map.put("cpcode", creatorQyescode);
        map.put("sessionId", this.sessionId);
        
        map.put("allowShare", this.allowShare);
        
        v.setTag(map);
        
        addreceiver(v);
    }
    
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
                // The share URL is fetched off the UI thread and kept in a field. The returned
                // result is always null.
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
                // These locals shadow the static coverOfArticle and the cover field, so neither
                // field changes here.
                String coverOfArticle = "";
                String cover = "";
                
                // sourcecode counts as absent when it is null, empty or the literal text "null".
                // For "abc" the cover becomes server URL + "/form_picpath/abc.png". Otherwise both
                // covers stay "".
                if(map != null && map.get("sourcecode") != null && !"".equals(map.get("sourcecode")) && !"null".equals(map.get("sourcecode"))) {
                	coverOfArticle = WebsiteServiceInvoker.getWebsiteServerURL() + "/form_picpath/" +  map.get("sourcecode") + ".png";
                	
                	cover = map.get("sourcecode");
                } 
                String summaryOfArticle = NewsDetailActivity.this.summary;
                
                int w = 80;
                int h = 80;
                
                String separator = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";
                // There are six parts in fixed order: url, title, cover, summary, w, h. With w = h
                // = 80 the string ends in separator + "80" + separator + "80". A part that
                // contains the separator would shift the split.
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

    private void initPopuWindow(){
        optionwindow = getLayoutInflater().inflate(R.layout.operate, null);
        
        if("流程表单".equals(mBizType)) {
            optionwindow.findViewById(R.id.historyLayout).setVisibility(View.VISIBLE); 
            optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
            optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
        }
        
        if("业务表单".equals(mBizType) && mCreateUser != null) {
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

        // Order matters here. This block and the one below run after the type rules and can
        // override them, so an "MSG-CT" entry never shows modify even for its creator.
        if(!this.rootMsgIdetity.startsWith("MSG-CT")) {
        	//如果是评论消息，不显示“转发”
        	optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
        } else {
        	//如果是评论消息，修改按钮时不应该显示
        	optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
        }
        
        // Modify is hidden for another user's entry when the creator's company code is not among
        // the known organizations. curAccount must be non-null here, because equals is called on
        // it.
        if(mCreateUser != null && !QyesApp.curAccount.equals(mCreateUser) && creatorQyescode!=null && OrgManager.getInstance().getOrgInfo(creatorQyescode) == null) {
        	optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
        }
        
        optionwindow.findViewById(R.id.modifyLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectPopupWindow is assigned below, before the menu can be shown or tapped.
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
                
                // This builds the same tag as operate, minus "allowShare".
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
                    // summary must not be null. It starts as "" so this holds unless it is set to
                    // null.
                    if(summary.equals(QyesApp.TUWEN)) {//如果是图文消息
                    	NewsCmtUtil.popupShareWindow(null,"tuwen", null, serverCode, NewsDetailActivity.this, true,null,null,null,null,null);
                    }else {  //如果是其他消息
                    	// publishLayout can still be visible for an "MSG-CT" entry through the
                    	// owner rule above. This check keeps such a tap from sharing unless the
                    	// summary is the TUWEN marker.
                    	if(!rootMsgIdetity.startsWith("MSG-CT")) {
                    		shareCommonFun();
                    	}
                    }
            }
        });

        selectPopupWindow = new PopupWindow(optionwindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        selectPopupWindow.setOutsideTouchable(true);

        // A non-null background is what lets the focusable popup close on an outside touch or the
        // back key on older Android releases.
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
}
