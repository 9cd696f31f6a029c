package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.cs.interf.MyPubInterface;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a page of business-circle posts (square/listMessage) for a card's "published" section:
 * parameters (type, key, createUser) plus start, count and spId. The posts, content[], go to the
 * callback; nothing is handed over when they cannot be loaded.
 */
public class MyPubAsyncTask extends AsyncTask<Void, Integer, JSONArray> {

	private static final String TAG = "MyPubAsyncTask";
	private String parameters;
	private int start;
	private int count;
	private String spId;
	private MyPubInterface myPubInterface;

	/**
	 * owner names whose posts are loaded ("pub" for the user's own); the parameters already select
	 * them.
	 */
	public MyPubAsyncTask(Activity activity, String parameters, int start, int count, String spId, String owner,
			MyPubInterface myPubInterface) {
		this.parameters = parameters;
		this.start = start;
		this.count = count;
		this.spId = spId;
		this.myPubInterface = myPubInterface;
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.listMessage(parameters + "&start=" + start + "&count="
					+ count + "&spId=" + spId);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				if ("true".equals(jsonObj.optString("result")) && jsonObj.optJSONArray("content") != null) {
					return jsonObj.getJSONArray("content");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONArray contentArray) {
		super.onPostExecute(contentArray);
		if (contentArray != null) {
			myPubInterface.getMyPub(contentArray);
		}
	}
}
