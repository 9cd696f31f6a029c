package com.daltavex.sns.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.util.WidgetUtil;

/**
 * Plain stand-in for the AMap map screen: instead of a map it shows the place of the "address"
 * extra ("name:longitude,latitude") as text, the name and the coordinates.
 */
public class AMapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_activity);
		String[] location = WidgetUtil.parseLocationValue(getIntent().getStringExtra("address"));
		((TextView) findViewById(R.id.address_tv)).setText(location[0]);
		((TextView) findViewById(R.id.coordinateTextView)).setText(location[1] + "," + location[2]);
	}
}
