package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.receiver.ReciverWEIXINReceiver;
import com.daltavex.sns.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds the WeChat user who just signed in (the reply kept by ReciverWEIXINReceiver) to an account:
 * the account (phone or e-mail) gets a code through sendValidCode, then the WeChat login is sent
 * again with user and validCode added, which the server takes as the binding.
 */
public class ToBindActivity extends Activity {

	private EditText accountEditText;
	private EditText codeEditText;
	private TextView send;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ReciverWEIXINReceiver.getLastAuthInfo() == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_bind_weixin);
		accountEditText = (EditText) findViewById(R.id.account);
		codeEditText = (EditText) findViewById(R.id.valid_code);
		send = (TextView) findViewById(R.id.send);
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
				VerificationLoginActivity.sendCode(ToBindActivity.this, accountEditText.getText().toString().trim(), send, timer);
			}
		});
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void bind() {
		String account = accountEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		if ("".equals(account)) {
			Toast.makeText(this, R.string.account_not_null, Toast.LENGTH_SHORT).show();
		} else if ("".equals(code)) {
			Toast.makeText(this, R.string.verify_code_hint, Toast.LENGTH_SHORT).show();
		} else if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			// The WeChat values keep their order; user and validCode follow them.
			Map<String, String> map = new LinkedHashMap<String, String>(ReciverWEIXINReceiver.getLastAuthInfo());
			map.put("user", account);
			map.put("validCode", code);
			new LoginAsyncTask(this, account, null, true, map).execute();
		}
	}

	/**
	 * Called by LoginAsyncTask after the binding login succeeded: the main screen opens and the
	 * login screen is closed as well.
	 */
	public void gotoMainActivity() {
		Utils.initUserConfig(this);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fromlogin", true);
		startActivity(intent);
		sendBroadcast(new Intent("com.daltavex.sns.receiver.FinishLoginActivityReceiver"));
		finish();
	}
}
