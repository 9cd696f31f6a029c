/*
 * Shows the outcome of a search by name or phone number and lets the user pick people to invite,
 * either into an organization or as friends. onCreate reads the type, organization code and name,
 * and up to three result lists from the launching Intent. It wraps each entry in an ObjInfoUI row:
 * registered users go into objUserUIs and unregistered contacts into objNotUserUIs. initView then
 * builds one row per wrapper and wires two buttons that gather the selected login ids or phone
 * numbers into joined strings and start the matching async task. The public set...Result methods
 * turn a per-user response map into toasts by matching each key to a row's login id, and the
 * set...ByPhone methods open the SMS composer for the numbers in the mobile field.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：SearchResultActivity  <br>
 * 功能：通过姓名或者手机号搜索的结果  <br>
 */
public class SearchResultActivity extends BaseActivity {
	
	/**请求类型*/
	private String type = null;
	/**选择图标*/
	private ImageView imgSelected;
	/**显示联系人视图*/
	private LinearLayout llUsers,llNotUsers;
	/**显示非好友视图*/
	private LinearLayout llInvite;
	/**非好友选中的按钮*/
	private Button btnInvite;
	/**短信邀请的小视图*/
	private LinearLayout llSmsInvite;
	/**短信邀请的选中按钮*/
	private Button btnSmsInvite;
	/**注册用户*/
	private TextView user_text;
	/**注册用户集合*/
	private List<ObjInfoUI> objUserUIs = new ArrayList<ObjInfoUI>();
	/**未注册用户的集合*/
	private List<ObjInfoUI> objNotUserUIs = new ArrayList<ObjInfoUI>();
	/**好友数据*/
	private List<FriendUser> friendUsers;
	/**非好友数据*/
	private List<NotFriendUser> notFriendUsers;
	/**通讯录中未注册数据*/
	private List<NotUser> notUsers;
	/**企业号*/
	private String tqyescode;
	/**企业的名称*/
	private String orgName;
	/**手机号*/
	private String mobile = "";

	
	//=====================================================
	//---------------------静态函数------------------------
	//=====================================================
	/**类型，组织*/
	public static final String ORGANIZATION = "organization";
	/**类型，好友*/
	public static final String FRIENDS = "friends";
	/**企业号*/
	public static final String TQYESCODE = "tqyescode";
	/**企业名称*/
	public static final String ORGNAME = "orgname";
	/**请求的好友数据集*/
	public static final String FRIEND_LSIT = "friendlist";
	/**请求的非好友数据集*/
	public static final String NOT_FRIEND_LIST = "notfriendlist";
	/**请求的通讯录中的未注册数据集*/
	public static final String NOT_USER_LIST = "notuserlist";
	/**类型*/
	public static final String TYPE = "type";
	
	/**
	 * Each early finish() is followed by return or falls into an empty branch, so initView only
	 * runs when the required extras are present. TQYESCODE and ORGNAME are required only when the
	 * type is ORGANIZATION.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchresult);
		
		// A type that equals neither ORGANIZATION nor FRIENDS still builds the page, but neither
		// invite button starts a task for it.
		type = this.getIntent().getStringExtra(TYPE);
		if(type == null){
			finish();
		}else{
			if(type.equals(ORGANIZATION)){
				tqyescode = this.getIntent().getStringExtra(TQYESCODE);
				if(tqyescode == null){
					finish();
					return;
				}
				
				orgName = this.getIntent().getStringExtra(ORGNAME);
				if(orgName == null){
					finish();
					return;
				}
			}
			
			/** 企业好友列表 */
			notFriendUsers = (ArrayList<NotFriendUser>)this.getIntent().getSerializableExtra(NOT_FRIEND_LIST);
			// Non-friend results are added to objUserUIs before friend results, so they appear
			// first in the registered list.
			if(notFriendUsers != null && notFriendUsers.size() > 0){
				for(int i=0;i < notFriendUsers.size(); i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(notFriendUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_NOT_FRIENDS);
					// A row is marked as the user's own entry only when both the login id and the
					// organization code match the current session values QyesApp.curAccount and
					// QyesApp.qyescode.
					if(notFriendUsers.get(i).getLoginId().equals(QyesApp.curAccount) && notFriendUsers.get(i).getQyescode().equals(QyesApp.qyescode)){
						obj.setMyself(true);
					}else{
						obj.setMyself(false);
					}
					objUserUIs.add(obj);
				}
			}
			
