/*
 * Downloads the form list for the code given as the first execute argument, then fetches each
 * form's template and upserts both into the local FormService store, all on a background thread.
 * Each list entry is a comma-separated string of fid, name, type and update time, and its template
 * fills two maps: one for the form row and one for the form definition. onPostExecute treats any
 * non-null result other than "error" as success, shows the count, and finishes the calling
 * BusinessFormNewActivity with RESULT_OK.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormNewActivity;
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

public class BusinessDownloadAsyncTask extends AsyncTask<Object, Integer, String> {

	private ProgressDialog dialog;
	private BusinessFormNewActivity activity;
	/**
	 * Incremented at the start of each loop pass, before the template request, so it counts list
	 * entries reached, including those whose template is unavailable or has no components;
	 * onPostExecute reads it after the loop ends.
	 */
	private int successCount = 0;

	public BusinessDownloadAsyncTask(BusinessFormNewActivity actvt) {
		activity = actvt;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下载...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Object... prams) {
		String returnJsonStr = null;
		FormService service = new FormService(activity);
		try {
			// This response is not checked with HttpUtil.isAvaliable; its body must parse as a
			// JSON array, or a JSONException ends the whole download with a null result.
			HttpResponse response = ApplicationServiceInvoker.initFormXml(prams[0].toString(), "");
			HttpEntity entity = response.getEntity();
			returnJsonStr = EntityUtils.toString(entity);
			JSONArray arrayObj = new JSONArray(returnJsonStr);
			for (int i = 0; i < arrayObj.length(); i++) {
				successCount++;
				String str = arrayObj.getString(i);
				Map<String, String> map = new HashMap<String, String>();
				// An entry with fewer than four comma-separated fields throws
				// ArrayIndexOutOfBoundsException, which the generic handler turns into a null
				// result; for "12,Leave,1,t" the fields become fid 12, name Leave, type 1,
				// updateTime t.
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
				// Storage and the template request use the app-wide QyesApp.qyescode, not the
				// execute argument.
				map.put("qyescode", QyesApp.qyescode);
				// 获取表单模版
				response = ApplicationServiceInvoker.getFormType(fid, QyesApp.qyescode);
				if (HttpUtil.isAvaliable(response)) {
					returnJsonStr = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(returnJsonStr).getJSONObject("content");
					Map<String, String> m = new HashMap<String, String>();
					m.put("qyescode", QyesApp.qyescode);
					// topictype goes into m even when components is absent, but m is saved only
					// inside the components branch, so in that case it is dropped.
					if (jsonObj.has("topictype")) {
						m.put("topictype", jsonObj.getJSONObject("topictype").toString());
					}
					if (jsonObj.has("components")) {
						m.put("fid", fid);
						m.put("components", jsonObj.getJSONArray("components").toString());
						// The stored definition always gets type "0", while the form row keeps the
						// type from the list entry.
						m.put("type", "0");
						if (jsonObj.has("current_node"))
							m.put("current_node", jsonObj.getString("current_node"));
						if (jsonObj.has("buttons"))
							m.put("buttons", jsonObj.getJSONArray("buttons").toString());
						if (jsonObj.has("thingTag"))
							m.put("thingTag", jsonObj.getJSONArray("thingTag").toString());
						if (jsonObj.has("chooseEmpsStr"))
							m.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
						if (jsonObj.has("typecode")) {
							map.put("typecode", jsonObj.getString("typecode"));
						}
						if (jsonObj.has("systemcode")) {
							map.put("systemcode", jsonObj.getString("systemcode"));
						}
						if (jsonObj.has("sourcecode")) {
							map.put("sourcecode", jsonObj.getString("sourcecode"));
						}
						if (jsonObj.has("formPermission")) {
							m.put("formPermission", jsonObj.getString("formPermission"));
							map.put("formPermission", jsonObj.getString("formPermission"));
						}
						// A return of 0 is taken to mean no existing row was updated, so the row
						// is inserted instead.
						if (service.updateForm(fid, map, QyesApp.qyescode) == 0)
							service.saveForm(map);
						if (service.updateFormDefine(fid, m) == 0)
							service.saveFormDefine(m);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			returnJsonStr = null;
		} catch (Exception e) {
			returnJsonStr = null;
		}
		// Ends holding the last body read, and only its nullness matters to the caller; an empty
		// array leaves "[]", which shows a success toast with a count of 0.
		return returnJsonStr;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null && !"error".equals(result)) {
			// The "?" placeholder in the resource is replaced with the count, so three entries put
			// "3" in the message.
			String showc = activity.getString(R.string.form_info_download_success).replace("?",
					"" + successCount);
			Toast.makeText(activity, showc, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.form_info_download_error, Toast.LENGTH_SHORT).show();
		}
	}
}
