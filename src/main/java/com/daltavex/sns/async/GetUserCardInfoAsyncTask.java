package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads the signed-in user's own card (user/getUserCardInfo) for the session values that come with
 * it: content.mainCompany becomes QyesApp.mainCompany (the user's qyescode when none is set) and
 * content.mainCompanyRole QyesApp.mainCompanyRole and QyesApp.isDoctor, as SnsReceiver does.
 */
public class GetUserCardInfoAsyncTask extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "GetUserCardInfoAsyncTask";
	private String qyescode;
	private String fQyescode;

	public GetUserCardInfoAsyncTask(Activity activity, String qyescode, String fQyescode) {
		this.qyescode = qyescode;
		this.fQyescode = fQyescode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.getUserCardInfo(QyesApp.curAccount, fQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				if ("true".equals(jsonObj.optString("result"))) {
					JSONObject content = jsonObj.getJSONObject("content");
					QyesApp.mainCompanyRole = content.optString("mainCompanyRole");
					QyesApp.isDoctor = QyesApp.mainCompanyRole;
					String mainCompany = content.isNull("mainCompany") ? "" : content.optString("mainCompany");
					QyesApp.mainCompany = mainCompany.length() > 0 ? mainCompany : qyescode;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}
}
