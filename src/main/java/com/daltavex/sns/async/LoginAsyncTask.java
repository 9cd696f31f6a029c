/*
 * Runs a login off the UI thread and, on success, stores the signed-in user's session across
 * static QyesApp fields, the AppRouteService and org/form databases, and the "shangtan_cn" shared
 * preferences. onPreExecute shows a blocking progress dialog. doInBackground picks one of two
 * login paths from the current Environment, checks every required response field, and returns null
 * on success or a user-facing error string on failure. onPostExecute acts on that string: on
 * success it enables push, starts syncing and routes the calling activity onward; otherwise it
 * shows a bind dialog or a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.activity.ToBindActivity;
import com.daltavex.sns.activity.VerificationLoginActivity;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.register.RegisterSuccessActivity;
import com.daltavex.sns.service.DynamicResourceManager;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.environment.Environment;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CryptUtils;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is the task's only success signal: null means logged in, and any other value
 * is a message meant to be shown to the user.
 */
public class LoginAsyncTask extends AsyncTask<Void, Integer, String> {
	private final static String TAG = "LoginAsyncTask";
	private Activity mActivity = null;
	private ProgressDialog dialog;
	/**
	 * Reused for each request in turn (login, then user info on the group-server path), so it
	 * always holds the most recent response.
	 */
	private HttpResponse httpResponse;
	/**用户密码  */
	private String mPassword;
	/**用户帐号*/
	private String mAccount;
	/**密码加密*/
	private String md5Pwd;
	/**
	 * Filled only by the constructors that take a map; the cast there throws ClassCastException
	 * unless the caller passes a LinkedHashMap. When it is non-null, the website login sends it
	 * instead of account and hashed password.
	 */
	private LinkedHashMap<String, String> maps;
	
	/**
	 * Parameters for QR-code login, sent only when mActivity is a VerificationLoginActivity.
	 */
	private Map<String,String> map;
	
	/**是否保存用户帐号和密码 */
	private boolean isSaveAccountAndPwd;
	public static final int REGISTER_TYPE_SEARCH_FRIENDS = 1;
	public static final int REGISTER_TYPE_ADDRESS = 2;
	public static final int REGISTER_TYPE_SEARCH_ORG = 3;
	public static final int REGISTER_TYPE_CREATE_ORG = 4;
	public static final int REGISTER_TYPE_NEWFRIEND = 5;
	public static final int REGISTER_TYPE_LATER = 6;
	private boolean isHasCompanyList = false;
	private int registerType;
	
	private List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();

	/**
	 * Plain account/password login; maps stays null, so the website path logs in with mAccount and
	 * the hashed password.
	 */
	public LoginAsyncTask(Activity activity, String account, String pwd, boolean saveAccount) {
		mActivity = activity;
		mPassword = pwd;
		mAccount = account;
		isSaveAccountAndPwd = saveAccount;
	}
	
	
	/**
	 * Like the plain constructor, but the website path sends the given map instead; the account
	 * and password are still kept for hashing and for saving to preferences.
	 */
	public LoginAsyncTask(Activity activity, String account, String pwd, boolean saveAccount,Map map) {
		mActivity = activity;
		mPassword = pwd;
		mAccount = account;
		isSaveAccountAndPwd = saveAccount;
		maps = (LinkedHashMap<String, String>) map;
	}
	
	/**
	 * Leaves mPassword null, so no hash is made; with isSaveAccountAndPwd false, a successful
	 * login clears any saved account and password.
	 */
	public LoginAsyncTask(Activity activity,String account,Map<String,String> loginMap){
		mActivity = activity;
		maps = (LinkedHashMap<String,String>) loginMap; 
	}
	
	/**
	 * QR-code login constructor; the map is used only when the activity is a
	 * VerificationLoginActivity.
	 */
	public LoginAsyncTask(Activity activity, Map<String, String> map,
			boolean isSaveAccountAndPwd2) {
		mActivity = activity;
		this.map = map;
		this.isSaveAccountAndPwd = isSaveAccountAndPwd2;
	}

