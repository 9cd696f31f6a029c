package com.daltavex.sns.activity.arcgis;

import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.util.WidgetUtil;

/**
 * Plain stand-in for the overseas (ArcGIS) map screen: instead of a map it shows the place of the
 * "address" extra ("name:longitude,latitude") as text, the name and the coordinates.
 */
public class LocateAddressActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arcgis_map);
		String[] location = WidgetUtil.parseLocationValue(getIntent().getStringExtra("address"));
		((TextView) findViewById(R.id.address_tv)).setText(location[0]);
		((TextView) findViewById(R.id.coordinateTextView)).setText(location[1] + "," + location[2]);
	}
}
