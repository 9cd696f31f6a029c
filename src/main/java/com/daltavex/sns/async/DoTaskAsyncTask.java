/*
 * Submits a workflow task form to the server on a background thread and then records the server's
 * reply in the local message and news tables. onPreExecute shows a progress dialog that cannot be
 * cancelled. doInBackground gets the parameter string in one of two ways: from a
 * CreateNoteActivity it builds the string from a raw form and uploads any attached files first;
 * from any other activity it takes the string ready-made. It then calls
 * ApplicationServiceInvoker.doTask and stores the returned ids, timestamp and content in fields.
 * onPostExecute reads those fields only when the result is null, which marks success; any other
 * result is shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoTaskAsyncTask extends AsyncTask<String, Integer , String>{
	private static final String TAG = "DoTaskAsyncTask";
	private Activity mActivity;
	private ProgressDialog dialog;
	/**
	 * SyncNoteService.uploadFile adds entries to this list while the form is built. The files are
	 * deleted, and the list cleared, only after the message row is saved in onPostExecute.
	 */
	private List<String> filesToDelete= new ArrayList<String>();
	private String sendMessageParams;
	private String sendMessageBillTypeId;
	private String topicdataid;
	private String location;
	private String key;
	private String current_node;
	private String title;
	private String sendType;
	private String msgIdentity;
	private String fQyescode;
	private String assignedEmpsStr;
	/**
	 * Starts as "0", is replaced by the constructor argument, and is replaced again by the
	 * server's value when the response content contains one.
	 */
	private String modifyTimestamp="0";
	private String scene;
	
	private Map<String, String> newsMap; 
	private Map<String, String> myNewsMap;
	private Map<String, String> msgMap;
	private String chooseEmpsStr;
	private String formContent;   //表单未处理前值
	private String rootid;
	private String messageId;
	private String formId;
	private String content;
	private String serverCode;
	
	/**
	 * The maps are kept by reference, and onPostExecute writes keys into them, so the caller's
	 * maps change. myNewsMap may be null. msgMap and newsMap are used without a null check.
	 */
	public DoTaskAsyncTask(Activity mActivity,String sendMessageBillTypeId,String topicdataid,String location,
			String key,String current_node,Map<String, String> msgMap,Map<String, String> newsMap,
			Map<String, String> myNewsMap,String title,String sendType,String msgIdentity,
			String fQyescode,String assignedEmpsStr,String modifyTimestamp,String scene){
		this.mActivity = mActivity;
		this.sendMessageBillTypeId =sendMessageBillTypeId;
		this.topicdataid =topicdataid;
		this.location =location;
		this.key =key;
		this.current_node =current_node;
		this.msgMap =msgMap;
		this.newsMap =newsMap;
		this.myNewsMap =myNewsMap;
		this.title =title;
		this.sendType =sendType;
		this.msgIdentity =msgIdentity;
		this.fQyescode = fQyescode;
		this.assignedEmpsStr =assignedEmpsStr;
		this.modifyTimestamp =modifyTimestamp;
		this.scene =scene;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created here and dismissed in onPostExecute. Because it is not cancellable, the back key
		// cannot close it while the request runs.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
        dialog.setCancelable(false);
        dialog.show();
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		if(null== params){
			result = "params is null";
		}else{
			// Compares exact classes, so a subclass of CreateNoteActivity takes the else branch.
			// The create path expects params[0] to be the raw form JSON array. Other activities
			// pass the finished parameter string.
			if(mActivity.getClass().equals(CreateNoteActivity.class)){
				formContent =params[0];
				result =createSendMessageParams4Create(fQyescode);
				// A non-null value from the builder is an error message, so the HTTP call is
				// skipped when any upload or form parse fails.
				if(null!= result) return result;
			}else{
				sendMessageParams = params[0];
			}
			if(null== sendMessageParams){
				result = "sendMessageParams is null";
			}else{
              	HttpResponse httpResponse = null;
              	String exInfo = "";
				// fallback when the server gives no usable answer
				result = mActivity.getResources().getString(R.string.failed);
				try {
					// Minute precision with no seconds, using the device's default time zone.
					SimpleDateFormat format  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String createtime = format.format(new Date());
					httpResponse = ApplicationServiceInvoker.doTask(sendMessageBillTypeId, topicdataid, createtime,
							location, key, sendMessageParams, current_node, title,
							sendType, msgIdentity,fQyescode,assignedEmpsStr,modifyTimestamp,scene);
					// If the response is not usable, result keeps the failed string set above.
					if (HttpUtil.isAvaliable(httpResponse)) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(strResult);
						// The expected shape is a "result" flag, plus "content" on success or a
						// "msg" code on failure.
						if(!jsonObj.has("result")){ 
							result =mActivity.getResources().getString(R.string.failed);
						}else{
							if("true".equals(jsonObj.getString("result"))){
								jsonObj = jsonObj.getJSONObject("content");
								rootid = jsonObj.getString("msgIdentity");
								messageId =jsonObj.getString("msgId");
								if(jsonObj.has("modifyTimestamp")){
									modifyTimestamp =jsonObj.getString("modifyTimestamp");
								}
								if(jsonObj.has("chooseEmpsStr")&&!jsonObj.isNull("chooseEmpsStr")){
									chooseEmpsStr =jsonObj.getString("chooseEmpsStr");
								}
								serverCode=jsonObj.getString("serverCode");
								// mobileContent may arrive as a nested object or as a JSON string.
								// getJSONObject throws on a string, so the catch parses the string
								// instead.
								try {
									JSONObject mobileContentJobj=jsonObj.getJSONObject("mobileContent");
									formId = mobileContentJobj.getString("topicdataid");
									content = WidgetUtil.getContentFromMobileContent(mobileContentJobj);
								} catch(Exception e){
									JSONObject mobileContentJobj=new JSONObject(jsonObj.getString("mobileContent"));
									formId = mobileContentJobj.getString("topicdataid");
									content = WidgetUtil.getContentFromMobileContent(mobileContentJobj);
								}
								// A null result is the success signal that onPostExecute checks.
								result = null;
							}else{
								if(!jsonObj.has("msg")){ 
									result =mActivity.getResources().getString(R.string.failed);
								}else{
									// A "msg" value other than these two leaves result at the
									// failed string.
									if("1000".equals(jsonObj.getString("msg"))){ 
										result =mActivity.getResources().getString(R.string.task_has_been_finished);
									}else if("1001".equals(jsonObj.getString("msg"))){
										result =mActivity.getResources().getString(R.string.failed);
									}
								}
							}
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,String.valueOf(e.getMessage()));
					// A non-null exception message replaces the default failure text. Otherwise
					// the default is kept.
					result =null!= e.getMessage()? e.getMessage() : result;
				} catch (ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					result = null!= e.getMessage()? e.getMessage() : result;
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					result = null!= e.getMessage()? e.getMessage() : result;
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					//异常信息存储到文件	
					if(QyesApp.debug){
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",exInfo,"getAllCards");
					}		
					// JSON failures are shown with a fixed prefix. In debug builds the details are
					// also written to a file through ExceptionHandler.
					result = "服务端返回数据异常："+e.getMessage();
				} catch (Exception e) {
					if(null!= e && null!= e.getMessage()){
						Log.e(TAG, e.getMessage());
						//异常信息存储到文件	
						if(QyesApp.debug){
							ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",exInfo,"getAllCards");
						}
					}
					result = "请求异常："+e.getMessage();
				}
			}
		}
		return result;
	}
	/**
	 * Turns the raw form array into the id/value list the server expects. Before that, it uploads
	 * every local file that an Attachment, Images or Record component refers to. Each component's
	 * value is read from showValue if present, otherwise from value. Attachment and Images hold a
	 * JSON array of path/type objects; Record holds a single such object. Entries without a
	 * "component" key are skipped. On success it sets sendMessageParams and returns null. For
	 * example, [{"id":"a","component":"Text","value":"x"}] yields [{"id":"a","value":"x"}].
	 */
	private String createSendMessageParams4Create(String fQyescode){
		String message = "file upload failed";
		try {
			JSONArray contentJsonObjs = new JSONArray(formContent);
			JSONArray contentJsonObjs2 = new JSONArray();
			// LinkedHashMap keeps the form's order. A repeated id keeps its first position but
			// takes the later value.
			Map<String,String> createSendMessageParamsMap = new LinkedHashMap<String, String>();
			for(int i=0;i<contentJsonObjs.length();i++){
				JSONObject component = contentJsonObjs.getJSONObject(i);
				if(component.has("component")){
					String componentType = component.getString("component");
					if("Attachment".equals(componentType)||"Images".equals(componentType)){
						String path;
						if(component.has("showValue")){
							path =  component.getString("showValue");
						}else{
							path =  component.getString("value");
						}
						JSONArray attachJsonObjs = new JSONArray(path);
						JSONArray attachJsonObjs2 = new JSONArray();
						for(int j=0;j<attachJsonObjs.length();j++){
							JSONObject attachJsonObj = attachJsonObjs.getJSONObject(j);
							path = attachJsonObj.getString("path");
							String type_attach = attachJsonObj.getString("type");
							try {
								File localFileToSend = new File(path);
								if(!localFileToSend.exists()){
									// The first missing file stops the whole build. Files uploaded
									// before it are already listed in filesToDelete.
									return "file,"+path+"is not exsits";
								}
								// The entries of the returned map are copied unchanged into a JSON
								// object whose string becomes the component's new value.
								Map<String,String> attachResultMap = SyncNoteService.uploadFile(path, -1, true,type_attach,filesToDelete,fQyescode);
								if(null!=attachResultMap){
									JSONObject attachJsonObj2 = new JSONObject();
									for(Map.Entry<String, String> entry : attachResultMap.entrySet()) {    
										attachJsonObj2.put(entry.getKey(),entry.getValue());
									}
									attachJsonObjs2.put(attachJsonObj2);
								}else{
									return "file upload failed path="+path;
								}
							} catch (Exception e) {
								return "file upload failed path="+path;
							}
						}
						component.put("value", attachJsonObjs2.toString());
						contentJsonObjs2.put(component);
						createSendMessageParamsMap.put(component.getString("id"), attachJsonObjs2.toString());
					}else if("Record".equals(componentType)){
						String path;
						if(component.has("showValue")){
							path =  component.getString("showValue");
						}else{
							path =  component.getString("value");
						}
						// Unlike Attachment and Images, a Record value is parsed as a single
						// object, not an array.
						JSONObject attachJsonObj = new JSONObject(path);
						path = attachJsonObj.getString("path");
						String type_attach = attachJsonObj.getString("type");
						try {
							File localFileToSend = new File(path);
							if(!localFileToSend.exists()){
								return "file,"+path+"is not exsits";
							}
							Map<String,String> attachResultMap = SyncNoteService.uploadFile(path, -1, true,type_attach,filesToDelete,fQyescode);
							if(null!=attachResultMap){
								JSONObject attachJsonObj2 = new JSONObject();
								for(Map.Entry<String, String> entry : attachResultMap.entrySet()) {    
									attachJsonObj2.put(entry.getKey(),entry.getValue());
								}
								component.put("value", attachJsonObj2.toString());
								contentJsonObjs2.put(component);
								createSendMessageParamsMap.put(component.getString("id"), attachJsonObj2.toString());
							}else{
								return "file upload failed path="+path;
							}
						} catch (Exception e) {
							return "file upload failed path="+path;
						}
					}else{
						contentJsonObjs2.put(component);
						createSendMessageParamsMap.put(component.getString("id"), component.has("showValue")?component.getString("showValue"):component.getString("value"));
					}
				}
			}
			if(null==createSendMessageParamsMap){
				return "create sendMessageParams failed";
			}else{
				// Each map entry becomes an object with "id" and "value" keys, in insertion order.
				JSONArray synJsonObj = new JSONArray();
				for(Map.Entry<String, String> entry : createSendMessageParamsMap.entrySet()) {
					JSONObject json;
					try {
						json = new JSONObject();
						json.put("id",entry.getKey());
						json.put("value", entry.getValue());
						synJsonObj.put(json);
					} catch (JSONException e) {
						return "create sendMessageParams failed";
					}
				}
				if(null==createSendMessageParamsMap){
					return "create sendMessageParams failed";
				}else{
					// Set only after every component succeeded. doInBackground then reads this
					// field.
					sendMessageParams = synJsonObj.toString();
					return null;
				}
			}
		} catch (JSONException e) {
			// Any malformed form, or a missing id, path or type key, returns this upload message
			// even when no upload was involved.
			return message;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {// 耗时操作后回到主线程，可以更新界面
		super.onPostExecute(result);
		dialog.dismiss();
		if (null== result) {
			if(mActivity.getClass().equals(CreateNoteActivity.class)){
				MsgService msgService = new MsgService(mActivity);
				NewsService newsService = new NewsService(mActivity);
				// The values captured in doInBackground are copied into the maps, so the saved
				// rows carry the server's rootid, messageId and content.
				newsMap.put("rootid", rootid);
				msgMap.put("rootid", rootid);
				msgMap.put("content", content);
				msgMap.put("formId", formId);
				msgMap.put("lock", "false");
				msgMap.put("chooseEmpsStr", chooseEmpsStr);
				msgMap.put("messageId", messageId);
				msgMap.put("modifyTimestamp", modifyTimestamp);
				if(null!=myNewsMap){
					myNewsMap.put("rootid", rootid);
				}
				long msgId = msgService.saveMsg(msgMap);
				// saveMsg returns -1 when the row is not saved. In that case news is not saved,
				// the uploaded files are kept and the activity stays open with no message shown.
				if(msgId!=-1){
					newsMap.put("msgId", String.valueOf(msgId));
					newsMap.put("status", "normal");
					newsService.saveNews(newsMap);
					if(null!=myNewsMap){
						myNewsMap.put("msgId", String.valueOf(msgId));
						myNewsMap.put("status", "normal");
						newsService.saveMyNews(myNewsMap);
					}
					// Local copies are removed only after the database save has succeeded.
					SyncNoteService.deleteFiles(filesToDelete);
					filesToDelete.clear();
					Intent intent = new Intent();
					intent.putExtra("taskForm", true);
					intent.putExtra("rootid", rootid);
					// The caller receives RESULT_OK with taskForm=true and the rootid.
					mActivity.setResult(Activity.RESULT_OK,intent);
					
					//通知NewsListActivity新消息列表
					NewsUtils.sendBroadCastToNewsListActivity(mActivity,String.valueOf(msgId));
					
					//清缓存
					((CreateNoteActivity)mActivity).recycleBitmap();
					mActivity.finish();
				}
				
					
			}else if(mActivity.getClass().equals(NewsDetailActivity.class)){
				MsgService msgService = new MsgService(mActivity);
				NewsService newsService = new NewsService(mActivity);
				msgMap.put("content", content);
				msgMap.put("lock", "false");
				// Updates the existing message found by rootid with the new content and unlocks
				// it. The news rows are matched by the same rootid.
				msgService.updateMsgByRootid(rootid, msgMap,0);
				newsService.updateNews(rootid, newsMap);
				if(null!=myNewsMap){
					newsService.updateMyNews(rootid, myNewsMap);
				}
				try {
					// Rebuilds the form view from the stored content and hides the task controls.
					// If parsing fails, debug builds show the raw error and other builds show a
					// generic data-error message.
					WidgetUtil.buildTextViewOfMsg4ProcessForm(msgMap.get("content"), null, "流程表单", QyesApp.curAccount, mActivity, ((NewsDetailActivity)mActivity).detailLayout,fQyescode);
					((NewsDetailActivity)mActivity).taskLinearLayout.setVisibility(View.GONE);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mActivity, R.string.data_wrong, Toast.LENGTH_LONG).show();
					}
				}
			}

		}else{
			// Errors from either the builder or the request are shown here.
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}
	}
}
