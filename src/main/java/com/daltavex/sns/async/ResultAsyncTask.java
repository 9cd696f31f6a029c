package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.util.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server call answered with {result, msg, content}. When the server answers, isSuccess,
 * msg and jsonObj hold its reply and onResult runs on the UI thread; when it cannot be reached or
 * the reply is not JSON, the "failed" text is shown instead.
 */
public abstract class ResultAsyncTask extends AsyncTask<Void, Integer, String> {

	protected Activity mActivity;
	private boolean showDialog;
	private ProgressDialog dialog;
	protected boolean isSuccess = false;
	protected String msg;
	protected JSONObject jsonObj;

	protected ResultAsyncTask(Activity activity, boolean showDialog) {
		this.mActivity = activity;
		this.showDialog = showDialog;
	}

	/**
	 * Runs on the background thread.
	 */
	protected abstract HttpResponse request() throws Exception;

	/**
	 * Runs on the background thread once the server answered; local tables are updated here.
	 */
	protected void onAnswer() throws Exception {
	}

	/**
	 * Runs on the UI thread once the server answered.
	 */
	protected abstract void onResult();

	/**
	 * For calls sent with imr=y for several comma separated keys: the {result, msg} of each key,
	 * taken from content.{key} when the server answered per key, otherwise the overall answer.
	 */
	protected Map<String, JSONObject> resultsByKey(String keys) throws JSONException {
		Map<String, JSONObject> results = new LinkedHashMap<String, JSONObject>();
		JSONObject content = jsonObj.optJSONObject("content");
		for (String key : keys.split(",")) {
			JSONObject one = content == null ? null : content.optJSONObject(key);
			if (one == null) {
				one = new JSONObject();
				one.put("result", isSuccess ? "true" : "false");
				one.put("msg", msg);
			}
			results.put(key, one);
		}
		return results;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showDialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = request();
			if (HttpUtil.isAvaliable(httpResponse)) {
				jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				isSuccess = "true".equals(jsonObj.optString("result"));
				msg = jsonObj.optString("msg");
				onAnswer();
				return null;
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "" + e.getMessage());
		}
		return mActivity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		} else {
			onResult();
		}
	}
}
