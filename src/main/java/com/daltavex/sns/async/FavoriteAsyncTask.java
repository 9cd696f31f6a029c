/*
 * Sets or clears a message's favorite flag on the server, then mirrors the change locally. The
 * operation "add" sends "true"; any other value sends "false". A null result from doInBackground
 * means success: the MsgService row is updated, a toast is shown, and NewsDetailActivity or
 * ShowReceiversActivity refresh their favorite controls. A non-null result is shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAsyncTask extends AsyncTask<Void, Integer , String>{
	
	private static final String TAG = "FavoriteAsyncTask";
	private Activity mActivity;
	private ProgressDialog dialog;
	private String msgIdentity;
	private String tag;
	private String operation;
	
	public FavoriteAsyncTask(Activity activity,String msgIdentity,String tag,String operation){
		this.mActivity = activity;
		this.msgIdentity = msgIdentity;
		this.tag = tag;
		this.operation = operation;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		// Dismissed in onPostExecute on every path, including the early network return.
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
        dialog.setCancelable(false);
        dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		// Returns before any request when there is no network. onPostExecute shows this text as a
		// toast.
		if (!Utils.networkAvailable(mActivity)) {
			return "请检查网络";
		}
		String exInfo = "";
		try {
			HttpResponse httpResponse;
			if(operation.equals("add")){
				 httpResponse = ApplicationServiceInvoker.favoriteMessage(
						msgIdentity,"true", QyesApp.qyescode);
			}else{
				httpResponse = ApplicationServiceInvoker.favoriteMessage(
						msgIdentity,"false", QyesApp.qyescode);
			}
			if (HttpUtil.isAvaliable(httpResponse)) {
				// The raw body is kept so that debug builds can write it to the exception file.
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				String strResult = exInfo.toString();
				JSONObject jsonObj = new JSONObject(strResult);
				// org.json's getBoolean accepts true or the string "true". A missing "result" key
				// throws JSONException, which is handled below.
				if (!jsonObj.getBoolean("result")) {
					result = operation.equals("add")?"收藏失败":"取消失败";
				}
			} else {
				// An unusable response gets the same failure text as a false result, chosen by
				// operation.
				result = operation.equals("add")?"收藏失败":"取消失败";
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// The exception message is preferred. When it is null, the operation-specific failure
			// text is used.
			result = e.getMessage() != null ? e.getMessage() : (operation.equals("add")?"收藏失败":"取消失败");
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			result = e.getMessage() != null ? e.getMessage() : (operation.equals("add")?"收藏失败":"取消失败");
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			result = e.getMessage() != null ? e.getMessage() : (operation.equals("add")?"收藏失败":"取消失败");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// 异常信息存储到文件
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",exInfo,operation+"Fav");
			}
			result = "服务端返回数据异常："+e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// 异常信息存储到文件
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",exInfo,operation+"Fav");
			}
			result = "请求异常："+e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(null!= result){
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}else{
			if("add".equals(operation)){
				// Exact class check. Only NewsDetailActivity has its button, flags and menu text
				// switched to the new state.
				if (mActivity.getClass().equals(NewsDetailActivity.class)) {
					((NewsDetailActivity)mActivity).setFavoriteBtn(1);
					((NewsDetailActivity)mActivity).favorite = true;
					((NewsDetailActivity) mActivity).setFavoriteOfOperate(R.string.favorite_cancel);
					((NewsDetailActivity)mActivity).flag =false;
				}
				// The local favorite flag is updated whatever the calling activity, but only after
				// the server confirmed.
				MsgService msgService = new MsgService(mActivity);
				msgService.updateFavorite(msgIdentity, true);
				Toast.makeText(mActivity, R.string.collect_success_in_msg_deatail, Toast.LENGTH_SHORT).show();
			}else{
				if (mActivity.getClass().equals(NewsDetailActivity.class)) {
					((NewsDetailActivity) mActivity).setFavoriteBtn(0);
					((NewsDetailActivity) mActivity).favorite = false;
					((NewsDetailActivity) mActivity).setFavoriteOfOperate(R.string.favorite);
					((NewsDetailActivity)mActivity).flag =false;
				}
				MsgService msgService = new MsgService(mActivity);
				msgService.updateFavorite(msgIdentity, false);
				Toast.makeText(mActivity, R.string.collect_cancel_in_msg_deatail, Toast.LENGTH_SHORT).show();
			}
			// ShowReceiversActivity only redraws its favorite image. It reads the state from its
			// own code, not from this task.
			if(mActivity.getClass().equals(ShowReceiversActivity.class)){
				((ShowReceiversActivity) mActivity).setFavoriteImg();
			}
		}
	}
}
