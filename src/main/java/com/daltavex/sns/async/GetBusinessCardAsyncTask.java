/*
 * Refreshes the locally stored company list and business-card list from the server in the
 * background, then redraws whichever screen started it. onPreExecute may show a blocking progress
 * dialog. doInBackground may first fill the static role fields on QyesApp. It then merges the
 * server's companyList into OrgManager by adding, updating and deleting entries, and replaces
 * every stored business card with friendList. doInBackground returns null to mean success or a
 * message string to mean failure. onPostExecute stops the pull-to-refresh view, dismisses the
 * dialog, and either shows the message as a toast or refreshes BusinessCardActivity or
 * ActivityHeartFriends.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ActivityHeartFriends;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 获得个人名片的异步任务
 */
public class GetBusinessCardAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetBusinessCardAsync";

	private Activity mActivity;
	/**
	 * Stays null when the one-argument constructor is used, so onPostExecute skips dataLoaded.
	 */
	private PullToRefreshBase pullToRefreshBase;
	private ProgressDialog dialog;
	/**
	 * Defaults to false with the one-argument constructor, so no progress dialog is shown.
	 */
	private boolean showDialog;

	public GetBusinessCardAsyncTask(Activity activity, PullToRefreshBase ptrb,
			boolean showDialog) {
		this.mActivity = activity;
		this.pullToRefreshBase = ptrb;
		this.showDialog = showDialog;
	}

	public GetBusinessCardAsyncTask(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is only created here, which is why onPostExecute null-checks it before
		// dismissing.
		if (showDialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(
					R.string.waiting)
					+ "...");
			// Not cancelable, so the user cannot dismiss it while the sync is still running.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... arg0) {
		// Returning text rather than null makes onPostExecute show it as a toast and skip the
		// screen refresh.
		if (!Utils.networkAvailable(mActivity)) {
			return mActivity.getResources().getString(R.string.check_network);
		}
		try {
			// 判断用户是否为医生
			boolean isQyIm = QyesApp.isDlkHeart();
			if (isQyIm) {
				// The card info is fetched only while isDoctor is null or empty, and isDoctor is
				// then set from mainCompanyRole. An absent role stores "", so the next run fetches
				// the card info again.
				if (QyesApp.isDoctor == null || QyesApp.isDoctor.equals("")) {
					HttpResponse hr = WebsiteServiceInvoker.getUserCardInfo(
							QyesApp.curAccount, null);
					if (HttpUtil.isAvaliable(hr)) {
						String result = EntityUtils.toString(hr.getEntity());
						JSONObject obj = new JSONObject(result);
						if (obj.getString("result").equals("true")) {
							JSONObject content = obj.getJSONObject("content");
							QyesApp.mainCompanyRole = content
									.has("mainCompanyRole") ? content
									.getString("mainCompanyRole") : "";
							QyesApp.isDoctor = QyesApp.mainCompanyRole;

							if (content.has("mainCompany")) {
								QyesApp.mainCompany = content
										.getString("mainCompany");
							}
						}
					}
				}
			}
			
			HttpResponse httpResponse = ApplicationServiceInvoker
					.listFriendAndCompany(QyesApp.qyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// Any result other than "true" returns the failed string, and neither local list
				// is touched.
				if (jsonObj.has("result")
						&& "true".equals(jsonObj.getString("result"))) {
					// content arrives as a string holding JSON, so it is parsed a second time.
					String json = jsonObj.getString("content");
					JSONObject content = new JSONObject(json);
					
					if(content.has("companyList") && !content.isNull("companyList")){
						JSONArray jsArray = content.getJSONArray("companyList");
						// 更新本地企业列表信息
						JSONObject object = null;
						// orgList is read once before any save. Companies added in the loop below
						// are therefore not in it, and both later passes compare against this
						// pre-sync set.
						IOrgManager orgMgr = OrgManager.getInstance();
						List<OrgInfoBean> orgList = orgMgr.getAllOrgInfo();
						boolean isAdd = false;
						// For each server company, a new OrgInfoBean is saved if its tQyescode is
						// absent from the local list. Otherwise the local entry is updated through
						// the field map below. For example, server [A, C] against local [A, B]
						// saves C and updates A.
						for(int i=0;i<jsArray.length();i++){
							// Each company starts out as an addition until a matching local
							// qyescode is found.
							isAdd = true;
							object = jsArray.getJSONObject(i);
							String tQyescode = object.getString("tQyescode");
							for(int j=0;j<orgList.size();j++){
								String loctqyescode = orgList.get(j).getQyescode();
								if(tQyescode.equals(loctqyescode)){
									isAdd = false;//修改为不添加
									break;
								}
							}
							if(isAdd){
								OrgInfoBean orginfo = new OrgInfoBean();
								orginfo.setOrgShortName(object.getString("shortName"));
								// The name too, which the cards tab shows when the short name is empty.
								if(object.has("companyName")){
									orginfo.setOrgname(object.getString("companyName"));
								}
								orginfo.setQyescode(object.getString("tQyescode"));
								orginfo.setCompanyId(object.getString("tCompanyId"));
								// isAdmin and isCompanyAdmin must be numeric strings. Otherwise
								// Integer.parseInt throws, the generic handler catches it, and the
								// rest of the sync is abandoned.
								orginfo.setIsManager(Integer.parseInt(object.getString("isAdmin")));
								orginfo.setIsSuperManager(Integer.parseInt(object.getString("isCompanyAdmin")));
								orginfo.setLoginId(object.getString("tLoginId"));
								if(object.has("orgType")){
									orginfo.setOrgType(object.getString("orgType"));										
								}
								if(object.has("isSubscriber")){
									orginfo.setIsSubscriber(object.getString("isSubscriber"));
								}
								if(object.has("isEc")){
									orginfo.setIsEc(object.getString("isEc"));									
								}
								orgMgr.save(orginfo);
							}
							// Only companies that already existed locally match here, so a company
							// just saved above is not updated a second time.
							for(int j=0;j<orgList.size();j++){
								String loctqyescode = orgList.get(j).getQyescode();
								if(tQyescode.equals(loctqyescode)){
									// The keys are the field names that updateOrgInfo receives.
									// Optional keys are added only when the server sent them.
									Map<String,String> tmp = new HashMap<String,String>();
									tmp.put("orgshortName", object.getString("shortName"));
									tmp.put("qyescode", object.getString("tQyescode"));
									tmp.put("companyid", object.getString("tCompanyId"));
									tmp.put("isManager", object.getString("isAdmin"));
									if(object.has("orgType")){
										tmp.put("orgType", object.getString("orgType"));//企业类别
									}
									if(object.has("isSubscriber")){
										tmp.put("isSubscriber", object.getString("isSubscriber"));										
									}
									if(object.has("isEc")){
										tmp.put("isEc", object.getString("isEc"));										
									}
									tmp.put("loginId", object.getString("tLoginId"));
									tmp.put("isSuperManager", object.getString("isCompanyAdmin"));
									orgMgr.updateOrgInfo(object.getString("tQyescode"), tmp);
									break;
								}
							}
						}
						// A local company is deleted when its qyescode is missing from the server
						// list, unless its isSubscriber is "true". With local [A, B], where B is a
						// subscriber, and server [A], neither is deleted. If B is not a
						// subscriber, B is deleted.
						for(int i=0;i<orgList.size();i++){
							boolean isdel = true;
							String isSubscriber = orgList.get(i).getIsSubscriber();
							if(isSubscriber.equals("true")){
								isdel = false;
							}
							String qyescode = orgList.get(i).getQyescode();
							for(int j=0;j<jsArray.length();j++){
								object = jsArray.getJSONObject(j);
								String tQyescode = object.getString("tQyescode");
								if(qyescode.equals(tQyescode)){
									isdel = false;
									break;
								}
							}
							if(isdel){
								orgMgr.deleteOrgInfoByQyescode(qyescode);
							}
						}	
					}					
					
					// Stored cards are replaced rather than merged: all are deleted first, then
					// the whole list is batch-saved. An absent or null friendList leaves the
					// stored cards unchanged.
					if(content.has("friendList") && !content.isNull("friendList")){
						JSONArray jsArray = content.getJSONArray("friendList");
						FriendService friendService = new FriendService(mActivity);
						friendService.deleteAllBisCard();
						List<Map<String, String>> bizcardList = new ArrayList<Map<String, String>>();
						for (int i = 0; i < jsArray.length(); i++) {
							JSONObject object = jsArray.getJSONObject(i);
							Map<String, String> bizcard = new HashMap<String, String>();
							bizcard.put("loginId", object.getString("loginId"));
							bizcard.put("qyescode", object.getString("qyescode"));
							bizcard.put("name", object.getString("name"));
							bizcard.put("pyszm", object.getString("pyszm"));
							// Missing version fields default to "0".
							if (object.has("name_ver")) {
								bizcard.put("name_ver", object
										.getString("name_ver"));
							} else {
								bizcard.put("name_ver", "0");
							}
							if (object.has("avatar_ver")) {
								bizcard.put("avatar_ver", object
										.getString("avatar_ver"));
							} else {
								bizcard.put("avatar_ver", "0");
							}
							bizcardList.add(bizcard);
						}
						friendService.batchSaveBizcards(bizcardList);
					}
				}
				else
				{
					return mActivity.getResources().getString(R.string.failed);
				}
			}
		} catch (ClientProtocolException e) {
			// Each IO-type failure returns its message, or the failed string when the message is
			// null. Any non-null return ends up in a toast.
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
		} catch (JSONException e) {
			// JSON errors return the raw parser message prefixed for display.
			Log.e(TAG, e.getMessage());
			return "请求异常：" + e.getMessage();
		} catch (Exception e) {
			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
				return "请求异常：" + e.getMessage();
			}
			return "请求异常：" + e.getMessage();
		}
		// Null tells onPostExecute to refresh the screen. It is also reached when the list
		// response is not available.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The pull-to-refresh view is released whatever the outcome, so it never stays in its
		// loading state.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		// Non-null means error text, so only a toast is shown and no screen is refreshed.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			if (mActivity instanceof BusinessCardActivity) {
				// ownerCompany is fetched in a separate task that is started and not awaited, so
				// the refresh below runs before it finishes. Failures there are only printed.
				if (QyesApp.ownerCompany == null
						&& QyesApp.isDlkHeart()) {
					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... arg0) {
							try {
								HttpResponse hr = WebsiteServiceInvoker
										.getOwnerCompany();
								if (HttpUtil.isAvaliable(hr)) {
									String result = EntityUtils.toString(hr
											.getEntity());
									JSONObject obj = new JSONObject(result);
									if (obj.getString("result").equals("true")) {
										QyesApp.ownerCompany = obj
												.getString("content");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}
					}.execute();
				}
				BusinessCardActivity ac = (BusinessCardActivity) mActivity;
				FriendService friendService1 = new FriendService(ac);
				// The bizcardChange flag in the shangtan_cn preferences is cleared once the cards
				// have been synced.
				SharedPreferences sharedPref1 = ac.getSharedPreferences(
						"shangtan_cn", Context.MODE_PRIVATE);
				sharedPref1.edit().putBoolean(
						"bizcardChange", false).commit();
				// Outside the heart variant, the friend items and organization list are rebuilt
				// from the freshly stored cards.
				if (!QyesApp.isDlkHeart()) {
					ac.createItemOfFriend(friendService1.getAllBisCards(),
							false);
					ac.setMyOrganizations();
				}
				// Calls the QyesApp.isDoctor() method, which is separate from the isDoctor field
				// set in doInBackground.
				if (QyesApp.isDoctor()) {
					ac.setDisAndHos();
				}
				ac.refreshAllCount();
			}
			
			else if (mActivity instanceof ActivityHeartFriends) {
				ActivityHeartFriends ac = (ActivityHeartFriends) mActivity;
				FriendService friendService1 = new FriendService(ac);
				SharedPreferences sharedPref1 = ac.getSharedPreferences(
						"shangtan_cn", Context.MODE_PRIVATE);
				sharedPref1.edit().putBoolean(
						"bizcardChange", false).commit();
				// The heart friends screen is rebuilt from all stored business cards.
				ac.init(friendService1.getAllBisCards());
			}
		}
	}
}
