package com.daltavex.sns.async;

import android.view.View;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Makes an organisation the user's default (main) one. The choice is stored on the server as the
 * user's enterprise info (user/saveUserEnterpriseInfo, info {loginId, qyescode, mainCompany}); on
 * success it becomes QyesApp.mainCompany and the button is hidden, as OrgInfoActivity does for the
 * main company.
 */
public class DefaultOrgAsyncTask extends ResultAsyncTask {

	private String loginId;
	private String qyescode;
	private String targetQyescode;

	public DefaultOrgAsyncTask(OrgInfoActivity activity, String loginId, String qyescode, String targetQyescode) {
		super(activity, true);
		this.loginId = loginId;
		this.qyescode = qyescode;
		this.targetQyescode = targetQyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		JSONObject info = new JSONObject();
		info.put("loginId", loginId);
		info.put("qyescode", qyescode);
		info.put("mainCompany", targetQyescode);
		return WebsiteServiceInvoker.saveUserEnterpriseInfo(info);
	}

	@Override
	protected void onResult() {
		if (isSuccess) {
			QyesApp.mainCompany = targetQyescode;
			mActivity.findViewById(R.id.default_enterprise).setVisibility(View.GONE);
			Toast.makeText(mActivity, R.string.save_successfully, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
