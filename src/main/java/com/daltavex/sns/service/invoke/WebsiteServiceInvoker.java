/*
 * Builds request URLs for the website server's endpoints and sends them through HttpUtil, mostly
 * handing the raw HttpResponse back for the caller to parse. Most URLs start from the current
 * environment's server URL from EnvironmentManager. That is followed either by a ".do?action="
 * path or by the "rs/b" path with _s (service) and _m (method) parameters, and most end with one
 * of RequestInvokeHelper's fixed-parameter suffixes. QyesApp.curAccount and QyesApp.mainCompany
 * are read at call time, so account-bound calls need the signed-in account set first. The APK
 * download runs through FinalHttp and then checks the package name and signing certificates
 * against the installed app before starting the installer.
 */
package com.daltavex.sns.service.invoke;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.maps.util.ToastUtil;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A stateless holder of static methods with no fields. Each call reads the environment and the
 * QyesApp values afresh, so calls need no particular order beyond having the account set for the
 * account-bound endpoints.
 */
public class WebsiteServiceInvoker {

    /**
     * 获取网站base HTTP URL
     * 
     * @return
     */
    public static String getWebsiteServerURL() {
        // The environment is looked up on every call, so switching the current environment changes
        // the host of the next request. Every builder that concatenates onto this value follows
        // the switch without any cached copy.
        return EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteServerURL();
    }

    public static String getWebsiteBaseURL() {
    	
       // Returns the environment's website base URL, a different value from the server URL above.
       // The request builders in this class concatenate onto getWebsiteServerURL instead.
       return EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteBaseURL();
    }
    
    public static String getBaseStr(){
    	// Path segment placed after the server URL for the _s/_m style endpoints, as server + "/"
    	// + "rs/b". cancelFriendRequest and listRemarkName write the literal "/rs/b" directly, so
    	// changing this value does not move those two requests.
    	return "rs/b";
    }

