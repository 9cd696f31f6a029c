package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltavex.sns.R;

/**
 * Last step of "forgot password": the new password is set. Back to login hands the account and
 * the new password back (fromRegOrGet) through GetPwdActivity1 to LoginActivity, which fills them in.
 */
public class GetPwdActivity4 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpwd4);
	}

	public void toLogin(View v) {
		Intent data = new Intent();
		data.putExtra("fromRegOrGet", true);
		data.putExtra("account", getIntent().getStringExtra("account"));
		data.putExtra("pwd", getIntent().getStringExtra("pwd"));
		setResult(RESULT_OK, data);
		finish();
	}
}
