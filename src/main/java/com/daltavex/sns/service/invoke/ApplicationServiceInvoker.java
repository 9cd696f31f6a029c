/*
 * Builds request URLs for the application server's service endpoints and sends them through
 * HttpUtil, mostly handing the raw HttpResponse back to the caller to parse. Each URL is assembled
 * the same way: the company-specific server address from the current environment,
 * WebsiteServiceInvoker's base path, the service (_s) and method (_m) query parameters, and
 * RequestInvokeHelper's fixed parameters; getSnsServiceBaseURL also adds a _vt marker that
 * getRuleServiceBaseURL leaves out. Most methods then append their own query parameters and issue
 * a GET, while a few put fields in a map and POST them, one through a retry path. Shared static
 * values in QyesApp (current company code, employee name, company id, location, debug flag) are
 * read at call time, so they must be set before these calls run. getRequestToken and
 * getFileServerUrl read the response body themselves and fall back to an empty string when
 * anything fails.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 应用服务器服务调用工具类
 * 
 */
public class ApplicationServiceInvoker {

	/**
	 * 应用服务器地址
	 * 
	 * @param qyescode
	 * @return
	 */
	private static String getApplicationServerURL(String qyescode) {
		// Resolved again on every call from the environment manager's current environment, so
		// switching environments changes every URL built afterwards; the qyescode chooses which
		// company's server address is returned.
		return EnvironmentManager.getInstance().getCurrentEnvironment().getApplicationServerURL(qyescode);
	}

	public static String getSnsServiceBaseURL(String serviceType, String method, String qyescode) {
		// Example: serviceType "user" and method "listAllFriend" give server address + base path +
		// "?_s=user&_m=listAllFriend" + fixed parameters + "&_vt=dlk_xb". Callers append further
		// parameters that begin with "&", so this string always ends inside the query part.
		String snsBaseUrl = getApplicationServerURL(qyescode) + WebsiteServiceInvoker.getBaseStr() + "?_s=" + serviceType
				+ "&_m=" + method + RequestInvokeHelper.getFixedParams() + "&_vt=dlk_xb";
		return snsBaseUrl;
	}

	public static String getDlkHeartSnsBaseURL(String method) {
		// Always uses the "dlk.heart" service with the signed-in user's own company code from
		// QyesApp, so the caller only chooses the method.
		return getSnsServiceBaseURL("dlk.heart", method, QyesApp.qyescode);
	}
	
	/**
	 * 获取规则服务完整请求路径
	 * 
	 * @return 规则服务完整请求路径
	 */
	private static String getRuleServiceBaseURL(String serviceType, String method, String qyescode) {
		// Same layout as getSnsServiceBaseURL but without the trailing _vt parameter; the friend
		// lists, form types, form subscriptions and workflow history are built on this variant.
		String ruleBaseUrl =  getApplicationServerURL(qyescode) + WebsiteServiceInvoker.getBaseStr() + "?_s=" + serviceType + "&_m=" + method
		+ RequestInvokeHelper.getFixedParams();
		return ruleBaseUrl;
	}

	private static String getBrmUrlByQyescode(String qyescode, String serviceType, String method) {
		// Every getMessageDetail overload builds its URL here; the returned string targets the
		// shangtan service's getMessageDetail method on the server for the given qyescode, and
		// each overload appends its own parameters after it.
		String brmBaseUrl = getSnsServiceBaseURL("shangtan", "getMessageDetail", qyescode) + RequestInvokeHelper.getFixedParams();
		return brmBaseUrl;
	}

