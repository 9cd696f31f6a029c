/*
 * Runs the account activation request off the UI thread behind a non-cancelable progress dialog,
 * then either shows a wrong-code toast or opens RegisterActivity3 with the account and any code
 * the server returned. doInBackground returns null on success and an error string otherwise, and
 * onPostExecute branches only on null versus non-null, so every failure gets the same wrong-code
 * toast. The pwdRegisterCode field carries the server's "content" value from the background thread
 * to onPostExecute.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivationAsyncTask extends AsyncTask<Void, Integer, String> {

	private ProgressDialog dialog;
	private String registerCode;
	private String account;
	private String validCode;
	/**
	 * Not set by the constructor; it stays null unless the response reports success and has a
	 * "content" key, and null is then what goes into the intent.
	 */
	private String pwdRegisterCode;
	private Activity activity;

	private static final String TAG = "ActivationAsyncTask";

	public ActivationAsyncTask(Activity activity, String registerCode,
			String account, String validCode) {
		this.registerCode = registerCode;
		this.account = account;
		this.activity = activity;
		this.validCode = validCode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String resultStr;
		String errorMsg = null;
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.activationNewUser(account,
					validCode, registerCode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				// "result" is compared as the string "true"; a missing key throws JSONException,
				// which the catch below turns into an error string.
				if (jsonObj.getString("result").equals("true")) {
					if (jsonObj.has("content"))
						pwdRegisterCode = jsonObj.getString("content");
				} else {
					errorMsg = jsonObj.getString("message");
				}
			} else {
				errorMsg = "注册失败";
			}

		} catch (Exception e) {
			Log.e(TAG, "activation request failed", e);
			errorMsg = String.valueOf(e);
		}
		return errorMsg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// Any exception from dismiss is swallowed so the result branch below still runs.
			dialog.dismiss();
		} catch (Exception e) {
		}
		if (result != null) {
			Toast.makeText(activity,
					activity.getResources().getString(R.string.wrong_register_code),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(activity, RegisterActivity3.class);
			intent.putExtra("pwdRegisterCode", pwdRegisterCode);
			intent.putExtra("account", account);
			// Request code 100 is used, and this screen is finished right after starting the next
			// one.
			activity.startActivityForResult(intent, 100);
			activity.finish();
		}
	}
}
