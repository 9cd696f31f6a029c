/*
 * Home screen that shows the signed-in user's name, head icon, points and credit stars, and routes
 * taps to other screens. onCreate builds the views through initView, then wires the sliding
 * drawer, then starts a background request whose answer fills the points text and star row. The
 * add button opens a three-entry popup that any click handler, drawer toggle or touch on the
 * activity dismisses. Opening the personal card uses a request code, and returning from any
 * launched-for-result screen reloads the head icon.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.LeftDrawer4XB;
import com.daltavex.sns.view.SlidingMenu;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class XBFirstActivity extends Activity{

	private SlidingMenu drawerLayout;			//菜单
	private LeftDrawer4XB left;
	
	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press always
	 * falls outside the two-second window.
	 */
	private long mPressedTime = 0;
	
	private Activity mActivity;
	/**
	 * These three strings are written by the background request and read on the main thread in
	 * onPostExecute and when the credit screen opens. They stay empty until a request succeeds.
	 */
	private String point = "";				//积分
	private String creditLevel = "";		//信用等级
	private String credit = "";
	
	private PopupWindow popupWindow;
	
	/**
	 * Request code passed to startActivityForResult. onActivityResult does not check it, so any
	 * returning result reloads the icon.
	 */
	public static int BIZCARDSHOW = 1;							//打开BizcardShowActivity的请求码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xb_first);
		mActivity = this;
		
		// initView must run before the request below, because onPostExecute writes into jifen and
		// xingxing, which initView assigns.
		initView();
        drawerLayout = (SlidingMenu) findViewById(R.id.drawer_layout_news);
        left = new LeftDrawer4XB(this, drawerLayout);
        left.init();
        
        //得到积分
		new AsyncTask<Void, Void, String>() {
			// Returns a message when the response is unavailable, cannot be parsed, or has a false
			// "result"; otherwise returns null so the success branch runs.
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker.getMyInfo();
					if(!HttpUtil.isAvaliable(httpResponse)){
						return mActivity.getResources().getString(R.string.failed);
					}else{
						// Reads the whole body as text and parses it as one JSON object whose
						// boolean "result" gates the "content" object.
						String result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject object = new JSONObject(result);
						if(object.getBoolean("result")){
							object = object.getJSONObject("content");
							point = object.getString("point");
							creditLevel = object.getString("creditLevel");
							credit = object.getString("credit");
						}else{
							return mActivity.getResources().getString(R.string.failed);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return mActivity.getResources().getString(R.string.failed);
				}
				// A null return is the success signal that onPostExecute checks for.
				return null;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
				}else{
					jifen.setText(point);
					// Colours the first N children of the star row, where N is the level. For
					// example, "3" sets children 0, 1 and 2. The row must have at least five
					// ImageView children for level "5". Any value other than "1" to "5" leaves
					// every star as it was.
					if(creditLevel.equals("1")){
						ImageView img0 = (ImageView) xingxing.getChildAt(0);
						img0.setBackgroundResource(R.drawable.chihuoxxw);
					}else if(creditLevel.equals("2")){
						ImageView img0 = (ImageView) xingxing.getChildAt(0);
						img0.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img1 = (ImageView) xingxing.getChildAt(1);
						img1.setBackgroundResource(R.drawable.chihuoxxw);
					}else if(creditLevel.equals("3")){
						ImageView img0 = (ImageView) xingxing.getChildAt(0);
						img0.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img1 = (ImageView) xingxing.getChildAt(1);
						img1.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img2 = (ImageView) xingxing.getChildAt(2);
						img2.setBackgroundResource(R.drawable.chihuoxxw);
					}else if(creditLevel.equals("4")){
						ImageView img0 = (ImageView) xingxing.getChildAt(0);
						img0.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img1 = (ImageView) xingxing.getChildAt(1);
						img1.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img2 = (ImageView) xingxing.getChildAt(2);
						img2.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img3 = (ImageView) xingxing.getChildAt(3);
						img3.setBackgroundResource(R.drawable.chihuoxxw);
					}else if(creditLevel.equals("5")){
						ImageView img0 = (ImageView) xingxing.getChildAt(0);
						img0.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img1 = (ImageView) xingxing.getChildAt(1);
						img1.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img2 = (ImageView) xingxing.getChildAt(2);
						img2.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img3 = (ImageView) xingxing.getChildAt(3);
						img3.setBackgroundResource(R.drawable.chihuoxxw);
						ImageView img4 = (ImageView) xingxing.getChildAt(4);
						img4.setBackgroundResource(R.drawable.chihuoxxw);
					}
				}
			}
		}.execute();
	}

	private ImageView add_more;
	private TextView jifen;				//积分
	private LinearLayout xingxing;
	private void initView(){
		// The popup content is inflated without a parent. Each of its three entries dismisses the
		// popup before starting its screen.
		LinearLayout contentView = (LinearLayout) getLayoutInflater().inflate(R.layout.xbfirst_add, null);
		contentView.findViewById(R.id.add_friend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(mActivity, BizcardAddActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("flag","addFriends");
				startActivity(intent);
			}
		});
		contentView.findViewById(R.id.scan_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(mActivity,MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		contentView.findViewById(R.id.more_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(mActivity, CreateNoteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
        popupWindow = new PopupWindow(contentView, 
				(int)getResources().getDimension(R.dimen.gridview_two),
				(int)getResources().getDimension(R.dimen.gridview_two));
        // A background drawable is set along with outside-touchable so that touches outside the
        // popup can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
		
        add_more = (ImageView) findViewById(R.id.add_more);
		add_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anchors the popup below the add button, shifted 20 pixels down.
				popupWindow.showAsDropDown(v, 0, 20);
			}
		});
		jifen = (TextView) findViewById(R.id.jifen);
		xingxing = (LinearLayout) findViewById(R.id.xingxing);
		
		findViewById(R.id.chihuo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, BizcardShowActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The current account and code are passed so the card screen shows the user's own
				// personal card. The same code goes under two keys.
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("fQyescode", QyesApp.qyescode);
				intent.putExtra("qyescode", QyesApp.qyescode);
				intent.putExtra("bizcard_type","person_bizcard");			//打开个人名片
				// Started for a result so that onActivityResult can refresh the head icon after
				// the card screen returns.
				mActivity.startActivityForResult(intent, BIZCARDSHOW);
			}
		});
		username = (TextView) findViewById(R.id.username);
		username.setText(QyesApp.employeeName);
		headImg = (ImageView) findViewById(R.id.headImg);
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode,QyesApp.curAccount);
		// The loader shows the default head image both while loading and when loading fails, so
		// the view is never blank.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 
				1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
	}
	
	private TextView username;
	private ImageView headImg;
	private String head_url;
	/** 打开左侧菜单 **/
	public void left_my_things(View v){
		// The popup is dismissed before the drawer opens or closes, so it does not stay on screen
		// over the drawer.
		popupWindow.dismiss();
		drawerLayout.toggle();
	}
	
	/**
	 * 按钮的点击事件跳转
	 * @param v
	 */
	public void onClick(View v){
		// The three tabs each clear the task above an existing instance with
		// FLAG_ACTIVITY_CLEAR_TOP and mark the launch with the tab flag.
		switch (v.getId()) {
		case R.id.credit:
			Intent intent3 = new Intent(this, CreditActivity.class);
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent3.putExtra(TabUtil.TABFLAG, TabUtil.TABFLAG);
			// Passes whatever credit value is loaded, which is an empty string if the request has
			// not finished or has failed.
			intent3.putExtra("credit", credit);
			startActivity(intent3);
			break;
		case R.id.circle:
			Intent intent1 = new Intent(this, NewsActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent1.putExtra(TabUtil.TABFLAG,TabUtil.TABFLAG);
			startActivity(intent1);
			break;
		case R.id.eat:
			Intent intent2 = new Intent(this, ShangquanActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent2.putExtra(TabUtil.TABFLAG,TabUtil.TABFLAG);
			startActivity(intent2);
			break;
		}
	}
	
	/** 连按两次返回键退到后台  **/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击 返回键
		if (keyCode == event.KEYCODE_BACK) {
			long mNowTime = System.currentTimeMillis();

			// Example: a press at 10000 ms with the stored time at 0 gives a gap of 10000, which
			// is over 2000, so the toast shows and 10000 is stored. A second press at 11500 gives
			// a gap of 1500, so the task moves to the background.
			if ((mNowTime - mPressedTime) > 2000) {
				Toast.makeText(XBFirstActivity.this, R.string.to_home_notice,
						Toast.LENGTH_SHORT).show();
				mPressedTime = mNowTime;
			} else {// 退到后台
				moveTaskToBack(true);
				return true;
			}
			// After the toast, the method returns without calling super.
			return false;
		}
		// Keys other than back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 判断点击范围，隐藏加号按钮下面的列表。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself close the popup. The null check covers touches
		// before initView has built it.
		if(popupWindow != null){
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}
		}
		return super.onTouchEvent(event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Repeats the icon load from initView so that a head image changed on the card screen
		// shows here.
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode,QyesApp.curAccount);
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 
				1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
	}
	
	
}
