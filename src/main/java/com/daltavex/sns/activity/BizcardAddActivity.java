/*
 * Builds the screen for adding contacts and organizations. onCreate inflates the layout and wires
 * each row to one action: a friend phone search, an address-book invite, an organization search or
 * creation, a subscription search, or a WeChat text invite. It then adjusts labels and visible
 * rows for the app variant flags and the optional "flag" intent extra. The search box sends its
 * input to either a phone lookup task or an organization lookup task. Searches started for a
 * result can close this screen by returning finish=true.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.invite.FriendUser;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.invite.NotFriendUser;
import com.daltavex.sns.invite.NotUser;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.invite.SearchUserByPhonesAsyncTask;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.wx.WXConstants;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

import java.io.Serializable;
import java.util.List;

public class BizcardAddActivity extends BaseActivity {

	private Bitmap bgBitmap;
	/**
	 * Request code used by both the organization search and the subscription search;
	 * onActivityResult acts on no other code.
	 */
	private static final int REQUEST_CODE_FINISH=100;
	protected void onDestroy() {
		// The isRecycled check stops an already recycled bitmap from being recycled again before
		// the superclass teardown runs.
		if(bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	private RelativeLayout toSearch = null;
	private RelativeLayout toContact = null;
	private RelativeLayout toWX = null;
	
	private RelativeLayout toSearchOrg=null;
	private RelativeLayout toCreateOrg=null;
	private RelativeLayout toSearchSubscription=null;
	private RelativeLayout toCreateSubscription=null;
	
	
	/**
	 * Takes a View so it can serve as a click handler; it opens the QR capture screen without
	 * waiting for a result.
	 */
	public void scanQrCode(View v){
		Intent intent=new Intent(this, MipcaActivityCapture.class);
		startActivity(intent);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_bizcard);
		// Shown here for the isDoulaikan variant; the isDlkHeart block below also shows it, and
		// the addFriends block hides it again because that block runs last.
		if (QyesApp.isDoulaikan()) {
			findViewById(R.id.toSearchSubscription_ll).setVisibility(View.VISIBLE);
		}
		
		// Registers with WeChat before any row can send; the WX row later uses the same
		// QYESApplication api object.
		QYESApplication.getInstance().regToWX(this);
        toSearch = (RelativeLayout)this.findViewById(R.id.toBizcardSearch);
        toSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				Intent intent= new Intent();
				intent.setClass(BizcardAddActivity.this, InputPhoneSearchActivity.class);
				// The SEARCH_TYPE extra set to SEARCH_FRIENDS tells InputPhoneSearchActivity which
				// kind of search to run.
				intent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, InputPhoneSearchActivity.SEARCH_FRIENDS);
				startActivity(intent);
			}
        	
        });
        toContact = (RelativeLayout)this.findViewById(R.id.toBizcardContact);
        toContact.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
				intent.setClass(BizcardAddActivity.this, InviteFromAddressActivity.class);
				intent.putExtra("type", "friends");
				startActivity(intent);
			}
 	
        });
        this.toSearchOrg=(RelativeLayout)this.findViewById(R.id.toSearchOrg);
        this.toSearchOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(BizcardAddActivity.this, SearchOrgActivity.class);
				// Started for a result so that SearchOrgActivity can also close this screen by
				// returning finish=true.
				startActivityForResult(intent, REQUEST_CODE_FINISH);
			}
		});
        this.toSearchSubscription=(RelativeLayout)this.findViewById(R.id.toSearchSubscription);
        this.toSearchSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(BizcardAddActivity.this, SearchOrgActivity.class);
				// Opens the same screen as the organization row; the only difference is the
				// search_type extra with the value 3.
				intent.putExtra("search_type", 3);
				startActivityForResult(intent, REQUEST_CODE_FINISH);
			}
		});
		if (!QyesApp.isDoulaikan()) {
		}

        this.toCreateOrg=(RelativeLayout)this.findViewById(R.id.toCreateOrg);
        this.toCreateOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(BizcardAddActivity.this, CreateOrgActivity.class);
				startActivity(intent);
			}
		});
        
        toWX = (RelativeLayout)this.findViewById(R.id.toBizcardFromWX);
        toWX.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// If WeChat is not installed or not supported, only a toast is shown and nothing
				// is sent.
				if(!WXConstants.isWXAppInstalledAndSupported(QYESApplication.getInstance().api)){
					Toast.makeText(BizcardAddActivity.this, getResources().getString(R.string.weixin_uninstall), Toast.LENGTH_SHORT).show();
				}else{
					// The default invite text includes the user's phone number. The two variant
					// checks below replace it, and if both flags were set the isWeiSha text would
					// win because it is assigned last.
					String sendMsg = "我安装了商谈，想邀您一起谈事，快安装一个登录进来看看吧 http://www.app-download.example/download_mobile，记得在名片中搜索我的手机号("+QyesApp.getMyPhoneNumber()+")加我为好友哦。";
					if (QyesApp.isDlkHeart()) {
						sendMsg = "我安装了心院，想邀您一起谈事，快安装一个登录进来看看吧https://www.app-distribution.example/app_one，记得在名片中搜索我的手机号("+QyesApp.getMyPhoneNumber()+")加我为好友哦。";
					}
					if (QyesApp.isWeiSha()) {
						sendMsg = "我安装了微纱，想邀您一起谈事，快安装一个登录进来看看吧https://www.app-distribution.example/app_two，记得在名片中搜索我的手机号("+QyesApp.getMyPhoneNumber()+")加我为好友哦。";
					}
					WXTextObject textObj = new WXTextObject();
					textObj.text = sendMsg;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = sendMsg;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction id is "text" followed by the current milliseconds, so a time
					// of 1000 gives "text1000" and each request gets its own id.
					req.transaction = buildTransaction("text");
					req.message = msg;
					req.scene = 0;
					QYESApplication.getInstance().api.sendReq(req);
				}
			}
        });

        findViewById(R.id.searchImageView).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText edit= (EditText)BizcardAddActivity.this.findViewById(R.id.search_edittext);
				// Spaces are removed first, so "138 0000 0000" counts as 11 characters and goes to
				// the phone lookup.
				String text=edit.getText().toString().replace(" ", "");
				if(text==null||text.length()==0){
					Toast.makeText(BizcardAddActivity.this, R.string.tel_number_or_org_number, Toast.LENGTH_SHORT).show();
				}else{
					// Length alone picks the search. 11 or 12 characters go to the phone lookup;
					// anything else, for example a 6-character code, goes to the organization
					// lookup with "1" as its third argument.
					if(text.length()==11||text.length()==12){
						SearchUserByPhonesAsyncTask asyncTask=new SearchUserByPhonesAsyncTask(BizcardAddActivity.this,text, null,"n");
						asyncTask.execute();
					}else{
						SearchOrgAsyncTask asyncTask= new SearchOrgAsyncTask(BizcardAddActivity.this, text, String.valueOf(1));
						asyncTask.execute();
					}
				}
			}
		});

		if (QyesApp.isDlkHeart()) {
			findViewById(R.id.toSearchSubscription_ll).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.addFriendsOrOrg)).setText(R.string.append);
			((EditText)findViewById(R.id.search_edittext)).setHint("输入手机号,医院名称或诊所名称可搜索");
			((TextView) findViewById(R.id.createOrganization1)).setText("新建医院或诊所");
			((TextView) findViewById(R.id.createOrganization2)).setText("创建属于你的医院或诊所");
			((TextView) findViewById(R.id.joinOrganation1)).setText("加入医院或诊所");
			((TextView) findViewById(R.id.joinOrganation2)).setText("搜索医院或诊所加入心院医生");
			((TextView) findViewById(R.id.searchSubscription2)).setText("搜索医院或医生订阅资讯");
			((TextView) findViewById(R.id.fromWeChat2)).setText("让你的微信好友成为心院医生");
		}

		// The extra is optional; null or any value other than addFriends leaves the full screen as
		// set up above.
		String flag = getIntent().getStringExtra("flag");
		// 加个好友
		if (flag != null && flag.equals("addFriends")) {
			((TextView) findViewById(R.id.addFriendsOrOrg)).setText(R.string.bizcard_show_favcard);
			// Only the r1 row stays visible, so every organization, subscription and creation
			// entry is hidden in this mode.
			findViewById(R.id.r1).setVisibility(View.VISIBLE);
			findViewById(R.id.r2).setVisibility(View.GONE);
			findViewById(R.id.r3).setVisibility(View.GONE);
			findViewById(R.id.r4).setVisibility(View.GONE);
			findViewById(R.id.r7).setVisibility(View.GONE);
			findViewById(R.id.toCreateOrg).setVisibility(View.GONE);
			findViewById(R.id.toSearchOrg).setVisibility(View.GONE);
			findViewById(R.id.toSearchSubscription_ll).setVisibility(View.GONE);

			final EditText et = ((EditText) BizcardAddActivity.this.findViewById(R.id.search_edittext));
			ImageView searchIv = ((ImageView) BizcardAddActivity.this.findViewById(R.id.searchImageView));
			et.setHint("请输入手机号搜索");
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			// This replaces the listener set earlier. In this mode the raw text, with spaces and
			// at any length, goes to the phone lookup and never to the organization search.
			searchIv.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     SearchUserByPhonesAsyncTask asyncTask = new SearchUserByPhonesAsyncTask(BizcardAddActivity.this, et
                             .getText().toString(), null , "n");
                     asyncTask.execute();
                 }
             });
		}
	}
	protected void onResume(){
		super.onResume();
	}


	/**
	 * Only RESULT_OK with REQUEST_CODE_FINISH is handled. The finish extra defaults to false, so a
	 * result without it keeps this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case REQUEST_CODE_FINISH:
				boolean isFinish=data.getBooleanExtra("finish", false);
				if(isFinish){
					this.finish();
				}
				break;
			default:
				break;
			}
		}
	};

	// 构建Transaction字符串
	private String buildTransaction(final String type) {
		// A null type gives just the milliseconds string; any other type is used as a prefix.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Each list is cast to Serializable so it can be put in the intent; a list object that is not
	 * Serializable throws ClassCastException here. The results open SearchResultActivity under the
	 * friendlist, notfriendlist and notuserlist keys.
	 */
	public void setSearchResult(List<FriendUser> friends,List<NotFriendUser> noFriends,List<NotUser> notUsers){
		Intent intent=new Intent();
		intent.setClass(BizcardAddActivity.this, SearchResultActivity.class);
		intent.putExtra("type", "friends");
		intent.putExtra("friendlist", (Serializable)friends);
		intent.putExtra("notfriendlist", (Serializable)noFriends);
		intent.putExtra("notuserlist", (Serializable)notUsers);
		startActivity(intent);
	}
}
