package com.daltavex.sns.timepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks the time at which a postponed note reminds again. The time is typed as
 * "yyyy-MM-dd HH:mm" and must lie in the future. The result carries "newsid" (passed through),
 * "time" and "timeMillis".
 */
public class DelayAlarmActivity extends BaseActivity {

	private EditText timeEditText;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delay_alarm);
		timeEditText = (EditText) findViewById(R.id.time);
		// One hour from now is offered as the default.
		timeEditText.setText(dateFormat.format(new Date(System.currentTimeMillis() + 60 * 60 * 1000)));
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = timeEditText.getText().toString().trim();
				Date date;
				try {
					dateFormat.setLenient(false);
					date = dateFormat.parse(time);
				} catch (ParseException e) {
					Toast.makeText(DelayAlarmActivity.this, R.string.time_format_wrong, Toast.LENGTH_SHORT).show();
					return;
				}
				if (date.getTime() <= System.currentTimeMillis()) {
					Toast.makeText(DelayAlarmActivity.this, R.string.remind_time_must_be_after_now, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("newsid", getIntent().getStringExtra("newsid"));
				data.putExtra("time", time);
				data.putExtra("timeMillis", date.getTime());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
