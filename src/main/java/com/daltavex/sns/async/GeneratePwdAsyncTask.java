package com.daltavex.sns.async;

import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Completes a registration with the chosen password and name (account/complete). On success the
 * server answers with the new login id as content, and RegisterActivity3.setRegisterResult signs
 * the user in.
 */
public class GeneratePwdAsyncTask extends ResultAsyncTask {

	private String pwdRegisterCode;
	private String account;
	private String password;
	private String userName;

	public GeneratePwdAsyncTask(RegisterActivity3 activity, String pwdRegisterCode, String account, String password,
			String userName) {
		super(activity, true);
		this.pwdRegisterCode = pwdRegisterCode;
		this.account = account;
		this.password = password;
		this.userName = userName;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.generateUserPassword(account, pwdRegisterCode, password, userName);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			((RegisterActivity3) mActivity).setRegisterResult(account, password, jsonObj.optString("content"));
		} else {
			String message = jsonObj.optString("message", msg);
			Toast.makeText(mActivity, message.length() > 0 ? message : mActivity.getResources().getString(R.string.failed),
					Toast.LENGTH_SHORT).show();
		}
	}
}
