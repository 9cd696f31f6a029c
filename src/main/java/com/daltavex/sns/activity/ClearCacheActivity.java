/*
 * Offers two cache-clearing actions for the current account, each behind an AlertDialog. The first
 * action only rebuilds the FinalBitmap image cache. The second also deletes local form types,
 * business cards, friends, recent contacts, comments, news and messages through the db services,
 * and removes the matching timestamps stored under QyesApp.curAccount. Each action runs only when
 * its positive button is pressed and then finishes the activity; the negative button only
 * dismisses the dialog.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.TimeStampUtil;

import net.tsz.afinal.FinalBitmap;

/**
 * 清理缓存信息
 * 清理帐号下所有的缓存信息
 */
public class ClearCacheActivity extends BaseActivity {

	private Bitmap bgBitmap;
	private Button clearImageCache = null;
	private Button clearAllCache = null;
	protected void onDestroy() {
		if(bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.clear_cache);
		
		clearImageCache = (Button)this.findViewById(R.id.clearImageChacheBtn);
		clearImageCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is cleared until the user confirms in this dialog.
				new AlertDialog.Builder(ClearCacheActivity.this)
                        .setTitle(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_tittle))  
                        .setMessage(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_clearimage_content))  
                        .setPositiveButton(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_yes_btn), new DialogInterface.OnClickListener() {  
                  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {
    							//清除图片缓存，调用重建缓存的方法即可
                            	FinalBitmap.rebuildCache();
                            	// The activity closes right after the rebuild, which runs
                            	// synchronously inside the click handler.
                            	ClearCacheActivity.this.finish();
                            }  
                        }).setNegativeButton(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_cancel_btn), new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                            	dialog.dismiss();
                            }  
                        }).show();
			}		
		});
		clearAllCache = (Button)this.findViewById(R.id.clearAllCachaBtn);
		clearAllCache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ClearCacheActivity.this)  
                        .setTitle(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_tittle))  
                        .setMessage(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_clearall_content))  
                        .setPositiveButton(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_yes_btn), new DialogInterface.OnClickListener() {  
                  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                            	//清空所有的本地缓存

                         		NewsService newsService = new NewsService(ClearCacheActivity.this);
            					// All five services are created with this activity as their
            					// context before any deletion runs.
            					MsgService msgService = new MsgService(ClearCacheActivity.this);
            					FormService formService = new FormService(ClearCacheActivity.this);
            					FriendService friendService = new FriendService(ClearCacheActivity.this);
            					CmtService cmtService = new CmtService(ClearCacheActivity.this);

            					// The delete is paired with removing the timestamp stored for the
            					// current account under the list's key, here listFormType, so no
            					// saved timestamp outlives the rows it described.
            					formService.deleteAllFormType();
            					new TimeStampUtil()
            							.removeTimeStamp(ClearCacheActivity.this,
            									QyesApp.curAccount, "listFormType");

            					// Business cards and friends are deleted together, and both
            					// friend-list timestamp keys below are removed for the same
            					// account.
            					friendService.deleteAllBisCard();
            					friendService.deleteAllFriend();
            					new TimeStampUtil()
            							.removeTimeStamp(ClearCacheActivity.this,
            									QyesApp.curAccount, "listFriend4Choose");
            					new TimeStampUtil()
            							.removeTimeStamp(ClearCacheActivity.this,
            									QyesApp.curAccount,
            									"listFriendOfCompany4Choose");
            					// 最近联系人
            					friendService.deleteAllRecentContacts();

            					// Comments are deleted in full, while news, my-news and messages
            					// go through the delUnLock methods, which decide inside those
            					// services which rows to remove.
            					cmtService.delAllCmt();
            					newsService.delUnLockNews();
            					newsService.delUnLockMyNews();
            					msgService.delUnLockMsg();
								//清除图片缓存
                            	FinalBitmap.rebuildCache();
                            	// The image cache is rebuilt after the database clears, and then
                            	// the screen closes; every step runs in order on the click
                            	// handler's thread.
                            	ClearCacheActivity.this.finish();
                            }  
                        }).setNegativeButton(ClearCacheActivity.this.getResources().getString(R.string.config_dialog_cancel_btn), new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                            	// Cancelling leaves every cache and timestamp as it was.
                            	dialog.dismiss();
                            }  
                        }).show();
			}		
		});
		
	}
	
}
