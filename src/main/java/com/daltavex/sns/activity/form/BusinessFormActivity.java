package com.daltavex.sns.activity.form;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.BusinessFormAddOrUpdateAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a form type to the organisation "tQyescode": a name and its fields, one field label a line,
 * each a text field. BusinessFormAddOrUpdateAsyncTask sends it (shangtan/addFormType), stores it
 * and finishes this screen with RESULT_OK. Or a form package is installed (BusinessFormNewActivity).
 */
public class BusinessFormActivity extends BaseActivity {

	private EditText formNameEditText;
	private EditText fieldsEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_form);
		formNameEditText = (EditText) findViewById(R.id.formNameEditText);
		fieldsEditText = (EditText) findViewById(R.id.fieldsEditText);
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = formNameEditText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(BusinessFormActivity.this, R.string.input_form_name, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject formContent = new JSONObject();
					formContent.put("name", name);
					formContent.put("components", buildComponents(fieldsEditText.getText().toString(), new JSONArray()));
					new BusinessFormAddOrUpdateAsyncTask(BusinessFormActivity.this, formContent.toString(),
							getIntent().getStringExtra("tQyescode")).execute("operate_type_add");
				} catch (JSONException e) {
					Toast.makeText(BusinessFormActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// A form package instead: its screen answers this screen's caller.
		findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessFormActivity.this, BusinessFormNewActivity.class).putExtras(getIntent()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				finish();
			}
		});
	}

	/**
	 * One component per non-empty line. A line naming a field of "existing" (by its display)
	 * keeps that field; any other line becomes a text field.
	 */
	static JSONArray buildComponents(String lines, JSONArray existing) throws JSONException {
		JSONArray components = new JSONArray();
		for (String line : lines.split("\n")) {
			String display = line.trim();
			if (display.length() == 0) {
				continue;
			}
			JSONObject component = null;
			for (int i = 0; i < existing.length(); i++) {
				JSONObject old = existing.getJSONObject(i);
				if (display.equals(old.optString("display"))) {
					component = old;
					break;
				}
			}
			if (component == null) {
				component = new JSONObject();
				component.put("component", "EditText");
				component.put("type", "String");
				component.put("display", display);
			}
			components.put(component);
		}
		return components;
	}
}
