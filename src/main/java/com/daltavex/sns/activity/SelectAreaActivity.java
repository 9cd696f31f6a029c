/*
 * Builds an area string from two typed fields and hands it back to the caller with a custom result
 * code when OK is pressed.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.daltavex.sns.R;

/**
 * Area picker: province and city are typed in. The result code is 2 (not RESULT_OK), and
 * "areaName" holds "province,city".
 */
public class SelectAreaActivity extends BaseActivity {

	/**
	 * Callers must check for this code rather than RESULT_OK to pick up the area.
	 */
	private static final int RESULT_AREA = 2;

	private EditText provinceEditText;
	private EditText cityEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_area);
		provinceEditText = (EditText) findViewById(R.id.provinceEditText);
		cityEditText = (EditText) findViewById(R.id.cityEditText);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Each field is trimmed before joining, so "  Hunan " and "Changsha" give
				// "Hunan,Changsha", and two empty fields give ",".
				data.putExtra("areaName", provinceEditText.getText().toString().trim() + ","
						+ cityEditText.getText().toString().trim());
				setResult(RESULT_AREA, data);
				finish();
			}
		});
	}
}
