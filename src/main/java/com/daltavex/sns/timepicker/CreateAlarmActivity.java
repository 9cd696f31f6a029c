/*
 * Provides a screen for picking a reminder time and entering its text. It reads time, content, tag
 * and operation from the starting intent and returns them through setResult. onCreate defaults the
 * time to the current minute and hides the done button. onPick stores the picked time as
 * "yyyy-MM-dd HH:mm" and reveals done. ok and done both require isValidTime, which accepts only
 * minutes later than the current one.
 */
package com.daltavex.sns.timepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;

import datetime.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself as the picker's listener, so picked times arrive through onPick.
 */
public class CreateAlarmActivity extends DaltavexActivity implements TimePicker.TimePickerListener{
	/**
	 * These keys are used both to read the incoming intent extras and to write the result intent.
	 */
	public static final String OPERATION="operation";
	public static final String CREATE="create";
	public static final String EDIT="edit";
	public static final String TIME="time";
	public static final String CONTENT="content";
	public static final String TAG="tag";
	private TimePicker timePicker;
	private LinearLayout timePickerLayout;
	private TextView timeTextView;
	private TextView contentTextView;
	private String time;
	private String content;
	/**
	 * Stays CREATE unless the intent supplies an operation extra.
	 */
	private String operation=CREATE;
	private String tag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_alarmr);
		
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setTimePickerListener(this);
		timePickerLayout = (LinearLayout) findViewById(R.id.timePickerLayout);
		time = getIntent().getStringExtra(TIME);
		content = getIntent().getStringExtra(CONTENT);
		tag=getIntent().getStringExtra(TAG);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// With no incoming time, the current minute is shown in the same pattern that isValidTime
		// parses.
		if (time == null) {
			time = dateFormat.format(new Date());
		}
		timeTextView = (TextView) findViewById(R.id.time);
		timeTextView.setText(time);
		contentTextView = (TextView) findViewById(R.id.content);
		// Blank or whitespace-only content leaves the view's layout text in place.
		if(content!=null&&!"".equals(content.trim())){
			contentTextView.setText(content);
		}
		
		if(getIntent().getStringExtra(OPERATION)!=null){
			operation=getIntent().getStringExtra(OPERATION);
		}
		// Only the label changes between create and edit; the result is built the same way in
		// both.
		if(operation.equals(CREATE)){
			((TextView) findViewById(R.id.done)).setText(R.string.create);
		}
		else {
			((TextView) findViewById(R.id.done)).setText(R.string.ok);
		}
		// Hidden until onPick runs, so a result can only be sent after a time has been picked.
		findViewById(R.id.done).setVisibility(View.INVISIBLE);
	}

	public void showPicker(View v) {
		timePickerLayout.setVisibility(View.VISIBLE);
		// Hides the soft keyboard only when a view has focus, because the window token comes from
		// that view.
		if(this.getCurrentFocus()!=null)((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}

	public void ok(View v){
		if (!isValidTime()) {
			return;
		}
		timePickerLayout.setVisibility(View.GONE);
		if(time.contains("今天")){
			timeTextView.setText(time);
		}
		else {
			timeTextView.setText(time);			
		}
	}
	
	public void done(View v) {
		if (!isValidTime()) {
			return;
		}
		Intent data = new Intent();
		data.putExtra(TIME, time);
		// Callers receive as CONTENT whatever contentTextView shows.
		data.putExtra(CONTENT, contentTextView.getText().toString());
		data.putExtra(TAG, tag);
		setResult(RESULT_OK, data);
		finish(); 
	}

	
	
	/**
	 * Parses the stored time string back with the shared pattern and compares it with now.
	 */
	private boolean isValidTime() {
		boolean result =false;
		Date date=new Date();
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String curTime=simpleDateFormat.format(date);
		try {
			Date remindDate=simpleDateFormat.parse(time);
			// Rejects the current minute as well: at 10:15:30 the value "10:15" parses to
			// 10:15:00, which is before now, while "10:16" passes.
			if(!date.after(remindDate)&&!curTime.equals(time))
				result=true;
			else {
				Toast.makeText(this, R.string.remind_time_must_be_after_now, Toast.LENGTH_SHORT).show();
			}
		} catch (ParseException e) {
			// Text that does not match the pattern shows this toast and returns false.
			Toast.makeText(this, R.string.time_format_wrong, Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	@Override
	public void onPick(DateTime time) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The picked millis are formatted to minute precision, so any seconds are dropped.
		Date date = new Date(time.getTimeInMillis());
		this.time = dateFormat.format(date);
		timeTextView.setText(this.time);
		findViewById(R.id.done).setVisibility(View.VISIBLE);
	}
}
