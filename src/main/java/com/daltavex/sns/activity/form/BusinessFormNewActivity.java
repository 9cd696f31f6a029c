package com.daltavex.sns.activity.form;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.BusinessDownloadAsyncTask;

/**
 * Subscribes to a form package: its id is typed in, and BusinessDownloadAsyncTask fetches the
 * package's form types (shangtan/initFormXml), stores them and finishes this screen with
 * RESULT_OK.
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
	}
}
