package com.daltavex.sns.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

/**
 * Plain stand-in for the nearby-place search on the AMap SDK: the place is typed in (name,
 * longitude, latitude) instead of being picked on a map. The result carries "address" in the
 * form "name:longitude,latitude", which is what the callers split at the first colon.
 */
public class PoiAroundSearchActivity extends BaseActivity {

	private EditText nameEditText;
	private EditText longitudeEditText;
	private EditText latitudeEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poiaroundsearch_activity);
		nameEditText = (EditText) findViewById(R.id.poiNameEditText);
		longitudeEditText = (EditText) findViewById(R.id.longitudeEditText);
		latitudeEditText = (EditText) findViewById(R.id.latitudeEditText);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(PoiAroundSearchActivity.this, R.string.input_poi_name, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("address", name.replace(":", " ") + ":"
						+ longitudeEditText.getText().toString().trim() + ","
						+ latitudeEditText.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
