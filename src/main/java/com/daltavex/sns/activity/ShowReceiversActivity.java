/*
 * Shows the receivers of one message thread, loaded from the local MsgService row found by the
 * "rootid" extra, either as a tappable list for picking a name to return (SHOW_MODE_LIST) or as a
 * grid with option switches (SHOW_MODE_GRID, the default). In grid mode the creator comes first,
 * then the parsed receiverInfo JSON, then an empty map as a trailing placeholder cell. Receivers
 * picked in another screen come back through onActivityResult, are merged by initReceiverData into
 * addSet, and are sent by ok or childOk. The lock and share switches call the server in AsyncTasks
 * and write the new flag to the local row only after success, while initOperate decides which
 * option rows are visible. A one-time guide popup is scheduled from onResume through mHandler.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.ReceiversGridAdapter;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowReceiversActivity extends DaltavexActivity {
	
	private static final String TAG="ShowReceiversActivity";

	/**
	 * Overwritten in onCreate by the "postStatus" extra, which is null when absent; it is only
	 * compared through "1".equals, so null is harmless.
	 */
	private String postStatus="0";
	/**
	 * These three views form the lock switch: the first swaps between ball_parent_on and
	 * ball_parent_off, and whether the "Yes" view is VISIBLE is the state the click handler reads
	 * back.
	 */
	private ImageView shangtanMsgNotice = null;
	private ImageView shangtanMsgNoticeOfYes = null;
	private ImageView shangtanMsgNoticeOfNo = null;

	/**
	 * The same three-view pattern for the share switch, driven by shareLock and shareUnLock.
	 */
	private ImageView shangtanMsgNoticeShare = null;
	private ImageView shangtanMsgNoticeOfYesShare = null;
	private ImageView shangtanMsgNoticeOfNoShare = null;

	private LinearLayout optionwindow;
	private boolean isShangQuan;
	/**
	 * rootid and rootMsgIdetity both come from the "rootid" extra; fQyescode is the "cpcode"
	 * column of the stored row and is sent with every server call.
	 */
	public String  rootid, fQyescode, rootMsgIdetity; 
	public String summary2;
	public boolean favorite;
	public String mBizType;
	public String mobileSummary;
	public String serverCode,serverCode2;
	public String creatorQyescode;
	private TextView title_tv;
	private String mTopicdataid;

	private GridView gridview;
	private ReceiversGridAdapter adapter; 
	/**
	 * Request codes for the organization, department and team screens; their results are passed
	 * straight back to the caller only when they carry REMIND_NAME.
	 */
	public static final int TO_ORGANIZATION_REQUEST_CODE = 101;
	public static final int TO_DEPARTMENT_REQUEST_CODE = 102;
	public static final int TO_TEAM_REQUEST_CODE = 103;
	/**
	 * Extra key for the picked name that list mode returns with RESULT_OK.
	 */
	public static final String REMIND_NAME = "remind_name";
	
	public String fid,loginId;
	
	private String external;
	public String summary = "";
	private String mCreateUser;
	/**
	 * Replaced by the "isLock2" extra, which may be null; initOperate tests for null before
	 * comparing it with "1".
	 */
	public String isLock2 = "0";
	/**
	 * A result with this code comes from ReceiverIndexableActivity and leads to childOk instead of
	 * ok.
	 */
	public static final int TO_NEW_CHILD_SESSION_CODE = 200;
	public String sessionId="";
	
	public static final int SHOW_MODE_GRID = 1;
	public static final int SHOW_MODE_LIST = 2;
	public static final String SHOW_MODE = "show_mode";
	/**
	 * Read from the SHOW_MODE extra; any value other than SHOW_MODE_LIST takes the grid branch in
	 * onCreate.
	 */
	private int showMode = SHOW_MODE_GRID;
	/**
	 * Set to true in onResume; the handler shows the guide only while it is true.
	 */
	private boolean isPopupWindowShow;
	private PopupWindow popupWindow;
	private Button btnSkip;
	/**
	 * Message 0 is posted 500 ms after onResume; the isFinishing check keeps a closing activity
	 * from opening the guide popup.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!isFinishing() && isPopupWindowShow) {
					
					promptWindow();
				}
			}
		}
	};
	/**
	 * Passed to the organization, department and team screens so they can hand a picked name back
	 * here.
	 */
	public static final String FROM_SHOW_RECEIVER_ACTIVITY = "fromShowReceiverActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The grid layout is set first even in list mode, because setFavoriteImg below looks up
		// the favorite views in it before list mode swaps the layout.
		setContentView(R.layout.show_receivers);

		title_tv=(TextView)findViewById(R.id.title);
		
		isShangQuan=getIntent().getBooleanExtra("come_from_shangquan",false);
		postStatus=getIntent().getStringExtra("postStatus");
		showMode = getIntent().getIntExtra(SHOW_MODE, SHOW_MODE_GRID);
		rootid = getIntent().getStringExtra("rootid");
		mBizType = getIntent().getStringExtra("mBizType");
		mCreateUser = getIntent().getStringExtra("mCreateUser");
		external = getIntent().getStringExtra("external");
		summary = getIntent().getStringExtra("summary");
		// Holds the same extra as rootid; favorites, the "MSG-CT" prefix check, publishing and
		// NewsDetailActivity all use this copy.
		rootMsgIdetity = getIntent().getStringExtra("rootid");
		creatorQyescode = getIntent().getStringExtra("creatorQyescode");
		favorite = getIntent().getBooleanExtra("favorite",false);
		mTopicdataid = getIntent().getStringExtra("mTopicdataid");
		serverCode2 = getIntent().getStringExtra("serverCode2");
		isLock2 = getIntent().getStringExtra("isLock2");
		
		 MsgService service = new MsgService(this);
		 // msgMap is kept in a field so favorite() can later change its "favorite" entry in place.
		 msgMap = service.getMsgByRootMsgIdentity(rootid);
		 // Without a stored row there is nothing to show, so the activity closes; the return keeps
		 // the code below from reading a null map.
		 if(msgMap==null||msgMap.isEmpty()){
			 finish();
			 return;
		 }
		 fQyescode = msgMap.get("cpcode");
		 mobileSummary = msgMap.get("mobileSummary");
		 summary2 = msgMap.get("summary");
		 // Must follow the msgMap assignment, since it reads msgMap's "favorite" entry.
		 setFavoriteImg();

		if(showMode == SHOW_MODE_LIST){
			setContentView(R.layout.show_receiver_list);
			ListView listView = (ListView)findViewById(R.id.listView);

			String receiverstr =msgMap.get("receiverInfo");
			// Each parsed entry is a map with keys such as type, qyescode, loginId, name and
			// deptId, which the rows below read.
			final	List<Map<String ,String>> list_receiver =  JSON.parseObject(receiverstr, new TypeReference<List<Map<String ,String>>>(){});
			// The creator is appended last as a type "1" person, so it renders and taps like any
			// other receiver; for receivers [A, B] the rows are A, B, creator.
			Map<String ,String> cMap = new HashMap<String ,String>();
			cMap.put("type", "1");
			cMap.put("qyescode",msgMap.get("createCpcode"));
			cMap.put("loginId",msgMap.get("createUser"));
			cMap.put("name",msgMap.get("username"));
			// When receiverInfo does not parse to a list, no creator row is added and the else
			// branch below closes the activity.
			if(list_receiver!=null){
			list_receiver.add(cMap );
			}
			if(list_receiver!=null&&list_receiver.size()>0){
			 rootid = getIntent().getStringExtra("rootid");
			 Map<String ,String>  map = service.getMsgByRootMsgIdentity(rootid);
			 if(map ==null){
				 return;
			 }
			// Row types handled: "0" and "1" are people, "5" is the whole company, "2" a
			// department and "4" a team; each branch sets its own image and click listener,
			// because convertView is reused across rows.
			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView,ViewGroup parent) {
					if(convertView==null){
						convertView = getLayoutInflater().inflate(R.layout.item_biscard1, null);
					}
					ImageView  img = (ImageView) convertView.findViewById(R.id.myhead);
					final TextView  textview  = (TextView) convertView.findViewById(R.id.name);
					final Map<String ,String>  map = list_receiver.get(position);
					final String cpcode = map.get("qyescode");
					final String loginId =map.get("loginId");
					final String type =map.get("type");
					if("0".equals(type)||"1".equals(type)){
						 // Builds a FinalBitmap on the app cache directory for each bound person
						 // row; the myhead drawable shows while loading and on failure, and the
						 // icon is drawn at 50 by 50.
						 String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId);
						FinalBitmap fb = FinalBitmap.create(ShowReceiversActivity.this,QyesApp.getCacheDir() ,1024*1024*2,1024*1024*20, 2);
						fb.configLoadfailImage(R.drawable.myhead);
						fb.configLoadingImage(R.drawable.myhead);
						fb.display(img, head_url, 50, 50);
					
						// Tapping a person returns the label as displayed, memo name included, as
						// REMIND_NAME with RESULT_OK, then closes.
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent data = new Intent();
								data.putExtra(REMIND_NAME, textview.getText().toString());
								setResult(Activity.RESULT_OK, data);
								finish();
								}
						});
					}else if("5".equals(type)){
						img.setImageResource(R.drawable.mycompany);
						img.setOnClickListener(null);
						
						// The company row opens OrganizationActivity for the thread's company; a
						// picked name comes back through onActivityResult.
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									Intent intent = new Intent(ShowReceiversActivity.this, OrganizationActivity.class);
									intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
									intent.putExtra("qyescode", fQyescode);
									startActivityForResult(intent, TO_ORGANIZATION_REQUEST_CODE);
							}
						});
						
					}else if("2".equals(type)){
						img.setImageResource(R.drawable.mycompany);
						img.setOnClickListener(null);
						
						convertView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Department details need the organization info for fQyescode;
								// when OrgManager has none, the tap does nothing.
								OrgInfoBean org = OrgManager.getInstance().getOrgInfo(fQyescode);
								if(org!=null){
								Intent intent = new Intent();
								intent.setClass(ShowReceiversActivity.this, DepartmentInfoActivity.class);
								intent.putExtra("title", textview.getText().toString());
								intent.putExtra("companyid", org.getCompanyId());
								// The department id is read from the receiver's "deptId" key.
								intent.putExtra("departmentid", map.get("deptId"));
								intent.putExtra("tqyescode", fQyescode);
								intent.putExtra("tloginid", org.getLoginId());
								intent.putExtra("dep", true);
								intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
								startActivityForResult(intent, TO_DEPARTMENT_REQUEST_CODE);
								}
								
							}
						});	
						
					}else if("4".equals(type)){
						img.setImageResource(R.drawable.mycompany);
						img.setOnClickListener(null);
						
						convertView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The label text is passed as the title of the team screen.
								openTeam(map, textview.getText().toString());
							}
						});							
					}
					String name  = map.get("name");
					// A literal "null" is treated like a missing name, so both end up hidden by
					// the INVISIBLE branch.
					if(name==null||"null".equals(name))name = "";
					if(name!=null&&!"".equals(name.trim())){
	
					// Cuts at the first "<" only when both brackets are present; "Ann <a1>" shows
					// as "Ann " with its trailing space kept.
					if(name.contains("<")&&name.contains(">")){
						int start =  name.indexOf("<");
						name = name.substring(0 , start);
						textview.setText(name);
					}else{
						textview.setText(name);
					}
					textview.setVisibility(View.VISIBLE);
					// For people, a memo entry in QyesApp.memoCache keyed by loginId replaces the
					// stored name.
					if("0".equals(type)||"1".equals(type)){
						if(QyesApp.memoCache.get(loginId)!=null){
							textview.setText(QyesApp.memoCache.get(loginId));
						}else{
							textview.setText(name);
						}
						
					}
					}else{
						// INVISIBLE rather than GONE, so a row with no name keeps its height.
						textview.setVisibility(View.INVISIBLE);
					}
			         return convertView;
				}
				
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public Object getItem(int position) {
					return list_receiver.get(position);
				}
				
				@Override
				public int getCount() {
					return  list_receiver.size();
				}
			};
			listView.setAdapter(adapter);
		   }else{
			   // An empty or unparsable receiver list leaves nothing to show.
			   finish();
		   }
		}else{

			// Passed on to NewsDetailActivity after childOk succeeds.
			serverCode=getIntent().getStringExtra("serverCode");
			String s = msgMap.get("receiverInfo");
			String title = getIntent().getStringExtra("title");
			((TextView)findViewById(R.id.title)).setText(title);
			
			gridview = (GridView) findViewById(R.id.gridview);
			
			
			
			// name and loginId describe the creator shown in the first grid cell; loginId compared
			// with QyesApp.curAccount decides who sees the switches.
			String name =getIntent().getStringExtra("name");
			loginId=getIntent().getStringExtra("loginId");
			getIntent().getStringExtra("cpcode");
			// A non-empty sessionId makes setAdapter prefer the receiver list stored for that
			// session.
			sessionId = getIntent().getStringExtra("sessionId");
			
			 MsgService msgService = new MsgService(this);
			 Map<String ,String> map = msgService.getMsgByRootMsgIdentity(rootid);
			String lock = map.get("isLock");
			// When the row has no "isLock" value, isLock keeps its default of "1".
			if(lock!=null){
				isLock = lock;
			}
			String allowShare = map.get("allowShare");
			// The creator cell is a type "0" person whose company code comes from the stored
			// "createCpcode".
			creatorMap.put("name", name);
			creatorMap.put("type", "0");
			creatorMap.put("loginId", loginId);
			creatorMap.put("qyescode", msgMap.get("createCpcode"));
			// Needs gridview and creatorMap ready, since setAdapter puts creatorMap first and
			// binds to gridview.
			setAdapter();
			
			shangtanMsgNotice = (ImageView) findViewById(R.id.shangtanMsgNotice);
			shangtanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangtanMsgNoticeOfYes);
			shangtanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangtanMsgNoticeOfNo);
			shangtanMsgNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A VISIBLE "Yes" view means locked, so the tap asks for 0 (unlock); INVISIBLE
					// asks for 1. Any other visibility does nothing.
					if (shangtanMsgNoticeOfYes.getVisibility() == View.VISIBLE) {
						operate4lock(0);
						 
					} else if (shangtanMsgNoticeOfYes.getVisibility() == View.INVISIBLE) {
						operate4lock(1);
					} 
				}
			});
			// Only the creator, matched on loginId and the current account, sees the lock switch;
			// its starting icon comes from isLock.
			if(loginId!=null&&loginId.equals(QyesApp.curAccount)){
				findViewById(R.id.separateLine).setVisibility(View.VISIBLE);
				findViewById(R.id.switchLayout).setVisibility(View.VISIBLE);

				// Only "0" counts as unlocked; every other value is drawn as locked.
				if(isLock.equals("0")){
				unlock();
				}else{
				lock();	
				}
			}else{
				findViewById(R.id.separateLine).setVisibility(View.GONE);
				findViewById(R.id.switchLayout).setVisibility(View.GONE);
			}
			shangtanMsgNoticeShare = (ImageView) findViewById(R.id.shangtanMsgNotice_share);
			shangtanMsgNoticeOfYesShare = (ImageView) findViewById(R.id.shangtanMsgNoticeOfYes_share);
			shangtanMsgNoticeOfNoShare = (ImageView) findViewById(R.id.shangtanMsgNoticeOfNo_share);
			
			if(loginId!=null&&loginId.equals(QyesApp.curAccount)){
				findViewById(R.id.switchLayout_share).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.switchLayout_share).setVisibility(View.GONE);
			}
			// publishLayout changes at tap time, before share4Lock's result is known; the switch
			// icons change only after the server accepts.
			shangtanMsgNoticeShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shangtanMsgNoticeOfYesShare.getVisibility() == View.VISIBLE) {
						share4Lock("0");
						 findViewById(R.id.publishLayout).setVisibility(View.GONE);
					} else{
						share4Lock("1");
						 findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
					} 
				}
			});
			// Order matters because each step can change publishLayout: initOperate sets it,
			// initAllowShare then resets it from allowShare, and the postStatus and isShangQuan
			// check last. With allowShare "0" and postStatus "1" from that source, the row ends
			// visible.
			initOperate();
			initAllowShare(allowShare);
			
			if("1".equals(postStatus) && isShangQuan){
				findViewById(R.id.switchLayout_share).setVisibility(View.GONE);
				findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
			}
			if(isShangQuan){
				// Threads opened from that source never show the favorite row, whatever
				// initOperate chose.
				findViewById(R.id.favoriteLayout).setVisibility(View.GONE);
			}
		
		}
		}

	/**
	 * "1" turns the share switch on and shows the publish row; any other value turns it off and
	 * hides the row. The share views must already be found.
	 */
	private void initAllowShare(String allowShare){
		if(allowShare.equals("1")){
			shareLock();
			findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
		}else{
			shareUnLock();
			findViewById(R.id.publishLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Default "1"; kept in step with the server by operate4lock and returned to the caller on
	 * back.
	 */
	public String isLock = "1";
	public boolean del = false;
	/**
	 * Receivers from the latest picker result that are not already shown; cleared on each result
	 * and sent as JSON by ok and childOk. Being a set of maps, two picks with equal contents
	 * collapse into one entry.
	 */
	private Set<Map<String ,String>> addSet = new HashSet<Map<String ,String>>();
public Map<String ,String> creatorMap = new HashMap<String ,String>();
	/**
	 * Grid contents in order: creatorMap, the stored receivers, then one empty map as the last
	 * cell.
	 */
	private List<Map<String ,String>> list;
	/**
	 * Rebuilds the grid from storage each time it is called: at creation and after ok finishes, so
	 * the grid always matches the stored receivers.
	 */
	public void setAdapter(){
		list = new ArrayList<Map<String ,String>>();
		list.add((Map<String, String>) creatorMap);
		MsgService service = new MsgService(this);
		 Map<String ,String>  map = service.getMsgByRootMsgIdentity(rootid);
		 if(map ==null||map.isEmpty()){
			 finish();
			 return;
		 }
		String receiverstr =map.get("receiverInfo");
		
		// For a sub-session, that session's receiver list from ShangquanService replaces the
		// thread's, but only when it exists and has a receiverInfo value.
		if(sessionId!=null&&!"".equals(sessionId)){
			ShangquanService ss = new ShangquanService(this);
			 Map<String ,String>  smap = ss.getMsgByRootMsgIdentityAndSessionId(rootid, sessionId);
			 if(smap!=null&&!smap.isEmpty()){
				 String tempStr = smap.get("receiverInfo");
				 if(tempStr!=null){
					 receiverstr =tempStr;
				 }
			 }
			
		}
		Log.e("NEWreceiverstr>>>>>>>",receiverstr);
		List<Map<String, String>> list_receiver = JSON.parseObject(receiverstr, new TypeReference<List<Map<String, String>>>() {
				});
		list.addAll(list_receiver);
		// The trailing empty map is the placeholder that initReceiverData finds by size 0 and
		// keeps at the end.
		list.add(new HashMap<String ,String>());
		adapter = new ReceiversGridAdapter(this);
		adapter.setList(list);
		gridview.setAdapter(adapter);
	}
	/**
	 * Opens the team of a receiver (type 4) in its organisation: the receiver's tQyescode, else
	 * the note's company. With no OrgInfoBean for it the tap does nothing.
	 */
	public void openTeam(Map<String, String> map, String title) {
		String teamQyescode = StringUtil.isNull(map.get("tQyescode")) ? fQyescode : map.get("tQyescode");
		OrgInfoBean org = OrgManager.getInstance().getOrgInfo(teamQyescode);
		if(org!=null){
		Intent intent = new Intent();
		intent.setClass(ShowReceiversActivity.this, TeamInfoActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("companyid", org.getCompanyId());
		// The team id is read from the receiver's "deptId" key.
		intent.putExtra("teamid", map.get("deptId"));
		intent.putExtra("tqyescode", teamQyescode);
		intent.putExtra("tloginid", org.getLoginId());
		intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
		startActivityForResult(intent, TO_TEAM_REQUEST_CODE);
		}
	}

	/**
	 * doInBackground returns null on success and a message otherwise; onPostExecute uses that null
	 * as the success signal.
	 */
	private void operate4lock(final int isLock) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(ShowReceiversActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse = ApplicationServiceInvoker.lockMessage(rootid, fQyescode, String.valueOf(isLock));
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						// Success needs the reply's "result" field to be the string "true".
						if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
							return null;
						} else if (jsonObj.has("msg") && "10.101".equals(jsonObj.getString("msg"))) {
							return getResources().getString(R.string.org_user_unauthority);
						}
					}
				}catch (Exception e) {
					if(e!=null&&e.getMessage()!=null){
						Log.e(ShowReceiversActivity.this.getClass().toString(), e.getMessage());
					}
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				// Only on success are the local row, the isLock field and the icons updated, so a
				// failed request leaves the switch as it was.
				if (result == null) {
					MsgService msgService = new MsgService(ShowReceiversActivity.this);
					Map<String, String> map = new HashMap<String, String>();
					map.put("isLock", String.valueOf(isLock));
					msgService.updateMsgByRootid(rootid, map);
					// The parameter shadows the field, hence the qualified name; the field's value
					// is what the back key returns.
					ShowReceiversActivity.this.isLock = String.valueOf(isLock);
					if (isLock == 1) {
						lock();
					} else {
						unlock();
					}
				} else{
					Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}
	
		private void share4Lock(final String IsAllowShare) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				private ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(ShowReceiversActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
				// ApiUtil.checkErr decides failure, and the message from the ApiMsg becomes the
				// toast text.
				ApiMsg msg = AppApiService.lockMessageShare(rootid, fQyescode, IsAllowShare);
						return  ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
					
				}

				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {
						MsgService msgService = new MsgService(ShowReceiversActivity.this);
						Map<String, String> map = new HashMap<String, String>();
						// Storing "allowShare" lets initAllowShare restore the switch next time
						// the screen opens.
						map.put("allowShare", IsAllowShare);
						msgService.updateMsgByRootid(rootid, map);
						if("1".equals(IsAllowShare)){
							shareLock();
						}else{
							shareUnLock();
						}
					} else{
						Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute();
			
		}
	
	/**
	 * Locked means on: the on icon plus a VISIBLE "Yes" view, which the click handler reads back.
	 */
	private void lock() {
		shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
		shangtanMsgNoticeOfYes.setVisibility(View.VISIBLE);
		shangtanMsgNoticeOfNo.setVisibility(View.INVISIBLE);
	}
	
	private void unlock() {
		shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		shangtanMsgNoticeOfYes.setVisibility(View.INVISIBLE);
		shangtanMsgNoticeOfNo.setVisibility(View.VISIBLE);
	}
	private void shareLock() {
		shangtanMsgNoticeShare.setImageResource(R.drawable.ball_parent_on);
		shangtanMsgNoticeOfYesShare.setVisibility(View.VISIBLE);
		shangtanMsgNoticeOfNoShare.setVisibility(View.INVISIBLE);
	}
	
	private void shareUnLock() {
		shangtanMsgNoticeShare.setImageResource(R.drawable.ball_parent_off);
		shangtanMsgNoticeOfYesShare.setVisibility(View.INVISIBLE);
		shangtanMsgNoticeOfNoShare.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open guide popup and records it as seen for this activity class,
		// without leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
			return true;
		}
		// Otherwise back ends the screen with RESULT_OK and the current isLock, so the caller
		// learns of a lock change made here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("isLock",isLock);
			setResult(Activity.RESULT_OK, intent);
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
	
	
	/**
	 * Merges the "set" extra from a picker into addSet. People (type "0" or "1") are matched on
	 * loginId and other types on deptId against list, skipping already shown ones. For list
	 * [creator, A, {}] and picks [A, B], A is skipped, addSet becomes {B} and the grid shows
	 * [creator, A, B, {}]. The list field itself is left as it was.
	 */
	private void initReceiverData(Intent data){
		addSet.clear();
		@SuppressWarnings("unchecked")
		List<Map<String ,String>> set = (List<Map<String ,String>>) data.getSerializableExtra("set");
		Iterator<Map<String ,String>> iterator = set.iterator();
		while(iterator.hasNext()){
			Map<String ,String>  map = iterator.next();
			boolean flag =true;
			String type =  map.get("type");
			if("0".equals(type)||"1".equals(type)){
				String loginId = map.get("loginId");
				for(int i=0;i<list.size();i++){
					Map<String ,String> m = list.get(i);
					// m.size() != 0 skips the empty placeholder, which has no keys to compare.
					if(m.size()!=0&&m.get("loginId")!=null&&m.get("loginId").equals(loginId)){
						flag =false;
						break;
					}
				}
			}else{
				String deptId = map.get("deptId");
				for(int i=0;i<list.size();i++){
					Map<String ,String> m = list.get(i);
					if(m.size()!=0&&m.get("deptId")!=null&&m.get("deptId").equals(deptId)){
						flag =false;
						break;
					}
				}
			}
		// Only listed keys are copied, so extra keys in a picked map are dropped.
		if(flag){
			Map<String ,String> m = new HashMap<String ,String>();
			if(map.containsKey("type")){
				m.put("type", map.get("type"));
			}
			if(map.containsKey("tLoginId")){
				m.put("tLoginId", map.get("tLoginId"));
			}
			if(map.containsKey("tQyescode")){
				m.put("tQyescode", map.get("tQyescode"));
			}
			if(map.containsKey("loginId")){
				m.put("loginId", map.get("loginId"));
			}
			if(map.containsKey("qyescode")){
				m.put("qyescode", map.get("qyescode"));
			}
			if(map.containsKey("name")){
				m.put("name", map.get("name"));
			}
			if(map.containsKey("deptId")){
				// A picked deptId is stored under both "id" and "deptId".
				m.put("id", map.get("deptId"));
				m.put("deptId", map.get("deptId"));
			}
			if(map.containsKey("type")){
				m.put("type", map.get("type"));
			}
			if(map.containsKey("pyszm")){
				m.put("pyszm", map.get("pyszm"));
			}
			if(map.containsKey("position")){
				m.put("position", map.get("position"));
			}
			if(map.containsKey("name")){
				m.put("name", map.get("name"));
			}
			addSet.add(m);
		}
		}
		 // A copy, so the list field keeps only the stored receivers until setAdapter rebuilds it.
		 List<Map<String ,String>> list = new ArrayList<Map<String ,String>>();
	     list.addAll(this.list);
	     // With no new entries the grid is left unchanged.
	     if(addSet.size()!=0){
	     iterator = addSet.iterator();
	     while(iterator.hasNext()){
	    	 Map<String ,String> m = iterator.next();
	    	 // Each new entry goes just before the last element, which is the placeholder.
	    	 int index = list.size()-1;
	    	 list.add(index, m);
	     }
	     // Finds the placeholder and moves it to the end; when none is found, temp stays a new
	     // empty map, the remove does nothing and an empty map is appended.
	     Map<String ,String> temp = new HashMap<String ,String>();
	     iterator =list.iterator();
	     while(iterator.hasNext()){
	    	 Map<String ,String> m = iterator.next();
	    	 if(m.size()==0){
	    		 temp = m;
	    		 break;
	    	 }
	     }
	    list.remove(temp);
	    list.add(temp);
	    adapter.setList(list);
		adapter.notifyDataSetChanged();
	     }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch needs RESULT_OK; cancelled results are ignored.
		if(resultCode==Activity.RESULT_OK){
		if(requestCode==TO_NEW_CHILD_SESSION_CODE){
			
		  // addSet must be filled before childOk serialises it.
		  initReceiverData(data);
		  childOk();
			
		}else if(requestCode==100){
				initReceiverData(data);
				ok(new View(this));
		}else if((requestCode==TO_ORGANIZATION_REQUEST_CODE || requestCode==TO_DEPARTMENT_REQUEST_CODE 
				|| requestCode==TO_TEAM_REQUEST_CODE) && data!=null){
			String remindName = data.getStringExtra(REMIND_NAME);
			if(remindName!=null){
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}}
		
	}

	/**
	 * Posts addSet with sessionId to create a child session; on success the reply's "content" is
	 * the new session id, and NewsDetailActivity opens with it. This runs even when addSet is
	 * empty.
	 */
	public void childOk(){
		AsyncTask<Void ,Integer ,String> task = new AsyncTask<Void, Integer, String>() {
			private ProgressDialog dialog;
			private String newSessionId;
				@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog= new ProgressDialog(ShowReceiversActivity.this);
						dialog.setMessage(getResources().getString(R.string.waiting)+"...");
						dialog.setCancelable(false);
						dialog.show();
					}
		@Override
		protected String doInBackground(Void... params) {
			String s=null;
			// Without a network the request is skipped and the check_network text is returned as
			// the error.
			if(!Utils.networkAvailable(ShowReceiversActivity.this)){
				s=getResources().getString(R.string.check_network);
			}else{
				String receiverInfo = JSON.toJSONString(addSet);
				try{
					HttpResponse httpResponse = ApplicationServiceInvoker.addReceiverChild(fQyescode,rootid,receiverInfo,sessionId);
					if(HttpUtil.isAvaliable(httpResponse)){
						String resultStr = EntityUtils.toString(httpResponse.getEntity());
						Log.e(">>>>>>>>>",resultStr);
						JSONObject jsonObj = new JSONObject(resultStr);
						String result = jsonObj.getString("result");
						if (!"true".equals(result)) {
							dialog.dismiss();
							if(jsonObj.has("msg") ){
								// "51.201" also marks the thread locked in the local row before
								// returning msg_was_locked; "10.105" means no permission; any
								// other failure gives add_receiver_wrong.
								if("51.201".equals(jsonObj.get("msg"))){
									MsgService service = new MsgService(ShowReceiversActivity.this);
									Map<String, String> map = new HashMap<String, String>();
									map.put("isLock", "1");
									service.updateMsgByRootid(rootid, map);
									
									return getResources().getString(R.string.msg_was_locked);
								}else if("10.105".equals(jsonObj.get("msg"))){
									return getResources().getString(R.string.no_permission_for_adding_receiver);
								}
							}
								s=getResources().getString(R.string.add_receiver_wrong);
						}else{
							newSessionId = jsonObj.getString("content");
						}
					}else{
						s= getResources().getString(R.string.request_failed);
					}
				}catch (ClientProtocolException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
				} catch (ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
				}catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					s=e.getMessage();
				}catch (Exception e) {
					if(e!=null&&e.getMessage()!=null){
					Log.e(TAG, e.getMessage());
					s=e.getMessage();
					}else{
						s= getResources().getString(R.string.request_failed);
					}
				}
			}
			// A null s means success, and newSessionId was set from "content".
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if(result!=null){
				Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent=new Intent(ShowReceiversActivity.this,NewsDetailActivity.class);
				intent.putExtra("serverCode",serverCode);
				intent.putExtra("msgId", rootMsgIdetity);
				intent.putExtra("sessionId", newSessionId);
				intent.putExtra("come_from_shangquan", true);
				// Request code 0 matches no branch in onActivityResult.
				startActivityForResult(intent,0);
			}
		}};
		task.execute();
	}
	
	/**
	 * Does nothing when addSet is empty. Otherwise sends addSet; on success it appends the new
	 * entries to the stored receiverInfo, writes the row back and passes them to FriendService.
	 */
	public void ok(View view) {
		if(addSet.size()!=0){
		AsyncTask<Void ,Integer ,String> task = new AsyncTask<Void, Integer, String>() {
		private ProgressDialog dialog;
			@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog= new ProgressDialog(ShowReceiversActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting)+"...");
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					String s=null;
					if(!Utils.networkAvailable(ShowReceiversActivity.this)){
						s=getResources().getString(R.string.check_network);
					}else{
						String receiverInfo = JSON.toJSONString(addSet);
						try{
							HttpResponse httpResponse = ApplicationServiceInvoker.addReceiver(fQyescode, rootid,receiverInfo,sessionId);
							String fQyescode = ShowReceiversActivity.this.fQyescode;
							String rootid = ShowReceiversActivity.this.rootid;
							String sessionId = ShowReceiversActivity.this.sessionId;
							if(HttpUtil.isAvaliable(httpResponse)){
								String resultStr = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								String result = jsonObj.getString("result");
								if (!"true".equals(result)) {
									if(jsonObj.has("msg") ){
										// Same reply codes as childOk: "51.201" stores isLock "1"
										// locally, and "10.105" is a permission error.
										if("51.201".equals(jsonObj.get("msg"))){
											MsgService service = new MsgService(ShowReceiversActivity.this);
											Map<String, String> map = new HashMap<String, String>();
											map.put("isLock", "1");
											service.updateMsgByRootid(rootid, map);
											return getResources().getString(R.string.msg_was_locked);
										}else if("10.105".equals(jsonObj.get("msg"))){
											return getResources().getString(R.string.no_permission_for_adding_receiver);
										}
									}
									return getResources().getString(R.string.add_receiver_wrong);
								}
							}else{
								return getResources().getString(R.string.request_failed);
							}
						}catch (ClientProtocolException e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
							s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
						} catch (ParseException e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
							s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
						} catch (IOException e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
							s=e.getMessage()!=null?e.getMessage():getResources().getString(R.string.failed);
						}catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							s=e.getMessage();
						}catch (Exception e) {
							if(e!=null&&e.getMessage()!=null){
							Log.e(TAG, e.getMessage());
							s=e.getMessage();
							}else{
								s= getResources().getString(R.string.request_failed);
							}
						}
					}
					// null means success; an exception leaves its message, or a fallback text, in
					// s.
					return s;
				}

				@Override
				protected void onPostExecute(String result) {
					dialog.dismiss();
					if(result!=null){
						Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ShowReceiversActivity.this, getResources().getString(R.string.add_receiver_success), Toast.LENGTH_SHORT).show();
						MsgService service = new MsgService(ShowReceiversActivity.this);
						String receivers = service.getMsgByRootMsgIdentity(rootid).get("receiverInfo");
						List<Map<String ,String>> receiverList =JSON.parseObject(receivers, new TypeReference<List<Map<String ,String>>>(){});
						// Each new receiver is appended to the stored receiver JSON, which is
						// written back as one "receiverInfo" update.
						for(Map<String ,String> m :addSet){
							receiverList.add(m);
							list.add(m);
						}
						Map<String ,String> map = new HashMap<String ,String>();
						map.put("receiverInfo", JSON.toJSONString(receiverList));
						service.updateMsgByRootid(rootid,map);
						if(addSet.size()>0){
							List<Map<String ,String>> peopleList  = new ArrayList<Map<String ,String>>();
							peopleList.addAll(addSet);
							FriendService friendService = new FriendService(ShowReceiversActivity.this);
							friendService.batchUpdatingFriend(peopleList);
						}
					}
					// Runs after success and failure alike, so the grid is reloaded from storage:
					// after a failure the picked receivers vanish, after success they stay.
					setAdapter();
				}
		};
		task.execute();
		}
	}
		
		
	/**
	 * Sets option row visibility from the intent extras and the current account; later rules
	 * override earlier ones, so their order is part of the behaviour. The row listeners are
	 * attached at the end.
	 */
	public void initOperate() {
		optionwindow = (LinearLayout) findViewById(R.id.ll_operate);
		 
		// "1" hides publishing first; rules below can show it again.
		if ( isLock2!=null && "1".equals(isLock2)) {
			 optionwindow.findViewById(R.id.publishLayout).setVisibility(View.GONE);
		}else{
			 optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
		}
		 // The literal "流程表单" type turns on the history and favorite rows.
		 if( mBizType != null && "流程表单".equals(mBizType))
		 {
			 optionwindow.findViewById(R.id.historyLayout).setVisibility(View.VISIBLE);
		     optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		 }
		 // For the "业务表单" type everyone gets favorite, and the creator also gets modify.
		 if( mBizType != null && "业务表单".equals(mBizType) && mCreateUser != null){
		     	if(QyesApp.curAccount.equals(mCreateUser))
		     	{
		     		if(mBizType != null && !"流程表单".equals(mBizType))
		     		{
		     			optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
		     		}
		     		if(mBizType != null && "流程表单".equals(mBizType))
		     		{
		     			optionwindow.findViewById(R.id.new_child_session).setVisibility(View.GONE);
		     		}
		     		optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		     	}
		     	else
		     	{
		     		optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		     	}
		 }
		 
		 if( mBizType != null && "文本消息".equals(mBizType))
		 {
			 optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		 }

		 // External value "4" or a summary equal to QyesApp.TUWEN, with both accounts known, gives
		 // the creator modify, favorite and publish, and others favorite only.
		 if(( ( external != null && "4".equals(external)) || ( summary != null && summary.equals(QyesApp.TUWEN))) 
				 && (mCreateUser != null && QyesApp.curAccount != null))
		 {
		    	if(QyesApp.curAccount.equals(mCreateUser))
		     	{
		    		if(mBizType != null && !"流程表单".equals(mBizType))
		     		{
		    			optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
		     		}
		     		if(mBizType != null && "流程表单".equals(mBizType))
		     		{
		     			optionwindow.findViewById(R.id.new_child_session).setVisibility(View.GONE);
		     		}
		     		optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		     		optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
		     	}
		     	else
		     	{
		     		optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		     	}
		 }	 
		 // rootMsgIdetity must not be null here. Without the "MSG-CT" prefix publish is shown;
		 // with it, modify is hidden, though the block below can show it again.
		 if(!rootMsgIdetity.startsWith("MSG-CT"))
		 {
			 optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);		 
		 }
		 else
		 {
			 optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
		 }
		 
		 // A non-creator whose creatorQyescode has no organization info never gets modify; in the
		 // other case any type but "流程表单" gets it. For an "MSG-CT" text-message thread opened by
		 // its creator, modify is hidden above and shown again here.
		 if(mCreateUser != null && !QyesApp.curAccount.equals(mCreateUser) 
				 && creatorQyescode != null &&  OrgManager.getInstance().getOrgInfo(creatorQyescode)==null)
		 {
			 optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
		 }
		 else
		 {
			 if(mBizType != null && !"流程表单".equals(mBizType))
	 		 {
				 optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
			 }
			 if(mBizType != null && "流程表单".equals(mBizType))
	 		 {
				 optionwindow.findViewById(R.id.new_child_session).setVisibility(View.GONE);
			 }
		 }
		 // Modify and publish do not act here: each returns a marker extra with RESULT_OK and
		 // closes, and the caller does the work.
		 optionwindow.findViewById(R.id.modifyLayout).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent in1 = new Intent();
				in1.putExtra("modify", "modify");
				setResult(Activity.RESULT_OK, in1);
				finish();
			}
		});
		 
		 optionwindow.findViewById(R.id.favoriteLayout).setOnClickListener(new View.OnClickListener() {
			@Override	
			public void onClick(View v) {
				favorite(v);
			}
		});
		 // Picks receivers for a new child session; the result goes to childOk through
		 // onActivityResult.
		 optionwindow.findViewById(R.id.new_child_session).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowReceiversActivity.this, ReceiverIndexableActivity.class);
				intent.putExtra("qyescode", fQyescode);
				startActivityForResult(intent, TO_NEW_CHILD_SESSION_CODE);
			}
		});
		 optionwindow.findViewById(R.id.historyLayout).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShowReceiversActivity.this, ProcessHistoryActivity.class);
					intent.putExtra("topicdataid", mTopicdataid);
					intent.putExtra("title", summary);
					// serverCode2 is sent under both the "serverCode2" and "serverCode" keys.
					intent.putExtra("serverCode2", serverCode2);
					intent.putExtra("serverCode", serverCode2);
					startActivity(intent);
				}
		});
		 // Hides publishing unless QyesApp.isDoulaikan(); initAllowShare and the postStatus check
		 // in onCreate run later and can still show it.
		 if(!QyesApp.isDoulaikan())findViewById(R.id.publishLayout).setVisibility(View.GONE);
			optionwindow.findViewById(R.id.publishLayout).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent in1 = new Intent();
					in1.putExtra("publish", "publish");
					in1.putExtra("msgIdentity",rootMsgIdetity);
					setResult(Activity.RESULT_OK, in1);
					finish();
				}
			});
}
	/**
	 * Chooses add or delete by comparing the visible label with the add label (favorite). msgMap
	 * is updated before the task runs, whatever the task's result.
	 */
	public void favorite(View v)
	{   
		// The label set by setFavoriteImg picks the branch, so it must read exactly the
		// add-favorite string for an add.
		if(((String)((TextView) findViewById(R.id.favorite)).getText()).equals(getString(R.string.favorite)))
		{
			msgMap.put("favorite", "true");
			FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(this, rootMsgIdetity, "", "add");
			asyncTask.execute();
		}
		else
		{
			msgMap.put("favorite", "false");
			FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(this, rootMsgIdetity, "", "del");
			asyncTask.execute();
		}
	}
	
	/**
	 * Only the string "true" counts as favorited; a missing or other value shows the add state.
	 */
	public void setFavoriteImg()
	{
		final ImageView view = (ImageView) findViewById(R.id.favorite_img_id);
		final TextView favText = (TextView) findViewById(R.id.favorite);
		if("true".equals(msgMap.get("favorite")))
		{
			view.setImageResource(R.drawable.favorite_selected);
			favText.setText(R.string.favorite_cancel);
		}
		else
		{
			view.setImageResource(R.drawable.favorite);
			favText.setText(R.string.favorite);
		}
	}
	
	private ApiMsg msg;
	/**
	 * The stored thread row loaded in onCreate, shared with favorite() and setFavoriteImg.
	 */
	private Map<String,String> msgMap;
	/**
	 * The guide shows once per activity class, tracked by MyPreferences under the class name.
	 */
	private void promptWindow() {
		boolean hasGuided = MyPreferences.activityIsGuided(ShowReceiversActivity.this,getClass().getName());
		if (!hasGuided) {
			promptPopupwindow();
		}
	}
	

	private void promptPopupwindow() {
		// Only when QyesApp.isWeiSha() is true; otherwise nothing is shown and nothing is
		// recorded.
		if(QyesApp.isWeiSha()){
			View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.layout_prompt_showreceiver, null);
			popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			// A full-screen popup centred over R.id.scroll, which must exist in the current
			// layout.
			popupWindow.showAtLocation((View) findViewById(R.id.scroll), Gravity.CENTER, 0, 0);
			btnSkip = (Button) view.findViewById(R.id.btn_square_skip);
			btnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skip closes the popup and records it as seen, so later visits do not show it
					// again.
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(),
								ShowReceiversActivity.this.getClass().getName());
					}
				}
			});
			// The popup's view must be focusable to receive the back key handled just below.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
							MyPreferences.setIsGuided(getApplicationContext(),
									ShowReceiversActivity.this.getClass().getName());
						}
					}
					// Returning false lets the back event continue after the popup is closed.
					return false;
				}
			});
		}

		
	}
	
	
	

	@Override
	protected void onResume() {
		// The guide is scheduled 500 ms after resuming rather than shown at once; the null check
		// avoids a second popup while one is open.
		isPopupWindowShow = true;
		if (popupWindow == null && !isFinishing()) {
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		super.onResume();
	}
}
