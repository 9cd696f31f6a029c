/*
 * Two buttons drive the screen: send validates the account and asks the server for a code on a
 * background task, and submit checks the fields locally before handing off to ChangePwdAsyncTask.
 * Once a code is sent, a 60-second countdown keeps send disabled; the timer is the one shared
 * state and is cancelled in onDestroy. The final outcome arrives in onActivityResult and is passed
 * straight back to this screen's caller.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ChangePwdAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * "Forgot password": the account (phone or e-mail) gets a reset code through findPwd; the code
 * and the new password then go to ChangePwdAsyncTask, which opens GetPwdActivity4 on success.
 */
public class GetPwdActivity1 extends Activity {

	private EditText accountEditText;
	private EditText codeEditText;
	private EditText pwdEditText;
	private TextView send;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpwd1);
		accountEditText = (EditText) findViewById(R.id.account);
		codeEditText = (EditText) findViewById(R.id.valid_code);
		pwdEditText = (EditText) findViewById(R.id.pwd);
		send = (TextView) findViewById(R.id.send);
		String account = getIntent().getStringExtra("account");
		if (account != null) {
			accountEditText.setText(account.trim());
		}
		// Counts 60 s in 1 s ticks and shows whole seconds left, e.g. 59000 ms remaining shows
		// "59s"; onFinish enables send again with the resend text.
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				send.setEnabled(false);
				send.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				send.setEnabled(true);
				send.setText(R.string.resend_valid_code_tip);
			}
		};
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCode();
			}
		});
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating views of a destroyed activity.
		timer.cancel();
		super.onDestroy();
	}

	/** 1 for an 11-digit phone number, 0 for an e-mail address, -1 otherwise. */
	private int accountType(String account) {
		// Exactly 11 digits, e.g. "13800000000"; no prefix or inner spaces are accepted.
		if (account.matches("^\\d{11}$")) {
			return 1;
		} else if (account.matches("^(\\w-*\\.*)+@(\\w-?)+(\\.\\w{2,})+$")) {
			return 0;
		}
		return -1;
	}

	private void sendCode() {
		final String account = accountEditText.getText().toString().trim();
		final int type = accountType(account);
		if (type < 0) {
			Toast.makeText(this, R.string.correct_phone_number_tips, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled before the request so repeated taps do not send twice; it is enabled again only
		// on failure, since on success the timer keeps it off.
		send.setEnabled(false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The type is passed as is: 1 for a phone number, 0 for an e-mail address.
					HttpResponse response = WebsiteServiceInvoker.findUserPassword(type, account);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
						// optString gives "" when result is missing, which falls through as a
						// failure instead of throwing.
						if ("true".equals(obj.optString("result"))) {
							return null;
						}
						if (obj.has("message")) {
							// 61: no account has this phone or e-mail (as in ChangePwdAsyncTask).
							String message = obj.getString("message");
							return "61".equals(message) ? getResources().getString(R.string.settting_result_61) : message;
						}
					}
				} catch (Exception e) {
					// An exception's own message is shown when it has one; otherwise the generic
					// request-failed text.
					if (e.getMessage() != null) {
						return e.getMessage();
					}
				}
				return getResources().getString(R.string.request_failed);
			}

			@Override
			protected void onPostExecute(String error) {
				if (error == null) {
					Toast.makeText(GetPwdActivity1.this, R.string.valid_code_sent, Toast.LENGTH_SHORT).show();
					timer.start();
				} else {
					send.setEnabled(true);
					Toast.makeText(GetPwdActivity1.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private void submit() {
		String account = accountEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		String password = pwdEditText.getText().toString();
		if ("".equals(account)) {
			Toast.makeText(this, R.string.account_not_null, Toast.LENGTH_SHORT).show();
		} else if ("".equals(code)) {
			Toast.makeText(this, R.string.verify_code_hint, Toast.LENGTH_SHORT).show();
		} else if (password.trim().length() < 6) {
			Toast.makeText(this, R.string.more_than_6, Toast.LENGTH_SHORT).show();
		} else if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			new ChangePwdAsyncTask(this, code, account, password).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GetPwdActivity4 hands back the account and the new password for LoginActivity.
		if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
			// The data intent is forwarded unchanged, so fromRegOrGet, account and pwd reach the
			// caller as GetPwdActivity4 set them.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
