package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.cs.interf.GetListInterface;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a page of things (shangtan/listMessage with otherParams and thingType) for a card's "my
 * things" section. The rows are stored in news, so that tapping one finds it by its id, and then
 * handed to the callback; nothing is handed over when the page cannot be loaded.
 */
public class GetMyThingAsync extends AsyncTask<Void, Integer, List<Map<String, String>>> {

	private static final String TAG = "GetMyThingAsync";
	private Activity mActivity;
	private int start;
	private int count;
	private String otherParams;
	private String fQyescode;
	private String thingType;
	private GetListInterface getListInterface;

	public GetMyThingAsync(Activity activity, int start, int count, String otherParams, String fQyescode,
			String thingType, GetListInterface getListInterface) {
		this.mActivity = activity;
		this.start = start;
		this.count = count;
		this.otherParams = otherParams;
		this.fQyescode = fQyescode;
		this.thingType = thingType;
		this.getListInterface = getListInterface;
	}

	@Override
	protected List<Map<String, String>> doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listMessage(start, count, otherParams, fQyescode,
					thingType);
			if (HttpUtil.isAvaliable(httpResponse)) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
				if ("true".equals(jsonObj.optString("result"))) {
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					JSONArray jsonArray = jsonObj.optJSONArray("content");
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						list.add(NewsAsyncTask.newJson2Map(jsonArray.getJSONObject(i)));
					}
					return new NewsService(mActivity).batchSavingNews(list);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> list) {
		super.onPostExecute(list);
		if (list != null) {
			getListInterface.getListData(list);
		}
	}
}
