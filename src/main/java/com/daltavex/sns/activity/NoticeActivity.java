/*
 * A settings screen with four on/off switches for message reminders, each saved as a "yes" or "no"
 * string in the SharedPreferences file "shangtan_cn". Each switch is three ImageViews: a clickable
 * ball whose drawable shows on or off, plus a yes view and a no view. The visibility of the yes
 * view is the switch's state, and the click handlers test it to decide which way to flip. onCreate
 * looks up every view and wires its listener, then initNoticeActivity reads the stored flags so
 * the first render matches saved settings. The switches are linked: turning shangtan off also
 * turns sound and shock off, and turning sound or shock on also turns shangtan on.
 */
package com.daltavex.sns.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.sns.R;

public class NoticeActivity extends BaseActivity {
	/**
	 * In each group of three views, the yes view's visibility is the only state the handlers read,
	 * so any change must keep the ball drawable and the no view in step with it.
	 */
	private ImageView shangtanMsgNotice = null;//商堂消息提醒
	private ImageView shangtanMsgNoticeOfYes = null;//商堂消息提醒是
	private ImageView shangtanMsgNoticeOfNo = null;//商堂消息提醒否
	
	private ImageView shangquanMsgNotice = null;//商圈消息提醒
	private ImageView shangquanMsgNoticeOfYes = null;//商圈消息提醒是
	private ImageView shangquanMsgNoticeOfNo = null;//商圈消息提醒否
	
	private ImageView soundNotice = null;//声音提醒
	private ImageView soundNoticeOfYes = null;//声音提醒是
	private ImageView soundNoticeOfNo = null;//声音提醒否
	
	private ImageView shockNotice = null;//震动提醒
	private ImageView shockNoticeOfYes = null;//震动提醒是
	private ImageView shockNoticeOfNo = null;//震动提醒否
	private Bitmap bgBitmap;

