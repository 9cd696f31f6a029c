package com.daltavex.sns.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.R;

/**
 * Shows the user's credit, passed by the home screen as the "credit" extra.
 */
public class CreditActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_activity);
		((TextView) findViewById(R.id.creditTextView)).setText(getIntent().getStringExtra("credit"));
	}
}
