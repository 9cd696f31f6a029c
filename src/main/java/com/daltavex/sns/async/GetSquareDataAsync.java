/*
 * Fetches the square configuration with a progress view around the request, then passes the
 * sections' JSON text to the callback. onPreExecute shows the optional progress layout and
 * onPostExecute hides it before calling back, so the callback runs after success and failure
 * alike. The shared QyesApp.squreArray is written here on a good answer and read back as the
 * fallback on any other outcome.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.cs.interf.GetStringInterface;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the square's entry sections (shangtan/getIndustryConfig, content.square), keeps them in
 * QyesApp.squreArray as the login does, and hands their JSON text to the callback. When they
 * cannot be loaded the ones kept from the login are handed over, or null when there are none.
 */
public class GetSquareDataAsync extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "GetSquareDataAsync";
	private LinearLayout progressLayout;
	private GetStringInterface getStringInterface;

	public GetSquareDataAsync(Activity activity, LinearLayout progressLayout, GetStringInterface getStringInterface) {
		this.progressLayout = progressLayout;
		this.getStringInterface = getStringInterface;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = HttpUtil.postDataOfGet(WebsiteServiceInvoker.getIndustryConfig());
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				// content must be a JSON object; otherwise the fallback at the end applies.
				if ("true".equals(jsonObj.optString("result")) && jsonObj.optJSONObject("content") != null) {
					String square = jsonObj.getJSONObject("content").optString("square");
					// optString gives "" for a missing key; that and "[]" both count as no
					// sections, so the kept array is not replaced by an empty one.
					if (!square.equals("[]") && !square.equals("")) {
						// If square is not array text, new JSONArray throws before the assignment,
						// so the kept array stays as it was and the fallback is returned.
						QyesApp.squreArray = new JSONArray(square);
						return square;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		// Gives null both when nothing is kept and when the kept array has no entries.
		return QyesApp.squreArray == null || QyesApp.squreArray.length() == 0 ? null : QyesApp.squreArray.toString();
	}

	@Override
	protected void onPostExecute(String square) {
		super.onPostExecute(square);
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
		}
		// The callback also runs with null, so it must handle a missing answer.
		getStringInterface.getStringData(square);
	}
}
