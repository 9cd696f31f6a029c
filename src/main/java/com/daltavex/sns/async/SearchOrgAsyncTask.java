/*
 * Runs an organization or subscription search off the UI thread and hands the outcome to whichever
 * activity started it. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground queries AppApiService when searchType is "3" and WebsiteServiceInvoker otherwise,
 * filling orgInfoList or the single orgInfo. It returns null on success and a message text on
 * failure. onPostExecute dismisses the dialog, then either toasts that text or delivers the data,
 * directly to SearchOrgActivity or by starting SearchOrgActivity from BizcardAddActivity,
 * SubscriptionListActivity or MySubscriptionActivity.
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
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索企业或订阅号
 */
public class SearchOrgAsyncTask extends AsyncTask<Void, Integer, String>{
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
	 * request.
	 */
	private ProgressDialog dialog;
	private Activity mActivity;
	private static final String TAG = "SearchOrgAsyncTask";
	private String key;
	private String searchType;
	/**
	 * The single result from the non-list branch; it stays null whenever the list branches run.
	 */
	private OrgInfoBean orgInfo;
	/**
	 * Created up front, so it is never null when onPostExecute checks its size; both processData
	 * and the JSON array branch append to it.
	 */
	private ArrayList<OrgInfoBean> orgInfoList = new ArrayList<OrgInfoBean>();
	private ApiMsg msg;

