/*
 * Calls addFormType with the code in prams[0] and empty content, expects a JSON array of
 * comma-separated form entries, and for each entry fetches its template and upserts the form row
 * and its definition into FormService. Unlike BusinessDownloadAsyncTask, the definition keeps the
 * entry's own type, the code comes from prams[0], and the result is a message rather than a
 * success flag. onPostExecute toasts the returned string and finishes the activity with RESULT_OK,
 * whether the task succeeded or failed.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormNewAsyncTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog dialog;
	private Activity activity;

	public BusinessFormNewAsyncTask(Activity actvt) {
		activity = actvt;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... prams) {
		String returnJsonStr = null;
		FormService service = new FormService(activity);
		try {
			// The response is not checked with isAvaliable; a body that is not a JSON array throws
			// JSONException, and its message becomes the result.
			HttpResponse response = ApplicationServiceInvoker.addFormType(prams[0], "");
			HttpEntity entity = response.getEntity();
			returnJsonStr = EntityUtils.toString(entity);
			JSONArray arrayObj = new JSONArray(returnJsonStr);
			for (int i = 0; i < arrayObj.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				String str = arrayObj.getString(i);
				// Each entry needs at least four comma-separated fields; fewer throws an exception
				// whose message becomes the result.
				String[] ss = str.split(",");
				String fid = ss[0];
				String name = ss[1];
				String type = ss[2];
				String updateTime = ss[3];
				map.put("fid", fid);
				map.put("name", name);
				map.put("flag", "0");
				map.put("type", type);
				map.put("updateTime", updateTime);
				map.put("qyescode", prams[0]);
				// 获取表单模版
				response = ApplicationServiceInvoker.getFormType(fid, prams[0]);
				if (HttpUtil.isAvaliable(response)) {
					returnJsonStr = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(returnJsonStr).getJSONObject("content");
					if (jsonObj.has("components")) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("fid", fid);
						m.put("components", jsonObj.getJSONArray("components").toString());
						// The definition uses the type from the list entry.
						m.put("type", type);
						m.put("qyescode", prams[0]);
						if (jsonObj.has("current_node"))
							m.put("current_node", jsonObj.getString("current_node"));
						if (jsonObj.has("topictype"))
							m.put("topictype", jsonObj.getJSONObject("topictype").toString());
						if (jsonObj.has("buttons"))
							m.put("buttons", jsonObj.getJSONArray("buttons").toString());
						if (jsonObj.has("thingTag"))
							m.put("thingTag", jsonObj.getJSONArray("thingTag").toString());
						if (jsonObj.has("typecode")) {
							map.put("typecode", jsonObj.getString("typecode"));
						}
						if (jsonObj.has("systemcode")) {
							map.put("systemcode", jsonObj.getString("systemcode"));
						}
						if (jsonObj.has("sourcecode")) {
							map.put("sourcecode", jsonObj.getString("sourcecode"));
						}
						if (jsonObj.has("chooseEmpsStr"))
							m.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
						if (jsonObj.has("formPermission")) {
							m.put("formPermission", jsonObj.getString("formPermission"));
							map.put("formPermission", jsonObj.getString("formPermission"));
						}

						// If updateForm reports 0 rows updated, the row is inserted instead, and
						// the same upsert applies to the definition.
						if (service.updateForm(fid, map, prams[0]) == 0)
							service.saveForm(map);
						if (service.updateFormDefine(fid, m) == 0)
							service.saveFormDefine(m);
					}
				}
			}
			// Set only after every entry is processed; an exception partway through leaves the
			// earlier entries saved and replaces this text with the exception message.
			returnJsonStr = "添加成功!";
		} catch (JSONException e) {
			returnJsonStr = e.getMessage();
		} catch (Exception e) {
			returnJsonStr = e.getMessage();
		}
		return returnJsonStr;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// The same toast-and-finish sequence runs for the success text and for error messages
		// alike.
		Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
