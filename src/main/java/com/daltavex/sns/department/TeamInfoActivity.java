/*
 * Shows the members of one team, or, when the "subflag" extra is present, a list loaded by company
 * id with the management controls hidden. Members are grouped under letter headers, and managers
 * can add or remove members and open a group chat. onCreate checks the intent extras and registers
 * a refresh receiver, which onDestroy unregisters. Each onResume starts GetTeamMemberAsyncTask.
 * setAllMembersResult replaces the local store and teamMembersUI, then initView rebuilds the list
 * through createItemOfFriend and createMember. Removing a member goes through two dialogs to
 * MoveTeamMemberAsyncTask, setMoveTeamMemberResult reloads the list, and groupChat saves the chat
 * locally before opening its news detail.
 */
package com.daltavex.sns.department;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.MoveTeamMemberAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;
import com.daltavex.sns.teammember.TeamMemberManager;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import org.apache.http.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>部门-&gt;团队信息主界面</p>
 */
public class TeamInfoActivity extends BaseActivity {
	
	// 页面Intent参数
	public static final String TLOGINID="tloginid";
	/**
	 * Intent extra keys read in onCreate. TEAM_ID, QYESCODE, TLOGINID and COMPANY_ID are all
	 * required unless the subflag extra is set.
	 */
	public static final String TITLE_NAME = "title";
	public static final String COMPANY_ID = "companyid";
	public static final String TEAM_ID="teamid";
	public static final String QYESCODE="tqyescode";
	
	/**
	 * teamid is never assigned in subflag mode, so every request made in that mode carries a null
	 * team id.
	 */
	private String tLoginId,teamid;
	private String tqyescode;
	
	private TextView txtTitle;
	private TextView txtManager;
	
	private LinearLayout ll_TeamMember;
	/**
	 * Members currently displayed. It is created here and only cleared or refilled, so it is never
	 * null. setAllMembersResult replaces its contents and createMember reads it.
	 */
	private List<TeamMemberInfoUI> teamMembersUI = new ArrayList<TeamMemberInfoUI>();
	private String title = null;
	/**
	 * Team menu popup, created on the first tap of the manage button and reused after that. It is
	 * set back to null when the add-member entry is chosen, so the next tap builds a new window.
	 */
	private PopupWindow mPopupwinow = null;
	/**
	 * dialog1 holds the operation dialog for the member last long-pressed, and dialog2 holds the
	 * confirmation it opens. Each is dismissed from inside its own listeners through these fields.
	 */
	private Dialog dialog1 = null;
	private Dialog dialog2 = null;
	private String companyId;	//单位ID
	private RefreshOrgReceiveer refreshOrgReceiver;
	/**
	 * Guards onDestroy. The early finish() paths return before registerReceiver, and
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
	 */
	private boolean isReceiverRegistered = false;
	
