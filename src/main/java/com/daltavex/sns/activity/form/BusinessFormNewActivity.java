package com.daltavex.sns.activity.form;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.BusinessDownloadAsyncTask;
import com.daltavex.sns.async.BusinessFormNewAsyncTask;

/**
 * Subscribes to a form package: its id is typed in, and BusinessDownloadAsyncTask fetches the
 * package's form types (shangtan/initFormXml), stores them and finishes this screen with
 * RESULT_OK. Or BusinessFormNewAsyncTask does the same with the form types of the organisation
 * "tQyescode" (shangtan/addFormType with no content).
 */
public class BusinessFormNewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_form_new);
		final EditText packageIdEditText = (EditText) findViewById(R.id.packageIdEditText);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageId = packageIdEditText.getText().toString().trim();
				if (packageId.length() > 0) {
					new BusinessDownloadAsyncTask(BusinessFormNewActivity.this).execute(packageId);
				}
			}
		});
		findViewById(R.id.btnOrgFormTypes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BusinessFormNewAsyncTask(BusinessFormNewActivity.this).execute(getIntent().getStringExtra("tQyescode"));
			}
		});
	}
}
