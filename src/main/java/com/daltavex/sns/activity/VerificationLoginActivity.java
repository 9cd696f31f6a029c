/*
 * Lets a user log in with a one-time code instead of a password. The send button checks the
 * account, asks the server for a code and, once the server confirms, starts a 60-second countdown
 * that keeps the button disabled. The login button checks account and code before handing both to
 * LoginAsyncTask, which calls gotoMainActivity on success. The countdown is created once in
 * onCreate, is passed to the static sendCode so another screen can reuse it, and is cancelled in
 * onDestroy.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Log in with a code instead of the password: the account (phone or e-mail, extra "account")
 * gets a code through sendValidCode, and account and code log in through LoginAsyncTask's
 * code path (WebsiteServiceInvoker.loginFromCode).
 */
public class VerificationLoginActivity extends Activity {

	private EditText accountEditText;
	private EditText codeEditText;
	private TextView sendVer;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_login);
		accountEditText = (EditText) findViewById(R.id.ver_account);
		codeEditText = (EditText) findViewById(R.id.ver_password);
		sendVer = (TextView) findViewById(R.id.send_ver);
		// The field is prefilled only when the caller passes an account; otherwise it stays as
		// laid out.
		String account = getIntent().getStringExtra("account");
		if (account != null) {
			accountEditText.setText(account);
		}
		// The span is 60 000 ms with a tick every 1 000 ms, so the label counts down in whole
		// seconds, truncated: 59 400 ms left shows "59s". onFinish turns the button back into a
		// resend button.
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// This repeats the disabling done in sendCode, so the button stays off for the
				// whole countdown.
				sendVer.setEnabled(false);
				sendVer.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				sendVer.setEnabled(true);
				sendVer.setText(R.string.resend_valid_code_tip);
			}
		};
		sendVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCode(VerificationLoginActivity.this, accountEditText.getText().toString().trim(), sendVer, timer);
			}
		});
		findViewById(R.id.ver_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick or finish reaches the button after the screen is gone.
		// Cancelling a timer that never started does nothing.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Asks the server to send a code to the account (11 digits: a phone, else an e-mail) and, once
	 * it is sent, starts the countdown on the send button; ToBindActivity sends its code the same way.
	 */
	static void sendCode(final Activity activity, final String account, final TextView send, final CountDownTimer timer) {
		final int type;
		if (account.matches("^\\d{11}$")) {
			type = 1;
		} else if (account.matches("^(\\w-*\\.*)+@(\\w-?)+(\\.\\w{2,})+$")) {
			type = 0;
		} else {
			Toast.makeText(activity, R.string.correct_phone_number_tips, Toast.LENGTH_SHORT).show();
			return;
		}
		// The network is checked before the button is disabled, so this early return leaves the
		// button usable.
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabling the button here stops a second request while this one runs. The button comes
		// back on an error, or when the countdown finishes.
		send.setEnabled(false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = WebsiteServiceInvoker.sendValidCode(account, type, account);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
						// A null result means the code was sent. Any string is the error to show,
						// taken first from the server's "msg", then from the exception's message,
						// and otherwise the generic request_failed text.
						if ("true".equals(obj.optString("result"))) {
							return null;
						}
						if (obj.has("msg")) {
							return obj.getString("msg");
						}
					}
				} catch (Exception e) {
					if (e.getMessage() != null) {
						return e.getMessage();
					}
				}
				return activity.getResources().getString(R.string.request_failed);
			}

			@Override
			protected void onPostExecute(String error) {
				if (error == null) {
					Toast.makeText(activity, R.string.valid_code_sent, Toast.LENGTH_SHORT).show();
					// The countdown starts only after the server has confirmed that the code was
					// sent.
					timer.start();
				} else {
					send.setEnabled(true);
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private void login() {
		String account = accountEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		// Checks run in order: account, then code, then network. Only the first failing check
		// shows a toast.
		if ("".equals(account)) {
			Toast.makeText(this, R.string.account_not_null, Toast.LENGTH_SHORT).show();
		} else if ("".equals(code)) {
			Toast.makeText(this, R.string.verify_code_hint, Toast.LENGTH_SHORT).show();
		} else if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			// The account is stored synchronously before the login starts, so it is kept even if
			// the login then fails.
			getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).edit()
					.putString("userLoginMobileOrMail", account).commit();
			Map<String, String> map = new HashMap<String, String>();
			map.put("loginId", account);
			map.put("validCode", code);
			new LoginAsyncTask(this, map, true).execute();
		}
	}

	/**
	 * Called by LoginAsyncTask after a successful login: the main screen opens and the login
	 * screen beneath this one is closed as well.
	 */
	public void gotoMainActivity() {
		// User settings are loaded before the main screen is started. finish() comes last, after
		// the broadcast that closes the login screen.
		Utils.initUserConfig(this);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fromlogin", true);
		startActivity(intent);
		sendBroadcast(new Intent("com.daltavex.sns.receiver.FinishLoginActivityReceiver"));
		finish();
	}
}