	//get tqyescode
	public String getTqyescode() {
		return tqyescode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teaminfo);
		// Only the presence of subflag matters, not its value. In this branch no extra is
		// validated, so any of them may be null.
		if(getIntent().getStringExtra("subflag")!=null){
			title = getIntent().getStringExtra(TITLE_NAME);
			tLoginId = getIntent().getStringExtra(TLOGINID);
			tqyescode = getIntent().getStringExtra(QYESCODE);
			companyId = getIntent().getStringExtra(COMPANY_ID);
		}else{
			//部门-团队名称
			title = getIntent().getStringExtra(TITLE_NAME);
			//团队id
			teamid = getIntent().getStringExtra(TEAM_ID);
			// Each missing required extra ends the activity with finish() and return, so the title
			// is not set and the receiver is not registered.
			if(teamid==null){
				finish();
				return;
			}
			
			tqyescode = getIntent().getStringExtra(QYESCODE);
			if(tqyescode==null){
				finish();
				return;
			}
			tLoginId = getIntent().getStringExtra(TLOGINID);
			if(tLoginId==null){
				finish();
				return;
			}
			//单位id
			companyId = getIntent().getStringExtra(COMPANY_ID);
			if(companyId==null){
				finish();
				return;
			}
		}
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		// The receiver is given this activity and matched by the action string below. The
		// isReceiverRegistered flag records the registration for onDestroy.
		refreshOrgReceiver = new RefreshOrgReceiveer(this);
		IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.RefreshOrgReceiveer");
		registerReceiver(refreshOrgReceiver, intentFilter);
		isReceiverRegistered = true;
	}
	
	@Override
	protected void onResume() {
		// Members are refetched each time the page returns to the front, for example after
		// SelectMemberActivity closes. Subflag mode passes the company id and a null team id; the
		// other mode passes the reverse.
		if(getIntent().getStringExtra("subflag")!=null){
			GetTeamMemberAsyncTask asyncTask = new GetTeamMemberAsyncTask(this,tqyescode,null,companyId);
			asyncTask.execute();
		}else{
			GetTeamMemberAsyncTask asyncTask = new GetTeamMemberAsyncTask(this,tqyescode,teamid,null);
			asyncTask.execute();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isReceiverRegistered) {
			unregisterReceiver(refreshOrgReceiver);
			isReceiverRegistered = false;
		}
	}
	
	private void initField() {
	}
	
	/**
	 * Runs after every member load. It wires the menu popup, sets whether the manage button is
	 * visible, then empties and refills the member list. Because it runs on every load, the
	 * listeners and the popup view are recreated each time.
	 */
	private void initView() {
		// Only the popup's content view is inflated here; the PopupWindow itself is built on the
		// first tap.
		final View llyPopView = getLayoutInflater().inflate(R.layout.dialog_team_menu, null);
		TextView txtAddTeamMember = (TextView)llyPopView.findViewById(R.id.txtAddTeamMember);
		txtAddTeamMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dismissing and nulling the popup before leaving means the next manage tap
				// creates a new window instead of showing a stale one.
				if(mPopupwinow!=null){
					mPopupwinow.dismiss();
					mPopupwinow = null;
				}
				Intent intent = new Intent();
				intent.setClass(TeamInfoActivity.this, SelectMemberActivity.class);
				// These keys do not match this class's own constants (for example "tcompanyid"
				// against "companyid"), so they must stay in line with what the receiving screen
				// reads.
				intent.putExtra("TYPE", "team");
				intent.putExtra("qyescode", tqyescode);
				intent.putExtra("tloginid", tLoginId);
				intent.putExtra("tcompanyid", companyId);
				intent.putExtra("teamid", teamid);
				startActivity(intent);
			}
		});
		
		txtManager = (TextView)findViewById(R.id.txtTeamManage);
		if(getIntent().getStringExtra("subflag")!=null){
			txtManager.setVisibility(View.GONE);
		}else{
			// The manage button is visible only when OrgManager reports the user as super manager
			// or manager for this organisation code. In subflag mode it is always hidden.
			if(OrgManager.getInstance().isSuperManager(tqyescode) || OrgManager.getInstance().isManager(tqyescode)){
				txtManager.setVisibility(View.VISIBLE);
			}else{
				txtManager.setVisibility(View.GONE);
			}
		}
		txtManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mPopupwinow==null){
					mPopupwinow = new PopupWindow(llyPopView,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
				}
				mPopupwinow.setFocusable(true);
				mPopupwinow.setOutsideTouchable(true);
				mPopupwinow.update();
				// A non-null background, even an empty BitmapDrawable, is what lets older Android
				// versions dismiss the popup on an outside touch.
				mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
				mPopupwinow.showAsDropDown(txtManager,10,0);
			}
		});
		ll_TeamMember = (LinearLayout) findViewById(R.id.ll_TeamMemberlist);
		// 将布局内容清空
		ll_TeamMember.removeAllViews();
		// With an empty list no headers are created at all, so the page stays blank.
		if(teamMembersUI!=null && teamMembersUI.size()>0){
			createItemOfFriend();
		}
		
	}
	
	/**
	 * 根据朋友拼音首字母创建自布局
	 */
	public void createItemOfFriend(){
		// Adds 27 header blocks, A to Z followed by "other". Each is tagged with its own string so
		// createMember can find it with findViewWithTag, and child 0 of the capital layout is cast
		// to the TextView header.
		String[] capital = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
				"S", "T", "U", "V", "W", "X", "Y", "Z", "other" };
		for (String s : capital) {//a-z ,没有对应the other
			//新建LinearLayout对象
			LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			//添加tag
			capitalLayout.setTag(s);
			//设置零部件(header)的标题
			((TextView) capitalLayout.getChildAt(0)).setText(s);
			//LinearLayout对象布局到listfriend
			ll_TeamMember.addView(capitalLayout);
		}
		
		// Every header starts hidden. createMember reveals only those that receive at least one
		// member, so empty letters never show.
		int count = ll_TeamMember.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout capitalLayout = (LinearLayout) ll_TeamMember.getChildAt(i);
			capitalLayout.setVisibility(View.GONE);
		}
		
		createMember();//根据不同首字母创建相应字母开头的所有朋友
	}
	
	/**
	 * 根据不同首字母创建相应字母开头的所有朋友
	 */
	private void createMember() {
		// The member's pyszm value picks the section by an exact equals match on the tag. For
		// example, "Z" lands under the Z header, while "z" or "9" matches no tag and goes under
		// "other". Members keep list order within a section.
		for (final TeamMemberInfoUI teamMemberUI : teamMembersUI) {
			String capital = teamMemberUI.getPyszm();
			LinearLayout capitalLayout  = null;
			// 如果listfriend里面不存在改Tag的组件，去查询other,然后取相应的组件
			if (ll_TeamMember.findViewWithTag(capital) == null) {
				capitalLayout = (LinearLayout) ll_TeamMember.findViewWithTag("other");
				// 如果存在改Tag组件，取相应的组件
			} else {
				if (ll_TeamMember.findViewWithTag(capital) instanceof LinearLayout) {
					capitalLayout = (LinearLayout) ll_TeamMember.findViewWithTag(capital);
				}
			}
			//将相应联系人加入到组件中
			capitalLayout.setVisibility(View.VISIBLE);
			// The member object becomes the view's tag. Both listeners compare tags by reference,
			// which holds because each listener is attached to this same item view.
			final View item_itemView = createMemberItem(teamMemberUI);
			item_itemView.setTag(teamMemberUI);
			item_itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getTag() == item_itemView.getTag() ) {
						// When opened for an @-mention pick (fromShowReceiverActivity true), a tap
						// returns the member's name as remind_name and finishes. Otherwise it
						// opens the member's business card with chat disabled (status 1).
						boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity", false);
						if (b) { // 如果是@提醒
							// 将选择结果返回给调用的Activity
							Intent data = new Intent();
							data.putExtra("remind_name", teamMemberUI.getName());
							TeamInfoActivity.this.setResult(RESULT_OK, data);
							finish();
						} else {
							Intent intent = new Intent(TeamInfoActivity.this,BizcardShowActivity.class);  
							intent.putExtra("come_from_class",  TeamInfoActivity.this.getClass().toString());
							intent.putExtra("status", 1);	//0可点击聊天,1不可点击聊天
							intent.putExtra("fLoginId", teamMemberUI.getLoginId());
							intent.putExtra("fQyescode", teamMemberUI.getQyescode());
							intent.putExtra("tLoginId", teamMemberUI.gettLoginId());
							intent.putExtra("tQyescode", tqyescode);
							intent.putExtra("tCompanyId", companyId);
							TeamInfoActivity.this.startActivity(intent);
						}
					}
				}
			});
			
			// In subflag mode the long press is consumed by returning true and does nothing, so
			// the removal dialogs cannot be reached.
			if (getIntent().getStringExtra("subflag") != null) {
				item_itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
				
			} else {
				item_itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Permission is checked at press time rather than when the list is built.
						// Returning false lets the long press go to normal handling.
						if((OrgManager.getInstance().isSuperManager(tqyescode) || OrgManager.getInstance().isManager(tqyescode)) && view.getTag() == item_itemView.getTag()){
							final TeamMemberInfoUI memberInfoUI = (TeamMemberInfoUI)view.getTag();
							// 每次按当前长按的成员重建对话框
							dialog1 = buildDeleteTeamMemDialog(memberInfoUI);
							dialog1.show();
							return true;
						}
						return false;
					}
				});
			}
			
			capitalLayout.addView(item_itemView);
		}
	}
	
	/**
	 * 功能：创建成员UI组件
	 * 
	 * @param teamMemberUI
	 * @return
	 */
	private View createMemberItem(TeamMemberInfoUI teamMemberUI) {
		// 设置朋友头像
		View itemView = getLayoutInflater().inflate(R.layout.item_department_member, null);
		String name = teamMemberUI.getName();
		// The cache lookup runs only when both version fields are present. CacheUtil receives the
		// login id, both versions, the server name and the organisation code, and its return value
		// replaces the displayed name.
		if(teamMemberUI.getName_ver()!=null && teamMemberUI.getAvatar_ver()!=null){
			String name_ver = teamMemberUI.getName_ver();
			String avatar_ver = teamMemberUI.getAvatar_ver();
			String ret = CacheUtil.getNameCache(teamMemberUI.getLoginId(), name_ver, name, avatar_ver, teamMemberUI.getQyescode(), this);
			name = ret;
		}
		ImageView img = (ImageView) itemView.findViewById(R.id.head);
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(teamMemberUI.getQyescode(),teamMemberUI.getLoginId());
		// A FinalBitmap loader is created per row with limits of 1024*1024*2 and 1024*1024*20
		// bytes. myhead is shown while loading and on failure, and the avatar is displayed at 42
		// by 42.
		FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(),1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);	//加载失败时的图片
		fb.configLoadingImage(R.drawable.myhead);	//加载中显示的图片
		fb.display(img, head_url,42,42);
		// 设置管理员图标
		TextView imgManagerIcon = (TextView) itemView.findViewById(R.id.imgMangerIcon);
		// Rank 1 shows the super manager label in orange, rank 2 the manager label in blue, and
		// rank 3 hides the badge. Any other rank leaves the badge as the item layout defines it.
		if (teamMemberUI.getRank() == 1) {
			imgManagerIcon.setVisibility(View.VISIBLE);
			imgManagerIcon.setText(getResources().getString(R.string.super_manager));
			imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_orange_color_normal));
		} else if (teamMemberUI.getRank() == 2) {
			imgManagerIcon.setVisibility(View.VISIBLE);
			imgManagerIcon.setText(getResources().getString(R.string.manager));
			imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_blue_color_normal));
		} else if (teamMemberUI.getRank() == 3) {
			imgManagerIcon.setVisibility(View.GONE);
		}

		// 设置朋友昵称
		TextView txtName = (TextView) itemView.findViewById(R.id.txtMemberName);
		txtName.setText(name);
		return itemView;
	}
	
	/**
	 * The operation dialog's only action, delete, closes this dialog and opens the confirmation
	 * from buildDeletTeamMemDialog2 for the same member.
	 */
	private Dialog buildDeleteTeamMemDialog(final TeamMemberInfoUI teamMemberUI){
		LayoutInflater factoryinflate = LayoutInflater.from(this);
		View view = factoryinflate.inflate(R.layout.dialog_team, null);
		TextView txtDelete = (TextView)view.findViewById(R.id.txtDeleteTeamMember);
		txtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog1.dismiss();
				if(dialog1!=null){
					dialog1=null;
				}
				dialog2 = buildDeletTeamMemDialog2(teamMemberUI);
				dialog2.show();
			}
		});
		return new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.operate))
		.setView(view)
		.create();
	}
	
	/**
	 * Confirming sends the removal through MoveTeamMemberAsyncTask. It passes the team id, the
	 * organisation code and the member's login id, plus a TeamMemberInfo carrying the team id, the
	 * member's tLoginId and the organisation code. Cancel only closes the dialog.
	 */
	private Dialog buildDeletTeamMemDialog2(final TeamMemberInfoUI teamMemberUI) {
		return new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.config_dialog_tittle))
				.setMessage(getResources().getString(R.string.delete_teammem_prompt)).setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						//调用服务端
						TeamMemberInfo teamMember = new TeamMemberInfo();
						teamMember.setTeamid(teamid);
						teamMember.setTloginid(teamMemberUI.gettLoginId());
						teamMember.setTqyescode(tqyescode);
						MoveTeamMemberAsyncTask asyncTask = new MoveTeamMemberAsyncTask(TeamInfoActivity.this,tqyescode,teamid,teamMemberUI.getLoginId(),teamMember);
						asyncTask.execute();
						// The dialog is dismissed after execute(), so the task runs on
						// independently of it.
						dialog2.dismiss();
						if(dialog2!=null){
							dialog2=null;
						}
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog2.dismiss();
						if(dialog2!=null){
							dialog2=null;
						}
					}
				}).create();
	}
	
	/**
	 * 从后台返回的结果
	 * @param teamMemInfo
	 */
	public void setMoveTeamMemberResult(TeamMemberInfo teamMemInfo){
		// The member is deleted from the local TeamMemberManager store, then the list is fetched
		// again in the same mode as onResume. The screen is therefore rebuilt from fresh data
		// rather than edited in place.
		TeamMemberManager.getInstance().deleteTeamMember(teamMemInfo);
		if(getIntent().getStringExtra("subflag")!=null){
			GetTeamMemberAsyncTask asyncTask = new GetTeamMemberAsyncTask(this,tqyescode,null,companyId);
			asyncTask.execute();
		}else{
			GetTeamMemberAsyncTask asyncTask = new GetTeamMemberAsyncTask(this,tqyescode,teamid,null);
			asyncTask.execute();
		}
	}
	
	/**
	 * 从后台返回的结果
	 */
	public void setAllMembersResult(List<TeamMemberInfo> teamMembers,List<TeamMemberInfoUI> membersUI){
		// A null or empty result still continues after the toast. The stored team members are
		// wiped and the list is rebuilt empty, so removing the last member clears the screen.
		if(teamMembers==null || teamMembers.size()<=0){
			Toast.makeText(this, getResources().getString(R.string.has_not_team_member), Toast.LENGTH_LONG).show();
		}
		// Deleting then saving replaces the local copy for this organisation code and team id.
		TeamMemberManager.getInstance().deleteAllTeamMember(tqyescode, teamid);
		if(teamMembers!=null && teamMembers.size()>0){
			for(int i=0;i<teamMembers.size();i++){
				TeamMemberManager.getInstance().saveTeamMember(teamMembers.get(i));
			}
		}
		// Fields are copied into new TeamMemberInfoUI objects, so the displayed list shares no
		// objects with the caller's list. Any field not copied here keeps its default value.
		teamMembersUI.clear();
		if(membersUI!=null && membersUI.size()>0){
			for(int i=0;i<membersUI.size();i++){
				TeamMemberInfoUI memUI = new TeamMemberInfoUI();
				memUI.setLoginId(membersUI.get(i).getLoginId());
				memUI.setName(membersUI.get(i).getName());
				memUI.setPosition(membersUI.get(i).getPosition());
				memUI.setPyszm(membersUI.get(i).getPyszm());
				memUI.setQyescode(membersUI.get(i).getQyescode());
				memUI.settLoginId(membersUI.get(i).gettLoginId());
				memUI.setRank(membersUI.get(i).getRank());
				memUI.setName_ver(membersUI.get(i).getName_ver());
				memUI.setAvatar_ver(membersUI.get(i).getAvatar_ver());
				teamMembersUI.add(memUI);
			}
		}
		// Rebuilds the whole page from the refreshed teamMembersUI.
		initView();
	}

	/**
	 * <p>群聊</p>
	 * 功能：点聊按钮触发事件
	 * 
	 * @param v
	 */
	public void groupChat(View v) {
		// Without a network connection this only shows a short toast. Otherwise a one-off
		// AsyncTask does the work behind a non-cancelable progress dialog that stays up until
		// onPostExecute.
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			// The result string follows one convention: null means success and opens the news
			// detail, and any other value is an error text shown as a toast.
			new AsyncTask<Void, Integer, String>() {
				private ProgressDialog dialog;
				private String msgId;	//消息id
				private String newsId;	//动态id
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(TeamInfoActivity.this);
					dialog.setCancelable(false);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						// 处理群id
						JSONObject groupInfo = new JSONObject();
						groupInfo.put("id", teamid);
						groupInfo.put("type", "4");
						// 处理群名称(域名称-单位名称)
						OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tqyescode);
						if (bean != null && bean.getOrgShortName() != null) {
							groupInfo.put("name", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
						} else {
							groupInfo.put("name", title);
						}
						Map<String, Object> datas = new HashMap<String, Object>();
						datas.put("tQyescode", tqyescode);
						datas.put("groupInfo", groupInfo);
						// singleSend 单发,groupSend群发,groupChat 群聊
						datas.put("sendType", "groupChat");
						// 来源,1主动点的 2被动接收的
						datas.put("fromType", "1");

						// The request is sent under the app-wide QyesApp.qyescode, while the
						// payload names tqyescode as the target.
						HttpResponse httpResponse = ApplicationServiceInvoker.requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
						// An unusable response, a body without "result", or a result other than
						// "true" all fall through to the generic failed text at the end of the
						// method.
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.has("result")) {
								String resultFlag = jsonObj.getString("result");
								if ("true".equals(resultFlag)) {
									// The content object supplies msgIdentity, used as rootid and
									// as the key for local de-duplication, along with serverCode
									// and msgId.
									jsonObj = jsonObj.getJSONObject("content");
									String rootid = jsonObj.getString("msgIdentity");
									String serverCode = jsonObj.getString("serverCode");
									MsgService msgService = new MsgService(TeamInfoActivity.this);
									NewsService newsService = new NewsService(TeamInfoActivity.this);
									// 本地存储
									Map<String, String> msgMap = new HashMap<String, String>();
									Map<String, String> newsMap = new HashMap<String, String>();

									// A message is saved only when no local message has this
									// rootid. Otherwise the existing row's id is reused, so
									// pressing the button again does not duplicate the
									// conversation.
									if (msgService.notExist(rootid)) {
										String messageId = jsonObj.getString("msgId");
										// 处理接收者
										JSONArray receiverInfoJsonArray = new JSONArray();
										JSONObject json = new JSONObject();
										json.put("tLoginId", "");
										json.put("tQyescode", tqyescode);
										json.put("loginId", "");
										json.put("qyescode", "");
										json.put("name", title);
										json.put("deptId", teamid);
										json.put("type", "2");
										// pyszm comes from the title's first character. pinyin4j
										// returns its pinyin readings with tone digits, such as
										// "zhong1", and the first reading is stored. For a
										// non-Chinese character it returns null, and the character
										// itself is stored instead.
										if (title != null && title.length() > 0) {
											if (PinyinHelper.toHanyuPinyinStringArray(title.charAt(0)) != null) {
												json.put("pyszm", PinyinHelper.toHanyuPinyinStringArray(title.charAt(0))[0]);
											} else {
												json.put("pyszm", title.charAt(0));
											}
										}
										json.put("position", "");
										receiverInfoJsonArray.put(json);

										// 存储消息本地信息
										msgMap.put("receiverInfo", receiverInfoJsonArray.toString());
										msgMap.put("cpcode", serverCode);
										// 来源,1主动点的 2被动接收的
										msgMap.put("fromType", "1");
										msgMap.put("title", "");
										msgMap.put("location", "");
										msgMap.put("status", "normal");
										msgMap.put("sendStatus", "true");
										msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
										msgMap.put("username", txtTitle.getText().toString());
										if (bean != null && bean.getOrgShortName() != null) {
											msgMap.put("username", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
										}
										msgMap.put("summary", "");
										msgMap.put("content", "");
										// The group is recorded as the sender, so a team id of 15
										// gives "grp_15".
										msgMap.put("createUser", "grp_" + teamid);
										msgMap.put("favorite", "false");
										msgMap.put("lock", "false");
										JSONArray attachmentJsonArray = new JSONArray();
										msgMap.put("attachment", attachmentJsonArray.toString());
										msgMap.put("messageId", messageId);
										msgMap.put("rootid", rootid);
										String msgBizType =getResources().getString(R.string.dialog);
										msgMap.put("bizType", msgBizType);
										// The id returned by saveMsg is kept as a string; a value
										// of "-1" is checked as a failure further down.
										msgId = String.valueOf(msgService.saveMsg(msgMap));
									} else {
										Map<String, String> mapMsg = msgService.getMsgByRootMsgIdentity(rootid);
										msgId = (String) mapMsg.get("id");
									}

									// The news row is de-duplicated by rootid in the same way as
									// the message, reusing the existing row's id.
									if (!newsService.newsExists(rootid)) {
										newsMap.put("sendStatus", "true");
										newsMap.put("status","normal");
										newsMap.put("unread", "0");
										newsMap.put("reply", "");
										newsMap.put("summary", "");
										newsMap.put("createUserName",txtTitle.getText().toString());
										if (bean != null && bean.getOrgShortName() != null) {
											newsMap.put("createUserName",txtTitle.getText().toString() + "-" + bean.getOrgShortName());
										}
										String smryContent = getResources().getString(R.string.dialog);
										newsMap.put("smry", smryContent);
										newsMap.put("cpcode", tqyescode);
										newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
										newsMap.put("createTime", String.valueOf(System.currentTimeMillis()));
										newsMap.put("createUser", "grp_" + teamid);
										newsMap.put("external", "2");
										newsMap.put("lock", "false");
										newsMap.put("rootid", rootid);
										newsMap.put("msgId", msgId);
										newsMap.put("serverCode", serverCode);
										// This check runs only when a new news row would be
										// written. It returns the failed text before anything is
										// saved.
										if (msgId.equals("-1")) {
											return getResources().getString(R.string.failed);
										}
										newsId = String.valueOf(newsService.saveNews(newsMap));
									} else {
										Map<String, String> mapNews = newsService.getNewsByRootMsgIdentity(rootid);
										newsId = (String) mapNews.get("id");
									}
									return null;
								}
							}
						}

					} catch (ClientProtocolException e) {
						// For these three exception types the message becomes the toast text, and
						// the generic failed text is used when the message is null.
						Log.e(getClass().toString(), String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (ParseException e) {
						Log.e(getClass().toString(), String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						Log.e(getClass().toString(), String.valueOf(e.getMessage()));
						return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					} catch (Exception e) {
						// Other exceptions that carry no message fall through to the generic
						// failed text.
						if (e != null && e.getMessage() != null) {
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						}
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(final String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result != null) {
						Toast.makeText(TeamInfoActivity.this, result, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(TeamInfoActivity.this, NewsDetailActivity.class);
						// A newsId of "-1" from saveNews means no row exists, so nothing is
						// opened.
						if (!"-1".equals(newsId)) {
							intent.putExtra("newsid", newsId);
							intent.putExtra("fromBizcardShowActivity", true);
							TeamInfoActivity.this.startActivity(intent);
						}
					}
				}
			}.execute();
		}
	}
}
