/*
 * Static wrappers that build a request URL and hand it to ApiUtil.processResultMsg, returning its
 * ApiMsg. Each URL starts from a base that ApplicationServiceInvoker or WebsiteServiceInvoker
 * builds for a named method. Query pieces are then added after it, each starting with "&". Most
 * values go in raw; only the search keys and the map-based patient calls pass values through
 * Utils.encodeURLParam. Some calls also add values taken from QyesApp, such as the current
 * account, main company and loc, so those must be set before calling.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.Utils;

import java.util.Map;

public class AppApiService {
	/**
	 * 锁定或者解锁消息
	 * @param msgIdentity
	 * @param fQyescode
	 * @param allowShare
	 * @return
	 */
	public static ApiMsg lockMessageShare(String msgIdentity,String fQyescode,String allowShare){
		// The base is built with the app's own qyescode, while the target company goes out
		// separately as fQyescode; all three values are appended unencoded.
		StringBuffer sb = new StringBuffer(ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan", "lockMessageShare", QyesApp.qyescode));
		sb.append("&fQyescode=").append(fQyescode);
		sb.append("&allowShare=").append(allowShare);
		sb.append("&msgIdentity=").append(msgIdentity);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 根据ocr诊断的messageId和type查询图片
	 * @param messageId
	 * @param imageType
	 * @return
	 */
	public static ApiMsg getOcrImageInfoByMsgId(String messageId,String imageType){
		// The fixed params string is joined straight onto the base URL, with no separator added
		// here. tQyescode comes from QyesApp.mainCompany, and _vt is always "dlk_xb".
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getOcrImageInfoByMsgId");
		String params = RequestInvokeHelper.getSimpleFixedParams()+"&tQyescode="+QyesApp.mainCompany+"&_vt=dlk_xb&loc="+QyesApp.loc+"&messageId="+messageId+"&imageType="+imageType;
		return ApiUtil.processResultMsg(url + params);
	}
	
	/**
	 * 查询某个人所在的医生的就诊信息
	 * @param fLoginId
	 * @return
	 */
	public static ApiMsg getPatientHospitalInfo(String fLoginId){
		// Same layout as the OCR lookup, with fLoginId appended unencoded.
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getPatientHospitalInfo");
		String params = RequestInvokeHelper.getSimpleFixedParams()+"&fLoginId="+fLoginId+"&tQyescode="+QyesApp.mainCompany+"&_vt=dlk_xb&loc="+QyesApp.loc;
		return ApiUtil.processResultMsg(url + params);
	}
	
	/**
	 * 查询某个人的随访计划
	 * @param diseaseId
	 * @return
	 */
	public static ApiMsg listFollowUpPlan(String diseaseId){
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpPlan");
		// The login id is the current account from QyesApp, not a parameter, so this always asks
		// about the signed-in user.
		String params = RequestInvokeHelper.getSimpleFixedParams()+"&loginid="+QyesApp.curAccount+"&tQyescode="+QyesApp.mainCompany+"&diseaseId="+diseaseId+"&_vt=dlk_xb&loc="+QyesApp.loc ;
		return ApiUtil.processResultMsg(url + params);
	}
	
	/**
	 * 获取可以注册的行业、企业、集群、职位
	 * 
	 * @return
	 */
	public static ApiMsg getIndustryCompany(){
		String url ;
		try {
			// The whole URL comes from WebsiteServiceInvoker; nothing is appended here.
			url = new String(WebsiteServiceInvoker.getIndustryCompany());
			return ApiUtil.processResultMsg(url);
		} finally{
			url = null;
		}
	}
	
	/**
	 * 获取服务端配置的app相关信息
	 * @return
	 */
	public static ApiMsg getAppConfig(){
		String url = "";
		try {
			// As with the industry list, the URL comes entirely from WebsiteServiceInvoker.
			url = new String(WebsiteServiceInvoker.getAppConfig());
			return ApiUtil.processResultMsg(url);
		} finally{
			url = null;
		}
	}
	
	/**
	 * 删除某个患者信息
	 * 
	 * @param params
	 * @return
	 */
	public static ApiMsg deletePatientInfo(Map<String,String> params){
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("deletePatientInfo"));
		// A null or empty map sends the bare base URL. Keys follow the map's iteration order, and
		// values are URL-encoded.
		if(params != null && params.size()>0){
			for(String key : params.keySet()){
				sb.append("&").append(key).append("=").append(Utils.encodeURLParam(params.get(key)));
			}
		}
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 患者信息列表
	 * @return
	 */
	public static ApiMsg listPatientInfo(){
		// Nothing is appended, so the bare service URL is requested.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listPatientInfo"));
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询随访计划的子记录
	 * 
	 * @param recordId
	 * @return
	 */
	public static ApiMsg listFollowUpSubRecord(String recordId){
		// recordId is appended unencoded.
		StringBuffer sb = new StringBuffer(ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpSubRecord"));
		sb.append("&recordId=").append(recordId);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询某个人的随访计划记录
	 * 
	 * @return
	 */
	public static ApiMsg listFollowUpRecordOfPatient(String diseaseId,String fLoginId) {
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("listFollowUpRecordOfPatient");
		StringBuffer sb = new StringBuffer(url.toString());
		sb.append("&diseaseId=").append(diseaseId);
		sb.append("&fLoginId=").append(fLoginId);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询患者视图
	 * 
	 * @return
	 */
	public static ApiMsg getPatientView(String diseaseId,String tQyescode,String start,String key,String count) {
		String url = ApplicationServiceInvoker.getDlkHeartSnsBaseURL("getPatientView");
		StringBuffer sb = new StringBuffer(url.toString());
		sb.append("&diseaseId=").append(diseaseId);
		sb.append("&tQyescode=").append(tQyescode);
		sb.append("&start=").append(start);
		// Only key is encoded, so free text such as spaces or "&" cannot split the query. start
		// and count are sent as given.
		sb.append("&key=").append(Utils.encodeURLParam(key));
		sb.append("&count=").append(count);
		return ApiUtil.processResultMsg(sb.toString());
	}

	/**
	 * 保存患者信息
	 * 
	 * @return
	 */
	public static ApiMsg savePatientInfo(Map<String,String> params){
		// Same as deletePatientInfo: a null or empty map sends the bare URL. Keys are appended raw
		// and only values are encoded.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("savePatientInfo"));
		if(params != null && params.size()>0){
			for(String key : params.keySet()){
				sb.append("&").append(key).append("=").append(Utils.encodeURLParam(params.get(key)));
			}
		}
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询某人信息
	 * @param fLoginId
	 * @return
	 */
	public static ApiMsg getPatientInfo(String fLoginId){
		// fLoginId is appended unencoded.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("getPatientInfo"));
		sb.append("&fLoginId=").append(fLoginId);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询某个病种下的所有患者信息
	 * 
	 * @param disease
	 * @return
	 */
	public static ApiMsg listPatientByDisease(String disease) {
		// The disease value is appended unencoded.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listPatientByDisease"));
		sb.append("&disease=").append(disease);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 查询所有的病种
	 * 
	 * @return
	 */
	public static ApiMsg listDisease() {
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listDisease"));
		return ApiUtil.processResultMsg(sb.toString());
	}

	public static ApiMsg listDoctor(String fQyescode) {
		// fQyescode is appended unencoded to the patient-service base.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getDlkHeartServiceBaseURL("listDoctor"));
		sb.append("&fQyescode=").append(fQyescode);
		return ApiUtil.processResultMsg(sb.toString());
	}

	/**
	 * 列出推荐的集群
	 * @param qyescode
	 * @param mainIndustry
	 * @return
	 */
	public static ApiMsg listRecommendedPteam(String qyescode, String mainIndustry) {
		// Built on the organization service base; both values are unencoded.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("listRecommendedPteam"));
		sb.append("&qyescode=").append(qyescode);
		sb.append("&mainIndustry=").append(mainIndustry);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 获取行业数据
	 * @param qyescode
	 * @return
	 */
	public static ApiMsg listIndustry(String qyescode){
		// This query is built by hand: the server URL, "/" and the base string, then fixed _s and
		// _m values. loginId is taken from the current account.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getWebsiteServerURL());
		sb.append("/" + WebsiteServiceInvoker.getBaseStr() + "?_s=account&_m=listIndustry");
		sb.append("&qyescode=").append(qyescode);
		sb.append("&loginId=").append(QyesApp.curAccount);
		return ApiUtil.processResultMsg(sb.toString());
	}

	/**
	 * 列出用户的集群
	 * @param qyescode
	 * @param mainIndustry
	 * @return
	 */
	public static ApiMsg listPteamOfUser(String qyescode, String mainIndustry) {
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("listPteamOfUser"));
		sb.append("&qyescode=").append(qyescode);
		sb.append("&mainIndustry=").append(mainIndustry);
		return ApiUtil.processResultMsg(sb.toString());
	}

	/**
	 * 获取集群信息
	 * @param qyescode
	 * @param pteamNo
	 * @return
	 */
	public static ApiMsg getPteamInfo(String qyescode, String pteamNo) {
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("getPteamInfo"));
		sb.append("&qyescode=").append(qyescode);
		sb.append("&pteamNo=").append(pteamNo);
		return ApiUtil.processResultMsg(sb.toString());
	}



	public static ApiMsg exitPteam(String qyescode, String pteamNo) {
		// Unlike the other pteam calls, the company code goes out under the name tQyescode.
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("exitPteam"));
		sb.append("&pteamNo=").append(pteamNo);
		sb.append("&tQyescode=").append(qyescode);
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	/**
	 * 搜索集群
	 * @param key
	 * @return
	 */
	public static ApiMsg searchPteam(String key){
		StringBuffer sb = new StringBuffer(WebsiteServiceInvoker.getOrganizationServiceBaseURL("searchPteam"));
		// The search key is encoded, since it is user text.
		sb.append("&key=").append(Utils.encodeURLParam(key));
		return ApiUtil.processResultMsg(sb.toString());
	}
	
	public static ApiMsg getUnreadCountByStatus(String tQyescode){
		// The same code both selects the base URL and is appended as tQyescode.
		String url = ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan", "getUnreadCountByStatus", tQyescode)+"&tQyescode="+tQyescode;
		return ApiUtil.processResultMsg(url);
	}
	
	public static ApiMsg getPicsByQyescode(String fQyescode){
		 // fQyescode both selects the base URL and is appended as a parameter.
		 StringBuffer url = new StringBuffer(ApplicationServiceInvoker.getSnsServiceBaseURL("shangtan", "getPicsByQyescode", fQyescode));
		 url.append("&fQyescode=").append(fQyescode);
		 return ApiUtil.processResultMsg(url.toString());
	}
	
}