	public void setRegisterType(int registerType) {
		this.registerType = registerType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Not cancelable, so the user cannot leave the screen until onPostExecute dismisses it; it
		// is shown only if the activity is not already finishing.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.loging) + "...");
		dialog.setCancelable(false);
		if (!mActivity.isFinishing())
			dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Starts as the network error; once the network is up, it is reset to the generic
		// login-failure text so that every early return below reports that message.
		String errMsg = null;
		if (!Utils.networkAvailable(mActivity)) {
			errMsg = mActivity.getResources().getString(R.string.check_network);
		} else {
			try {
				errMsg = mActivity.getResources().getString(R.string.login_failure);
				Map<String, String> routesMap = null;
				// QR-code login sends the map as given, so the password is hashed only for other
				// activities and only when one was supplied.
				if(!(mActivity instanceof VerificationLoginActivity)){//如果不是扫描登陆的就进行密码加密
					//密码加密
					if (mPassword != null) {
						md5Pwd = CryptUtils.encryptToMD5(mPassword);
					}
				}
				String bindPhone;
				String loginId;
				String brmurl;
				String brmfileurl;
				String employeeName;
				String daltavexCompanyId;
				String ownerCompanyQyesCode = null;
				String mainOwnerCompanyQyesCode = null;
				String allowSearchPhone = "";
				String autoSyncContacts = "";
				String autoMatchContact = "";
				String token;
				JSONArray companyListArray;
				JSONArray formListArray;
				String isDoctorRole = "doctor";
				String qyescode;
				String model = Build.MODEL;
				List<OrgInfoBean> lists = new ArrayList<OrgInfoBean>();
				Environment currentEnvironment = EnvironmentManager.getInstance().getCurrentEnvironment();
				// Website path: one login call returns the whole profile as JSON. The other path
				// reads the profile from the environment and calls the application server
				// directly.
				if (currentEnvironment.useWebsite()) {//如果不是用的分组服务器就用网站服务器登陆
					if(!(mActivity instanceof VerificationLoginActivity)){//非扫码登录
						// maps takes precedence over account/password whenever a map constructor
						// was used.
						if(maps != null){
							httpResponse = WebsiteServiceInvoker.login(maps,mActivity);	
						}else{
						httpResponse = WebsiteServiceInvoker.login(mAccount, md5Pwd,model);
						}
					}else{
						httpResponse = WebsiteServiceInvoker.loginFromCode(map, model);	
					}
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.d(TAG, "login response received");
						JSONObject obj = new JSONObject(result);
						// "result" is compared as the string "true", so a JSON boolean true also
						// passes, since getString converts it.
						if (obj.has("result") && "true".equals(obj.getString("result"))) {
							JSONObject jsonObject = obj.getJSONObject("content");
							AppRouteService appRouteService = new AppRouteService(mActivity);
							// appRoute, routes and appFileRoute are all required, nested so that a
							// missing outer key skips the inner checks. appRoute is saved before
							// the other two are checked, so a response that lacks them still
							// leaves it stored. routesMap is saved only later, after all other
							// fields pass.
							if (jsonObject.has("appRoute") && !jsonObject.isNull("appRoute")) {
								JSONObject appRouteObj = jsonObject.getJSONObject("appRoute");
								Map appRouteMap = JSON.parseObject(appRouteObj.toString(), Map.class);
								appRouteService.saveAppRoute(appRouteMap);
								if (jsonObject.has("routes") && !jsonObject.isNull("routes")) {
									JSONObject routesObj = jsonObject.getJSONObject("routes");
									routesMap = JSON.parseObject(routesObj.toString(), Map.class);
									if (jsonObject.has("appFileRoute") && !jsonObject.isNull("appFileRoute")) {
										JSONObject appFileRouteObj = jsonObject.getJSONObject("appFileRoute");
										Map appFileRouteMap = JSON.parseObject(appFileRouteObj.toString(), Map.class);
										appRouteService.saveAppFileRoute(appFileRouteMap);
									} else {
										return errMsg;
									}
								} else {
									return errMsg;
								}
							} else {
								return errMsg;
							}
							// These three keys are optional; when one is absent, its QyesApp
							// static is left unassigned here.
							if (jsonObject.has("mainOwnerCompany")) {//主所属企业
								ownerCompanyQyesCode = jsonObject.getString("mainOwnerCompany");
								QyesApp.ownerCompany = ownerCompanyQyesCode;
							}
							if (jsonObject.has("mainCompany")) {//主导入企业
								mainOwnerCompanyQyesCode = jsonObject.getString("mainCompany");
								QyesApp.mainCompany = mainOwnerCompanyQyesCode;
							}
							if (jsonObject.has("mainCompanyRole")) {//主导入企业角色
								isDoctorRole = jsonObject.getString("mainCompanyRole");
								QyesApp.isDoctor = isDoctorRole;
								QyesApp.mainCompanyRole = jsonObject.getString("mainCompanyRole");
							}
							
							if (jsonObject.has("loginId")) {//登陆账号
								loginId = jsonObject.getString("loginId");
								// Set here so the per-user database name is known before
								// OrgManager and FormService are used below; it is set again in
								// the shared section for the group-server path.
								DBOpenHelper.DBNAME = loginId + "_DaltavexSns.db";
								QyesApp.curAccount = loginId;
							} else {
								return errMsg;
							}
							if (jsonObject.has("bindPhone")) {//绑定手机号
								bindPhone = jsonObject.getString("bindPhone");
							} else {
								// A missing bindPhone does not fail the login; a fixed value is
								// stored as the phone number instead.
								bindPhone = "123456789";
							}
							if (jsonObject.has("userName")) {//姓名
								employeeName = jsonObject.getString("userName");
							} else {
								return errMsg;
							}
							if (jsonObject.has("qyescode")) {//企业标识
								qyescode = jsonObject.getString("qyescode");
							} else {
								return errMsg;
							}
							if (jsonObject.has("companyId")) {
								daltavexCompanyId = jsonObject.getString("companyId");
							} else {
								return errMsg;
							}
							if (jsonObject.has("brmurl")) {
								brmurl = jsonObject.getString("brmurl");
							} else {
								return errMsg;
							}
							if (jsonObject.has("brmfileurl")) {
								brmfileurl = jsonObject.getString("brmfileurl");
							} else {
								return errMsg;
							}
							// The same suffix is added on the group-server path, so the
							// file-server URL always ends in "/fileManager/".
							brmfileurl += "/fileManager/";
							if (jsonObject.has("token")) {
								token = jsonObject.getString("token");
							} else {
								return errMsg;
							}
							if (jsonObject.has("autoMatchContacts")) {//自动匹配通讯录
								autoMatchContact = jsonObject.getString("autoMatchContacts");
							} else {
								return errMsg;
							}
							if (jsonObject.has("allowSearchPhone")) {//允许通过手机号查找
								allowSearchPhone = jsonObject.getString("allowSearchPhone");
							} else {
								return errMsg;
							}
							if (jsonObject.has("autoSyncContacts")) {//自动同步通讯录
								autoSyncContacts = jsonObject.getString("autoSyncContacts");
							} else {
								return errMsg;
							}
							IOrgManager orgmgr = OrgManager.getInstance();
							// All stored organizations are deleted before the list is parsed. Any
							// missing company field below returns early, before batchedSave, and
							// leaves the store empty.
							orgmgr.deleteAll();
							// A null or absent companyList fails the login, but an empty array is
							// accepted and leaves isHasCompanyList false.
							if (jsonObject.has("companyList") && !jsonObject.isNull("companyList")) {//账号关联的企业列表
								companyListArray = jsonObject.getJSONArray("companyList");
								if (companyListArray.length() > 0) {
									isHasCompanyList = true;
									QyesApp.isHasCompanyList = true;
								}
								for (int i = 0; i < companyListArray.length(); i++) {
									OrgInfoBean orgBean = new OrgInfoBean();
									JSONObject nextObj = companyListArray.getJSONObject(i);
									if (nextObj.has("companyName")) {//企业名称
										orgBean.setOrgname(nextObj.getString("companyName"));
									} else {
										return errMsg;
									}
									if (nextObj.has("shortName")) {//企业简称
										orgBean.setOrgShortName(nextObj.getString("shortName"));
									} else {
										return errMsg;
									}
									if (nextObj.has("tQyescode")) {//企业标识
										orgBean.setQyescode(nextObj.getString("tQyescode"));
									} else {
										return errMsg;
									}
									if (nextObj.has("tCompanyId")) {//企业ID
										orgBean.setCompanyId(nextObj.getString("tCompanyId"));
									} else {
										return errMsg;
									}
									if (nextObj.has("tLoginId")) {//账号
										orgBean.setLoginId(nextObj.getString("tLoginId"));
									} else {
										return errMsg;
									}
									if (nextObj.has("brmurl")) {//Server
										orgBean.setBrmurl(nextObj.getString("brmurl"));
									} else {
										return errMsg;
									}
									if (nextObj.has("brmfileurl")) {//FileServer
										orgBean.setBrmfileurl(nextObj.getString("brmfileurl"));
									} else {
										return errMsg;
									}
									if (nextObj.has("isCompanyAdmin")) {//是否是企业超级管理员
										// These flags arrive as strings and are parsed to int. A
										// non-numeric value throws NumberFormatException, whose
										// message becomes the returned error.
										orgBean.setIsSuperManager(Integer.parseInt(nextObj.getString("isCompanyAdmin")));
									} else {
										return errMsg;
									}
									if (nextObj.has("isAdmin")) {//是否是管理员
										orgBean.setIsManager(Integer.parseInt(nextObj.getString("isAdmin")));
									} else {
										return errMsg;
									}
									if (nextObj.has("invitePermission")) {//企业邀请权限
										orgBean.setInviteAuthority(nextObj.getString("invitePermission"));
									} else {
										return errMsg;
									}
									// orgType defaults to "1" and isEc to "0" when absent; these
									// two keys never fail the login.
									if (nextObj.has("orgType")) {//机构类型，缺省为1
										orgBean.setOrgType(nextObj.getString("orgType"));
									} else {
										orgBean.setOrgType("1");
									}
									if (nextObj.has("isEc")) {//是否普通企业，缺省为0
										orgBean.setIsEc(nextObj.getString("isEc"));
									} else {
										orgBean.setIsEc("0");
									}
									if(nextObj.has("isSubscriber")){
										// get().toString() accepts any JSON type; for example, a
										// boolean true is stored as "true".
										orgBean.setIsSubscriber(nextObj.get("isSubscriber").toString());
									}
									// city and address are read only when province is present, and
									// optString gives "" for either one when it is missing.
									if (nextObj.has("province")) {//所在地区
										orgBean.setProvince(nextObj.getString("province"));
										orgBean.setCity(nextObj.optString("city"));
										orgBean.setAddress(nextObj.optString("address"));
									}
									lists.add(orgBean);
								}
								orgmgr.batchedSave(lists);
							} else {
								return errMsg;
							}
							if (jsonObject.has("formTypeList") && !jsonObject.isNull("formTypeList")) {
								formListArray = jsonObject.getJSONArray("formTypeList");
								FormService ds = new FormService(mActivity);
								// Only this company's form types are replaced. Each entry must
								// have id, name, isFlow and lastTime, or getString throws
								// JSONException.
								ds.deleteAllFormTypeByQyescode(qyescode);
								List<Map<String, String>> list = new ArrayList<Map<String, String>>();
								for (int i = 0; i < formListArray.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject nextObj = formListArray.getJSONObject(i);
									map.put("fid", nextObj.getString("id"));
									map.put("name", nextObj.getString("name"));
									map.put("flag", "0");
									// isFlow "0" gives type "0", and any other value, e.g. "1" or
									// "true", gives "1".
									map.put("type", "0".equals(nextObj.getString("isFlow")) ? "0" : "1");
									map.put("orgId", daltavexCompanyId);
									map.put("qyescode", qyescode);
									map.put("updateTime", nextObj.getString("lastTime"));
									
									if(nextObj.has("typecode")){
										map.put("typecode",nextObj.getString("typecode"));
									}
									if(nextObj.has("systemcode")){
										map.put("systemcode",nextObj.getString("systemcode"));
									}
									// Read from the top-level response obj rather than the entry,
									// so every row gets the same sourcecode, or none.
									if(obj.has("sourcecode")){
										map.put("sourcecode",obj.getString("sourcecode"));
									}
									
									list.add(map);
								}
								ds.batchSavingFormType(list);
							} else {
								return errMsg;
							}
						} else {//errMsg统一转成消息码
							// A failed login that carries a "msg" code is turned into a localized
							// message; without one, the generic failure text is returned.
							if (obj.has("msg")) {
								String error = obj.getString("msg");
								errMsg = checkLoginResult(error);
								return errMsg;
							}
							return errMsg;
						}
						
					} else {
						return  errMsg;
					}
				} else {//在使用分组服务器情况下，单独登陆企业服务器
					// Group-server path: the profile comes from the environment, so routesMap
					// stays null, and the owner-company, role and contact settings keep their
					// initial values.
					String serverInfo = EnvironmentManager.getInstance().getCurrentEnvironment().getUserInfoWhenDoNotUseWebsite();
					JSONObject object = new JSONObject(serverInfo);
					bindPhone = object.getString("bindPhone");
					loginId = object.getString("loginname");
					qyescode = object.getString("qyescode");
					brmurl = object.getString("brmurl");
					brmfileurl = object.getString("brmfileurl") + "/fileManager/";
					String companyName = object.getString("companyname");
					daltavexCompanyId = object.getString("brmcompanyid");
					employeeName = object.getString("xingming");
					// Authenticates against the application server for this qyescode with the
					// account and hashed password; the password is not hashed for a
					// VerificationLoginActivity, so there it is sent as null.
					httpResponse = ApplicationServiceInvoker.loginApplication(qyescode, mAccount, md5Pwd);
					if (HttpUtil.isAvaliable(httpResponse)) {
						String loginResult = EntityUtils.toString(httpResponse.getEntity());
						errMsg = checkLoginResult(loginResult);
						// Only an "OK" result goes on to read the token from "tn"; if the
						// user-info request fails, the environment's name is kept.
						if ("OK".equals(errMsg)) {
							JSONObject tn = new JSONObject(loginResult);
							token = tn.getString("tn");
							httpResponse = ApplicationServiceInvoker.initUserInfo(qyescode);
							if (HttpUtil.isAvaliable(httpResponse)) {
								String resultStr = EntityUtils.toString(httpResponse.getEntity());
								JSONObject userInfo = new JSONObject(resultStr);
								employeeName = userInfo.getString("xingming");
							}
						} else {
							return  errMsg;
						}
					} else {
						return  errMsg;
					}
				}
				
				// 应用服务器与文件服务器
				DynamicResourceManager.setApplicationServerURL(brmurl);
				// From here on, both login paths share the same code: server URLs, the database
				// name and session statics are set from the values gathered above.
				DynamicResourceManager.setApplicationFileServerURL(brmfileurl);
				DBOpenHelper.DBNAME = loginId + "_DaltavexSns.db";
				QyesApp.curAccount = loginId;
				QyesApp.qyescode = qyescode;
				QyesApp.daltavexCompanyId = daltavexCompanyId;
				QyesApp.employeeName = employeeName;
				QyesApp.autoMatchContact = autoMatchContact;
				QyesApp.allowSearchPhone = allowSearchPhone;
				QyesApp.autoSyncContacts = autoSyncContacts;
				QyesApp.setMyPhoneNumber(bindPhone);
				QyesApp.token = token;
				AppRouteService appRouteService = new AppRouteService(mActivity);
				// routesMap is null on the group-server path; what saveRoutes does with null
				// depends on AppRouteService.
				appRouteService.saveRoutes(routesMap);
				// commit() writes synchronously, which is acceptable here because this runs on the
				// background thread. logout_flag is cleared so that the session counts as logged
				// in.
				SharedPreferences preferences = mActivity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				preferences.edit().putString("qyescode", qyescode)
						.putString("daltavexCompanyId", String.valueOf(daltavexCompanyId)).putString("brmurl", brmurl)
						.putString("brmfileurl", brmfileurl).putString("employeeName", employeeName)
						.putString("autoMatchContact", autoMatchContact).putString("allowSearchPhone", allowSearchPhone)
						.putString("token", token).putString("isDoctor", isDoctorRole).putBoolean("logout_flag", false).commit();
				// The saved account is the server's loginId rather than the typed account, and the
				// password is saved exactly as passed in. When saving is off, both are overwritten
				// with "".
				if (isSaveAccountAndPwd) {
					preferences.edit().putString("account", loginId).putString("password", mPassword).commit();
				} else {
					preferences.edit().putString("account", "").putString("password", "").commit();
				}

				// 获取主页面信息
				QyesApp.getAppConfig(mActivity);
				// Reads whatever tabMenuList is stored in the same preferences file after
				// getAppConfig. An empty or missing value skips setAppConfig, and the earlier menu
				// stays in place.
				SharedPreferences preferences1 = mActivity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				String strList = preferences1.getString("tabMenuList", "");
				if (strList != null && !strList.equals("")) {
					QyesApp.setAppConfig(strList, mActivity);
				}

				// 获取广场中的入口信息
				HttpResponse squreResponse = HttpUtil.postDataOfGet(WebsiteServiceInvoker
						.getIndustryConfig());
				if (HttpUtil.isAvaliable(squreResponse)) {
					String squreresult = EntityUtils.toString(squreResponse.getEntity());
					JSONObject object = new JSONObject(squreresult);
					// Any error here, for example a missing "result" key, throws into the catches
					// below. The login then reports failure even though the session state above
					// has already been saved.
					if (object.getBoolean("result")) {
						if (object.has("content")) {
							object = object.getJSONObject("content");
							squreresult = object.getString("square");
							// Both "[]" and "" leave QyesApp.squreArray untouched instead of
							// setting an empty array.
							if (!squreresult.equals("[]") && !squreresult.equals("")) {
								QyesApp.squreArray = new JSONArray(squreresult);
							}
						}
					}
				}
				// Only reached when every step above succeeded; null is what onPostExecute takes
				// as success.
				errMsg = null;
			} catch (KeyManagementException e) {
				// Each typed catch replaces the error only when the exception has a message;
				// otherwise the message set before the try is kept.
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (NumberFormatException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (NoSuchAlgorithmException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (MalformedURLException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (Resources.NotFoundException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (ClientProtocolException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (ParseException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (IOException e) {
				if (e.getMessage() != null) errMsg = e.getMessage();
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (JSONException e) {
				// JSON errors are prefixed with a note that the server returned bad data, so the
				// user can tell them apart from network errors.
				errMsg = "服务端返回数据异常：" + e.getMessage();
				Log.e(TAG, e.getMessage());
			} catch(Exception e){
				if(e!=null && e.getMessage()!=null){
					errMsg = "请求异常：" + e.getMessage();
					Log.e(TAG, e.getMessage());
				}else{
					errMsg = "请求异常：";
				}
			}
		}
		return errMsg;
	}

	/**
	 * Maps a server status code to a localized message, and any unknown code to the generic
	 * failure text. onPostExecute compares the result with weixin_tobindinfo by its text, so these
	 * two methods must use the same resource.
	 */
	private String checkLoginResult(String errMsg) {
		if (errMsg.equals("10.106")) {
			errMsg = mActivity.getResources().getString(R.string.user_not_exist);
		} else if (errMsg.equals("10.108")) {
			errMsg = mActivity.getResources().getString(R.string.user_out_of_date);
		} else if (errMsg.equals("10.109")) {
			errMsg = mActivity.getResources().getString(R.string.pwd_wrong);
		} else if (errMsg.equals("15.102")) {
			errMsg = mActivity.getResources().getString(R.string.weixin_tobindinfo);
		} else {
			errMsg = mActivity.getResources().getString(R.string.login_failure);
		}
		return errMsg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The success branch runs device setup that needs curAccount, which doInBackground set.
		if (result == null) {
			// Creates a per-account audio folder under external storage; mkdirs is called only
			// when it does not already exist, and its result is not checked.
			String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "shangtan_cn" + File.separator + "audio" + File.separator + QyesApp.curAccount;
			File f = new File(path);
			if (!f.exists())
				f.mkdirs();
			// 开启个推
			String pushId = QyesApp.getPushAlias();
			// Push is enabled and an alias is bound only when an alias exists and the push type is
			// not JPUSH; stopPush is cleared in every case.
			if (pushId != null && QyesApp.PUSH_TYPE != QyesApp.JPUSH) {
				PushManager.getInstance().turnOnPush(mActivity);
				boolean b = PushManager.getInstance().bindAlias(mActivity.getApplicationContext(), pushId);
				if (b) {
					Log.e("个推", "设置别名成功");
				}
			}
			QyesApp.stopPush = false;
			Intent syncIntent = new Intent(mActivity, SyncNoteService.class);
			mActivity.startService(syncIntent);
			new NewsService(mActivity).deleteOverloadRows();
			// Routing uses exact class equality, so a subclass of these activities matches none of
			// the branches and stays where it is. The background tasks below still start.
			if (mActivity.getClass().equals(LoginActivity.class)) {
				FinalBitmap.rebuildCache();
				((LoginActivity) mActivity).gotoMainActivity();
			} else if (mActivity.getClass().equals(ToBindActivity.class)) {
				FinalBitmap.rebuildCache();
				((ToBindActivity) mActivity).gotoMainActivity();
			} else if (mActivity.getClass().equals(VerificationLoginActivity.class)) {
				FinalBitmap.rebuildCache();
				((VerificationLoginActivity) mActivity).gotoMainActivity();
			}else if(mActivity.getClass().equals(RegisterActivity3.class)){
				// After registration, the user goes to the success screen with the loginId taken
				// from RegisterActivity3's static, and the registration screen is finished.
				Intent intent = new Intent(mActivity,RegisterSuccessActivity.class);
				intent.putExtra("loginId", RegisterActivity3.loginId);
				mActivity.startActivity(intent);
				mActivity.finish();
			}

			new GetListIndustryAsyncTask(mActivity,QyesApp.qyescode).execute();
			new GetListPteamAsyncTask(mActivity,QyesApp.qyescode,"").execute();
			//获取报名信息
			if(QyesApp.mainCompany!=null){
				new GetListFormTypeAsyncTask2(mActivity, QyesApp.mainCompany, "st_form055").execute();
				new GetListFormTypeAsyncTask2(mActivity, QyesApp.mainCompany, "st_form060").execute();
				new GetListFormTypeAsyncTask2(mActivity, QyesApp.mainCompany, "st_form065").execute();
				new GetListFormTypeAsyncTask2(mActivity, QyesApp.mainCompany, "st_form066").execute();
			}
		} else if (result.equals(mActivity.getResources().getString(R.string.weixin_tobindinfo))) {
			// This local dialog shadows the progress-dialog field. Tapping the message text opens
			// the bind screen and closes this dialog.
			final Dialog dialog = new Dialog(mActivity, R.style.confirm_dialog);
			dialog.setContentView(R.layout.weixinlogin_dialog);
			dialog.show();
			TextView msg = (TextView) dialog.findViewById(R.id.msg);
			msg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, ToBindActivity.class);
					mActivity.startActivity(intent);
					dialog.dismiss();
				}
			});
		} else {
			// Covers every other failure, including network, server and exception messages.
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
		// Runs after success and failure alike, using whatever tab menu is loaded at that point.
		if(QyesApp.tabMenuList.size()>0){
			for (int i = 0; i < QyesApp.tabMenuList.size(); i++) {
				// Each ImageView is inflated without a parent and never attached, so its only
				// effect is to load the tab's unselected image into ImageLoader's memory and disk
				// caches.
				ImageView imageView = (ImageView) mActivity.getLayoutInflater().inflate(R.layout.tab_huancun, null);
				String img = QyesApp.tabMenuList.get(i).get("image_unselected");
				String imagePath = WebsiteServiceInvoker.getWebsiteServerURL() + "/app_imgs/" + img;
				DisplayImageOptions options2 = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(imagePath, imageView, options2);
			}
		}
	}
}
