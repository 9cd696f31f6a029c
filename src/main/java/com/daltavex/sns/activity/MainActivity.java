/*
 * Defines the main tabbed screen: it gives the AbsActivityGroup base class the layout, four tab
 * buttons with their texts, normal and selected icons, and the activity class for each tab. It
 * also handles leaving the app. The back key never closes this screen; the first press shows a
 * toast and a quick second press moves the task to the background, as does confirming the exit
 * dialog.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

public class MainActivity extends AbsActivityGroup {
	public static final String BACK_ID = "BACK_ID";
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always fall outside the two-second window.
	 */
	private long mPressedTime = 0;
	
	/**
	 * The positive button moves the whole task to the back rather than finishing the activity; the
	 * negative one only closes the dialog.
	 */
	public void alertExit() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.notice)).setMessage(getResources().getString(R.string.notice_tip_out)).setPositiveButton(getResources().getString(R.string.determine_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
			}
		}).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if(KeyEvent.KEYCODE_BACK==keyCode){
			// A second back press within two seconds sends the app to the background
			long mNowTime = System.currentTimeMillis();
			// Example: a press at 10000 ms stores 10000; a press at 11500 gives 1500, not over
			// 2000, so the task goes back; a press at 12500 gives 2500 and shows the toast again.
			if((mNowTime - mPressedTime) > 2000){
				Toast.makeText(MainActivity.this, R.string.to_home_notice, Toast.LENGTH_SHORT).show();
				mPressedTime = mNowTime;
			}else{
				moveTaskToBack(true);
			}
		}else{
			b=super.onKeyDown(keyCode, event);
		}
		// True for the back key, so the event is consumed and the default handling that would
		// finish the activity does not run.
		return b;
	}
	
	public void reload(){
		// Starts the package's launcher activity with FLAG_ACTIVITY_CLEAR_TOP, so if that activity
		// is already in the task, the activities above it are finished.
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()); 
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent); 
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.main;
	}

	@Override
	protected int[] getRadioButtonIds() {
		// Each tab array in this class has four entries; keep their counts and order in step when
		// adding or removing a tab.
		return new int[] { R.id.activity_group_radioButton0, R.id.activity_group_radioButton1, R.id.activity_group_radioButton2, R.id.activity_group_radioButton3 };
	}
	
	@Override
	protected int[] getRadioButtonImageIds() {
		return new int[] { R.drawable.shangtan_icon, R.drawable.shangquan_icon, R.drawable.biscard_icon, R.drawable.setting_icon };
	}

	@Override
	protected String[] getRadioButtonTexts() {
		return new String[] { getResources().getString(R.string.shangtan), getResources().getString(R.string.shangquan), getResources().getString(R.string.biscard), getResources().getString(R.string.settings) };
	}
	
	@Override
	public Class<? extends Activity>[] getClasses() {
		Class<? extends Activity>[] classes = null;
		// Either branch yields the same four activity classes, in the same order as the button
		// texts and icons.
		if(QyesApp.isDoulaikan()){
			classes=new Class[] { NewsActivity.class, ShangquanActivity.class, BusinessCardActivity.class, ConfigActivity.class };
		}else{
			classes=new Class[] { NewsActivity.class, ShangquanActivity.class, BusinessCardActivity.class, ConfigActivity.class };
		}
		return classes;
	};
	@Override
	protected int[] getRadioButtonImageSelectedIds() {
		return new int[] { R.drawable.shangtan_icon_selected2, R.drawable.shangquan_icon_selected, R.drawable.biscard_icon_selected, R.drawable.setting_icon_selected };
	}
}