	/**
	 * 获取后台Token，用来做文件上传下载操作
	 * 
	 * @return Token
	 */
	public static String getRequestToken(String qyescode) {
		// The token comes from the shangtan getFileServerToken method on the given company's
		// server.
		String baseUrl = getSnsServiceBaseURL("shangtan", "getFileServerToken", qyescode);
		try {
			HttpResponse response = HttpUtil.postDataOfGet(baseUrl);
			if (HttpUtil.isAvaliable(response)) {
				// The body must be a JSON object whose "result" field is the string "true"; only
				// then does "content" hold the token. Any other result value gives "", and a
				// missing key or a body that is not JSON throws into the catch below, which also
				// ends in "".
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				if ("true".equals(json.getString("result"))) {
					return json.getString("content");
				} else {
					return "";
				}
			}
		} catch (Exception e) {
			// Exceptions are written to the exception file only while QyesApp.debug is set;
			// otherwise they are dropped and the method simply returns "".
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "请求异常：获取Token", "");
			}
		}
		// Reached when HttpUtil.isAvaliable rejects the response or an exception was caught;
		// callers can test the result with isValidableToken.
		return "";
	}

	private static String encodeParam(String value) {
		// Uses the single-argument URLEncoder.encode, which encodes with the platform default
		// charset and turns spaces into '+'. A null value stays null, and string concatenation
		// then writes the text "null" into the URL.
		return value == null ? null : URLEncoder.encode(value);
	}

	public static boolean isValidableToken(String token) {
		// Returns false for null, empty or whitespace-only strings (for example "  " trims to
		// length 0) and true for anything else.
		return token == null || token.trim().length() <= 0 ? false : true;
	}

	/**
	 * 忽略未处理的好友请求
	 * @param tLoginIds
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse ignoreNewFriendRequest(String tLoginIds, String qyescode) throws Exception {
		// tLoginIds is appended as given, so it must already be in a form that can sit in a query
		// string.
		String baseUrl = getSnsServiceBaseURL("user", "ignoreNewFriendRequest", qyescode) + "&tLoginIds=" + tLoginIds;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	// 获取最新好友列表
	public static HttpResponse listNewRelation(String qyescode) throws Exception {
		// Uses the rule-service URL, so no _vt marker is sent with this request.
		String baseUrl = getRuleServiceBaseURL("user", "listNewRelation", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	// 获取群分组信息
	public static HttpResponse listMessageGroupByType(String qyescode) throws Exception {
		String baseUrl = getSnsServiceBaseURL("shangtan", "listMessageGroupByType", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	// 获取群列表
	public static HttpResponse listMessageByType(String qyescode) throws Exception {
		String baseUrl = getSnsServiceBaseURL("shangtan", "listMessageByType", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 搜索名片
	 * 
	 * @param key 搜索关键字
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse searchCard(String key, String qyescode) throws Exception {
		// Only key is URL-encoded; companyid is read from QyesApp at call time and
		// method_version=2 is sent on every call.
		String baseUrl = getRuleServiceBaseURL("user", "searchCard", qyescode) + "&companyid=" + QyesApp.daltavexCompanyId + "&key="
				+ encodeParam(key) + "&method_version=2";
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 获取指定用户的名片
	 * 
	 * @param fLoginId 公司环聊ID
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getUserCardInfoInCompany(String fLoginId, String tQyescode) throws Exception {
		// tQyescode both selects the server and is repeated as a query parameter; fLoginId goes in
		// as given.
		String baseUrl = getSnsServiceBaseURL("user", "getUserCardInfoInCompany", tQyescode) + "&fLoginId=" + fLoginId
				+ "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse getUserZhumuCode(String tQyescode) throws Exception {
		String baseUrl = getSnsServiceBaseURL("user", "getZmCode", tQyescode);
		// The target company code is added only when it differs from the signed-in user's; the
		// comparison calls equals on QyesApp.qyescode, so a null tQyescode simply counts as a
		// different company.
		if (!QyesApp.qyescode.equals(tQyescode)) baseUrl += "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 保存消息留言
	 * 
	 * @param datas 参数
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse saveComment(Map<String, Object> datas, String qyescode) throws Exception {
		String baseUrl = getSnsServiceBaseURL("shangtan", "saveComment", qyescode);
		// datas are sent as the POST body while the service and method stay in the URL.
		return HttpUtil.postDataOfPost(baseUrl, datas);
	}

	/**
	 * 保存会议
	 * 
	 * @param datas 参数
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse saveCommentMeeting(Map<String, Object> datas, String qyescode) throws Exception {
		String baseUrl = getSnsServiceBaseURL("shangtan", "saveComment", qyescode);
		// Same endpoint as saveComment; only the extra act=startVideoMeeting query parameter
		// separates a meeting request from a plain comment.
		return HttpUtil.postDataOfPost(baseUrl + "&act=startVideoMeeting", datas);
	}

	/**
	 * 业务类型查询
	 * 
	 * @param formInfo 附加参数
	 * @param status 标记：1：表示查询是业务类型列表，2：表示关键字查询，3：表示业务详细信息
	 * @param lastTime 最后时间戳
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listFormType(String tQyescode, String formInfo, String status, String lastTime) throws Exception {
		// “关键字”搜索特殊处理
		String formInfoStr = "";
		// Only keyword search (status "2") sends formInfo, URL-encoded; for status "1" or "3"
		// formInfo is ignored and may be null. status itself must be non-null because equals is
		// called on it.
		if (status.equals("2")) {
			formInfoStr = "&formInfo=" + URLEncoder.encode(formInfo);
		}

		String qyescodeStr = "";
		// Example: with the current company "A", a target "B" adds "&tQyescode=B" while a target
		// "A" adds nothing, since the server already knows the caller's own company.
		if (!QyesApp.qyescode.equals(tQyescode)) qyescodeStr = "&tQyescode=" + tQyescode;

		// status and lastTime are appended as given, after the optional target-company and keyword
		// parts.
		String baseUrl = getRuleServiceBaseURL("shangtan", "listFormType", tQyescode) + qyescodeStr + formInfoStr + "&status="
				+ status + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 获取表单模版配置信息，流程ID起始部分与表单类型ID结合构成获取表单模版配置信息接口。
	 * 
	 * @param formTypeId 流程ID起始部分与表单类型ID结合
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormType(String formTypeId, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		// tQyescode is sent only for another company, using the same comparison as listFormType.
		if (!QyesApp.qyescode.equals(tQyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		String baseUrl = getRuleServiceBaseURL("shangtan", "getFormType", tQyescode) + tQyescodeStr + "&formTypeId=" + formTypeId;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 获取表单模版配置信息，流程ID起始部分与表单类型ID结合构成获取表单模版配置信息接口。
	 * 
	 * @param spId 起始部分与表单类型ID
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormTypeBySpId(String spId, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		if (!QyesApp.qyescode.equals(tQyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		// Calls the same getFormType method as getFormType(String, String), but selects the
		// template by columnsCode instead of formTypeId.
		String baseUrl = getRuleServiceBaseURL("shangtan", "getFormType", tQyescode) + tQyescodeStr + "&columnsCode=" + spId;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 表单设计器回显表单类型，获取表单信息时用到
	 * 
	 * @param formTypeId
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getFormTypeBeforeUpdate(String formTypeId, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		if (!QyesApp.qyescode.equals(tQyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		// Same target-company rule; formTypeId goes in unencoded.
		String baseUrl = getRuleServiceBaseURL("shangtan", "getFormTypeBeforeUpdate", tQyescode) + tQyescodeStr + "&formTypeId="
				+ formTypeId;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse updateMsgHandle(String msgIdentity, String state, String qyescode) throws Exception {
		// msgIdentity and state are appended as given; the service and method come from the
		// shangtan updateMessageHandleStatus endpoint.
		String url = getSnsServiceBaseURL("shangtan", "updateMessageHandleStatus", qyescode) + "&msgIdentity=" + msgIdentity
				+ "&msgHandleStatus=" + state;
		return HttpUtil.postDataOfGet(url);
	}

	// 改变消息收藏状态（收藏消息或取消收藏消息）
	public static HttpResponse favoriteMessage(String msgIdentity, String isFav, String qyescode) throws Exception {
		// isFav is passed through unchanged, so the caller's value alone decides whether the
		// message is added to or removed from favorites.
		String baseUrl = getSnsServiceBaseURL("shangtan", "favoriteMessage", qyescode) + "&msgIdentity=" + msgIdentity + "&isFav="
				+ isFav;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 屏蔽消息
	 * 
	 * @param messageId 消息ID
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse shieldMessage(long messageId, String qyescode) throws Exception {
		// messageId is a long, so concatenation writes its decimal digits directly.
		String baseUrl = getSnsServiceBaseURL("shangtan", "shieldMessage", qyescode) + "&messageId=" + messageId;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse listMessage(Integer startNum, int count, String otherParams, String fQyescode, String thingType) throws Exception {
		String fQyescodeStr = "";
		// fQyescode is repeated as a query parameter only when otherParams begins with
		// "type=company", with or without a leading '&'; otherParams must be non-null. Example:
		// "type=company&x=1" adds "&fQyescode=...", while "type=user" adds nothing.
		if (otherParams.startsWith("type=company") || otherParams.startsWith("&type=company")) {
			fQyescodeStr = "&fQyescode=" + fQyescode;
		}
		// thingType is encoded, but otherParams is inserted raw after an added '&', so it must
		// already be a query fragment.
		String baseUrl = getSnsServiceBaseURL("shangtan", "listMessage", fQyescode) + "&start=" + startNum + "&count=" + count
				+ "&thingType=" + encodeParam(thingType) + "&" + otherParams + fQyescodeStr;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse listMessage(Integer startNum, int count, String otherParams, String fQyescode) throws Exception {
		String fQyescodeStr = "";
		// Same company-type check as the thingType overload above.
		if (otherParams.startsWith("type=company") || otherParams.startsWith("&type=company")) {
			fQyescodeStr = "&fQyescode=" + fQyescode;
		}
		// Identical to the overload above except that no thingType parameter is sent.
		String baseUrl = getSnsServiceBaseURL("shangtan", "listMessage", fQyescode) + "&start=" + startNum + "&count=" + count + "&"
				+ otherParams + fQyescodeStr;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 获取消息基本信息
	 * 
	 * @param msgIdentity
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageInfo(String msgIdentity) throws Exception {
		// Always queries the signed-in user's own company server, taken from QyesApp.qyescode.
		String url = getSnsServiceBaseURL("shangtan", "getMessageInfo", QyesApp.qyescode) + "&msgIdentity=" + msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 搜索可回复的群
	 * 
	 * @param key 搜索关键字
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listReplyableMessage(int start, int count, String key, String fQyescode) throws Exception {
		// start and count page through the results; key is encoded through encodeParam.
		String url = getSnsServiceBaseURL("shangtan", "listReplyableMessage", fQyescode) + "&start=" + start + "&count=" + count
				+ "&key=" + encodeParam(key);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 搜索可以转发的文章
	 * 
	 * @param key 搜索关键字
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listShareableArticle(int start, int count, String key, String fQyescode) throws Exception {
		// Same paging and encoding scheme as listReplyableMessage, against the
		// listShareableArticle method.
		String url = getSnsServiceBaseURL("shangtan", "listShareableArticle", fQyescode) + "&start=" + start + "&count=" + count
				+ "&key=" + encodeParam(key);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取指定文章的消息信息
	 * 
	 * @param msgIdentity 如果是转发消息，这里传递的是新产生消息的messageid，而不是原消息id
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getArticleInfo(String msgIdentity, String fQyescode) throws Exception {
		// fQyescode both selects the server and is sent again as a query parameter.
		String url = getSnsServiceBaseURL("shangtan", "getArticleInfo", fQyescode) + "&msgIdentity=" + msgIdentity + "&fQyescode="
				+ fQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 搜索可链接的业务对象
	 * 
	 * @param key 搜索关键字
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listLinkProduct(int start, int count, String key, String fQyescode) throws Exception {
		// Paged search like listReplyableMessage, with fQyescode repeated as a query parameter.
		String url = getSnsServiceBaseURL("shangtan", "listLinkProduct", fQyescode) + "&start=" + start + "&count=" + count
				+ "&key=" + encodeParam(key) + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * p2p单聊群消息获取
	 * 
	 * @param fQyescode
	 * @param fLoginId
	 * @param key
	 * @param thingType
	 * @param start
	 * @param count
	 * @param _vt
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessageOfUser(String fQyescode, String fLoginId, String key, String thingType, int start,
			int count, String _vt) throws Exception {
		// key is encoded but thingType and _vt are not; QyesApp.loc is read at call time. The base
		// URL already carries _vt=dlk_xb, and the caller's _vt is appended after it.
		String url = getSnsServiceBaseURL("shangtan", "listMessageOfUser", fQyescode) + "&fLoginId=" + fLoginId + "&key=" + encodeParam(key)
				+ "&thingType=" + thingType + "&start=" + start + "&count=" + count + "&_vt=" + _vt + "&loc=" + QyesApp.loc;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取文件下载地址
	 * 
	 * @param fileNum 文件序号
	 * @return
	 */
	public static String getFileDownloadURL(String fileNum, String qyescode) {
		// Only builds and returns the string without sending any request. It uses the fixed
		// /snsbcs/snsmobile.do path with action=downFileUrl instead of WebsiteServiceInvoker's
		// base path, so no _s or _m parameters are present.
		String baseUrl = getApplicationServerURL(qyescode) + "/snsbcs/snsmobile.do?action=downFileUrl"
				+ RequestInvokeHelper.getFixedParams();
		baseUrl += "&fileNum=" + fileNum;
		return baseUrl;
	}

	/*
	 * 上传消息接口，添加重试机制
	 */
	public static HttpResponse requestSnsWithRetry(String method, Map<String, Object> datas, String qyescode) throws Exception {
		// Always uses the shangtan service; method picks the endpoint, and how retries happen is
		// left to HttpUtil.postDataOfPostWithRetry.
		String url = getSnsServiceBaseURL("shangtan", method, qyescode);
		return HttpUtil.postDataOfPostWithRetry(url, datas);
	}

	/**
	 * 添加消息参与人
	 * 
	 * @param fQyescode
	 * @param msgIdentity
	 * @param receiverInfo
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse addReceiver(String fQyescode, String msgIdentity, String receiverInfo, String sessionId)
			throws Exception {
		// receiverInfo is URL-encoded and must be non-null, because URLEncoder.encode does not
		// accept null; msgIdentity and sessionId go in as given.
		String url = getSnsServiceBaseURL("shangtan", "addReceiver", fQyescode) + "&fQyescode=" + fQyescode + "&msgIdentity="
				+ msgIdentity + "&sessionId=" + sessionId + "&receiverInfo=" + URLEncoder.encode(receiverInfo);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 添加消息参与人（子群发消息用）
	 * 
	 * @param fQyescode
	 * @param msgIdentity
	 * @param receiverInfo
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse addReceiverChild(String fQyescode, String msgIdentity, String receiverInfo, String sessionId)
			throws Exception {
		// Same request as addReceiver plus scene=newSession, which is placed just before
		// receiverInfo.
		String url = getSnsServiceBaseURL("shangtan", "addReceiver", fQyescode) + "&fQyescode=" + fQyescode + "&msgIdentity="
				+ msgIdentity + "&sessionId=" + sessionId + "&scene=newSession&receiverInfo=" + URLEncoder.encode(receiverInfo);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 撤销一条评论
	 * 
	 * @param fQyescode
	 * @param msgIdentity
	 * @param cmtIdentity
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse cancelComment(String fQyescode, String msgIdentity, String cmtIdentity) throws Exception {
		// All three identifiers are appended as given, with fQyescode both selecting the server
		// and sent as a parameter.
		String url = getSnsServiceBaseURL("shangtan", "cancelComment", fQyescode) + "&fQyescode=" + fQyescode + "&msgIdentity="
				+ msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 转发消息时，将原始消息的附加评论也转发
	 * 
	 * @param fQyescode
	 * @param msgIdentity
	 * @param cmtIdentity
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse appendCommentToMessage(String fQyescode, String msgIdentity, String cmtIdentity) throws Exception {
		// Same parameter layout as cancelComment, against appendCommentToMessage.
		String url = getSnsServiceBaseURL("shangtan", "appendCommentToMessage", fQyescode) + "&fQyescode=" + fQyescode
				+ "&msgIdentity=" + msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 去掉消息转发时附加的评论
	 * 
	 * @param fQyescode
	 * @param msgIdentity
	 * @param cmtIdentity
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse cancelAppendCommentToMessage(String fQyescode, String msgIdentity, String cmtIdentity)
			throws Exception {
		// Same parameter layout as appendCommentToMessage, against cancelAppendCommentToMessage.
		String url = getSnsServiceBaseURL("shangtan", "cancelAppendCommentToMessage", fQyescode) + "&fQyescode=" + fQyescode
				+ "&msgIdentity=" + msgIdentity + "&cmtIdentity=" + cmtIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 用于选择人选择控件
	 * 
	 * @param lastTime
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listFriend4Choose(String lastTime, String qyescode) throws Exception {
		// lastTime is appended as given for the friend list used by the person picker.
		String url = getSnsServiceBaseURL("user", "listFriend4Choose", qyescode) + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 用于选择人选择控件
	 * 
	 * @param tQyescode
	 * @param lastTime
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listFriendOfCompany4Choose(String tQyescode, String lastTime) throws Exception {
		// tQyescode both selects the server and is sent as a parameter, followed by lastTime.
		String url = getSnsServiceBaseURL("user", "listFriendOfCompany4Choose", tQyescode) + "&tQyescode=" + tQyescode
				+ "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取消息讨论组消息列表和获取工作流消息
	 * 
	 * @param msgIdentity
	 * @param lastCmtId
	 * @param returnMsg
	 * @param fQyescode
	 * @param sessionId
	 * @param scene
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, long lastCmtId, boolean returnMsg, String fQyescode,
			String sessionId, String scene) throws Exception {
		// lastCmtId and returnMsg are sent as given; from=2 and showFirst=y are fixed, and the
		// signed-in user's name (encoded) and company code are appended from QyesApp at call time.
		String url = getBrmUrlByQyescode(fQyescode, "shangtan", "getMessageDetail") + "&msgIdentity=" + msgIdentity + "&lastCmtId="
				+ lastCmtId + "&returnMsg=" + returnMsg + "&sessionId=" + sessionId + "&fQyescode=" + fQyescode
				+ "&from=2&showFirst=y&scene=" + scene + "&currentUserName=" + encodeParam(QyesApp.employeeName) + "&currentUserQyescode="
				+ QyesApp.qyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 工单下拉刷新加载评论
	 * 
	 * @param msgIdentity
	 * @param hasMsg
	 * @param fQyescode
	 * @param start
	 * @param sessionId
	 * @param scene
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, boolean hasMsg, String fQyescode, String start,
			String sessionId, String scene) throws Exception {
		// count is fixed at 10 and start is passed as a string; a null sessionId is sent as an
		// empty value. fQyescode appears twice, as fQyescode and as serverCode, before the scene
		// and current-user fields.
		String url = getBrmUrlByQyescode(fQyescode, "shangtan", "getMessageDetail") + "&msgIdentity=" + msgIdentity + "&returnMsg="
				+ hasMsg + "&start=" + start + "&count=" + "10" + "&sessionId=" + ((sessionId == null) ? "" : sessionId) + "&fQyescode="
				+ fQyescode + "&serverCode=" + fQyescode + "&from=" + "2" + "&scene=" + scene + "&currentUserName="
				+ encodeParam(QyesApp.employeeName) + "&currentUserQyescode=" + QyesApp.qyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取消息讨论组消息列表和获取工作流消息
	 * 
	 * @param msgIdentity
	 * @param lastCmtId
	 * @param returnMsg
	 * @param fQyescode
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, long lastCmtId, boolean returnMsg, String fQyescode,
			String sessionId) throws Exception {
		// Like the scene overload above but without the scene and current-user parameters.
		String url = getBrmUrlByQyescode(fQyescode, "shangtan", "getMessageDetail") + "&msgIdentity=" + msgIdentity + "&lastCmtId="
				+ lastCmtId + "&returnMsg=" + returnMsg + "&sessionId=" + sessionId + "&fQyescode=" + fQyescode + "&from=2"
				+ "&showFirst=y";
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 工单分页加载评论，每页10条
	 * 
	 * @param msgIdentity
	 * @param hasMsg
	 * @param fQyescode
	 * @param start
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, boolean hasMsg, String fQyescode, String start,
			String sessionId) throws Exception {
		// Paged variant with count fixed at 10, a null sessionId sent as empty, and no scene or
		// current-user parameters.
		String url = getBrmUrlByQyescode(fQyescode, "shangtan", "getMessageDetail") + "&msgIdentity=" + msgIdentity + "&returnMsg="
				+ hasMsg + "&start=" + start + "&count=" + "10" + "&sessionId=" + ((sessionId == null) ? "" : sessionId) + "&fQyescode="
				+ fQyescode + "&serverCode=" + fQyescode + "&from=" + "2";
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 工单下拉刷新加载评论
	 * 
	 * @param msgIdentity
	 * @param returnMsg
	 * @param fQyescode
	 * @param start
	 * @param sessionId
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getMessageDetail(String msgIdentity, boolean returnMsg, String fQyescode, int start,
			String sessionId, int count) throws Exception {
		// Here the caller chooses count and start as ints; no from, serverCode or scene parameters
		// are sent.
		String url = getBrmUrlByQyescode(fQyescode, "shangtan", "getMessageDetail") + "&msgIdentity=" + msgIdentity + "&returnMsg="
				+ returnMsg + "&start=" + start + "&count=" + count + "&sessionId=" + ((sessionId == null) ? "" : sessionId)
				+ "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse lockMessage(String msgIdentity, String fQyescode, String isLock) throws Exception {
		// isLock is passed through as given, and fQyescode both selects the server and is sent as
		// a parameter.
		String url = getSnsServiceBaseURL("shangtan", "lockMessage", fQyescode) + "&msgIdentity=" + msgIdentity + "&fQyescode="
				+ fQyescode + "&isLock=" + isLock;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 消息踢人（只对群消息有效）
	 * 
	 * @param msgIdentity
	 * @param fQyescode
	 * @param kickoutInfo (LoginId;Qyescode)
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse kickoutMessage(String msgIdentity, String fQyescode, String kickoutInfo) throws Exception {
		// kickoutInfo is appended without encoding, so its separator reaches the server as is.
		String url = getSnsServiceBaseURL("shangtan", "kickoutMessage", fQyescode) + "&msgIdentity=" + msgIdentity + "&fQyescode="
				+ fQyescode + "&kickoutInfo=" + kickoutInfo;
		return HttpUtil.postDataOfGet(url);
	}

	// 获取好友列表
	public static HttpResponse listFriendAndCompany(String qyescode) throws Exception {
		// Uses the rule-service URL with no extra parameters.
		String baseUrl = getRuleServiceBaseURL("user", "listFriendAndCompany", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse listCompanyOfUser(String qyescode) throws Exception {
		// Rule-service request with no parameters beyond the base URL.
		String baseUrl = getRuleServiceBaseURL("user", "listCompanyOfUser", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse listPteamOfUser(String qyescode) throws Exception {
		// Rule-service request with no parameters beyond the base URL.
		String baseUrl = getRuleServiceBaseURL("user", "listPteamOfUser", qyescode);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse listAllFriend(String fQyescode) throws Exception {
		String baseUrl = getRuleServiceBaseURL("user", "listAllFriend", fQyescode) + "&fQyescode=" + fQyescode;
		// Prints the full request URL to standard output before sending it.
		System.out.println("listAllFriend url is : " + baseUrl);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 保存消息附件
	 * 
	 * @param fileInfo 附件信息
	 * @param msgType 附件类型“1”：表示图片，“2”：表示小视频，“3”：表示音频，“5”：首个附件为缩略图（其它类型的附件统一为文档类型，不再细分）
	 * @param displayName 显示名称
	 * @param fileSize 文件大小
	 * @param timeLong 时长，可为空
	 * @param fQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse saveAttachment(String fileInfo, String msgType, String displayName, long fileSize, Integer timeLong,
			String fQyescode) throws Exception {
		// Only displayName is encoded, and it must be non-null; a null timeLong becomes an empty
		// value. fromQyescode is always the signed-in user's code, while fQyescode selects the
		// server and is sent as well.
		String url = getSnsServiceBaseURL("shangtan", "saveAttachment", fQyescode) + "&fileInfo=" + fileInfo + "&type=" + msgType
				+ "&displayName=" + URLEncoder.encode(displayName) + "&fileSize=" + fileSize + "&timeLong="
				+ ((timeLong == null) ? "" : timeLong) + "&fromQyescode=" + QyesApp.qyescode + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 邀请好友
	 * 
	 * @param friendLoginId
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static HttpResponse inviteFriend(String friendLoginId) throws Exception {
		String url = "inviteFriend";
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 业务登陆
	 * 
	 * @param qyesCode 公司代码
	 * @param userName 用户名
	 * @param password 用户密码
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse loginApplication(String qyesCode, String userName, String password) throws Exception {
		// The password goes in the request body, not in the URL.
		String baseUrl = getApplicationServerURL(qyesCode) + "/login.do?action=loginFromQyes&" + "mobile=true"
				+ "&j_username=" + encodeParam(userName) + "&j_companyname=" + qyesCode
				+ RequestInvokeHelper.getNoLoginFixedParams(userName);
		// The login URL is built directly on login.do rather than through the shared base-URL
		// helpers, and it uses RequestInvokeHelper's no-login parameter set keyed by userName.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("j_password", password);
		return HttpUtil.postDataOfPost(baseUrl, datas);
	}

	// 初始化用户信息
	public static HttpResponse initUserInfo(String qyescode) throws Exception {
		// 将本地的companyId一块纳入传送
		String baseUrl = getRuleServiceBaseURL("user", "mobileInitUserInfo", qyescode) + "&companyid=" + QyesApp.daltavexCompanyId;
		// Uses the rule-service URL, with QyesApp's company id read at call time.
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static String getFileServerUrl(String qyesCode) {
		// The company code is sent both to choose the server and as the fileName parameter.
		String baseUrl = getSnsServiceBaseURL("user", "getFileManagerUrl", qyesCode) + "&fileName=" + qyesCode;
		try {
			HttpResponse response = HttpUtil.postDataOfGet(baseUrl);
			if (HttpUtil.isAvaliable(response)) {
				String s = EntityUtils.toString(response.getEntity());
				// Keeps only the text before "uploadImage" and also drops the one character just
				// before it; for example "abc/uploadImage/x" becomes "abc". When the marker is
				// absent the whole body is returned.
				int idx = s.indexOf("uploadImage");
				if (idx != -1) {
					s = s.substring(0, idx - 1);
				}
				return s;
			}
		} catch (Exception e) {
			// Any failure prints the stack trace and falls through to return "".
			e.printStackTrace();
		}
		return "";
	}

	public static HttpResponse doTask(String sendMessageBillTypeId, String topicdataid, String time, String location, String key,
			String sendMessageParams, String current_node, String title, String sendType, String msgIdentity, String tQyescode,
			String assignedEmpsStr, String modifyTimestamp, String scene) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		// The request body for saveMessage is built here; tQyescode is included only when it
		// differs from the signed-in user's company.
		if (!QyesApp.qyescode.equals(tQyescode)) datas.put("tQyescode", tQyescode);
		// 固有参数
		datas.put("messageContent", "");
		datas.put("sendType", sendType);
		datas.put("sendUsers", "");
		datas.put("msgIdentity", msgIdentity);
		datas.put("location", location);
		datas.put("fromQyescode", QyesApp.qyescode);
		// Fixed values follow: messageType "3", fromType "1", and empty content, sendUsers,
		// receiverInfo and attachment fields; the remaining fields come from the arguments.
		datas.put("messageType", "3");
		datas.put("receiverInfo", "");
		datas.put("user", QyesApp.employeeName);
		// 可变参数
		datas.put("formTypeId", sendMessageBillTypeId);
		datas.put("fromType", "1");
		datas.put("formContent", sendMessageParams);
		datas.put("title", title);
		datas.put("time", time);
		datas.put("location", location);
		datas.put("buttonCode", key);
		datas.put("fromType", "1");
		datas.put("attachmentInfo", "");
		datas.put("currentNodeCode", current_node);
		datas.put("formDataId", topicdataid);
		datas.put("keepAttachment", "");
		datas.put("attachment", "");
		datas.put("assignedEmpsStr", assignedEmpsStr);
		datas.put("modifyTimestamp", modifyTimestamp);
		datas.put("scene", scene);
		// Always sent through the retry path to the signed-in user's own company server, whatever
		// tQyescode is.
		return requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
	}

	/**
	 * 获取表单历史审批信息
	 * 
	 * @param topicdataid 表单数据主键
	 * @return JSON
	 */
	public static HttpResponse getWorkflowHistoryView(String topicdataid, String qyescode) throws Exception {
		// qyescode both selects the server and is sent as fQyescode, next to the raw topicdataid.
		String baseUrl = getRuleServiceBaseURL("shangtan", "getWorkflowHistoryView", qyescode) + "&topicdataid=" + topicdataid
				+ "&fQyescode=" + qyescode;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	public static HttpResponse getBusinessFormToJson(String id, String qyescode) throws Exception {
		// companyid comes from QyesApp at call time and id is sent as typeid.
		String url = getRuleServiceBaseURL("shangtan", "displayBillIdentity", qyescode) + "&companyid=" + QyesApp.daltavexCompanyId
				+ "&typeid=" + id;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 订阅表单配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse initFormXml(String formPackageId, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		// Here equals is called on tQyescode, so it must be non-null; formPackageId is encoded.
		if (!tQyescode.equals(QyesApp.qyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		String url = getRuleServiceBaseURL("shangtan", "initFormXml", tQyescode) + "&formPackageId=" + encodeParam(formPackageId) + tQyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 解除订阅表单配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse unSubscribeFormXml(String formPackageId, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		if (!tQyescode.equals(QyesApp.qyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		// Same target-company rule as initFormXml, but formPackageId is appended without encoding.
		String url = getRuleServiceBaseURL("shangtan", "unSubscribeFormXml", tQyescode) + "&formPackageId=" + formPackageId
				+ tQyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 新建表单类型和设计表单内容
	 * 
	 * @param tQyescode 公司记录主键
	 * @param formContent JSON 表单json字符串
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse addFormType(String tQyescode, String formContent) throws Exception {
		String url = getRuleServiceBaseURL("shangtan", "addFormType", tQyescode);
		Map<String, Object> datas = new HashMap<String, Object>();
		// Target company goes in the POST body only when it differs from the signed-in user's;
		// tQyescode must be non-null.
		if (!tQyescode.equals(QyesApp.qyescode)) {
			datas.put("tQyescode", tQyescode);
		}
		datas.put("formContent", formContent);
		return HttpUtil.postDataOfPost(url, datas);
	}

	/**
	 * 删除表单类型
	 * 
	 * @param tQyescode 公司记录主键
	 * @param formTypeId 表单类型主键
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteFormType(String tQyescode, String formTypeId) throws Exception {
		String tQyescodeStr = "";
		if (!tQyescode.equals(QyesApp.qyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		// formTypeId is appended as given, followed by the optional target company.
		String url = getRuleServiceBaseURL("shangtan", "deleteFormType", tQyescode) + "&formTypeId=" + formTypeId + tQyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 修改表单类型
	 * 
	 * @param tQyescode 公司记录主键
	 * @param formTypeId 表单类型主键
	 * @param formContent JSON 表单json字符串
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse updateFormType(String tQyescode, String formTypeId, String formContent) throws Exception {
		String url = getRuleServiceBaseURL("shangtan", "updateFormType", tQyescode);
		Map<String, Object> datas = new HashMap<String, Object>();
		// Same body rule as addFormType, with formTypeId and formContent always included.
		if (!tQyescode.equals(QyesApp.qyescode)) {
			datas.put("tQyescode", tQyescode);
		}
		datas.put("formTypeId", formTypeId);
		datas.put("formContent", formContent);
		return HttpUtil.postDataOfPost(url, datas);
	}

	public static HttpResponse deleteMyCollection(String accountId, String qyesCode) {
		return null;
	}

	/**
	 * 从消息列表中删除消息记录
	 * 
	 * @param msgIdentity 消息ID
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteMessageRecord(String msgIdentity, String qyescode) throws Exception {
		// qyescode both selects the server and is sent as fQyescode.
		String url = getSnsServiceBaseURL("shangtan", "deleteMessageRecord", qyescode) + "&msgIdentity=" + msgIdentity
				+ "&fQyescode=" + qyescode;
		return HttpUtil.postDataOfGet(url);
	}

	// 创建部门，pDepId为空时不传上级部门
	public static HttpResponse createDepartment(String tLoginId, String companyId, String pDepId, String name, String tQyescode)
			throws Exception {
		String baseUrl = null;

		// A null pDepId omits the parent department; both branches encode name, which must
		// therefore be non-null.
		if (pDepId == null) {
			baseUrl = getSnsServiceBaseURL("company", "createDepartment", tQyescode) + "&depName=" + URLEncoder.encode(name)
					+ "&tCompanyId=" + companyId + "&tLoginId=" + tLoginId + "&tQyescode=" + tQyescode;
		} else {
			baseUrl = getSnsServiceBaseURL("company", "createDepartment", tQyescode) + "&depName=" + URLEncoder.encode(name)
					+ "&tCompanyId=" + companyId + "&pDepId=" + pDepId + "&tLoginId=" + tLoginId + "&tQyescode=" + tQyescode;
		}
		return HttpUtil.postDataOfGet(baseUrl);

	}

	// 重命名部门
	public static HttpResponse updateDepartment(String companyId, String depId, String depName, String tLoginId, String tQyescode)
			throws Exception {

		// depName must be non-null because it is encoded; the full URL is printed to standard
		// output.
		String baseUrl = getSnsServiceBaseURL("company", "updateDepartment", tQyescode) + "&depName=" + URLEncoder.encode(depName)
				+ "&tCompanyId=" + companyId + "&depId=" + depId + "&tLoginId=" + tLoginId + "&tQyescode=" + tQyescode;
		System.out.println("updateDepartment url is : " + baseUrl);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/***
	 * 删除部门
	 * 
	 * @param depId 部门ID
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */

	public static HttpResponse deleteDepartment(String depId, String tQyescode) throws Exception {
		// depId and tQyescode go in unencoded; the URL is printed before the request.
		String baseUrl = getSnsServiceBaseURL("company", "deleteDepartment", tQyescode) + "&depId=" + depId + "&tQyescode="
				+ tQyescode;
		System.out.println(" delete department url is : " + baseUrl);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 修改部门成员
	 * 
	 * @param fDepId 要移动的部门ID
	 * @param fLoginIds 当前用户环聊ID
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse moveDepartmentMember(String fDepId, String fLoginIds, String tQyescode) throws Exception {
		// fLoginIds is appended as given, so a list of ids must already be in query-safe form.
		String baseUrl = getSnsServiceBaseURL("company", "moveDepartmentMember", tQyescode) + "&fDepId=" + fDepId + "&fLoginIds="
				+ fLoginIds + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/**
	 * 部门成员的获取
	 * 
	 * @param tCompanyId 当前用户的服务号
	 * @param depId 部门ID
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listDepartmentMember(String tCompanyId, String depId, String tQyescode, String lastTime)
			throws Exception {
		String baseUrl = null;
		// A null depId leaves out the depId parameter; lastTime is appended in both cases just
		// before sending.
		if (depId == null) {
			baseUrl = getSnsServiceBaseURL("company", "listDepartmentMember", tQyescode) + "&tCompanyId=" + tCompanyId + "&tQyescode="
					+ tQyescode;
		} else {
			baseUrl = getSnsServiceBaseURL("company", "listDepartmentMember", tQyescode) + "&tCompanyId=" + tCompanyId + "&depId="
					+ depId + "&tQyescode=" + tQyescode;
		}
		return HttpUtil.postDataOfGet(baseUrl + "&lastTime=" + lastTime);
	}

	/**
	 * 创建群
	 * 
	 * @param tLoginId 当前群所有者的环聊ID
	 * @param companyId 群所有者的服务号码
	 * @param teamName 群名称
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse createTeam(String tLoginId, String companyId, String teamName, String tQyescode) throws Exception {

		// teamName is encoded and must be non-null; the other values are appended as given.
		String baseUrl = getSnsServiceBaseURL("company", "createGroup", tQyescode) + "&tLoginId=" + tLoginId + "&tCompanyId="
				+ companyId + "&grpName=" + URLEncoder.encode(teamName) + "&tQyescode=" + tQyescode;

		return HttpUtil.postDataOfGet(baseUrl);
	}

	// 修改群
	public static HttpResponse updateTeam(String teamId, String teamName, String tQyescode) throws Exception {

		// Only the team name is encoded; the URL is printed before sending.
		String baseUrl = getSnsServiceBaseURL("company", "updateGroup", tQyescode) + "&grpId=" + teamId + "&grpName="
				+ URLEncoder.encode(teamName) + "&tQyescode=" + tQyescode;
		System.out.println("updateTeam url is : " + baseUrl);
		return HttpUtil.postDataOfGet(baseUrl);
	}

	// 删除群
	public static HttpResponse deleteTeam(String teamId, String tQyescode) throws Exception {

		// teamId and tQyescode are appended as given.
		String baseUrl = getSnsServiceBaseURL("company", "deleteGroup", tQyescode) + "&grpId=" + teamId + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/*
	 * 移动群成员
	 */
	public static HttpResponse moveTeamMember(String tQyescode, String sTeamId, String floginIds) throws Exception {
		// The group is sent as sGrpId and the members as fLoginIds; the URL is printed before
		// sending.
		String baseUrl = getSnsServiceBaseURL("company", "moveGroupMember", tQyescode) + "&sGrpId=" + sTeamId + "&fLoginIds="
				+ floginIds + "&tQyescode=" + tQyescode;
		System.out.println("move team member url is : " + baseUrl + "     adsfasdfadfadfaf");
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/*
	 * 更新用户名片信息
	 */
	public static HttpResponse updateUserCardInfoInCompany(Map<String, Object> datas, String qyescode) throws Exception {
		// datas are posted as the body, and the URL carries only the base parameters.
		String url = getSnsServiceBaseURL("user", "updateUserCardInfoInCompany", qyescode);
		return HttpUtil.postDataOfPost(url, datas);
	}

	/**
	 * 获取公司信息及用户信息（从登陆机构中列表中跳入我的公司列表）
	 * 
	 * @param tCompanyId 服务号
	 * @param tQyescode 当前员工的qyescode
	 * @param lastTime 上次同步时间
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getCompanyView(String tCompanyId, String tQyescode, String lastTime) throws Exception {
		// tQyescode, tCompanyId and lastTime are all appended as given.
		String baseUrl = getSnsServiceBaseURL("user", "getCompanyView", tQyescode) + "&tQyescode=" + tQyescode + "&tCompanyId="
				+ tCompanyId + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(baseUrl);
	}

	/*
	 * 公司内搜索
	 */
	public static HttpResponse searchInCompany(String tQyescode, String key) throws Exception {
		// Only key is encoded; tQyescode both selects the server and is sent as a parameter.
		String url = getSnsServiceBaseURL("user", "searchInCompany", tQyescode) + "&tQyescode=" + tQyescode + "&key=" + encodeParam(key);
		return HttpUtil.postDataOfGet(url);
	}

	// 获得所有部门信息
	public static HttpResponse listAllDepartment(String tCompanyId, String tQyescode, String lastTime) throws Exception {

		// lastTime is appended as given, after the company id and target company.
		String url = getSnsServiceBaseURL("company", "listAllDepartment", tQyescode) + "&tCompanyId=" + tCompanyId + "&tQyescode="
				+ tQyescode + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}

	// 选择部门成员
	public static HttpResponse selectDepartmentMember(String depId, String fLoginIds, String tQyescode) throws Exception {
		// depId and fLoginIds go in as given, and the URL is printed before sending.
		String url = getSnsServiceBaseURL("company", "selectDepartmentMember", tQyescode) + "&depId=" + depId + "&fLoginIds="
				+ fLoginIds + "&tQyescode=" + tQyescode;
		System.out.println(">>>>>>>>selectDepartmentMember url is : " + url + "<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}

	// 获取传入部门的人员列表
	public static HttpResponse listDepartmentAndMember(String tQyescode, String tCompanyId, String depId, String lastTime)
			throws Exception {
		// depId is appended even when null, unlike listDepartmentMember, which leaves it out.
		String url = getSnsServiceBaseURL("company", "listDepartmentAndMember", tQyescode) + "&tCompanyId=" + tCompanyId + "&tQyescode="
				+ tQyescode + "&depId=" + depId + "&lastTime=" + lastTime;
		return HttpUtil.postDataOfGet(url);
	}

	// 获取公司全部人员列表
	public static HttpResponse listAllMember(String tQyescode, String fQyescode) throws Exception {
		String url = null;
		// fQyescode is optional: when null only tQyescode is sent, otherwise both are.
		if (fQyescode == null) {
			url = getSnsServiceBaseURL("company", "listAllMember", tQyescode) + "&tQyescode=" + tQyescode;
		} else {
			url = getSnsServiceBaseURL("company", "listAllMember", tQyescode) + "&tQyescode=" + tQyescode + "&fQyescode=" + fQyescode;
		}
		System.out.println("listAllMember url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse selectGroupMember(String tQyescode, String teamId, String fLoginIds) throws Exception {
		// teamId is sent as grpId and fLoginIds as given; the URL is printed before sending.
		String url = getSnsServiceBaseURL("company", "selectGroupMember", tQyescode) + "&tQyescode=" + tQyescode + "&grpId=" + teamId
				+ "&fLoginIds=" + fLoginIds;
		System.out.println("select team member url is :" + url + "xxxxxxxxxxxxx");
		return HttpUtil.postDataOfGet(url);
	}

	/*
	 * 群成员获取
	 */
	public static HttpResponse listGroupMember(String tQyescode, String grpId, String lastTime, String pteamNo) throws Exception {
		// pteamNo and lastTime are appended as given after grpId.
		String url = getSnsServiceBaseURL("company", "listGroupMember", tQyescode) + "&tQyescode=" + tQyescode + "&grpId=" + grpId
				+ "&lastTime=" + lastTime + "&pteamNo=" + pteamNo;
		System.out.println("team list url is : " + url + "<<<<<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 检查消息是否被收藏
	 * 
	 * @param msgIdentity
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse checkMessageFavorite(String msgIdentity, String qyescode) throws Exception {
		// Uses the signed-in user's query on the given company's server.
		String url = getSnsServiceBaseURL("shangtan", "checkMessageFavorite", qyescode) + "&msgIdentity=" + msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 退出讨论群
	 * 
	 * @param msgIdentity
	 * @param qyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse exitMessage(String msgIdentity, String qyescode) throws Exception {
		// qyescode both selects the server and is sent as fQyescode.
		String url = getSnsServiceBaseURL("shangtan", "exitMessage", qyescode) + "&msgIdentity=" + msgIdentity + "&fQyescode="
				+ qyescode;
		return HttpUtil.postDataOfGet(url);
	}

	// 个人用户获得本公司内所有成员
	public static HttpResponse listAllMember4Choose(String tqyescode) throws Exception {
		String tQyescodeStr = "";
		// tQyescode is sent only when it differs from QyesApp.qyescode, on the rule-service URL.
		if (!QyesApp.qyescode.equals(tqyescode)) tQyescodeStr = "&tQyescode=" + tqyescode;
		String url = getRuleServiceBaseURL("company", "listAllMember4Choose", tqyescode) + tQyescodeStr;
		System.out.println("listAllMember4Choose url is : " + url);
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse getUnreadCount() throws Exception {
		// Always asks the signed-in user's own company server, with no extra parameters.
		String url = getSnsServiceBaseURL("shangtan", "getUnreadCount", QyesApp.qyescode);
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 获取所有表单类型
	 * 
	 * @param companyid
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse getFormTypes(String companyid, String tQyescode) throws Exception {
		String tQyescodeStr = "";
		// equals is called on tQyescode, so it must be non-null; companyid goes in as given.
		if (!tQyescode.equals(QyesApp.qyescode)) tQyescodeStr = "&tQyescode=" + tQyescode;
		String url = getRuleServiceBaseURL("shangtan", "getFormTypes", tQyescode) + "&companyid=" + companyid + tQyescodeStr;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 表单设计器生成的ref类型option列表
	 * 
	 * @param searchKey 关键字
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse getRefOptions(String searchKey, String tQyescode) throws Exception {
		// searchKey is encoded and sent as refKey.
		String url = getSnsServiceBaseURL("shangtan", "getRefOptions", tQyescode) + "&tQyescode=" + tQyescode + "&refKey="
				+ encodeParam(searchKey);

		System.out.println("getRefOptions url is : " + url + "<<<<<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取患者option列表
	 * 
	 * @param searchKey 关键字
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse getListPatient4Options(String searchKey, String tQyescode) throws Exception {
		// Uses the dlk.heart service, and the encoded searchKey is sent as typeAttrId.
		String url = getSnsServiceBaseURL("dlk.heart", "listPatient4Options", tQyescode) + "&tQyescode=" + tQyescode + "&typeAttrId="
				+ encodeParam(searchKey);

		System.out.println("getRefOptions url is : " + url + "<<<<<<<<<<<<<<<<");
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 表单设计器动态option
	 * 
	 * @param searchKey 关键字
	 * @param params 搜索条件
	 * @param tQyescode
	 * @param formTypeId 表单类型
	 */
	public static HttpResponse getDynamicOptions(String searchKey, Map<String, Object> params, String tQyescode, String formTypeId)
			throws Exception {
		String url = getSnsServiceBaseURL("shangtan", "searchFieldOption", tQyescode) + "&tQyescode=" + tQyescode + "&formTypeId="
				+ formTypeId;
		// A null params is replaced by a new map; a non-null one is changed in place, so the
		// caller's map gains a typeAttrId entry.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// searchKey travels in the POST body, while tQyescode and formTypeId stay in the query
		// string.
		params.put("typeAttrId", searchKey);
		System.out.println("getDynamicOptions url is : " + url + "<<<<<<<<<<<<<<<<");
		return HttpUtil.postDataOfPost(url, params);
	}

}
