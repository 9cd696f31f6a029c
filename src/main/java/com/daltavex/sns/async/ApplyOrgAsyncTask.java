/*
 * Sends an application to join an organization for the given key and OrgInfoBean in the background
 * and reports the outcome to the screen that started it. doInBackground returns a message only
 * when the request or parsing fails; whenever a response body is parsed it returns null and leaves
 * the server's verdict in isSuccess and resultStr. onPostExecute toasts any returned message, and
 * otherwise dispatches on the activity's exact class.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApplyOrgAsyncTask extends AsyncTask<Void, Integer, String> {

	private ProgressDialog dialog;
	/**
	 * Holds a localized refusal reason; it stays null on success and when the server's code
	 * matches none of the three constants below.
	 */
	private String resultStr;
	private boolean isSuccess = false;
	private Activity mActivity;
	private OrgInfoBean mOrgInfo;
	private String key;
	private static final String TAG = "ApplyOrgAsyncTask";

	/**
	 * Server "msg" codes that doInBackground maps to string resources.
	 */
	private static final String ERROR_CODE_UNCREATE = "11.102";// 未开通
	private static final String ERROR_CODE_ISMEMBER = "11.104";// 已成为某企业成员
	private static final String ERROR_CODE_APPLYED = "12.101";

	public ApplyOrgAsyncTask(Activity ac, String key, OrgInfoBean orgInfo) {
		this.mActivity = ac;
		this.key = key;
		this.mOrgInfo = orgInfo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Keeps the raw body so the IOException and generic handlers can save it to file in debug
		// mode; it stays empty if the failure happens before the body is read.
		String exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.applyOrg(key, mOrgInfo);

			if (HttpUtil.isAvaliable(httpResponse)) {
				String responseStr = EntityUtils.toString(httpResponse.getEntity());
				exInfo = responseStr;
				JSONObject jsonObj = new JSONObject(responseStr);
				// A missing "result" or "msg" key throws JSONException, which the final generic
				// handler turns into a "请求异常：" message.
				if (jsonObj.getBoolean("result")) {
					isSuccess = true;
					this.resultStr = null;
				} else {
					isSuccess = false;
					String errorCode = jsonObj.getString("msg");
					if (errorCode.equals(ERROR_CODE_UNCREATE)) {
						this.resultStr = mActivity.getResources().getString(R.string.org_uncreate);
					} else if (errorCode.equals(ERROR_CODE_ISMEMBER)) {
						this.resultStr = mActivity.getResources().getString(R.string.org_ismember);
					} else if (errorCode.equals(ERROR_CODE_APPLYED)) {
						this.resultStr = mActivity.getResources().getString(R.string.org_applyed);
					}
				}

				// Null here only means a response was parsed, not that the application was
				// accepted.
				return null;

			} else {
				return "无法连接到服务器";
			}

		} catch (ClientProtocolException e) {
			// In debug mode with a non-null message the message is returned; otherwise control
			// leaves the try and reaches the final "无法连接到服务器" return.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug && e.getMessage() != null)
				return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug && e.getMessage() != null)
				return e.getMessage();
		} catch (IOException e) {
			// An IOException always yields a message, and in debug mode the exception is also
			// saved together with the raw body under the "createOrg" tag.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo,
						"createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// An exception with a null message gets only the bare prefix string.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug)
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo,
							"createOrg");
				return "请求异常：" + e.getMessage();
			} else {
				return "请求异常：";
			}
		}
		// Reached only when a ClientProtocolException or ParseException is caught while debug is
		// off or the message is null.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// This is an exact class match, so subclasses get no callback. Only OrgInfoActivity
			// receives isSuccess and resultStr. For the two subscription screens a refusal shows the
			// server's reason, and they are called only on success.
			if (mActivity.getClass().equals(OrgInfoActivity.class)) {
				((OrgInfoActivity) mActivity).setApplyOrgResult(isSuccess, resultStr);
			} else if (!isSuccess) {
				// An unrecognized error code leaves resultStr null, so a refusal with that code
				// shows nothing.
				if (resultStr != null) {
					Toast.makeText(mActivity, resultStr, Toast.LENGTH_LONG).show();
				}
			} else if (mActivity.getClass().equals(MySubscriptionActivity.class)) {
				((MySubscriptionActivity) mActivity).processSubscription(mOrgInfo.getPteamNo(),
						mOrgInfo.getQyescode(), true);
			} else if (mActivity.getClass().equals(SubInfoActivity.class)) {
				((SubInfoActivity) mActivity).applySubInfoResult();
			}
		}
	}
}