	public SearchOrgAsyncTask(Activity mActivity, String key, String searchType) {
		super();
		this.mActivity = mActivity;
		this.key = key;
		this.searchType = searchType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String exInfo = "";
		// searchType "3" uses searchPteam; when ApiUtil.checkErr reports an error, its message
		// becomes the task result and is shown as a toast.
		if ("3".equals(searchType)) { // 订阅号走新接口
			ApiMsg msg = AppApiService.searchPteam(key);
			if(ApiUtil.checkErr(msg)){
				return msg.getErrMsg();
			}else{
				this.msg = msg;
				 // After processData the method falls through to return null, so even an empty
				 // list counts as success, and onPostExecute then falls back to orgInfo, which is
				 // null here.
				 processData(msg);
			}
		} else {
			try {
				boolean isSubscription = false;
				if ("3".equals(searchType)) {
					isSubscription = true;
				}
				HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(key, isSubscription);
				// If the response fails HttpUtil.isAvaliable, the fixed cannot-connect text is
				// returned.
				if(HttpUtil.isAvaliable(httpResponse)) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					// The raw body is kept so that the IOException and generic handlers can save
					// it to a file in debug mode.
					exInfo = result;
					JSONObject jsonObj = new JSONObject(result);
					// A false "result" logs the "msg" code and returns the raw body as the toast
					// text.
					if (jsonObj.getBoolean("result")) {
						if (isSubscription) {
							// 如果是接收订阅号，返回结果需要处理 （可能返回多个）
							JSONArray jsonArray = jsonObj.getJSONArray("content");
							if (jsonArray.length() == 0) {
								return mActivity.getResources().getString(R.string.subscription_not_exist);
							} else {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = jsonArray.getJSONObject(i);
									// Only entries whose orgType is "3" are kept; for example, an
									// array of three entries with one "3" yields a list of one
									// bean.
									if (json.getString("orgType").equals("3")) {
										OrgInfoBean orgInfo = new OrgInfoBean();
										orgInfo.setOrgname(json.getString("name"));
										orgInfo.setQyescode(json.getString("qyescode"));
										orgInfo.setOrgShortName(json.getString("shortName"));
										orgInfo.setProvince(json.getString("province"));
										orgInfo.setCity(json.getString("city"));
										orgInfo.setAddress(json.getString("address"));
										orgInfo.setMainIndustry(json.getString("mainIndustry"));
										orgInfo.setSubIndustry(json.getString("subIndustry"));
										orgInfo.setCompanyId(json.getString("companyId"));
										orgInfo.setBrmurl(json.getString("brmurl"));
										orgInfo.setBrmfileurl(json.getString("brmfileurl"));
										orgInfo.setInviteAuthority(json.getString("invitePermission"));
										orgInfo.setOrgType(json.getString("orgType"));
										orgInfo.setIsSubscriber(json.getString("isSubscriber"));
										if (jsonObj.has("isEc")) {
											orgInfo.setIsEc(json.getString("isEc"));	
										}
										orgInfoList.add(orgInfo);
									}
								}
								// Every entry was filtered out, so this is reported as not found
								// rather than as an empty success.
								if (orgInfoList.size() == 0) {
									return mActivity.getResources().getString(isSubscription ? R.string.subscription_not_exist : R.string.org_not_exist);
								}
							}
						} else {
							// "content" must be a non-empty object; if it is not an object,
							// getJSONObject throws and the generic handler returns its "请求异常："
							// message.
							if (jsonObj.has("content") && jsonObj.getJSONObject("content").length() > 0) {
								JSONObject json = jsonObj.getJSONObject("content");
								// A missing or JSON-null orgType is reported as a plain failure.
								if (json.has("orgType") && !json.isNull("orgType")) {
									if ("3".equals(searchType)) {

										// Subscription searches reject any result whose orgType is
										// not "3".
										if (!"3".equals(json.getString("orgType"))) {
											return mActivity.getResources().getString(R.string.subscription_not_exist);
										}
									} else {

										// Organization searches reject subscription results
										// (orgType "3") as not found.
										if ("3".equals(json.getString("orgType"))) {
											return mActivity.getResources().getString(R.string.org_not_exist);
										}
									}

									// Each getString throws when its key is absent, which ends in
									// the generic handler instead of leaving a partly filled bean.
									orgInfo = new OrgInfoBean();
									orgInfo.setOrgname(json.getString("name"));
									orgInfo.setQyescode(json.getString("qyescode"));
									orgInfo.setOrgShortName(json.getString("shortName"));
									orgInfo.setProvince(json.getString("province"));
									orgInfo.setCity(json.getString("city"));
									orgInfo.setAddress(json.getString("address"));
									orgInfo.setMainIndustry(json.getString("mainIndustry"));
									orgInfo.setSubIndustry(json.getString("subIndustry"));
									orgInfo.setCompanyId(json.getString("companyId"));
									orgInfo.setBrmurl(json.getString("brmurl"));
									orgInfo.setBrmfileurl(json.getString("brmfileurl"));
									orgInfo.setInviteAuthority(json.getString("invitePermission"));
									orgInfo.setOrgType(json.getString("orgType"));
								} else {
									return mActivity.getResources().getString(R.string.failed);
								}
							} else {
								return mActivity.getResources().getString(R.string.org_not_exist);
							}
						}
					} else {
						// getInt throws if "msg" is not numeric, and the generic handler catches
						// that.
						System.out.println("CreateOrgAnsycTask error code : " + jsonObj.getInt("msg"));
						return exInfo;
					}
				}else {
					return"无法连接到服务器";
				}
				

			} catch (ClientProtocolException e) {
				// In debug builds the exception message is shown; otherwise the user sees the
				// fixed cannot-connect text.
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					return e.getMessage();
				}
				return "无法连接到服务器";
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					return e.getMessage();
				}
				return "无法连接到服务器";
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					// In debug builds the message and the raw body are written to a file; the
					// message is shown in every build.
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "服务端返回数据异常：" + e.getMessage();
			} catch (Exception e) {
				// The message is checked because exceptions such as a NullPointerException can
				// carry none.
				if (e != null && e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
					}
					return "请求异常：" + e.getMessage();
				}
				else {
					return "请求异常：";
				}
			}
		}
		// Null tells onPostExecute that data is ready.
		return null;
	}

	/**
	 * Turns the ApiMsg content into beans, using pteamName as both full and short name and adding
	 * qyescode and pteamNo; a null msg or null content leaves the list unchanged.
	 */
	private void processData(ApiMsg msg) {
		if (msg == null || msg.getOrContent() == null) return;
		JSONArray jsonArray = ApiUtil.initJsonArray(msg.getOrContent());
		int len = jsonArray.length();
		if (len > 0) {
			for (int i=0; i<len; i++) {
				JSONObject obj = ApiUtil.getJSONObject(jsonArray, i);
				OrgInfoBean bean = new OrgInfoBean();
				bean.setQyescode(ApiUtil.getString(obj, "qyescode"));
				bean.setOrgname(ApiUtil.getString(obj, "pteamName"));
				bean.setOrgShortName(ApiUtil.getString(obj, "pteamName"));
				bean.setPteamNo(ApiUtil.getString(obj, "pteamNo"));
				orgInfoList.add(bean);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before branching, so it closes on success and on failure alike.
		this.dialog.dismiss();
		// A non-null result is always a message for the user, never data.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// The check is exact class equality, so a subclass of these activities matches none of
			// the branches and receives nothing.
			if (mActivity.getClass().equals(SearchOrgActivity.class)) {
				if (orgInfoList != null && orgInfoList.size() > 0) {
					((SearchOrgActivity) mActivity).setWebData(orgInfoList);
				} else {
					((SearchOrgActivity) mActivity).setWebData(orgInfo);
				}
			} else if (mActivity.getClass().equals(BizcardAddActivity.class)) {
				Intent intent;
				// Starts SearchOrgActivity with either the list or the single bean, tagged with
				// BizcardAddActivity's class name under "fromBizcardAdd".
				if (orgInfoList != null && orgInfoList.size() > 0) {
					intent = new Intent(mActivity, SearchOrgActivity.class);
					intent.putExtra("orgInfoList", orgInfoList);
					intent.putExtra("fromBizcardAdd", BizcardAddActivity.class.getName().toString());
					mActivity.startActivity(intent);
				} else {
					intent = new Intent(mActivity, SearchOrgActivity.class);
					intent.putExtra("orgInfo", orgInfo);
					intent.putExtra("fromBizcardAdd", BizcardAddActivity.class.getName().toString());
					mActivity.startActivity(intent);
				}
			} else if (mActivity.getClass().equals(SubscriptionListActivity.class)) {
				// The list and search_type 3 go in before the branch, so the else case sends the
				// empty list together with orgInfo.
				Intent intent = new Intent(mActivity, SearchOrgActivity.class);
				intent.putExtra("orgInfoList", orgInfoList);
				intent.putExtra("search_type", 3);
				if (orgInfoList != null && orgInfoList.size() > 0) {
					intent.putExtra("orgInfoList", orgInfoList);
					mActivity.startActivity(intent);
				} else {
					intent.putExtra("orgInfo", orgInfo);
					mActivity.startActivity(intent);
				}

			} else if (mActivity.getClass().equals(MySubscriptionActivity.class)) {
				// Same delivery as for SubscriptionListActivity.
				Intent intent = new Intent(mActivity, SearchOrgActivity.class);
				intent.putExtra("orgInfoList", orgInfoList);
				intent.putExtra("search_type", 3);
				if (orgInfoList != null && orgInfoList.size() > 0) {
					intent.putExtra("orgInfoList", orgInfoList);
					mActivity.startActivity(intent);
				} else {
					intent.putExtra("orgInfo", orgInfo);
					mActivity.startActivity(intent);
				}
			}

		}
	}
}
