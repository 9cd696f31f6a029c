package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;

/**
 * Doctor choice of the DlkHeart build: the user picks a hospital in the subscription list, which
 * then offers its doctors. The chosen doctor is shown and handed to the caller as "docName" and
 * "hospitalCode" with RESULT_OK.
 */
public class HeartSelectActivity extends BaseActivity {

	private static final int TO_SUBSCRIPTION_LIST_REQUEST_CODE = 1;
	private TextView doctorTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart_select);
		doctorTextView = (TextView) findViewById(R.id.doctorTextView);
		doctorTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HeartSelectActivity.this, SubscriptionListActivity.class);
				intent.putExtra("fromClass", HeartSelectActivity.class.toString());
				startActivityForResult(intent, TO_SUBSCRIPTION_LIST_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TO_SUBSCRIPTION_LIST_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			doctorTextView.setText(data.getStringExtra("docName"));
			setResult(RESULT_OK, data);
		}
	}
}
