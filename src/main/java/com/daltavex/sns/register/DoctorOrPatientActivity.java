package com.daltavex.sns.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;

/**
 * After registration: confirms the role chosen (extra flag "doctor" or "patient", already kept
 * in QyesApp.isDoctor and pref isDoctor) and goes on to the main screen.
 */
public class DoctorOrPatientActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_or_patient);
		String flag = getIntent().getStringExtra("flag");
		int tip = "doctor".equals(flag) ? R.string.registered_as_doctor : R.string.registered_as_patient;
		((TextView) findViewById(R.id.tip)).setText(tip);
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorOrPatientActivity.this, MainActivity.class);
				intent.putExtra("fromlogin", true);
				startActivity(intent);
				finish();
			}
		});
	}
}