    /**
     * 下载登陆页面上的背景图片
     * 
     * @param datas
     * @return
     * @throws Exception
     */
    public static HttpResponse downloadBackgroundImage(Map<String, Object> datas) throws Exception {

        // The query string carries only the action and the simple fixed suffix. Everything in
        // datas goes in the POST body through HttpUtil.postDataOfPost. The feedback and error-log
        // uploads below follow the same pattern with a different .do path.
        String url = getWebsiteServerURL() + "/mobiledown.do?action=downpicture" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 投诉和建议
     */
    public static HttpResponse postFeedback(Map<String, Object> datas) throws Exception {
        String url = getWebsiteServerURL() + "/feedback.do?action=mobileFeedback" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 上传异常日志
     */
    public static HttpResponse uploadErrorLog(HashMap<String, Object> datas) throws Exception {
        String url = getWebsiteServerURL() + "/errorLog.do?action=addErrorLog" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * listMessageNew
     */
    public static HttpResponse listMessageNew(String parameters) throws Exception {
        // parameters is appended verbatim after the shared square base URL, so the caller must
        // supply a string that begins with "&" and has values already encoded. It differs from
        // listMessage only in sending through postDataOfGetNew.
        String url = getShangquanBaseURL("square", "listMessage") + parameters + "&mobile=true";
        return HttpUtil.postDataOfGetNew(url);
    }

    /**
     * 保存用户企业信息
     * 
     * @param info
     * @return
     * @throws Exception
     */
    public static HttpResponse saveUserEnterpriseInfo(JSONObject info) throws Exception {
        // The JSON object is wrapped under a single "info" form field rather than spread into
        // separate fields. The account goes in the query as fLoginId, taken from
        // QyesApp.curAccount at call time.
        Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("info", info);
        String url = getWebsiteServerURL() + "/" + getBaseStr() + "?_s=user&_m=saveUserEnterpriseInfo&fLoginId=" + QyesApp.curAccount + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 获取用户企业信息
     * 
     * @return
     * @throws Exception
     */
    public static HttpResponse getUserEnterpriseInfo() throws Exception {
        // A GET with everything in the query. If QyesApp.curAccount is null, Java string
        // concatenation writes the text "null" as the fLoginId value.
        String url = getWebsiteServerURL() + "/" + getBaseStr() + "?_s=user&_m=getUserEnterpriseInfo&fLoginId=" + QyesApp.curAccount
                + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取登陆用户信息
     */
    public static HttpResponse getMyInfo() throws Exception {
        String url = getWebsiteServerURL() + "/" + getBaseStr() + "?_s=user&_m=getMyInfo&fLoginId=" + QyesApp.curAccount
                + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取所属企业信息
     */
    public static HttpResponse getOwnerCompany() throws Exception {
        // Same as getMyInfo but also sends QyesApp.mainCompany as fQyescode, so both static values
        // must be set before this call.
        String url = getWebsiteServerURL() + "/" + getBaseStr() + "?_s=user&_m=getOwnerCompany&fLoginId=" + QyesApp.curAccount + "&fQyescode=" + QyesApp.mainCompany
                + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取企业的表单类型
     */
    public static HttpResponse getFormTypes(String tQyescode) throws Exception {
        // Uses the ".do?action=" style path. tQyescode is appended as companyid without encoding.
        String url = getWebsiteServerURL() + "/mobile.do?action=getFormTypes&companyid=" + tQyescode + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }

    public static HttpResponse login(String loginId, String password, String device) throws Exception {
        // The URL from getLoginUrl is sent as a GET, so every login value travels in the query
        // string rather than a body.
        String url = getLoginUrl(loginId, password, device);
        return HttpUtil.postDataOfGet(url);
    }

    private static String getLoginUrl(String loginId, String password, String device) {
        // loginId, password and device each pass through Utils.encodeURLParam before
        // concatenation, and token_mode=true is always set. The no-login fixed suffix receives the
        // already-encoded loginId, so whatever it embeds matches the user parameter byte for byte.
        String url = getWebsiteServerURL() 
        		+"/"+getBaseStr()+"?_s=account&_m=login&user=" 
        		+ Utils.encodeURLParam(loginId) + "&pwd=" 
        		+ Utils.encodeURLParam(password) + "&token_mode=true" 
        		+ "&device=" + Utils.encodeURLParam(device) 
        		+ RequestInvokeHelper.getNoLoginFixedParams(Utils.encodeURLParam(loginId));
        return url;
    }

    /**
     * 根据验证码 登录
     * 
     * @param map
     *            验证码相关信息
     * @param device
     *            设备相关信息
     * @return
     * @throws Exception
     */
    public static HttpResponse loginFromCode(Map<String, String> map, String device) throws Exception {
        // Reuses getLoginUrl with an empty password, so pwd is present but empty, then appends
        // validCode without encoding. A map lacking "validCode" sends the text "null", since
        // Map.get returns null and concatenation prints it.
        String url = getLoginUrl(map.get("loginId"), "", device);
        return HttpUtil.postDataOfGet(url + "&validCode=" + map.get("validCode"));
    }

    /**
     * 登出
     * 
     * @param loginId
     * @return
     * @throws Exception
     */
    public static HttpResponse logout(String loginId) throws Exception {
        // Unlike login, no RequestInvokeHelper suffix is added here, only the encoded user and
        // mobile=true.
        String url = getWebsiteServerURL() 
        		+ "/"+getBaseStr()+"?_s=account&_m=logout&user=" 
        		+ Utils.encodeURLParam(loginId)
        		+"&mobile=true";
                
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取行业分类数据
     * 
     * @return
     * @throws Exception
     */
    public static HttpResponse listIndustry() throws Exception {
        // Carries no account or fixed suffix, so it does not depend on QyesApp.curAccount being
        // set.
        String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=listIndustry&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 根据登陆账号获取用户信息
     * 
     * @return
     * @throws Exception
     */
    public static HttpResponse getUserInfoByLoginId(String loginId) throws Exception {
        // The single-argument URLEncoder.encode uses the platform default charset. The fixed
        // suffix gets the raw loginId here, whereas getLoginUrl passes the encoded form.
        String url = getWebsiteServerURL() + "/user.do?action=getUserInfoByLoginId&loginname=" + URLEncoder.encode(loginId)
                + RequestInvokeHelper.getNoLoginFixedParams(loginId);
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 检测更新
     * 
     * @return
     * @throws Exception
     */
    @Deprecated
    public static HttpResponse checkUpdate4Android_old(int version) throws Exception {
        String url = getWebsiteServerURL() + "/versionUpdate.do?action=checkUpdate4Android&curVersionCode=" + version
                + RequestInvokeHelper.getNoLoginFixedParams("");
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 检测更新
     * 
     * @return
     * @throws Exception
     */
    public static String checkUpdate4Android(int version, String loginId) throws Exception {
        // After assembly, every "&loginId=null" is removed, so a null loginId, which concatenation
        // renders as "null", drops that parameter entirely. Every "&mobile=true" is also removed
        // wherever it came from. Example: version 12 with a null loginId leaves
        // "...checkUpdate4Android&version=12" followed by the rest of the suffix minus
        // mobile=true.
        HttpResponse response = HttpUtil.postDataOfGet((getWebsiteServerURL() + "/mobiledown.do?action=checkUpdate4Android&version=" + version + "&loginId=" + loginId + RequestInvokeHelper.getNoLoginFixedParams(""))
                .replaceAll("&loginId=null", "").replaceAll("&mobile=true", ""));
        // A null response yields "" instead of throwing. Otherwise the whole entity is read as a
        // string, which consumes it.
        return response != null ? EntityUtils.toString(response.getEntity()) : "";
    }
    
    /**
     * 下载APK
     * 
     * @param context
     * @param saveFileName 下载保存文件名
     * @param version 版本
     * @param progressDialog 下载进度框
     */
    public static void downloadApk(final Activity context, final String saveFileName, String version,
            final ProgressDialog progressDialog) {
        // Unlike the other endpoints, this URL starts from the environment's non-HTTPS base URL.
        // It carries the requested version, the fixed view tag _vt=dlk_xb, and QyesApp.loc as loc.
        Uri uri = Uri.parse(EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteNonHttpsBaseURL()
                + "/mobiledown.do?action=downapp" + RequestInvokeHelper.getNoLoginFixedParams("")+"&version="+version+"&_vt=dlk_xb&loc="+QyesApp.loc);
        String downPath = uri.toString();
		// The Uri round-trip gives a plain string, from which "&mobile=true" is stripped the same
		// way checkUpdate4Android does.
		downPath = downPath.replace("&mobile=true","");
        // The APK is written directly under the external storage root using saveFileName as given.
        // The same path is later handed to downLoad for verification and installation.
        final String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + saveFileName;
        // The dialog is shown before the request starts, and both onSuccess and onFailure cancel
        // it, so it is dismissed whichever way the download ends.
        progressDialog.show();
        FinalHttp fh = new FinalHttp();
        // FinalHttp reports progress and the outcome through this callback object, and downloadApk
        // returns without waiting for the file.
        fh.download(downPath, apkPath, new AjaxCallBack<File>() {
            public void onStart() {
                super.onStart();
                ToastUtil.show(context, "下载开始");
            };
            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);
                progressDialog.cancel();
                // The saved path, not the File argument, is passed to downLoad, which deletes the
                // file or opens the installer depending on the signature check.
                downLoad(context, apkPath);
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                int progress;
                if (current == count || current == 0) {
                    progress = 100;
                } else {
                    // The float cast keeps the fraction. For example, count 2,000,000 and current
                    // 500,000 give 0.25 × 100 = 25, while integer division would give 0 for every
                    // partial download. A finished download (current == count) takes the branch
                    // above and shows 100.
                    progress = (int)(((float)current / (float)count) * 100);
                }
                progressDialog.setProgress(progress);
            }
            
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
            	super.onFailure(t, errorNo, strMsg);
            	progressDialog.cancel();
            	// No retry is attempted. The user only sees the toast, and the dialog has already
            	// been cancelled on the line above.
            	ToastUtil.show(context, "下载失败");
            }
        });

    }

    /**
     * 安装新的版本
     * 
     * @param context
     * @param saveFileName
     */
    protected static void downLoad(Context context, String saveFileName) {
        // When no file exists at the path, the method does nothing: no toast and no installer.
        File apkfile = new File(saveFileName);
        if (apkfile.exists()) {
            // An APK whose package name or certificates differ from the running app is deleted
            // before any installer is launched, so it does not remain on storage.
            if (!isSignedAsInstalledApp(context, apkfile.getAbsolutePath())) {
                apkfile.delete();
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            context.startActivity(i);
        }
    }

    /**
     * 校验下载的APK与当前应用包名及签名一致
     */
    private static boolean isSignedAsInstalledApp(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            // Both the archive and the installed package are read with GET_SIGNATURES so their
            // certificate arrays can be compared.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Rejects the APK when the archive cannot be parsed, carries no signatures, the
            // installed app reports none, or the archive's package name differs from this app's.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Comparing as HashSets ignores order and duplicates. Certificates [A, B] against [B,
            // A] match, but [A] against [A, B] does not, so an extra or missing signer fails the
            // check.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any exception, including PackageManager's NameNotFoundException, counts as a
            // mismatch, so downLoad deletes the file instead of installing it.
            return false;
        }
    }
    
    /**
     * 查询当前任务看是否存在任务
     * 
     * @param downManager
     */
    private static void queryDownTask(DownloadManager downManager, int status) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(status);
        Cursor cursor = downManager.query(query);

        while (cursor.moveToNext()) {
            String downId = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));// 标题
            String address = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));// 本地路径
            // 下载状态 1待下载，2下载中，4暂停，8下载完成，16失败
            String statuss = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String size = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));// 已下载大小
            String sizeTotal = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));// APK大小

            Map<String, String> map = new HashMap<String, String>();
            map.put("downid", downId);
            map.put("title", title);
            map.put("address", address);
            map.put("status", sizeTotal + ":" + size);
            System.out.println(downId + "----" + title + "-----" + address + "----" + statuss + "----" + size + "---");
        }
        cursor.close();
    }

    /**
     * 拼接商圈服务请求URL
     * 
     * @param servictType
     * @param method
     * @return
     */
    private static String getShangquanBaseURL(String servictType, String method) {
        // Square and shangtan requests share this shape. For example, ("square", "praiseMessage")
        // gives server + "/rs/b?_s=square&_m=praiseMessage" + the simple fixed suffix +
        // "&loginid=" + QyesApp.curAccount, to which callers append their own parameters.
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_s=" + servictType + "&_m=" + method+ RequestInvokeHelper.getSimpleFixedParams()+"&loginid="+QyesApp.curAccount;
    }

    /**
     * 获取文件服务器Token
     * 
     * @return
     */
    public static String getFileServerToken() {
        // mobile=true is added after the shared builder, so it comes after loginid in the query.
        String url = getShangquanBaseURL("square", "getFileServerToken") + "&mobile=true";

        try {
            HttpResponse response = HttpUtil.postDataOfGet(url);

            // The token is returned only when the response passes HttpUtil.isAvaliable and the
            // JSON "result" field is the string "true". If "result" or "content" is absent,
            // getString throws a JSONException, which the catch below turns into "".
            if (HttpUtil.isAvaliable(response)) {
                String str = EntityUtils.toString(response.getEntity());
                JSONObject jsonObj = new JSONObject(str);
                if ("true".equals(jsonObj.getString("result"))) {
                    return jsonObj.getString("content");
                }
            }

        } catch (Exception e) {
            // The exception message is written to a file only when QyesApp.debug is set. In other
            // builds the failure is silent and the caller just receives "".
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "请求异常：获取Token", "");
            }
        }
        return "";
    }

    /**
     * 判断Token是否有效
     * 
     * @param token
     * @return
     */
    public static boolean isValidableToken(String token) {
        // Pairs with getFileServerToken's "" result: null, "" and whitespace-only strings all
        // count as invalid, because trim removes surrounding spaces before the length check.
        return token != null && token.trim().length() > 0;
    }

    /**
     * 保存动态信息
     * 
     * @param location
     *            地点
     * @param attachmentJsonInfo
     *            动态JSON字符串
     * @param messageContent
     *            文字内容
     * @param scope
     *            动态 可见权限标识
     * @param spId
     *            项目编号
     * @return
     * @throws Exception
     */
    public static HttpResponse saveMessage(String location, String attachmentJsonInfo, String messageContent, String scope, String spId,String article,String attchArticleInfo,String summary) throws Exception {
        String url = WebsiteServiceInvoker.getShangquanBaseURL("square", "saveMessage") + "&mobile=true";

        Map<String, Object> datas = new HashMap<String, Object>();

        // fromType is always "1". Every other field except article is put into the form map even
        // when its value is null, so how nulls are sent depends on HttpUtil.postDataOfPost.
        datas.put("fromType", "1");
        datas.put("location", location);
        datas.put("scope", scope);
        datas.put("spId", spId);
        datas.put("summary",summary);
        datas.put("messageContent",messageContent);
        datas.put("attachArticleInfo",attchArticleInfo);
       
        // article is added only when it is non-null and non-empty, so the server sees the field
        // missing rather than empty.
        if(article!=null && !"".equals(article)){
        	datas.put("article",article);
        }
        datas.put("attachmentJsonInfo", attachmentJsonInfo);

        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 点赞
     * 
     * @param msgIdentity
     *            动态编号
     * @return {"result":"true","content":""}
     * @throws Exception
     */
    public static HttpResponse praiseMessage(String msgIdentity) throws Exception {
        // msgIdentity is appended without encoding. The like, unlike, hide, article and
        // praise-list calls nearby all use this same square URL shape with only _m changed.
        String url = getShangquanBaseURL("square", "praiseMessage") + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 获取文章信息
     * 
     * @param msgIdentity
     *            动态编号
     * @return 
     * @throws Exception
     */
    public static HttpResponse getArticleInfo(String msgIdentity) throws Exception {
        String url = getShangquanBaseURL("square", "getArticleInfo") + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 取消点赞
     * 
     * @param msgIdentity
     *            动态编号
     * @return {"result":"true","content":""}
     * @throws Exception
     */
    public static HttpResponse unpraiseMessage(String msgIdentity) throws Exception {
        String url = getShangquanBaseURL("square", "unpraiseMessage") + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 隐藏动态
     * 
     * @param msgIdentity
     *            动态编号
     * @return
     * @throws Exception
     */
    public static HttpResponse hideMessage(String msgIdentity) throws Exception {
        String url = getShangquanBaseURL("square", "hideMessage") + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 查询动态
     * 
     * @param parameters
     *            查询条件参数
     * @return
     * @throws Exception
     */
    public static HttpResponse listMessage(String parameters) throws Exception {
        // parameters follows the same contract as in listMessageNew: already encoded and starting
        // with "&".
        String url = getShangquanBaseURL("square", "listMessage") + parameters + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取动态详细信息
     * 
     * @param msgIdentity
     *            动态编号
     * @param start
     *            起始行数
     * @param count
     *            结束行数
     * @return
     * @throws Exception
     */
    public static HttpResponse getMessageView(String msgIdentity, int start, int count) throws Exception {
        // start and count are ints, so they render as plain decimal text, for example start 0 and
        // count 20 give "&start=0&count=20".
        String url = getShangquanBaseURL("square", "getMessageView") + "&start=" + start + "&count=" + count + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 查询评论
     * 
     * @param msgIdentity
     *            动态编号
     * @param anotherUser
     *            对方用户的登录名 LoginId
     * @param start
     *            开始行数
     * @param count
     *            结束行数
     * @return
     * @throws Exception
     */
    public static HttpResponse listComment(String msgIdentity, String anotherUser, int start, int count) throws Exception {
        // anotherUser and msgIdentity are appended raw. A null anotherUser is sent as the text
        // "null".
        String url = getShangquanBaseURL("square", "listComment") + "&start=" + start + "&count=" + count + "&anotherUser=" + anotherUser + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 查询点赞信息
     * 
     * @param msgIdentity
     *            动态编号
     * @return
     * @throws Exception
     */
    public static HttpResponse listPraiseMessage(String msgIdentity) throws Exception {
        String url = getShangquanBaseURL("square", "listPraiseMessage") + "&msgIdentity=" + msgIdentity + "&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 评论
     * 
     * @param msgIdentity
     *            动态编号
     * @param replyTo
     *            回复用户 loginId
     * @param messageContent
     *            评论文本内容
     * @param attachmentJsonInfo
     *            评论图片信息
     * @param location
     *            地点
     * @return
     * @throws Exception
     */
    public static HttpResponse saveComment(String msgIdentity, String replyTo, String messageContent, String attachmentJsonInfo, String location) throws Exception {
        Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("fromType", "1");
        // Only messageContent is URL-encoded, with the platform default charset, before going into
        // the form map. A null messageContent makes URLEncoder.encode throw NullPointerException
        // before any request is sent.
        datas.put("messageContent", URLEncoder.encode(messageContent));
        datas.put("replyTo", replyTo);
        datas.put("msgIdentity", msgIdentity);
        datas.put("attachmentJsonInfo", attachmentJsonInfo);
        return HttpUtil.postDataOfPost(getShangquanBaseURL("square", "saveComment") + "&mobile=true", datas);
    }

    // -------------------------------------------账号---------------------------------------------------

    /**
     * 获取文件下载url
     * 
     * @param fileNum
     * @return
     */
    public static String getFileDownloadUrl(String fileNum) {
        // Only builds the URL; no request is made. The caller fetches it, so the result embeds
        // whatever QyesApp.curAccount is at the time of building.
        return getShangquanBaseURL("square", "getFileDownloadUrl") + "&fileNum=" + fileNum + "&mobile=true";
    }

    /**
     * 用户服务请求URL
     * 
     * @return
     */
    private static String getUserServiceBaseURL(String action) {
        // Uses the mobileuser.do path with the simple fixed suffix. The userSetting, changeBind
        // and saveBind requests start from here.
        return getWebsiteServerURL() + "/mobileuser.do?action=" + action + RequestInvokeHelper.getSimpleFixedParams();
    }

    /**
     * 变更绑定
     * @return
     */
    private static String getLoginUserServiceBaseURL4ChangePhoneNum(String action) {
        // Same mobileuser.do path but ends with RequestInvokeHelper's login-state suffix instead
        // of the simple one. Only sendValidCode4ChangePhoneNum uses it.
        return getWebsiteServerURL() + "/mobileuser.do?action=" + action + RequestInvokeHelper.getLoginFixedParams();
    }
    
    private static String getNoLoginUserServiceBaseURL4RegisterOrGetPwd(String action, String account) {
        // The account is sent as phone, and the no-login fixed suffix is keyed by the same raw
        // account string.
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=" + action + "&phone="+ account+ RequestInvokeHelper.getNoLoginFixedParams(account);
    }
    
    // registerType 0: 邮箱，1: 手机号
    private static String getNoLoginUserServiceBaseURL4RegisterOrGetPwdNew(String action, String account, int registerType) {
    	// registerType 0 puts the account in email and 1 puts it in phone. Any other value matches
    	// no case, so the method returns "".
    	String s = "";
    	 switch (registerType) {
         case 0:
         	s = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=" + action + "&email="+ account+ RequestInvokeHelper.getNoLoginFixedParams(account);
             break;
         case 1:
         	s = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=" + action + "&phone="+ account+ RequestInvokeHelper.getNoLoginFixedParams(account);
             break;
         }
    	 return s;
    }
    
    /**
     * 新用户注册
     * @throws Exception 
     */
    public static HttpResponse registerUser(int registerType, String account) throws Exception {
   	 String url = "";
    	// The builder already carries email or phone. Callers append type and mobile=true, then
    	// add the account once more under email for type 0 or phone for any other type, so with
    	// type 1 the phone parameter appears twice.
    	url += getNoLoginUserServiceBaseURL4RegisterOrGetPwdNew("register", account, registerType)
    			+"&type="+registerType
    			+"&mobile=true";
    	if (registerType == 0) {
    		url += "&email="+account;
    	}else {
    		url += "&phone="+account;
    	}
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 激活注册的用户
     * @throws Exception 
     */
    public static HttpResponse activationNewUser(String account, String validCode, String registerCode) throws Exception {
        // The account is sent three times, as phone from the builder and as username and userKey
        // here. validCode and registerCode are appended raw.
        String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("activate", account);
        url+= "&username="+account+"&validCode="+validCode+"&registerCode="+registerCode+"&mobile=true&userKey="+account;
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 修改用户密码
     * 
     * @param account
     * @param pwdUpdateCode 找回密码码
     * @param password 密码
     * @throws Exception
     */
    public static HttpResponse updateUserPassword(String account, String pwdUpdateCode, String password) throws Exception {
        String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("pwdUpdate", account);
        // Only the password is encoded, explicitly as UTF-8. Account and pwdUpdateCode are
        // concatenated as given.
        url+= "&username="+account+"&pwdUpdateCode="+pwdUpdateCode+"&password="+URLEncoder.encode(password, "utf-8")+"&mobile=true";
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 完成密码修改
     * 
     * @param account 登录名
     * @param pwdUpdateCode 找回密码码
     * @param password 用户输入的密码
     * @return
     * @throws Exception
     */
    public static HttpResponse findPwdComplete(String account, String pwdUpdateCode, String password) throws Exception {
    	// Builds the rs/b URL inline rather than through the no-login helper. The check code goes
    	// in findPwdCheckCode and the account in userKey, with the no-login suffix last.
    	String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=findPwdComplete&userKey="+account
    			 +"&findPwdCheckCode="+pwdUpdateCode+"&password="+URLEncoder.encode(password, "utf-8")+"&mobile=true"+ RequestInvokeHelper.getNoLoginFixedParams(account);
    	return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 生成用户密码
     * 
     * @param account 登录名
     * @param pwdRegisterCode 注册码
     * @param password 用户输入的密码
     * @return
     * @throws Exception
     */
    public static HttpResponse generateUserPassword(String account, String pwdRegisterCode, String password, String userName) throws Exception {
    	// xingming and password are UTF-8 encoded. loginId is read from QyesApp.curAccount even
    	// though the account is passed separately, and versionID is always "1.0".
    	String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=complete&userKey="+account
    			+"&pwdRegisterCode="+pwdRegisterCode+"&xingming="+URLEncoder.encode(userName, "utf-8")+"&password="+URLEncoder.encode(password, "utf-8")+"&loginId="+QyesApp.curAccount+"&mobile=true&versionID=1.0";
    	return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 完善用户个人信息
     * @param account
     * @param pwdRegisterCode
     * @param password
     * @param userName
     * @return
     * @throws Exception
     */
    public static HttpResponse generateUserPasswordToComplete(String account, String pwdRegisterCode, String password, String userName) throws Exception {
    	String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("generatePwd", account);
    	// Uses the older phone-based helper with _m=generatePwd, otherwise sending the same
    	// username, code, name and password fields as generateUserPassword.
    	url += "&username=" + account + "&pwdRegisterCode=" + pwdRegisterCode + "&xingming=" + URLEncoder.encode(userName, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")+"&mobile=true";
    	return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取密码类
     * 
     * @param account
     * @throws Exception
     */
    public static HttpResponse findUserPassword(int registerType, String account) throws Exception {
        // Same construction as registerUser with _m=findPwd: type 0 sends email, and any other
        // type sends phone, repeated after the builder's own parameter.
        String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwdNew("findPwd", account, registerType)
    			+"&type="+registerType
    			+"&mobile=true";
    	if (registerType == 0) {
    		url += "&email="+account;
    	}else {
    		url += "&phone="+account;
    	}
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 设置同步保存设置 name iphone2Phone|phone2Iphone value true|false
     * 
     * @param settingKey
     * @param settingValue
     * @return
     * @throws Exception
     */
    public static HttpResponse synUserSetting(String settingKey, String settingValue) throws Exception {

        // settingKey becomes the parameter name itself. For example, key "iphone2Phone" and value
        // "true" give "&iphone2Phone=true", both unencoded.
        String url = getUserServiceBaseURL("userSetting") + "&" + settingKey + "=" + settingValue + "&loginId=" + QyesApp.curAccount + "&mobile=true";
        return HttpUtil.postDataOfGet(url);

    }

    /**
     * 同步保存设置
     * 
     * @param datas
     * @return
     * @throws Exception
     */
    public static HttpResponse synUserSetting(Map<String, Object> datas) throws Exception {

        // The map overload posts the settings as a form body and, unlike the string overload, adds
        // no mobile=true.
        String url = getUserServiceBaseURL("userSetting") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfPost(url, datas);

    }

    public static HttpResponse changeUserBindInfo(Map<String, Object> datas) throws Exception {
        String url = getUserServiceBaseURL("changeBind");
        return HttpUtil.postDataOfPost(url, datas);
    }
    
    /**
     * 更换绑定的手机或邮箱
     */
    public static HttpResponse changeUserBindInfo(String actionType, String bindInfo) throws Exception {
        // actionType "mobile" sends type=1 with phone, and "email" sends type=0 with email,
        // matching the 0 = email, 1 = phone convention used for registration. Any other string
        // adds neither, and a null actionType throws NullPointerException from equals.
        String url = getUserServiceBaseURL("changeBind") + "&loginid=" + QyesApp.curAccount;
        if (actionType.equals("mobile")) {
            url += "&type=1&phone=" + bindInfo;
        } else if (actionType.equals("email")) {
            url += "&type=0&email=" + bindInfo;
        }
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 保存绑定信息
     * 
     * @param datas
     * @return
     * @throws Exception
     */
    public static HttpResponse saveUserBindInfo(Map<String, Object> datas) throws Exception {
        String url = getUserServiceBaseURL("saveBind");
        return HttpUtil.postDataOfPost(url, datas);
    }
    
    /**
     * 保存绑定的手机或邮箱
     */
    public static HttpResponse saveUserBindInfo(String actionType, String bindInfo, String validCode) throws Exception {
        // Same mapping as changeUserBindInfo, with the verification code sent as validCode before
        // the type-specific parameters.
        String url = getUserServiceBaseURL("saveBind") + "&loginid=" + QyesApp.curAccount + "&validCode=" + validCode;
        if (actionType.equals("mobile")) {
            url += "&type=1&phone=" + bindInfo;
        } else if (actionType.equals("email")) {
            url += "&type=0&email=" + bindInfo;
        }
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 确认验证码的有效性为绑定或修改密码
     * 
     * @param account
     * @param validCode
     * @return
     */
    public static HttpResponse checkValidCodeWhenModifyPassword(String account, String validCode) throws Exception {
        String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("pwdValidcodeCheck", account);
        // This endpoint receives the code as "validcode" (lowercase c), while
        // checkValidCodeWhenModifyPasswordNew sends "validCode".
        url += "&username=" + account + "&validcode=" + validCode;
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 确认验证码的有效性为绑定或修改密码 新
     * 
     * @param account
     * @param validCode
     * @return
     */
    public static HttpResponse checkValidCodeWhenModifyPasswordNew(String account, String validCode) throws Exception {
    	// Puts the no-login suffix before userKey and validCode, so those two parameters come last
    	// in the query.
    	String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=findPwdCheck"
                + RequestInvokeHelper.getNoLoginFixedParams(account) +"&userKey="+account+"&validCode="+validCode;
        return HttpUtil.postDataOfGet(url);
    }

    /*
     * 联系人服务请求URL
     */
    private static String getContactServiceBaseURL(String serviceType, String methond) {
        // A third URL style: the shangtanceservice.do path still uses _s/_m parameters, followed
        // by the simple fixed suffix.
        return getWebsiteServerURL() + "/shangtanceservice.do?_s=" + serviceType + "&_m=" + methond + RequestInvokeHelper.getSimpleFixedParams();
    }

    /**
     * 同步匹配
     * 
     * @return
     */
    public static HttpResponse synUserContactsAndAutoMatch(Map<String, Object> datas) throws Exception {
        String url = getContactServiceBaseURL("user", "autoMatch");
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 同步联系人信息
     * 
     * @param account
     * @param datas
     * @return
     * @throws Exception
     */
    public static HttpResponse synUserContacts(String account, Map<String, Object> datas) throws Exception {
        // Uses the no-login suffix keyed by the passed account rather than QyesApp.curAccount,
        // with the contact data in the POST body.
        String url = getWebsiteServerURL() + "/mobileContacts.do?action=synUserContacts" + RequestInvokeHelper.getNoLoginFixedParams(account);
        return HttpUtil.postDataOfPost(url, datas);
    }

    /**
     * 名片夹
     * 
     * @return
     * @throws Exception
     */
    public static HttpResponse listCardFavorites() throws Exception {
        // The account goes in the query as loginId, in addition to whatever the simple fixed
        // suffix carries.
        String url = getContactServiceBaseURL("user", "getCardCollect") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 匹配联系人信息
     * 
     * @param datas
     *            {json,start} [ { "name": [ "比尔.盖茨" ], "tel":[电话号码列表], "email":
     *            [email列表], "official":[办公电话列表], "mobile":[手机号码列表],"any":
     *            [其他电话列表] ]
     * @return
     * @throws Exception
     */
    public static HttpResponse searchUserInContacts4Request(Map<String, Object> datas) throws Exception {
        String url = getContactServiceBaseURL("user", "searchUserInContacts4Request") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfPost(url, datas);
    }

    // -----------------------------------------------扩展业务服务------------------------------
    private static String getBusinessServiceBaseURL(String action) {
        // Business-service requests use a .do?action path, and the current account is appended as
        // loginid after the fixed suffix.
        return getWebsiteServerURL() + "/businessService.do?action=" + action + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount;
    }

    public static String getOrganizationServiceBaseURL(String action) {
        // Public so other classes can build company-service URLs. Every organization call below
        // starts here and appends its own tQyescode, fQyescode or fLoginId parameters.
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_s=company&_m=" + action + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount;
    }
    
    public static String getPatientHospitalInfo(String fLoginId) {
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_s=dlk.heart&_m=" + fLoginId + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount;
    }
    
    public static String getDlkHeartServiceBaseURL(String action) {
        // Same shape as the organization builder with the service fixed to "dlk.heart" and the
        // action in _m.
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_s=dlk.heart&_m=" + action + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount;
    }

    /**
     * 获取 UI配置
     * 
     * @return
     */
    public static String getAppConfig() {
        // Returns a URL string without sending it. After the shared square builder's own suffix
        // and loginid, it appends the fixed suffix and loginid again, then _vt=dlk_xb. The
        // industry config and industry company builders below do the same.
        return WebsiteServiceInvoker.getShangquanBaseURL("shangtan", "getAppConfig") + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount+ "&_vt=dlk_xb";
    }
    
    /**
     * 获取行业配置信息
     * @return
     */
    public static String getIndustryConfig() {
        return WebsiteServiceInvoker.getShangquanBaseURL("shangtan", "getIndustryConfig") + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount+ "&_vt=dlk_xb";
    }
    
    /**
     * 获取行业机构
     * @return
     */
    public static String getIndustryCompany() {
        return WebsiteServiceInvoker.getShangquanBaseURL("shangtan", "getIndustryCompany") + RequestInvokeHelper.getSimpleFixedParams() + "&loginid=" + QyesApp.curAccount+ "&_vt=dlk_xb";
    }
    
    /**
     * 取消好友关系
     * @param userA  userA 删除 userB
     * @param userB
     * @return
     * @throws Exception
     */
    public static HttpResponse cancelFriendRelation(String userA, String userB) throws Exception {
    	// userA is sent as loginId and userB as contactId, so the argument order decides which
    	// user hides the other.
    	String url = getBusinessServiceBaseURL("hideFriendRalation") + "&loginId=" + userA + "&contactId=" + userB;
    	return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 创建机构
     * @param name
     * @param orgType
     * @param mainIndustry
     * @param province
     * @param city
     * @param address
     * @param shortName
     * @param isMainCompany
     * @param ownerCompany
     * @return
     * @throws Exception
     */
    public static HttpResponse createOrg(String name, String orgType, String mainIndustry, String province, String city, String address, String shortName,String isMainCompany,String ownerCompany) throws Exception {
        String url = getOrganizationServiceBaseURL("createCompany");
		 // All nine fields go in the POST body under fixed names, while the query carries only the
		 // company-service base.
		 Map<String, Object> map = new HashMap<String, Object>();
		 	map.put("name", name);
	        map.put("province", province);
	        map.put("city", city);
	        map.put("address", address);
	        map.put("isMainCompany", isMainCompany);
	        map.put("shortName",shortName);
	        map.put("orgType", orgType);
	        map.put("mainIndustry", mainIndustry);
	        map.put("ownerCompany", ownerCompany);
		return HttpUtil.postDataOfPost(url, map);
    }
    
    /**
     * 解散机构
     * @throws Exception 
     */
    public static HttpResponse disbandOrg(String tQyescode) throws Exception {
        String url = getOrganizationServiceBaseURL("disbandCompany") + "&tQyescode="+tQyescode;
        // The full URL, including the account parameters, is printed to standard output before the
        // request.
        System.out.println("disbandOrg url is : " + url);
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 修改机构信息
     * 
     * @param orgInfo
     *            机构信息
     * @throws Exception
     */
    public static HttpResponse updateOrgInfo(OrgInfoBean orgInfo) throws Exception {
        // name, shortName, address and summary are encoded, the last explicitly as UTF-8, and
        // every other field is concatenated raw. A null summary makes URLEncoder.encode throw
        // NullPointerException, so the bean must have it set.
        String url = getOrganizationServiceBaseURL("updateCompany") + "&tQyescode=" + orgInfo.getQyescode() + "&name="
                + URLEncoder.encode(orgInfo.getOrgname()) + "&shortName=" + URLEncoder.encode(orgInfo.getOrgShortName()) + "&province=" + orgInfo.getProvince() + "&city=" + orgInfo.getCity()
                + "&address=" + URLEncoder.encode(orgInfo.getAddress()) + "&mainIndustry=" + orgInfo.getMainIndustry()
                + "&subIndustry=" + orgInfo.getSubIndustry() + "&invitePermission=" + orgInfo.getInviteAuthority()
                + "&allowSeePhone=" + orgInfo.getAllowSeePhone() + "&allowSeeMember=" + orgInfo.getAllowSeeMember()
                + "&orgType=" + orgInfo.getOrgType()+"&summary="+URLEncoder.encode(orgInfo.getSummary(),"UTF-8");
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 搜索机构
     * @param key 
     * @param multi
     * @throws Exception
     */
    public static HttpResponse searchOrg(String key, boolean multi) throws Exception {
        String url = getOrganizationServiceBaseURL("searchCompany") + "&key=" + Utils.encodeURLParam(key);
        // multi=1 is added only when multi is true, so false is expressed by leaving the parameter
        // out.
        if (multi) {
            url += "&multi=1";
        }
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获取推荐机构
     * 
     * @throws Exception
     */
    public static HttpResponse searchOrgReCompany() throws Exception {
        String url = getOrganizationServiceBaseURL("listRecommendedCompany");
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 申请加入机构
     * 
     * @param fQyescode
     * @param mOrgInfo
     * @throws Exception
     */
    public static HttpResponse applyOrg(String fQyescode, OrgInfoBean  mOrgInfo) throws Exception {
        StringBuffer sb = new StringBuffer(getOrganizationServiceBaseURL("applyJoinCompany"));
        sb.append("&fQyescode=").append(fQyescode);
        // pteamNo is sent only when mOrgInfo is present with a non-empty team number, so a null
        // mOrgInfo is accepted.
        if (mOrgInfo != null && mOrgInfo.getPteamNo() != null && !"".equals(mOrgInfo.getPteamNo())) {
        	sb.append("&pteamNo=").append(mOrgInfo.getPteamNo());
        }
        return HttpUtil.postDataOfGet(sb.toString());
    }

    /**
     * 取消申请加入机构
     * 
     * @param fQyescode
     * @throws Exception
     */
    public static HttpResponse cancelApplyOrg(String fQyescode) throws Exception {
        String url = getOrganizationServiceBaseURL("cancelApplyJoinCompany") + "&fQyescode=" + fQyescode;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 接受加入申请
     * 
     * @param qyescode
     * @param loginId
     * @throws Exception
     */
    public static HttpResponse acceptJoinApply(String qyescode, String loginId) throws Exception {
    	// The organization code goes in tQyescode and the applicant in fLoginId.
    	String url = getOrganizationServiceBaseURL("acceptJoinApply") + "&tQyescode=" + qyescode + "&fLoginId="+ loginId;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 邀请加入机构
     * 
     * @param fLoginId
     *            受邀用户的loginId
     * @param tQyescode
     *            机构的qyescode
     * @return
     * @throws Exception
     */
    public static HttpResponse inviteJoinCompany(String fLoginId, String tQyescode) throws Exception {
        String url = getOrganizationServiceBaseURL("inviteJoinCompany") + "&tQyescode=" + tQyescode + "&fLoginId=" + fLoginId
        + "&imr=y&mk=fLoginId";
        return HttpUtil.postDataOfGet(url);
    }

	/**
     * 接受邀加入机构
     * 
     * @param fQyescode
     * @throws Exception
     */
    public static HttpResponse acceptJoinInvite(String fQyescode) throws Exception {
        String url = getOrganizationServiceBaseURL("acceptJoinInvite") + "&fQyescode=" + fQyescode;
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 拒绝邀加入机构
     * 
     * @param fQyescode
     * @throws Exception
     */
    public static HttpResponse rejectApplyOrg(String fQyescode) throws Exception {
        // Despite the method name, this sends _m=rejectJoinInvite, the counterpart of
        // acceptJoinInvite above.
        String url = getOrganizationServiceBaseURL("rejectJoinInvite") + "&fQyescode=" + fQyescode;
        return HttpUtil.postDataOfGet(url);
    }
    public static HttpResponse getOrgInfo(String tQyescode) throws Exception {
        // The argument named tQyescode is sent as the fQyescode parameter.
        String url = getOrganizationServiceBaseURL("getCompanyInfo") + "&fQyescode=" + tQyescode;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 向服务器请求验证码
     * 
     * @param phone
     * @return 
     * 		{ "result" = "true","content"="线下测试简单密码","info"= 
     * 		"线上用过期时间简单密码和用户名"}
     * @throws Exception
     */
    public static HttpResponse sendValidCode(String phone, int registerType, String loginId) throws Exception {
        String url = getBaseUrlForSendValidCode("sendValidCode", phone);
        // type and loginId are always added, and then the value of the phone parameter goes under
        // email for type 0 or phone for any other type. A null loginId is sent as the text "null".
        url += "&type=" + registerType+ "&loginId=" + loginId;
        if (registerType == 0) {
    		url += "&email="+phone;
    	}else {
    		url += "&phone="+phone;
    	}
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 更换绑定
     */
    public static HttpResponse sendValidCode4ChangePhoneNum(String phone, int registerType, String loginId) throws Exception {
        // Same parameters as sendValidCode, but on the mobileuser.do path with the login-state
        // suffix instead of the no-login account path.
        String url = getLoginUserServiceBaseURL4ChangePhoneNum("sendValidCode");
        url += "&type=" + registerType+ "&loginId=" + loginId;
        if (registerType == 0) {
    		url += "&email="+phone;
    	}else {
    		url += "&phone="+phone;
    	}
        return HttpUtil.postDataOfGet(url);
    }
    
    private static String getBaseUrlForSendValidCode(String action, String account) {
        // _m comes before _s here and fromType=2 is fixed. The no-login suffix is keyed by the raw
        // account.
        return getWebsiteServerURL() + "/"+getBaseStr()+"?_m=" + action + "&_s=account&fromType=2" + RequestInvokeHelper.getNoLoginFixedParams(account);
    }

    /**
     * 添加to好友
     * @param fLoginId
     * @throws Exception
     */
    public static HttpResponse addFriendRequest(String fLoginId,String isAccept) throws Exception {
        String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=addFriendRequest&fLoginId=" + fLoginId
                + "&isAccept="+isAccept+ RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 取消添加
     */
    public static HttpResponse cancelFriendRequest(String fLoginId) throws Exception {
        String url = getWebsiteServerURL() + "/rs/b?_s=user&_m=cancelFriendRequest&fLoginId=" + fLoginId+ RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
    
    public static HttpResponse addFriendRequest(String fLoginId,String isAccept,String imr) throws Exception {
        // Same as the two-argument overload plus imr and the fixed mk=fLoginId, placed before the
        // fixed suffix.
        String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=addFriendRequest&fLoginId=" + fLoginId 
        		+ "&isAccept="+isAccept+"&imr="+ imr+"&mk=fLoginId" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 获得好友保存的备注
     * @param lastTime
     */
	public static HttpResponse listRemarkName(String lastTime) throws Exception {
		 // lastTime is appended raw, so its format is whatever the server expects.
		 String url = getWebsiteServerURL() + "/rs/b?_s=user&_m=listRemarkName&lastTime=" + lastTime+ RequestInvokeHelper.getSimpleFixedParams();
	     return HttpUtil.postDataOfGet(url);
	}
	/**
	 * 保存备注
	 * @param fLoginId
	 * @param remarkName
	 * @return
	 * @throws Exception
	 */
    public static HttpResponse setRemarkName(String fLoginId, String remarkName) throws Exception {
        // Only remarkName passes through Utils.encodeURLParam. fLoginId is concatenated as given.
        String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=setRemarkName&fLoginId=" + fLoginId+"&remarkName="+Utils.encodeURLParam(remarkName)+ RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 查找新朋友
     * @return
     */
	public static HttpResponse listNewRelation() throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=listNewRelation"+ RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	/**
	 * 隐藏申请
	 * @param fLoginId  好友的id
	 * @param type     0 好友申请  1 群请求
	 * @param loginId   我的id
	 * @param fQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse hideNewFriendRequest(String fLoginId,String type, String loginId, String fQyescode) throws Exception {
		 // The doc comment gives type 0 as a friend request and 1 as a group request. All four
		 // values are appended unencoded, and null ones become the text "null".
		 String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=hideNewFriendRequest&fLoginId="+fLoginId+"&type="+type+"&loginId="+loginId+"&fQyescode="+fQyescode+ RequestInvokeHelper.getSimpleFixedParams();
		 return HttpUtil.postDataOfGet(url);
	}
	/**
	 * 踢出机构
	 * @param tqyescode
	 * @param fLoginId
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse kickOutOrganization(String tqyescode, String fLoginId) throws Exception {
		String url = getOrganizationServiceBaseURL("kickOutCompany") + "&tQyescode=" + tqyescode + "&fLoginId="+ fLoginId;
		return HttpUtil.postDataOfGet(url);
	}
	/**
	 * 获取某人,或者我的用户信息
	 * @param fLoginId
	 * @param fQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getUserCardInfo(String fLoginId,String fQyescode) throws Exception {
		String str = "";
		// fQyescode is sent only when non-null and non-empty. Otherwise the request asks for the
		// user's card without a company context.
		if (fQyescode!=null&&!"".equals(fQyescode)) {
			str = "&fQyescode="+fQyescode;
		}
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=getUserCardInfo&fLoginId="+ fLoginId + str + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 修改用户信息
	 * @param datas
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse updateUserCardInfo(Map<String, Object> datas) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=updateUserCardInfo" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, datas);
	}
	
	/**
	 * 搜索用户
	 * @param key
	 * @throws Exception
	 */
	public static HttpResponse searchUser4Request(String key) throws Exception {
		// key is encoded with the platform-default single-argument URLEncoder.encode, unlike
		// searchOrg, which uses Utils.encodeURLParam.
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=searchUser4Request&key="+URLEncoder.encode(key) + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse exitCompany(String tQyescode) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=company&_m=exitCompany&tQyescode="+tQyescode+ RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	public static HttpResponse changeCompanyAdmin(String tQyescode, String fLoginId) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=company&_m=changeCompanyAdmin&tQyescode="+tQyescode+"&fLoginId="+fLoginId+ RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 申请加入列表
	 * @param tQyescode
	 * @throws Exception
	 */
	public static HttpResponse listJoinApply(String tQyescode) throws Exception {
		String url = getOrganizationServiceBaseURL("listJoinApply")+"&tQyescode="+tQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
     * 名片--获取总条数
     * 
     * @return
     */
	public static HttpResponse countAll4Card() throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=countAll4Card"+ RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	public static HttpResponse searchUserByPhones4Request(String phones,String names, String fromContact) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=searchUserByPhones4Request"+ RequestInvokeHelper.getSimpleFixedParams();
		// The phone and name lists go in the POST body as given, and the query carries only the
		// user-service base and fixed suffix.
		Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("phones", phones);
        datas.put("fromContact", fromContact);
        datas.put("names", names);
        return HttpUtil.postDataOfPost(url, datas);
	}
	
	/**
     * 邀请用户加入机构 
     * @param phones
     * @param names
     * @param fromContact
     * @param tQyescode
     * @throws Exception
     */
	public static HttpResponse searchUserByPhones4InviteJoin(String phones,String names, String fromContact, String tQyescode) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=searchUserByPhones4InviteJoin"+ RequestInvokeHelper.getSimpleFixedParams();
		Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("phones", phones);
        datas.put("fromContact", fromContact);
        datas.put("names", names);
        // Adds the target organization as tQyescode to the same body that
        // searchUserByPhones4Request sends.
        datas.put("tQyescode", tQyescode);
        return HttpUtil.postDataOfPost(url, datas);
	}
	
	public static HttpResponse inviteJoinCompanyByPhone(String phone, String tQyescode) throws Exception {
        String url = getOrganizationServiceBaseURL("inviteJoinCompanyByPhone") + "&tQyescode=" + tQyescode + "&phone=" + phone
        		+"&imr=y&mk=phone";
        return HttpUtil.postDataOfGet(url);
    }
	
	public static HttpResponse inviteFriendByPhone(String phone) throws Exception {
        String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=inviteFriendByPhone&phone="+phone
        		+"&imr=y&mk=phone" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
     * 获取未读的申请加入消息个数
     * @return
     */
	public static HttpResponse countJoinInvite(String loginId) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=countJoinInvite&loginId=" + loginId + RequestInvokeHelper.getSimpleFixedParams();
		// The full URL is printed to standard output before sending.
		System.out.println("countJoinInvite url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse cancelFriend(String fLoginId) throws Exception {
		String url = getWebsiteServerURL() + "/"+getBaseStr()+"?_s=user&_m=cancelFriend&fLoginId="+fLoginId + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
	}

	/**
     * 机构拒绝 .
     * 
     * @param fQyescode
     * @param fLoginId
     * @throws Exception
     */
    public static HttpResponse rejectJoinApply(String fQyescode, String fLoginId) throws Exception {
        // The argument named fQyescode is sent as tQyescode, and the rejected applicant as
        // fLoginId.
        String url = getOrganizationServiceBaseURL("rejectJoinApply") + "&tQyescode=" + fQyescode + "&fLoginId=" + fLoginId ;
        return HttpUtil.postDataOfGet(url);
    }

	
	 /**
     * 获取动态信息的总条数
     * 
     * @return
     */
    public static HttpResponse getNewsCount() throws Exception {
        // The square base is sent unchanged, without the mobile=true that most other square calls
        // append.
        String url = getShangquanBaseURL("square", "getNewsCount");
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 查询动态信息
     * 
     * @param start
     *            起始行数
     * @param count
     *            条数
     * @return
     * @throws Exception
     */
    public static HttpResponse listMessageNews(int start, int count) throws Exception {
        // start and count are appended as decimal ints after the shared square base.
        String url = getShangquanBaseURL("square", "listMessageNews") + "&start=" + start + "&count=" + count;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * 删除动态信息
     * 
     * @param msgnewsId 动态信息Id
     * @param delType all 删除全部，否则删除单条
     * @return
     * @throws Exception
     */
    public static HttpResponse hideMessageNews(String msgnewsId, String delType) throws Exception {
    	String paramters;
    	// delType "all" sends delType=all and ignores msgnewsId. Any other value deletes the
    	// single entry named by msgnewsId, and a null delType throws NullPointerException.
    	if (delType.equals("all")){
    		 paramters = "&delType=all";
    	}else {
    		 paramters = "&delType=single&msgnewsId="+msgnewsId;
    	}
    	String url = getShangquanBaseURL("square", "hideMessageNews") + paramters;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * listSquareProgram获得某个企业的所有项目
     * 
     * @param filtrNoPermission
     * @return String
     * @throws Exception
     */
    public static HttpResponse listSquareProgram(String filtrNoPermission) throws Exception {
    	// The argument is sent as "filterNoPermission", a different spelling from the method's
    	// parameter name.
    	String url = getShangquanBaseURL("square", "listSquareProgram") + "&filterNoPermission="+filtrNoPermission;
        return HttpUtil.postDataOfGet(url);
    }

    /**
     * deleteSquareProgram 删除SquareProgram
     * &spId={id}&tQyescode={qyescode}
     */
    public static HttpResponse deleteSquareProgram(String spId,String tQyescode) throws Exception {
        String url = getShangquanBaseURL("square", "deleteSquareProgram") + "&spId=" + spId + "&tQyescode=" + tQyescode;
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * updateSquareProgram 更新SquareProgram
     * &spId={id}&name={name}&permission={open/close}&tQyescode={qyescode}
     */
    public static HttpResponse updateSquareProgram(String spId, String name, String permission,String tQyescode) throws Exception {
    	 String url = getShangquanBaseURL("square",
                 "updateSquareProgram") + "&spId="+spId+"&name="+name+"&permission="+permission+"&tQyescode="+tQyescode;
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * AddSquareProgram 创建SquareProgram
     * &name={name}&permission={open/close}&tQyescode={qyescode}
     */
    public static HttpResponse addSquareProgram(String name,String permission,String tQyescode) throws Exception {
        String url = getShangquanBaseURL("square", "addSquareProgram") + "&name="+name+"&permission="+permission+"&tQyescode="+tQyescode+"";
        return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * listSquareProgramOfCompany 查询机构的共享项目
     */
    public static HttpResponse listSquareProgramOfCompany(String fQyescode) throws Exception {
         // Uses the shared square base with the company's code as fQyescode.
         String url = getShangquanBaseURL("square",
                 "listSquareProgramOfCompany") + "&fQyescode="+fQyescode;
            return HttpUtil.postDataOfGet(url);
    }
    
    /**
     * 获取分享URL
     * 
	 * @param msgIdentity
	 * @param fQyescode
	 * @param sessionId
	 * @return  
	 */
	public static String getShareUrl(String msgIdentity, String fQyescode, String sessionId){

		// msgIdentity, fQyescode and sessionId are appended raw to the shangtan base.
		String url =
		getShangquanBaseURL("shangtan",
		"getThingShareUrl")+"&msgIdentity="+msgIdentity+"&fQyescode="+fQyescode+"&sessionId="+sessionId;
		try {
			HttpResponse response = HttpUtil.postDataOfGet(url);
		 // Same result handling as getFileServerToken: the "content" string comes back only when
		 // "result" is "true". Any other outcome, including JSON errors, returns "", with the
		 // error saved to a file only in debug builds.
		 if (HttpUtil.isAvaliable(response)) {
		        String str = EntityUtils.toString(response.getEntity());
		        JSONObject jsonObj = new JSONObject(str);
		        if ("true".equals(jsonObj.getString("result"))) {
		        return jsonObj.getString("content");
		        }
		     }
		} catch (Exception e) {
		            if (QyesApp.debug) {
		                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "请求异常：获取Share URL", "");
		            }
		        }
		return "";
		}
	
    //第三方(微信)登陆
	public static HttpResponse login(Map<String,String> maps,Activity activity) throws Exception {
		// The map's values are copied into a seven-slot array in the key set's iteration order,
		// and the keys are printed to standard output as they are read.
		String[] parmas = new  String[7];
		
	    Set<String> keySet = maps.keySet();
	    Iterator<String> iter = keySet.iterator();
	    for (int i=0; i < keySet.size();i++){
	         String key = iter.next();

	         String value = maps.get(key);
	         parmas[i] = value;
	         System.out.println("key:"+key);

	         }
		// The third-party identifiers and the optional user and validCode are then read by key. A
		// missing key yields null, which concatenation writes as "null".
		String thirdLoginKey = maps.get("openid");
		String thirdLoginExtraKey = maps.get("unionid");
		String thirdLoginToken = maps.get("access_token");
		String user = maps.get("user");
		String validCode = maps.get("validCode");
		
		String url = "";
		// When the sixth collected value is non-empty, the URL also carries user and validCode.
		// Otherwise they are left out. Both branches send the third collected value, encoded, as
		// name, with the literal loginId=null and the no-login suffix keyed by "".
		if(parmas[5]!=null && !parmas[5].equals("")){
			url =  getWebsiteServerURL() + "/"+getBaseStr()+"?_s=account&_m=login&thirdLoginKey="+thirdLoginKey+"&thirdLoginExtraKey="+thirdLoginExtraKey+"&thirdLoginToken="+thirdLoginToken+"&thirdLoginWay=weixin&name="+Utils.encodeURLParam(parmas[2])+"&skipBindThird=false&loginId=null&user="+user+"&validCode="+validCode  + RequestInvokeHelper.getNoLoginFixedParams("");
		}else{
	     url =  getWebsiteServerURL()+"/"+getBaseStr()+"?_s=account&_m=login&thirdLoginKey="+thirdLoginKey+"&thirdLoginExtraKey="+thirdLoginExtraKey+"&thirdLoginToken="+thirdLoginToken+"&thirdLoginWay=weixin&name="+Utils.encodeURLParam(parmas[2])+"&skipBindThird=false&loginId=null" + RequestInvokeHelper.getNoLoginFixedParams("");
		}
		  
		return HttpUtil.postDataOfGet(url);
	}
}
