/*
 * Downloads the form types of one enterprise and, when the server reports new data, replaces the
 * locally stored form types for that enterprise and records the server's last-change time. A
 * progress dialog blocks the screen while the request runs. doInBackground returns null on success
 * or an error string. onPostExecute then either opens the requested form in CreateNoteActivity or
 * shows the error and closes that activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListFormTypeAsyncTask extends AsyncTask<Void, Integer, String> {

	private String TAG = "GetListFormTypeAsyncTask";

	private Activity activity;
	private ProgressDialog dialog;
	/**
	 * The enterprise code whose form types are fetched, deleted and re-saved. It is also stored in
	 * each row.
	 */
	private String qyescode;
	/**
	 * Matched as text against the raw response, then passed to heardFormShow on success.
	 */
	private String sourcecode;

	public GetListFormTypeAsyncTask(Activity activity, String qyescode, String sourcecode) {

		this.activity = activity;
		this.qyescode = qyescode;
		this.sourcecode = sourcecode;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// The dialog is always shown and is dismissed in onPostExecute.
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {

		// Null means success. Each failure branch below sets a message instead.
		String errorMsg = null;
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null, "1", "0");
			if (HttpUtil.isAvaliable(httpResponse)) {

				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				// The extra object is read without a has() check, so a response without it throws
				// JSONException and is reported as an error.
				if ("true".equals(jsonObj.getString("result")) && jsonObj.has("content") && !jsonObj.isNull("content")) {

					// 判断是否有新数据
					String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
					// When hasNewData is not "true", nothing is stored and null is returned, so
					// the form opens from the forms already saved.
					if ("true".equals(hasNewData)) {
						
						// A plain substring search over the whole response text. If neither the
						// source code nor 新发布 appears, the task stops with an error before any
						// stored data is changed.
						if (!resultStr.contains(sourcecode) && !resultStr.contains("新发布")) {
							
							errorMsg = "默认医院中没有该表单";
							return errorMsg;
						}

						// 最后一次修改时间
						String lastTime = jsonObj.getJSONObject("extra").getString("lastTime");

						JSONArray jsonArray = jsonObj.getJSONArray("content");
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						for (int i = 0; i < jsonArray.length(); i++) {

							Map<String, String> map = new HashMap<String, String>();

							JSONObject object = jsonArray.getJSONObject(i);
							map.put("fid", object.getString("id"));
							map.put("name", object.getString("name"));
							// Every saved row gets flag "0".
							map.put("flag", "0");
							// An isFlow of "0" maps to type "0", and any other value maps to "1".
							// For example, isFlow "2" gives "1".
							map.put("type", "0".equals(object.getString("isFlow")) ? "0" : "1"); // 表单类型
							map.put("qyescode", qyescode); // 企业id
							map.put("updateTime", object.getString("lastTime")); // 表单拉取更新时间

							if (object.has("iscolumns")) {
								map.put("iscolumns", object.getString("iscolumns"));
							}

							if (object.has("typecode")) { // 表单类别编码
								map.put("typecode", object.getString("typecode"));
							}

							if (object.has("systemcode")) { // 系统编码
								map.put("systemcode", object.getString("systemcode"));
							}

							if (object.has("sourcecode")) { // 来源编码
								map.put("sourcecode", object.getString("sourcecode"));
							}

							if (object.has("formPermission")) { // 表单权限
								map.put("formPermission", object.getString("formPermission"));
							}

							list.add(map);
						}

						// 批量更新表单类型数据
						FormService formService = new FormService(activity);
						// Deleting first makes the stored form types for this enterprise match the
						// response exactly, with no stale rows left.
						formService.deleteAllFormTypeByQyescode(qyescode);
						formService.batchSavingFormType(list);

						// 保存最后更新时间
						TimeStampUtil stampUtil = new TimeStampUtil();
						// The timestamp is saved only after the rows are stored, keyed by account,
						// "listFormType" and the enterprise code.
						stampUtil.saveTimeStamp(activity, QyesApp.curAccount, "listFormType", qyescode, "", lastTime);
					}
				}
				else
				{
					// The server answered but reported failure or sent no content.
					errorMsg = activity.getResources().getString(R.string.failed);
				}
			}
			else
			{
				// The response itself was not available.
				errorMsg = activity.getResources().getString(R.string.failed);
			}
		}
		catch (ParseException e) {

			errorMsg = e.getMessage() != null ? e.getMessage() : activity.getResources().getString(R.string.failed);
			Log.e(TAG, errorMsg);
		}
		catch (Resources.NotFoundException e) {

			errorMsg = e.getMessage() != null ? e.getMessage() : activity.getResources().getString(R.string.failed);
			Log.e(TAG, errorMsg);
		}
		catch (IOException e) {

			errorMsg = e.getMessage() != null ? e.getMessage() : activity.getResources().getString(R.string.failed);
			Log.e(TAG, errorMsg);
		}
		catch (JSONException e) {

			Log.e(TAG, e.getMessage());
			// The raw JSON parser message becomes the error text.
			errorMsg = e.getMessage();
		}
		catch (Exception e) {

			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
				errorMsg = e.getMessage();
			}
			else {

				errorMsg = activity.getResources().getString(R.string.failed);
			}
		}

		return errorMsg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (dialog != null) {
			dialog.dismiss();
		}
		// Only CreateNoteActivity reacts. Success opens the form for sourcecode, and an error
		// shows a toast translated by ErrorCode and then finishes the activity.
		if (result == null) {
			if (activity instanceof CreateNoteActivity) {
				((CreateNoteActivity) activity).heardFormShow(sourcecode);
			}
		}
		else {
			if (activity instanceof CreateNoteActivity) {
				Toast.makeText(activity, ErrorCode.getErrorDetails(result), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
	}
}
