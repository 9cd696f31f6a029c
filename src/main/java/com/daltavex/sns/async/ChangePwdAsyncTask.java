/*
 * Completes a password reset off the UI thread. While a non-cancelable progress dialog is shown,
 * doInBackground sends the account, the update code and the new password, and returns null on
 * success or a message otherwise. onPostExecute closes the dialog. On null it starts
 * GetPwdActivity4 with request code 100, passing account and password; otherwise it may show a
 * toast for a known server message.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.GetPwdActivity4;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "ChangePwdAsyncTask";
	private Activity activity;
	private String pwdUpdateCode;
	private String account;
	private String password;
	private ProgressDialog dialog;

	public ChangePwdAsyncTask(Activity activity,String pwdUpdateCode,String account,String password){
		super();
		this.pwdUpdateCode = pwdUpdateCode;
		this.account = account;
		this.activity = activity;
		this.password = password;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.help_text_waitting));
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// exInfo keeps the raw response body so the debug handlers below can save what the server
		// sent; it stays empty if the failure happened before the body was read.
		String result = null,exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.findPwdComplete( account, pwdUpdateCode, password);
			if(HttpUtil.isAvaliable(httpResponse)){
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				// The server's "result" field is compared as the string "true". Any other value
				// returns the server's "message", which onPostExecute matches against codes.
				if(jsonObj.getString("result").equals("true")){
					result = null;
				}else{
					result = jsonObj.getString("message");
				}
			}else{
				result = "注册失败";
			}
		}catch(ClientProtocolException e){
			Log.e(TAG, e.getMessage());
			result = e.getMessage();
		}catch(ParseException e){
			Log.e(TAG, e.getMessage());
			result = e.getMessage();
		}catch(IOException e){
			Log.e(TAG, e.getMessage());
			result = e.getMessage();
		}catch(JSONException e){
			// In debug builds the failing body and call are written to a file. The account and
			// code are included, but the password is replaced by asterisks.
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",
						exInfo,"updateUserPassword("+account+", "+pwdUpdateCode+", ***)");
			}
			Log.e(TAG, e.getMessage());
			result = "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",
						exInfo,"updateUserPassword("+account+", "+pwdUpdateCode+", ***)");
			}
			Log.e(TAG, e.getMessage());
			result = "请求异常："+e.getMessage();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// A non-null result shows a toast only when it is exactly "61", "62" or "64". Any other
		// text, including exception messages, ends with just the dialog closed.
		if(result !=null){
			if(result.equals("61")){
				Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_61), Toast.LENGTH_LONG).show();
			}else if(result.equals("62")){
				Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_62), Toast.LENGTH_LONG).show();
			}else if(result.equals("64")){
				Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_64), Toast.LENGTH_LONG).show();
			}
		}else{
			Intent intent = new Intent(activity,GetPwdActivity4.class);
			intent.putExtra("account", account);
			intent.putExtra("pwd", password);
			activity.startActivityForResult(intent, 100);
		}
	}
}
