/*
 * Shows three NumberPicker wheels in a row: a day wheel of 366 entries starting today, an hour
 * wheel and a minute wheel. The constructor labels the days and sets hour and minute to the
 * current time, while the day wheel stays at index 0, today. Every wheel change rebuilds the full
 * date from firstDay plus the day index and hands it to the listener, if one is set.
 */
package com.daltavex.sns.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.daltavex.sns.R;

import datetime.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Three wheels: the day (today and the next year), the hour and the minute. It starts at the
 * current time; every change is reported to the listener as a DateTime.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface TimePickerListener {
		void onPick(DateTime time);
	}

	/**
	 * Today plus the next 365 days; day index i means i days after firstDay.
	 */
	private static final int DAYS = 366;

	private final NumberPicker dayPicker;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private final Calendar firstDay = Calendar.getInstance();
	private TimePickerListener timePickerListener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		Calendar now = Calendar.getInstance();
		String[] days = new String[DAYS];
		SimpleDateFormat format = new SimpleDateFormat("MM-dd EEE");
		Calendar day = (Calendar) now.clone();
		for (int i = 0; i < DAYS; i++) {
			days[i] = i == 0 ? context.getString(R.string.today) : format.format(day.getTime());
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		dayPicker = addPicker(context, 0, DAYS - 1, 2f);
		dayPicker.setDisplayedValues(days);
		hourPicker = addPicker(context, 0, 23, 1f);
		minutePicker = addPicker(context, 0, 59, 1f);
		hourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(now.get(Calendar.MINUTE));
	}

	private NumberPicker addPicker(Context context, int min, int max, float weight) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Keeps focus off the wheel's text field, so values change only by scrolling and no
		// keyboard opens.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(this);
		// Zero width with a weight splits the row: the day wheel (2) takes half, hour and minute a
		// quarter each.
		addView(picker, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return picker;
	}

	public void setTimePickerListener(TimePickerListener listener) {
		this.timePickerListener = listener;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (timePickerListener == null) {
			return;
		}
		Calendar day = (Calendar) firstDay.clone();
		// Calendar.add carries over month and year ends: index 2 from March 30 gives April 1, and
		// months count from 0, hence the +1 below.
		day.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
		timePickerListener.onPick(new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH), hourPicker.getValue(), minutePicker.getValue()));
	}
}
