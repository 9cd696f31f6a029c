/*
 * A clickable layout, inflated from R.layout.spinner, lets the user pick a value and shows it as
 * text in its child view R.id.value. Each click opens a date picker set to today. In date-only
 * mode the chosen date is written as year-month-day. Otherwise a 24-hour time picker opens next
 * and the text becomes year-month-day hour:minute:00.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daltavex.sns.R;

import java.util.Calendar;

public class MyDate extends LinearLayout implements View.OnClickListener {
	private Context context; 
	/**
	 * True means pick a date only; false means a date followed by a time.
	 */
	private boolean date;
	/**
	 * Both constructors inflate R.layout.spinner into this view and make the whole layout the
	 * click target.
	 */
	public MyDate(Context context,AttributeSet attrs,boolean date) {
		super(context, attrs);
		this.context=context;
		this.date=date;
		LayoutInflater.from(context).inflate(R.layout.spinner, this, true);
		this.setOnClickListener(this);
	}
	public MyDate(Context context,boolean date) {
		super(context);
		this.context=context;
		this.date=date;
		this.setOnClickListener(this);
LayoutInflater.from(context).inflate(R.layout.spinner, this, true);
	}
	@Override
	public void onClick(View v) {
		// A fresh Calendar on each click supplies the current date and time as the pickers'
		// starting values.
		final Calendar calendar = Calendar.getInstance();
		Dialog dateDialog = new DatePickerDialog(context,  AlertDialog.THEME_HOLO_LIGHT ,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, final int year,
							final int month, final int dayOfMonth) {
						// The callback acts only while the picker is still shown.
						if(dp.isShown()){
							// Without the date-only flag a time picker follows the date picker
							if(!MyDate.this.date){
								
								// The time picker starts at the current hour and minute in 24-hour
								// mode; year, month and day from the date step are final so its
								// callback can use them.
								new TimePickerDialog(MyDate.this.context,  AlertDialog.THEME_HOLO_LIGHT ,new TimePickerDialog.OnTimeSetListener() {
									
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
										calendar.set(Calendar.YEAR, 1);
										calendar.set(Calendar.MONTH, 2);
										calendar.set(Calendar.DAY_OF_MONTH, 5);
										calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
										calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
										// Hour and minute are padded to two digits; month is
										// shifted by one because DatePicker months start at 0.
										// Example: month 0, day 7, 9:05 gives year-1-7 09:05:00.
										String m=""+minute;
										if(minute<10){
											m="0"+minute;
										}
										String h=""+hourOfDay;
										if(hourOfDay<10){
											h="0"+hourOfDay;
										}
										((TextView)findViewById(R.id.value)).setText((year + "-"+(month+1) + "-"
												+ dayOfMonth+" "+h+":"+m+":00"));
									}
								},calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show();
							}else {
								((TextView)findViewById(R.id.value)).setText((year + "-"+(month+1) + "-"
										+ dayOfMonth));
							}
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// Nothing is written unless the user confirms a date, since cancelling does not call
		// onDateSet.
		dateDialog.show();  
	}
}
