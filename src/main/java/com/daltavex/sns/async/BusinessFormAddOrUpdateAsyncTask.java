/*
 * Creates or updates a form type on the server from formContent, mirrors the change into the local
 * form table, then downloads the form template again and replaces its stored definition. The
 * execute arguments select the mode: params[0] equal to "operate_type_add" means add, and any
 * other value is an update that also reads the form id from params[1] and the new name from
 * params[2]. doInBackground returns null only when both the write and the template fetch succeed,
 * and otherwise returns a message that onPostExecute toasts; null finishes the activity with
 * RESULT_OK.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormAddOrUpdateAsyncTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog dialog;
	private Activity activity;
	private String formContent;
	/**
	 * Passed to every server call and stored in each local row in place of an app-wide code.
	 */
	private String tQyescode;

	public BusinessFormAddOrUpdateAsyncTask(Activity actvtity, String formContent, String tQyescode) {
		this.activity = actvtity;
		this.formContent = formContent;
		this.tQyescode = tQyescode;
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
	protected String doInBackground(String... params) {
		String resultStr;
		Map<String, String> map;
		FormService service = new FormService(activity);
		try {
			String operate_type = params[0];
			HttpResponse response;
			// A missing params[0] throws inside the try, so the task ends with an error message
			// instead of crashing.
			if (operate_type.equals("operate_type_add")) {
				response = ApplicationServiceInvoker.addFormType(tQyescode, formContent);
			} else {
				String formTypeId = params[1];
				response = ApplicationServiceInvoker.updateFormType(tQyescode, formTypeId, formContent);
			}
			if (HttpUtil.isAvaliable(response)) {
				resultStr = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				if ("true".equals(jsonObj.getString("result"))) {
					String formTypeId;
					if (operate_type.equals("operate_type_add")) {
						JSONObject contentJson = jsonObj.getJSONObject("content");
						map = new HashMap<String, String>();
						formTypeId = contentJson.getString("id");
						map.put("fid", formTypeId);
						map.put("name", contentJson.getString("name"));
						map.put("flag", "0");
						// isFlow "0" maps to type "0", and any other value maps to "1".
						map.put("type", "0".equals(contentJson.getString("isFlow")) ? "0" : "1");
						map.put("qyescode", tQyescode);
						map.put("updateTime", contentJson.getString("lastTime"));
						// "recent" records the current time in milliseconds.
						map.put("recent", String.valueOf(System.currentTimeMillis()));
						if (contentJson.has("typecode")) {
							map.put("typecode", contentJson.getString("typecode"));
						}
						if (contentJson.has("systemcode")) {
							map.put("systemcode", contentJson.getString("systemcode"));
						}
						if (jsonObj.has("sourcecode")) {
							map.put("sourcecode", jsonObj.getString("sourcecode"));
						}

						if (contentJson.has("formPermission")) {
							map.put("formPermission", contentJson.getString("formPermission"));
						}

						service.saveForm(map);
					} else {
						map = new HashMap<String, String>();
						formTypeId = params[1];
						String name = params[2];
						map.put("name", name);
						map.put("recent", String.valueOf(System.currentTimeMillis()));
						// The update path changes only the name and recent time of the local row;
						// the return value is ignored, so no row is created if none exists.
						service.updateForm(formTypeId, map, tQyescode);
					}
					// 获取表单模版
					response = ApplicationServiceInvoker.getFormType(formTypeId, tQyescode);
					if (HttpUtil.isAvaliable(response)) {
						resultStr = EntityUtils.toString(response.getEntity());
						jsonObj = new JSONObject(resultStr);
						if ("true".equals(jsonObj.getString("result"))) {
							Map<String, String> m = new HashMap<String, String>();
							jsonObj = jsonObj.getJSONObject("content");
							m.put("fid", formTypeId);
							// components is required; if it is missing, the JSONException's
							// message is returned as the error.
							m.put("components", jsonObj.getJSONArray("components").toString());
							m.put("type", "0");
							m.put("qyescode", tQyescode);
							if (jsonObj.has("topictype"))
								m.put("topictype", jsonObj.getJSONObject("topictype").toString());
							if (jsonObj.has("thingTag"))
								m.put("thingTag", jsonObj.getJSONArray("thingTag").toString());
							if (jsonObj.has("chooseEmpsStr"))
								m.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
							if (jsonObj.has("formPermission"))
								m.put("formPermission", jsonObj.getString("formPermission"));
							// The delete runs before the save, so the fresh definition replaces
							// any stored one instead of being added next to it.
							service.deleteFormDefineByIdAndQyescode(formTypeId, tQyescode);
							service.saveFormDefine(m);
							return null;
						}
					}
				}
			}
		} catch (JSONException e) {
			return e.getMessage();
		} catch (Exception e) {
			if (e != null && e.getMessage() != null)
				return e.getMessage();
		}
		// Reached when a response is unavailable, a result is not "true", or an exception has a
		// null message; if the template fetch fails after the write, the local form row is already
		// saved but the user still sees the failure text.
		return activity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		} else {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
