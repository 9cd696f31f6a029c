package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

/**
 * Filter value for the doctor search: the hospital area (extra key "1"), level ("2") or type
 * ("3"). The value is typed in, starting from the current one ("name"), and returned as "type"
 * with RESULT_OK.
 */
public class HosInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hos_info);
		int prompt;
		if (getIntent().hasExtra("1")) {
			prompt = R.string.hospital_area;
		} else if (getIntent().hasExtra("2")) {
			prompt = R.string.hospital_level;
		} else {
			prompt = R.string.hospital_type;
		}
		((TextView) findViewById(R.id.txtPrompt)).setText(prompt);
		final EditText valueEditText = (EditText) findViewById(R.id.value);
		valueEditText.setText(getIntent().getStringExtra("name"));
		findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("type", valueEditText.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
