package com.daltavex.sns.activity.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.db.ShangtanTypesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of all columns. With "subscription_list" (the subscriptions of the business circle, each
 * with its columns in "sps") a tap returns "spId", "qyescode" and "columnName" with RESULT_OK.
 * With "showCompanyForms" it lists the organisations of the note types instead, and a tap opens
 * that organisation's form types.
 */
public class SubscriptionGridActivity extends BaseActivity {

	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_grid);
		final boolean showCompanyForms = getIntent().getBooleanExtra("showCompanyForms", false);
		if (showCompanyForms) {
			items.addAll(new ShangtanTypesService(this).getAllCompanies());
		} else {
			List<Map<String, String>> subscriptions = (List<Map<String, String>>) getIntent().getSerializableExtra("subscription_list");
			if (subscriptions != null) {
				for (Map<String, String> subscription : subscriptions) {
					addColumns(subscription);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (Map<String, String> item : items) {
			names.add(item.get("name"));
		}
		GridView gridView = (GridView) findViewById(R.id.subscriptionGridView);
		gridView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> item = items.get(position);
				if (showCompanyForms) {
					Intent intent = new Intent(SubscriptionGridActivity.this, BusinessFormActivity.class);
					intent.putExtra("tQyescode", item.get("qyescode"));
					startActivity(intent);
				} else {
					Intent data = new Intent();
					data.putExtra("spId", item.get("spId"));
					data.putExtra("qyescode", item.get("qyescode"));
					data.putExtra("columnName", item.get("name"));
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}

	/** One grid cell per column of the subscription; "sps" is a JSON array of {spId, name}. */
	private void addColumns(Map<String, String> subscription) {
		try {
			JSONArray sps = new JSONArray(subscription.get("sps"));
			for (int i = 0; i < sps.length(); i++) {
				JSONObject sp = sps.getJSONObject(i);
				Map<String, String> column = new HashMap<String, String>();
				column.put("spId", sp.optString("spId"));
				column.put("name", sp.optString("name"));
				column.put("qyescode", subscription.get("qyescode"));
				items.add(column);
			}
		} catch (Exception e) {
		}
	}
}