			/** 本人好友列表 */
			friendUsers = (ArrayList<FriendUser>)this.getIntent().getSerializableExtra(FRIEND_LSIT);
			// Friend rows are never flagged as self and are shown without a selection icon.
			if(friendUsers != null && friendUsers.size() > 0){
				for(int i=0;i < friendUsers.size(); i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(friendUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_FRIENDS);
					obj.setMyself(false);
					objUserUIs.add(obj);
				}
			}
			
			/** 非注册好友列表 */
			notUsers = (ArrayList<NotUser>)this.getIntent().getSerializableExtra(NOT_USER_LIST);
			// Unregistered entries get their displayed name replaced by the matching device
			// contact name. The lookup key is the phone string exactly as the server returned it.
			if(notUsers != null && notUsers.size() > 0){
				//获取用户名
				ArrayList<String> numlist = new ArrayList<String>();
				Map<String, String> contacts = new HashMap<String, String>();
				//读取通讯录电话号码数据
				ContactUtils.getContactPhoneNums(numlist,contacts,true);
				//如果读取通讯录成功
				if(numlist != null && numlist.size() > 0){
					// The contacts map is only consulted when the phone-number list came back
					// non-empty. Names with no exact phone match keep their original value.
					for(int i = 0; i < notUsers.size(); i++){
						String tName = contacts.get(notUsers.get(i).getPhone());
						if(tName != null){
							notUsers.get(i).setName(tName);
						}
					}
				}
				
				// Unregistered rows go only into objNotUserUIs, which feeds the SMS invite
				// section.
				for(int i = 0; i < notUsers.size(); i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(notUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_NOT_USERS);
					objNotUserUIs.add(obj);
				}
			}

