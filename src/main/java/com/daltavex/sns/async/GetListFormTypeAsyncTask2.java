/*
 * Only doInBackground runs. It fetches the organisation's form types and scans every entry for the
 * requested sourcecode. The matching entry is mapped onto bisform columns, then either updates the
 * stored form with the same fid or is saved as a new one. An unreachable server, a false result or
 * any exception ends the task after logging.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one form type of an organisation on this device without showing anything: the form types
 * are listed (shangtan/listFormType) and the one with the given sourcecode is stored in bisform,
 * replacing the stored copy. The other form types are left as they are.
 */
public class GetListFormTypeAsyncTask2 extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "GetListFormTypeAsyncTask2";
	private Context context;
	private String qyescode;
	private String sourcecode;

	public GetListFormTypeAsyncTask2(Context context, String qyescode, String sourcecode) {
		this.context = context;
		this.qyescode = qyescode;
		this.sourcecode = sourcecode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null, "1", "0");
			if (!HttpUtil.isAvaliable(httpResponse)) {
				return null;
			}
			JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			JSONArray jsonArray = jsonObj.optJSONArray("content");
			if (!"true".equals(jsonObj.optString("result")) || jsonArray == null) {
				return null;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// sourcecode must not be null; if it is, equals throws and the catch below ends
				// the scan.
				if (!sourcecode.equals(object.optString("sourcecode"))) {
					continue;
				}
				Map<String, String> map = new HashMap<String, String>();
				// getString throws when id or name is missing. That stops the whole loop through
				// the catch, not just this entry.
				map.put("fid", object.getString("id"));
				map.put("name", object.getString("name"));
				map.put("flag", "0");
				// Only an isFlow of exactly "0" gives type "0"; a missing isFlow or any other
				// value gives "1".
				map.put("type", "0".equals(object.optString("isFlow")) ? "0" : "1");
				map.put("qyescode", qyescode);
				map.put("updateTime", object.optString("lastTime"));
				map.put("sourcecode", sourcecode);
				for (String key : new String[]{"iscolumns", "typecode", "systemcode", "formPermission"}) {
					if (object.has(key)) {
						map.put(key, object.getString(key));
					}
				}
				FormService formService = new FormService(context);
				Map<String, String> stored = formService.getFormsBySourcecode(sourcecode, qyescode);
				// An update happens only when the stored form has the same fid. A different fid,
				// or no stored form at all, goes through saveForm.
				if (stored != null && map.get("fid").equals(stored.get("fid"))) {
					formService.updateForm(map.get("fid"), map, qyescode);
				} else {
					formService.saveForm(map);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		return null;
	}
}
