/*
 * One screen and one AsyncTask class serve both modes; setSuperAdmin is read once and picks the
 * title, the button and what ServerTask sends. In mobile mode the steps come in order: the first
 * press stores phone and runs ServerTask without a parameter to request the code, and on success
 * onPostExecute swaps in the code layout, whose button runs ServerTask with the code. Both
 * requests read the same phone field, so the number saved is the one the code was sent to.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Two jobs, both ending with RESULT_OK on success.
 * With "setSuperAdmin": confirms handing the super-manager role of "setSuperAdmin_tQyescode" to
 * "setSuperAdmin_fLoginId" (company/changeCompanyAdmin).
 * With "actionType" "mobile": changes the bound mobile number in two steps, a validation code
 * sent to the new number, then the code (user/saveBind); the local card gets the new number.
 */
public class MailMobileChangeOneActivity extends BaseActivity {

	private boolean setSuperAdmin;
	/**
	 * Set only after the 11-digit check passes; it stays null in super-manager mode.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_mobile_change_one);
		setSuperAdmin = getIntent().getBooleanExtra("setSuperAdmin", false);
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		final EditText mailMobileChangeText = (EditText) findViewById(R.id.mailMobileChangeText);
		TextView mailMobileChangeBtn = (TextView) findViewById(R.id.mailMobileChangeBtn);
		if (setSuperAdmin) {
			titleTextView.setText(getResources().getString(R.string.transfer_super_manager_confirm,
					getIntent().getStringExtra("setSuperAdmin_name")));
			// The transfer needs no input, so the field is hidden and the button confirms
			// directly.
			mailMobileChangeText.setVisibility(View.GONE);
			mailMobileChangeBtn.setText(R.string.ok);
			mailMobileChangeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ServerTask().execute();
				}
			});
		} else {
			titleTextView.setText(R.string.change_bind_mobile);
			mailMobileChangeBtn.setText(R.string.send_valid_code);
			mailMobileChangeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String input = mailMobileChangeText.getText().toString().trim();
					// Exactly 11 digits after trimming; e.g. a 10-digit number is rejected before
					// any request.
					if (!input.matches("\\d{11}")) {
						Toast.makeText(MailMobileChangeOneActivity.this, R.string.correct_phone_number_tips, Toast.LENGTH_SHORT).show();
						return;
					}
					phone = input;
					new ServerTask().execute();
				}
			});
		}
	}

	/** Second step of the mobile change: the code sent to the new number is typed in. */
	private void showCodeStep() {
		// Replaces the whole view tree, so the views found in onCreate are gone; only the new code
		// field and OK button get a listener.
		setContentView(R.layout.mail_mobile_change_two);
		final EditText codeEditText = (EditText) findViewById(R.id.validCodeEditText);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEditText.getText().toString().trim();
				if (code.length() == 0) {
					Toast.makeText(MailMobileChangeOneActivity.this, R.string.verify_code_hint, Toast.LENGTH_SHORT).show();
					return;
				}
				// Passing the code is what sends ServerTask down the save branch.
				new ServerTask().execute(code);
			}
		});
	}

	/**
	 * Without a parameter it transfers the super manager or sends the validation code; with the
	 * code it saves the new binding.
	 */
	private class ServerTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		/**
		 * Records which branch ran so onPostExecute can tell a sent code from a saved binding.
		 */
		private boolean saveStep;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MailMobileChangeOneActivity.this);
			dialog.setMessage(getResources().getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpResponse response;
				if (setSuperAdmin) {
					response = WebsiteServiceInvoker.changeCompanyAdmin(
							getIntent().getStringExtra("setSuperAdmin_tQyescode"),
							getIntent().getStringExtra("setSuperAdmin_fLoginId"));
				} else if (params.length == 0) {
					// Sends the code to the new number held in phone.
					response = WebsiteServiceInvoker.sendValidCode4ChangePhoneNum(phone, 1, QyesApp.curAccount);
				} else {
					saveStep = true;
					response = WebsiteServiceInvoker.saveUserBindInfo("mobile", phone, params[0]);
				}
				if (HttpUtil.isAvaliable(response)) {
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					if ("true".equals(json.getString("result"))) {
						return null;
					}
					// A msg of "10.101" becomes the no-permission text; any other answer that is
					// not "true", and any exception, ends in the generic failure.
					if (json.has("msg") && json.getString("msg").equals("10.101")) {
						return getResources().getString(R.string.no_permission);
					}
				}
			} catch (Exception e) {
			}
			return getResources().getString(R.string.failed);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Checked in this order: error first, then the mode, then which mobile step has
			// finished.
			if (result != null) {
				Toast.makeText(MailMobileChangeOneActivity.this, result, Toast.LENGTH_SHORT).show();
			} else if (setSuperAdmin) {
				setResult(RESULT_OK);
				finish();
			} else if (!saveStep) {
				Toast.makeText(MailMobileChangeOneActivity.this, R.string.valid_code_sent, Toast.LENGTH_SHORT).show();
				showCodeStep();
			} else {
				Map<String, String> map = new HashMap<String, String>();
				// Only the mobile_phone field of the local card changes, for the current account.
				map.put("mobile_phone", phone);
				new FriendService(MailMobileChangeOneActivity.this).updateBizcardInfo(QyesApp.curAccount, map);
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