	@Override
	protected void onDestroy() {
		// 释放图片
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		
		// The shangtan listener also uses soundNotice and shockNotice, which are assigned further
		// down. This works because the listener runs only on a click, after onCreate has finished.
		shangtanMsgNotice = (ImageView) findViewById(R.id.shangtanMsgNotice);
		shangtanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangtanMsgNoticeOfYes);
		shangtanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangtanMsgNoticeOfNo);
		shangtanMsgNotice.setOnClickListener(new ImageView.OnClickListener() {//商堂消息提醒
			@Override
			public void onClick(View v) {
				// If the yes view is GONE rather than VISIBLE or INVISIBLE, neither branch matches
				// and the click does nothing.
				if (shangtanMsgNoticeOfYes.getVisibility() == ImageView.VISIBLE) {
					shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
					shangtanMsgNoticeOfYes.setVisibility(ImageView.INVISIBLE);
					shangtanMsgNoticeOfNo.setVisibility(ImageView.VISIBLE);
					setParams("shangtanNoticeFlag", "no");
					
					// Turning shangtan off also forces sound and shock off and saves both as "no".
					// Turning shangtan back on does not restore them.
					soundNotice.setImageResource(R.drawable.ball_parent_off);
					soundNoticeOfYes.setVisibility(ImageView.INVISIBLE);
					soundNoticeOfNo.setVisibility(ImageView.VISIBLE);
					setParams("soundNoticeFlag", "no");
					
					shockNotice.setImageResource(R.drawable.ball_parent_off);
					shockNoticeOfYes.setVisibility(ImageView.INVISIBLE);
					shockNoticeOfNo.setVisibility(ImageView.VISIBLE);
					setParams("shockNoticeFlag", "no");
				} else if (shangtanMsgNoticeOfYes.getVisibility() == ImageView.INVISIBLE) {
					shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
					shangtanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
					shangtanMsgNoticeOfNo.setVisibility(ImageView.INVISIBLE);
					setParams("shangtanNoticeFlag", "yes");
				}
			}
		});
		
		shangquanMsgNotice = (ImageView) findViewById(R.id.shangquanMsgNotice);
		shangquanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangquanMsgNoticeOfYes);
		shangquanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangquanMsgNoticeOfNo);
		shangquanMsgNotice.setOnClickListener(new ImageView.OnClickListener() {//商圈消息提醒
			@Override
			public void onClick(View v) {
				if (shangquanMsgNoticeOfYes.getVisibility() == ImageView.VISIBLE) {
					shangquanMsgNotice.setImageResource(R.drawable.ball_parent_off);
					shangquanMsgNoticeOfYes.setVisibility(ImageView.INVISIBLE);
					shangquanMsgNoticeOfNo.setVisibility(ImageView.VISIBLE);
					setParams("shangquanNoticeFlag", "no");
				} else if (shangquanMsgNoticeOfYes.getVisibility() == ImageView.INVISIBLE) {
					shangquanMsgNotice.setImageResource(R.drawable.ball_parent_on);
					shangquanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
					shangquanMsgNoticeOfNo.setVisibility(ImageView.INVISIBLE);
					setParams("shangquanNoticeFlag", "yes");
				}
			}
		});
		
		soundNotice = (ImageView) findViewById(R.id.soundNotice);
		soundNoticeOfYes = (ImageView) findViewById(R.id.soundNoticeOfYes);
		soundNoticeOfNo = (ImageView) findViewById(R.id.soundNoticeOfNo);
		soundNotice.setOnClickListener(new ImageView.OnClickListener() {//声音提醒
			@Override
			public void onClick(View v) {
				if (soundNoticeOfYes.getVisibility() == ImageView.VISIBLE) {
					soundNotice.setImageResource(R.drawable.ball_parent_off);
					soundNoticeOfYes.setVisibility(ImageView.INVISIBLE);
					soundNoticeOfNo.setVisibility(ImageView.VISIBLE);
					setParams("soundNoticeFlag", "no");
				} else if (soundNoticeOfYes.getVisibility() == ImageView.INVISIBLE) {
					soundNotice.setImageResource(R.drawable.ball_parent_on);
					soundNoticeOfYes.setVisibility(ImageView.VISIBLE);
					soundNoticeOfNo.setVisibility(ImageView.INVISIBLE);
					setParams("soundNoticeFlag", "yes");
					//在声音打开的情况下，商堂消息也会随着一起打开
					shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
					shangtanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
					shangtanMsgNoticeOfNo.setVisibility(ImageView.INVISIBLE);
					setParams("shangtanNoticeFlag", "yes");
				}
			}
		});
		
		shockNotice = (ImageView) findViewById(R.id.shockNotice);
		shockNoticeOfYes = (ImageView) findViewById(R.id.shockNoticeOfYes);
		shockNoticeOfNo = (ImageView) findViewById(R.id.shockNoticeOfNo);
		shockNotice.setOnClickListener(new ImageView.OnClickListener() {//震动提醒
			@Override
			public void onClick(View v) {
					if (shockNoticeOfYes.getVisibility() == ImageView.VISIBLE) {
						shockNotice.setImageResource(R.drawable.ball_parent_off);
						shockNoticeOfYes.setVisibility(ImageView.INVISIBLE);
						shockNoticeOfNo.setVisibility(ImageView.VISIBLE);
						setParams("shockNoticeFlag", "no");
					} else if (shockNoticeOfYes.getVisibility() == ImageView.INVISIBLE) {
						shockNotice.setImageResource(R.drawable.ball_parent_on);
						shockNoticeOfYes.setVisibility(ImageView.VISIBLE);
						shockNoticeOfNo.setVisibility(ImageView.INVISIBLE);
						setParams("shockNoticeFlag", "yes");
						//在震动打开的情况下，商堂消息提醒也会随着一起打开
						shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
						shangtanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
						shangtanMsgNoticeOfNo.setVisibility(ImageView.INVISIBLE);
						setParams("shangtanNoticeFlag", "yes");
					}
			}
		});
		/**
		 * 首先获取本地文件中的消息设置提醒数据，根据相应的数据进行初始化 shangtanNoticeFlag shangquanNoticeFlag soundNoticeFlag shockNoticeFlag
		 */
		initNoticeActivity();
	}

	/**
	 * Per switch, this only makes one indicator visible, and sets the off drawable only in the off
	 * case. It never hides the other indicator or sets the on drawable, so those start from
	 * whatever the notice layout gives.
	 */
	private void initNoticeActivity() {//初始化消息设置提醒页面
		String shangtanNoticeFlag = getParams("shangtanNoticeFlag") ;
		String shangquanNoticeFlag = getParams("shangquanNoticeFlag");
		String soundNoticeFlag = getParams("soundNoticeFlag");
		String shockNoticeFlag = getParams("shockNoticeFlag");
		/*****************商堂消息提醒*************/
		if (shangtanNoticeFlag.equals("") || shangtanNoticeFlag.equals("yes")) {
			shangtanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
		} else {
			shangtanMsgNoticeOfNo.setVisibility(ImageView.VISIBLE);
			shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		}
		/*****************商圈垦币消息提醒*************/
		if (shangquanNoticeFlag.equals("") || shangquanNoticeFlag.equals("no")) {
			shangquanMsgNoticeOfNo.setVisibility(ImageView.VISIBLE);
			shangquanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		} else {
			shangquanMsgNoticeOfYes.setVisibility(ImageView.VISIBLE);
		}
		/*****************声音提醒*************/
		if (soundNoticeFlag.equals("") || soundNoticeFlag.equals("yes")) {
			soundNoticeOfYes.setVisibility(ImageView.VISIBLE);
		} else {
			soundNoticeOfNo.setVisibility(ImageView.VISIBLE);
			soundNotice.setImageResource(R.drawable.ball_parent_off);
		}
		/*****************震动提醒*************/
		if (shockNoticeFlag.equals("") || shockNoticeFlag.equals("yes")) {
			shockNoticeOfYes.setVisibility(ImageView.VISIBLE);
		} else {
			shockNoticeOfNo.setVisibility(ImageView.VISIBLE);
			shockNotice.setImageResource(R.drawable.ball_parent_off);
		}
	}

	// 获取数据
	private String getParams(String key) {//商堂这个文件是专门用来存贮本地消息提示设置的文件
		// Mode 0 is Context.MODE_PRIVATE. getParams and setParams must use the same file name, or
		// saved settings would not be read back.
		SharedPreferences datas = getSharedPreferences("shangtan_cn", 0);
		return datas.getString(key, "");
	}

	// 保存数据
	private void setParams(String key, String value) {//商堂这个文件是专门用来存贮本地消息提示设置的文件
		SharedPreferences datas = getSharedPreferences("shangtan_cn", 0);
		SharedPreferences.Editor editor = datas.edit();
		editor.putString(key, value);
		// commit writes synchronously on the UI thread, and its boolean result is ignored. Linked
		// switches make several separate commits in one click.
		editor.commit();
	}
}
