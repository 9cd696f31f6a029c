package com.daltavex.sns.async;

import android.app.Activity;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity1;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;

/**
 * Starts a registration for a phone number (registFlag 1) or e-mail address (0) (account/register);
 * the server sends the verification code to it and answers with the register code as content.
 * RegisterActivity1 keeps that code for the activation and starts its resend countdown.
 */
public class GetVerifyCodeAsyncTask extends ResultAsyncTask {

	private int registFlag;
	private String account;
	private String from;

	public GetVerifyCodeAsyncTask(Activity activity, int registFlag, String account, String from) {
		super(activity, true);
		this.registFlag = registFlag;
		this.account = account;
		this.from = from;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return WebsiteServiceInvoker.registerUser(registFlag, account);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			if ("RegisterActivity1".equals(from)) {
				RegisterActivity1 activity = (RegisterActivity1) mActivity;
				activity.code = jsonObj.optString("content");
				activity.time.start();
			}
			Toast.makeText(mActivity, R.string.valid_code_sent, Toast.LENGTH_SHORT).show();
		} else {
			String message = jsonObj.optString("message", msg);
			Toast.makeText(mActivity, message.length() > 0 ? message : mActivity.getResources().getString(R.string.failed),
					Toast.LENGTH_SHORT).show();
		}
	}
}