			// Views are built only after both wrapper lists are complete, because initView's
			// single-item preselection depends on the final list sizes.
			initView();
		}
	}

	/**
	 * 初始化页面
	 */
	private void initView(){
		
		btnInvite = (Button) findViewById(R.id.btnInviteJoin);
		btnInvite.setEnabled(false);
		// The button starts disabled and is enabled either by single-item preselection or by a row
		// click. Its label depends on whether this is an organization invite or a friend request.
		btnInvite.setText(type.equals(ORGANIZATION) ? getResources().getString(R.string.invite_join) : getResources().getString(R.string.bizcard_favcard));
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Selected login ids are concatenated with a trailing comma and the last comma is
				// cut off. For example, selecting ids "a" and "b" gives "a,b," and then "a,b".
				String loginId = "";
				//注册用户
				//如果检索结果只有一个，不对其进行操作，默认选中
				if(objUserUIs.size()==1){
					// With exactly one registered result, that row is used whether or not it is
					// marked selected, which matches the preselection done in initView.
					loginId += ((NotFriendUser)objUserUIs.get(0).getObj()).getLoginId();
					loginId += ",";
				}else{
					for(ObjInfoUI objInfoUI : objUserUIs){
						if(objInfoUI.isSelected()){
							loginId += ((NotFriendUser)objInfoUI.getObj()).getLoginId();
							loginId += ",";
						}
					}
				}
				
				if(!loginId.equals("")){
					// Trimming only runs when at least one id was appended, so substring never
					// gets a negative end index.
					loginId = loginId.substring(0, loginId.length() - 1);
	
					// ORGANIZATION sends the joined ids with the organization code. FRIENDS passes
					// them to FavoriteCardAsyncTask with the flag "y".
					if(type.equals(ORGANIZATION)){
						//发起邀请加入机构请求
						InviteJoinOrgAsyncTask asyncTask = new InviteJoinOrgAsyncTask(SearchResultActivity.this, tqyescode, loginId);
						asyncTask.execute();
					}else if(type.equals(FRIENDS)){
						//发起邀请加为好友的请求
						FavoriteCardAsyncTask task = new FavoriteCardAsyncTask(SearchResultActivity.this, loginId, "y");
						task.execute();
					}
				}else{
					Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.please_select_member), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//短信邀请
		btnSmsInvite = (Button) findViewById(R.id.btnInviteSms);
		// The SMS button is enabled either by the single-item default or by a row selection.
		btnSmsInvite.setEnabled(false);
		btnSmsInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				inviteFromSms(objNotUserUIs);
			}
		});
		
		//------------------------------------------------
		//-----------通讯录中用户存在--------------------------
		//------------------------------------------------
		llUsers = (LinearLayout)findViewById(R.id.llUsers);
		llNotUsers =(LinearLayout)findViewById(R.id.llNotUsers);
		llInvite = (LinearLayout) findViewById(R.id.llRegisterUsers);
		// The braceless if wraps the whole for loop, so the else hides the registered section when
		// there are no rows.
		if(objUserUIs != null && objUserUIs.size() > 0)
		for(final ObjInfoUI objInfoUI : objUserUIs){
			final View itemview = createItemView(objInfoUI);
			itemview.setTag(objInfoUI);
			// Existing friends and the user's own entry are made non-clickable and get no
			// listener, so they can never become selected.
			if(objInfoUI.getType() == objInfoUI.TYPE_FRIENDS){ 	//通讯录中已经是好友的
				itemview.setClickable(false);
				itemview.setFocusable(false);
			}else if(objInfoUI.isMyself()){ 			//自己
				itemview.setClickable(false);
				itemview.setFocusable(false);
			}else{
				itemview.setClickable(true);
				// This checks the size of the whole list, not just the selectable rows. A lone
				// selectable result is preselected, its icon is set to selected, and the invite
				// button is enabled.
				if(objUserUIs.size() == 1){ 
					objInfoUI.setSelected(true);  
					itemview.findViewById(R.id.imgAuOpen).setBackgroundResource(R.drawable.selected);
					btnInvite.setEnabled(true);
				}
				itemview.setFocusable(true);
				itemview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(view.getTag() == itemview.getTag()){
							objInfoUI.setSelected(!objInfoUI.isSelected());
							itemview.findViewById(R.id.imgAuOpen).setBackgroundResource(objInfoUI.isSelected() ? R.drawable.selected : R.drawable.select);
							
							// After each toggle, the button is enabled only if at least one row in
							// objUserUIs is still selected. The loop stops at the first selected
							// row it finds.
							boolean isEnable = false;
							for(int i=0;i < objUserUIs.size();i++){
								if(objUserUIs.get(i).isSelected()){
									isEnable = true;
									break;
								}else{
									isEnable = false;
								}
							}
							btnInvite.setEnabled(isEnable);
						}
					}
				});
			}
			
			llInvite.addView(itemview);
		}else{
			llUsers.setVisibility(View.GONE);
		}
		
		//------------------------------------------------------
		//----------该企业通讯录中其他成员未使用心脏------------------
		//------------------------------------------------------
		llSmsInvite = (LinearLayout) findViewById(R.id.llUnRegisterUsers);
		// This mirrors the registered section: the braceless if wraps the loop, and the
		// unregistered section is hidden when the list is empty. Every unregistered row stays
		// clickable.
		if(objNotUserUIs != null && objNotUserUIs.size() > 0)
		for(final ObjInfoUI objInfoUI : objNotUserUIs){										//未注册用户
			final View itemview = createItemView(objInfoUI);
			itemview.setTag(objInfoUI);
			// A single unregistered contact is preselected and the SMS button is enabled without
			// any click.
			if(objNotUserUIs.size() == 1){ 					//非注册列表只有一个数据,默认选中
				objInfoUI.setSelected(true);  
				itemview.findViewById(R.id.imgAuOpen).setBackgroundResource(R.drawable.selected);
				btnSmsInvite.setEnabled(true);
			}
			
			itemview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(view.getTag() == itemview.getTag()){
						objInfoUI.setSelected(!objInfoUI.isSelected());
						itemview.findViewById(R.id.imgAuOpen).setBackgroundResource(objInfoUI.isSelected() ? R.drawable.selected : R.drawable.select);
						
						// The SMS button tracks whether any unregistered row is still selected,
						// using the same scan as the registered list.
						boolean isEnable = false;
						for(int i=0;i < objNotUserUIs.size();i++){
							if(objNotUserUIs.get(i).isSelected()){
								isEnable = true;
								break;
							}else{
								isEnable = false;
							}
						}
						btnSmsInvite.setEnabled(isEnable);
					}
				}
			});
			llSmsInvite.addView(itemview);
		}else{
			llNotUsers.setVisibility(View.GONE);
		}
		
		user_text=(TextView) this.findViewById(R.id.user_text);
		// In the isDlkHeart build, the section title is replaced by a fixed label.
		if(QyesApp.isDlkHeart()){
			user_text.setText("注册用户");
		}
		
	}
	
	/**
	 * 生成子项
	 * @return ( View )
	 */
	private View createItemView(ObjInfoUI objUI){
		// Inflates a fresh row each time it is called. The imgSelected field is overwritten on
		// every call, so it only ever refers to the icon of the most recently built row.
		View itemView = getLayoutInflater().inflate(R.layout.item_searchresult, null);
		// The row's icon state starts from the wrapper's isSelected flag, which is false for every
		// row at this point.
		imgSelected = (ImageView)itemView.findViewById(R.id.imgAuOpen);
		imgSelected.setBackgroundResource(objUI.isSelected ? R.drawable.selected : R.drawable.select);
		ImageView imgHead = (ImageView)itemView.findViewById(R.id.head);
		imgHead.setClickable(false);
		TextView txtName = (TextView)itemView.findViewById(R.id.txtMemberName);
		TextView txtPhone = (TextView)itemView.findViewById(R.id.txtUserPhone);
		TextView txtPrompt = (TextView)itemView.findViewById(R.id.txtPrompt);
		// Registered rows, whether friend or not, show name and phone and load a head image.
		// Unregistered rows show only name and phone and keep the layout's default image.
		if(objUI.getType() == objUI.TYPE_FRIENDS || objUI.getType() == objUI.TYPE_NOT_FRIENDS){
			String qyescode = null;
			String loginId = null;
			//好友
			if(objUI.getType() == objUI.TYPE_FRIENDS){
				qyescode = ((FriendUser)objUI.getObj()).getQyescode();
				loginId = ((FriendUser)objUI.getObj()).getLoginId();
				
				txtName.setText(((FriendUser)objUI.getObj()).getName());
				txtPhone.setText(((FriendUser)objUI.getObj()).getPhone());
				
				// For an organization search, the prompt shows the organization's short name,
				// looked up by tqyescode. Otherwise it shows a fixed friend label. The selection
				// icon is hidden either way.
				txtPrompt.setText(type.equals(ORGANIZATION) ? OrgManager.getInstance().getOrgInfo(tqyescode).getOrgShortName() : "好友");
				txtPrompt.setVisibility(View.VISIBLE);
				imgSelected.setVisibility(View.INVISIBLE);
			}else if(objUI.getType() == objUI.TYPE_NOT_FRIENDS){
				qyescode = ((NotFriendUser)objUI.getObj()).getQyescode();
				loginId = ((NotFriendUser)objUI.getObj()).getLoginId();
				
				txtName.setText(((NotFriendUser)objUI.getObj()).getName());
				txtPhone.setText(((NotFriendUser)objUI.getObj()).getPhone());
				
				txtPrompt.setVisibility(View.GONE);
				if(!objUI.isMyself()){
					imgSelected.setVisibility(View.VISIBLE);
				}else{
					imgSelected.setVisibility(View.INVISIBLE);
					txtPrompt.setText(type.equals(ORGANIZATION) ? OrgManager.getInstance().getOrgInfo(tqyescode).getOrgShortName() : "自己");
					txtPrompt.setVisibility(View.VISIBLE);
				}
			}
			
			// The head-image URL is built from the row's organization code and login id. The
			// myhead drawable is shown while the image loads and if loading fails.
			String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, loginId);
			// A FinalBitmap instance is created for every registered row, using the app cache
			// directory with sizes of 2*1024*1024 and 20*1024*1024 bytes and a final argument of
			// 2.
			FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(imgHead,head_url);
		}else if(objUI.getType() == objUI.TYPE_NOT_USERS){
			txtName.setText(((NotUser)objUI.getObj()).getName());
			txtPhone.setText(((NotUser)objUI.getObj()).getPhone());
		}
		return itemView;
	}
	
	/**
	 * 类名：ObjInfoUI  <br>
	 * 功能：封装的UI类  <br>
	 */
	private class ObjInfoUI{
		
		/** 非好友 */
		public static final int TYPE_NOT_FRIENDS = 2;
		/** 好友 */
		public static final int TYPE_FRIENDS = 1;
		/** 非注册用户 */
		public static final int TYPE_NOT_USERS = 3;
		
		/**
		 * obj holds a FriendUser, NotFriendUser or NotUser, and the matching type constant says
		 * which one, so casts elsewhere must follow the type.
		 */
		private Object obj;
		private int type;
		/**
		 * Starts false; only single-item preselection or a row click changes it.
		 */
		private boolean isSelected;
		/**
		 * True only for a non-friend row that matches the current account and organization code.
		 */
		private boolean isMyself;
		
		public boolean isMyself() {
			return isMyself;
		}

		public void setMyself(boolean isMyself) {
			this.isMyself = isMyself;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public Object getObj() {
			return obj;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
	
	//============================================================================
	//---------------------------- 处理结果显示 -----------------------------------
	//============================================================================
	/**
	 * 设置邀请加入企业的回应返回结果
	 * @param map ( Map<String, Map<String, String>> 回应的结果集合 ) 
	 */
	public void setInviteJoinResult(Map<String, Map<String, String>> map){
		// Each key is an invited login id. Each value is a map whose first entry has the result
		// string as its key and the message code as its value.
		for (Iterator<Map.Entry<String, Map<String, String>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Map<String, String>> entry = iterator.next();
			
			//被邀请用户的loginid
			String loginId = entry.getKey();
			//获取信息集合
			Map<String, String> value = entry.getValue();
			//获取result和msg
			Iterator<Map.Entry<String, String>> iterator2 = value.entrySet().iterator();
			// Only the first entry of the inner map is read, so the inner map must have at least
			// one entry.
			Map.Entry<String, String> resultAndmsg = iterator2.next();
			//获取result
			String result = resultAndmsg.getKey();
			//获取msg
			String msg = resultAndmsg.getValue();
			// On "false", the message code is matched against three known codes to pick a resource
			// string. Any other code produces no toast. For example, {"u1": {"false": "11.104"}}
			// shows is_org_member once for the non-friend row whose login id is "u1".
			if(result.equals("false")){
				for(ObjInfoUI objInfoUI : objUserUIs){
					if(objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
						if(((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
							if(msg.equals("11.102")){
								Toast.makeText(this, getResources().getString(R.string.org_notexist_or_notcreate), Toast.LENGTH_SHORT).show();
								continue;
							}else if(msg.equals("11.104")){
								Toast.makeText(this, getResources().getString(R.string.is_org_member), Toast.LENGTH_SHORT).show();
								continue;
							}else if(msg.equals("10.101")){
								Toast.makeText(this, getResources().getString(R.string.not_authority), Toast.LENGTH_SHORT).show();
								continue;
							}	
						}
					}
				}
			}else{
				// Any result other than "false" counts as success and shows the invited message
				// with the matching row's name. Friend rows are skipped because only NotFriendUser
				// objects are compared.
				for(ObjInfoUI objInfoUI : objUserUIs){
					if(objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
						if(((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
							Toast.makeText(this, getResources().getString(R.string.invited, ((NotFriendUser)objInfoUI.getObj()).getName()), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 设置邀请好友的回应返回结果
	 * @param map ( Map<String, JSONObject> 回应的结果集合 ) 
	 */
	public void setInviteJoinFriendResult(Map<String, JSONObject> map){
		// A JSONException from a missing "result" or "msg" stops the loop, so later entries in the
		// map are not processed.
		try{
			for (Iterator<Map.Entry<String, JSONObject>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, JSONObject> entry = iterator.next();
				
				String loginId = entry.getKey();
				JSONObject jsonObj = entry.getValue();
				// Each value must be a JSON object with string fields "result" and "msg".
				String result = jsonObj.getString("result");
				String msg = jsonObj.getString("msg");
				
				// Only two failure codes produce a toast, and both only for matching non-friend
				// rows. Other failure codes are silently ignored.
				if(result.equals("false")){
					if(msg.equals("13.101")){
						for(ObjInfoUI objInfoUI : objUserUIs){
							if(objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
								if(((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
									Toast.makeText(this, ((NotFriendUser)objInfoUI.getObj()).getName() + getResources().getString(R.string.is_your_friend), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}else if(msg.equals("10.106")){
						for(ObjInfoUI objInfoUI : objUserUIs){
							if(objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
								if(((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
									Toast.makeText(this, getResources().getString(R.string.forget_password_account_error), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}else{
					// Success shows the same invited message used for organization invites.
					for(ObjInfoUI objInfoUI : objUserUIs){
						if(objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
							if(((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
								Toast.makeText(this, getResources().getString(R.string.invited, ((NotFriendUser)objInfoUI.getObj()).getName()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 弹出手机发送短信框
	 */
	public void setInviteJoinByPhone(){
		// In the isDlkHeart build, the organization name inside the message is replaced by
		// QyesApp.dlkHeartName, and the orgName field is permanently overwritten.
		if(QyesApp.isDlkHeart()){//定制版本中使用定制的名称
			orgName = QyesApp.dlkHeartName;    
		}
		// The message is the employee name, then resource fragments around the quoted organization
		// name, then the organization code in parentheses.
		String msgString = QyesApp.employeeName + getResources().getString(R.string.invite_org_sms_start) + "“"+
				orgName + "”" + getResources().getString(R.string.invite_org_sms_content) +
				"(" + tqyescode + ")" + getResources().getString(R.string.invite_org_sms_end);
		//调用
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// mobile holds the semicolon-joined numbers built by inviteFromSms, so that method must
		// run first or the recipient field stays empty.
		intent.putExtra("address", mobile);
		intent.putExtra("sms_body", msgString );
		// ACTION_VIEW with this MIME type and the "address" and "sms_body" extras opens the
		// device's messaging composer with recipients and text prefilled; the user still has to
		// send it.
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent); 
		
	}
	
	/**
	 * 弹出手机发送短信框
	 */
	public void setInviteFriendByPhone(){
		// The message always ends with the user's own phone number in parentheses. The isDlkHeart
		// build uses a fixed text in place of the resource string.
		String msgString = null;
		if(QyesApp.isDlkHeart()){//定制版本中使用定制的短信内容
			msgString = QyesApp.employeeName + "邀请您下载心院，这是一款专业的医疗沟通应用。快安装一个登录进来看看吧http://download.example/app "
					+ "，记得在名片中搜索手机号(" +QyesApp.getMyPhoneNumber()+")";
		}else{
			msgString = QyesApp.employeeName + getResources().getString(R.string.invite_friend_sms_content) +
					"(" + QyesApp.getMyPhoneNumber() + ")";
		}
		//调用
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// This uses the same mobile field and composer intent as setInviteJoinByPhone.
		intent.putExtra("address", mobile);
		intent.putExtra("sms_body", msgString );
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}
	
	/**
	 * 短信邀请
	 * @param objInfoUIs
	 */
	private void inviteFromSms(List<ObjInfoUI> objInfoUIs){
		// Both the mobile field and the local phone string are rebuilt from scratch on each call,
		// so earlier selections do not carry over.
		String phone = "";
		mobile = "";
		//非注册用户中如果只有一个数据，不进行选择，默认选中该数
		if(objInfoUIs.size() == 1){
			// A single unregistered contact is used regardless of its selected flag, which matches
			// its preselection in initView.
			mobile += ((NotUser)objInfoUIs.get(0).getObj()).getPhone();
			mobile += ";";
			
			phone += ((NotUser)objInfoUIs.get(0).getObj()).getPhone();
			phone += ",";
		}else{
			// Each selected number goes into mobile with ";" and into phone with ",". For example,
			// selected numbers 111 and 222 give "111;222" and "111,222".
			for(int i=0;i<objInfoUIs.size();i++){
				if(objInfoUIs.get(i).isSelected()){
					mobile += ((NotUser)objInfoUIs.get(i).getObj()).getPhone();
					mobile += ";";
					
					phone += ((NotUser)objInfoUIs.get(i).getObj()).getPhone();
					phone += ",";
				}
			}
		}

		// The trailing separator is cut only when something was appended, so an empty selection
		// leaves both strings as "".
		if(!mobile.equals("")){
			mobile = mobile.substring(0, mobile.length() - 1);
		}
		if(!phone.equals("")){
			phone = phone.substring(0, phone.length() - 1);
		}
		
		// The comma-joined phone string goes to the async task for the current type. The semicolon
		// form stays in the mobile field for the SMS composer methods.
		if(type.equals(FRIENDS)){//邀请为好友
			//发送短信邀请加你为好友
			InviteFriendByPhoneAsyncTask asyncTask = new InviteFriendByPhoneAsyncTask(SearchResultActivity.this, phone);
			asyncTask.execute();
			
		}else if(type.equals(ORGANIZATION)){//邀请加入机构
			//发送短信邀请加入你所在的机构
			InviteJoinOrgByPhoneAsyncTask asyncTask = new InviteJoinOrgByPhoneAsyncTask(SearchResultActivity.this, tqyescode, phone);
			asyncTask.execute();
		}
	}	
}
