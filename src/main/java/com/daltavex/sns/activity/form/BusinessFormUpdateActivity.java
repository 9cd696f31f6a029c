/*
 * Loads a form type's stored content, shows its name with one field label per line, and saves the
 * edits back. formContent starts as an empty object and is replaced by the server's content when
 * the load succeeds. The save handler edits that same object, so keys other than name and
 * components survive the round trip. If save runs while formContent is still empty, there are no
 * existing components and every line becomes a new text field.
 */
package com.daltavex.sns.activity.form;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.BusinessFormAddOrUpdateAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes a form type ("form_id" of "tQyescode"): its current content comes from
 * shangtan/getFormTypeBeforeUpdate (name and components); name and field labels are edited as in
 * BusinessFormActivity, and BusinessFormAddOrUpdateAsyncTask saves them with the "operate_type"
 * extra and finishes this screen with RESULT_OK.
 */
public class BusinessFormUpdateActivity extends BaseActivity {

	private EditText formNameEditText;
	private EditText fieldsEditText;
	/**
	 * The loading task writes this field in the background, and onPostExecute and the save handler
	 * read it on the UI thread.
	 */
	private JSONObject formContent = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_form_update);
		formNameEditText = (EditText) findViewById(R.id.formNameEditText);
		fieldsEditText = (EditText) findViewById(R.id.fieldsEditText);
		final String tQyescode = getIntent().getStringExtra("tQyescode");
		final String formId = getIntent().getStringExtra("form_id");
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = formNameEditText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(BusinessFormUpdateActivity.this, R.string.input_form_name, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The old components are read before "components" is overwritten, so
					// buildComponents can keep them by display. With old components "Price" and
					// "Note" and the lines "Note" and "Date", the old Note component is kept
					// whole, Date becomes a new String text field, and Price is dropped.
					JSONArray existing = formContent.optJSONArray("components");
					formContent.put("name", name);
					formContent.put("components", BusinessFormActivity.buildComponents(
							fieldsEditText.getText().toString(), existing == null ? new JSONArray() : existing));
					// The arguments are the operation from the "operate_type" extra, the form id
					// and the new name.
					new BusinessFormAddOrUpdateAsyncTask(BusinessFormUpdateActivity.this, formContent.toString(), tQyescode)
							.execute(getIntent().getStringExtra("operate_type"), formId, name);
				} catch (JSONException e) {
					Toast.makeText(BusinessFormUpdateActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(BusinessFormUpdateActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = ApplicationServiceInvoker.getFormTypeBeforeUpdate(formId, tQyescode);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// A missing "result" or "content" throws, and the catch turns that into
						// the failed message.
						if ("true".equals(json.getString("result"))) {
							formContent = json.getJSONObject("content");
							return null;
						}
					}
				} catch (Exception e) {
				}
				// On any failure both editors stay empty and formContent keeps whatever it held
				// before.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(BusinessFormUpdateActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				formNameEditText.setText(formContent.optString("name"));
				JSONArray components = formContent.optJSONArray("components");
				StringBuilder lines = new StringBuilder();
				// A null components array leaves the field text empty, and entries that are not
				// objects are skipped. Each label ends with a newline. The trailing empty line
				// adds no field on save, because buildComponents ignores empty lines.
				for (int i = 0; components != null && i < components.length(); i++) {
					JSONObject component = components.optJSONObject(i);
					if (component != null) {
						lines.append(component.optString("display")).append('\n');
					}
				}
				fieldsEditText.setText(lines.toString());
			}
		}.execute();
	}
}
