/*
 * Loads one message's detail from the server in the background, stores the message, its comments,
 * sessions and appended replies in the local services, then rebuilds the detail screen on the UI
 * thread. doInBackground picks one of four getMessageDetail overloads from the pull direction and
 * the scene. It saves what it parses through MsgService, CmtService and ShangquanService, and
 * returns null on success or a user-facing message otherwise. onPostExecute reads the message back
 * from MsgService, renders appended replies and their attachments, then either pages comments or
 * inserts the newest ones into the activity's layout by creation time. The instance code casts its
 * activity to NewsDetailActivity and reads and writes that activity's public fields, so it needs
 * that activity. The static helpers handleMSg, handleCmt and updateMsg take their context as a
 * parameter, although handleMSg also reads the static activity field.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Object parameters are read as up to three Booleans (page-building flag, returnMsg, pull-up
 * flag). The String result is null on success, or a message that onPostExecute shows as a toast.
 */
public class NewsDetailAsyncTask extends AsyncTask<Object, Integer, String>{


	/**
	 * Session rows parsed from the response's "sessions" array, replaced by what
	 * batchSaveShangquanSession returns. onPostExecute renders them. It stays null when the
	 * response carries no sessions.
	 */
	private List<Map<String, String>> list;
	private static final String TAG="NewsDetailAsyncTask";
	/**
	 * Static, so every instance shares it and each constructor call overwrites it. handleMSg reads
	 * it directly to copy postStatus onto the activity.
	 */
	private static Activity mActivity=null;
	private PullToRefreshBase pullToRefreshBase;
   /**
    * Appended replies from msg.appendCmt, one string map per reply, filled in the background and
    * rendered in onPostExecute.
    */
   private List<HashMap<String, String>> appendCmtList= new ArrayList<HashMap<String,String>>();

	private ProgressBar mProgressBar;
	private LinearLayout contentLayout;
	private String jsonStr=null;
	private String fQyescode;
	private String rootMsgIdentity;
	private FrameLayout mFrameLayout;
	/**
	 * Whether the message body is requested and rebuilt. doInBackground resets it to true, and a
	 * third param can override it through params[1].
	 */
	private boolean returnMsg=true;
	/**
	 * Set from params[0]. When it is true and new comments arrived, onPostExecute hands off to
	 * pageBuildingCmt instead of inserting comments itself.
	 */
	private boolean isPageBuildingCmt=false;
	/**
	 * Only comments that handleCmt newly saved during this run are added here. Duplicates that are
	 * already stored are not.
	 */
	private List<Map<String, String>> cmtList=new ArrayList<Map<String,String>>();
	/**
	 * The stored message row read back in onPostExecute. It is the source for buildMsg, current,
	 * formId and cpcode.
	 */
	private Map<String, String> map;
	/**
	 * Passed unchanged to pageBuildingCmt as the position to build comments from.
	 */
	private int cmt_potion;
	/**
	 * Id of the last stored comment for this message and session. It is the cursor for non-pull-up
	 * requests and the start for the comment query in onPostExecute.
	 */
	private long cmtId;
	/**
	 * Scratch fields reused by each appended reply in onPostExecute. The loop resets them for
	 * every reply.
	 */
	private JSONArray attachment=null;
	private String companycode;
	private String scene;
	/**
	 * Only stores its arguments. Because mActivity is static, building a second task redirects
	 * handleMSg in earlier tasks as well.
	 */
	public NewsDetailAsyncTask(Activity activity,ProgressBar progressBar,String rootMsgIdentity,FrameLayout frameLayout,PullToRefreshBase pullToRefreshBase,LinearLayout contentLayout,int pot,String fQyescode,String scene){
		this.mActivity=activity;
		this.mProgressBar=progressBar;
		this.rootMsgIdentity=rootMsgIdentity;
		this.mFrameLayout=frameLayout;
		this.pullToRefreshBase=pullToRefreshBase;
		this.contentLayout=contentLayout;
		this.cmt_potion=pot;
		this.fQyescode=fQyescode;
		this.scene = scene;
	}

	/**
	 * Disables the favorite button until loading ends. Only the success path in onPostExecute
	 * enables it again, so after an error or a JSON failure it stays disabled.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		mFrameLayout.setVisibility(View.VISIBLE);
		((NewsDetailActivity)mActivity).favoriteBtn.setEnabled(false);
	};

	@Override
	protected String doInBackground(Object... params) {
		// Param layout: [0] page-building flag, [1] returnMsg, [2] pull-up flag. [1] and [2] are
		// read only when at least three params are passed, and any slot that is not a Boolean
		// keeps its default.
		if(params!=null && params[0] instanceof Boolean){
			isPageBuildingCmt=(Boolean)params[0];
		}
		// Returning the string makes onPostExecute show it as a toast and skip all rendering.
		if (!Utils.networkAvailable(mActivity)) {
			return mActivity.getResources().getString(R.string.check_network);
		}
		
		MsgService msgService=new MsgService(mActivity);
		returnMsg=true;
		//判断该条消息是否上锁
		String lock="false";
		/**获得数据库中存储的最后一条评论的id*/
		CmtService cmtService=new CmtService(mActivity);
		// The cursor is scoped to both the message and the activity's current sessionId.
		cmtId=cmtService.getLastCmtSessionId(rootMsgIdentity, ((NewsDetailActivity)mActivity).sessionId);
		// The number of comments already stored serves as the offset for pull-up paging. For
		// example, 20 stored comments send "20".
		int start=cmtService.exsitCmtCount(rootMsgIdentity);
		
		String jsonStr="";
		try{
			boolean isPullUp=false;
			if(params.length>2){
				if(params[1] instanceof Boolean)
					returnMsg=(Boolean)params[1];
				if(params[2]instanceof Boolean){
					isPullUp=(Boolean)params[2];
				}
			}
			HttpResponse httpResponse = null;
			// The scene-bearing overloads are used only when a scene was given and
			// QyesApp.isXianBei() holds. In either branch, pull-up sends the count offset and
			// other loads send the last comment id.
			if(this.scene!=null && QyesApp.isXianBei()){
				if(isPullUp){
					httpResponse = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, returnMsg, fQyescode,String.valueOf(start),((NewsDetailActivity)mActivity).sessionId,scene);
				}else{
					httpResponse = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, cmtId, returnMsg, fQyescode,((NewsDetailActivity)mActivity).sessionId,scene);
				}
			}else {
				if(isPullUp){
					httpResponse = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, returnMsg, fQyescode,String.valueOf(start),((NewsDetailActivity)mActivity).sessionId);
				}else{
					httpResponse = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, cmtId, returnMsg, fQyescode,((NewsDetailActivity)mActivity).sessionId);
				}
			}
			
			// An unavailable response skips parsing and falls through to the request_failed
			// message.
			if (HttpUtil.isAvaliable(httpResponse)) {
				jsonStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(jsonStr);
				// getString turns a JSON boolean into "true", so both a boolean and a string
				// result pass this check.
				if ("true".equals(jsonObj.getString("result"))) {
					jsonObj=jsonObj.getJSONObject("content");
					// sessionVideoMeeting arrives as JSON text and is parsed a second time. Its
					// createCode is stored in the static QyesApp.zhumuUserCode.
					if(jsonObj.has("sessionVideoMeeting")) {
						String sessionVideoMeeting = jsonObj.getString("sessionVideoMeeting");
						JSONObject jsonMeeting = new JSONObject(sessionVideoMeeting);
						QyesApp.zhumuUserCode = jsonMeeting.getString("createCode");
					}
					
					// The message body is stored only when it was requested. A non-null sessionId
					// from the server replaces the activity's sessionId first, so handleMSg saves
					// the new one. A JSON null keeps the old id.
					if (jsonObj.has("msg") && returnMsg) {
						if(jsonObj.has("sessionId") && jsonObj.isNull("sessionId") == false) 
							((NewsDetailActivity)mActivity).sessionId = jsonObj.getString("sessionId");
						// jsonStr now holds the favorite-check body, so an exception later in this
						// block reports that body to ExceptionHandler.
						jsonStr=handleMSg(jsonObj,mActivity,fQyescode,rootMsgIdentity,((NewsDetailActivity)mActivity).sessionId);
					}

					boolean isUpdateMsg=false;
					// Every session must carry all six keys read below, or getString throws into
					// the catch. Stored sessions are deleted before the batch save, so the local
					// set matches this response only.
					if(jsonObj.has("sessions")){
						JSONArray sessionsJsonArray = jsonObj.getJSONArray("sessions");
						list=new ArrayList<Map<String,String>>();
						for(int i=0;i<sessionsJsonArray.length();i++){
							JSONObject sessionJsonObj=sessionsJsonArray.getJSONObject(i);
							Map<String, String> sessionMap=new HashMap<String, String>();
							sessionMap.put("sessionId", sessionJsonObj.getString("sessionId"));
							sessionMap.put("serverCode", sessionJsonObj.getString("serverCode"));
							sessionMap.put("lastUser", sessionJsonObj.getString("lastUser"));
							sessionMap.put("lastUserName", sessionJsonObj.getString("lastUserName"));
							sessionMap.put("createTime", sessionJsonObj.getString("createTime"));
							sessionMap.put("lastContent", sessionJsonObj.getString("lastContent"));
							sessionMap.put("msgId", rootMsgIdentity);
							if(sessionJsonObj.has("receivers")){
								sessionMap.put("receiverInfo", sessionJsonObj.getString("receivers"));
							}
							list.add(sessionMap);
						}
						ShangquanService service=new ShangquanService(mActivity);
						service.delShangquanSession();
						list = service.batchSaveShangquanSession(list);
					}
					// Runs after handleMSg, so a freshly saved row receives the "current" field.
					// onPostExecute later reads it for buildCurrent.
					if(jsonObj.has("currentNode")){
						Map<String,String> map=new HashMap<String, String>();
						map.put("current", jsonObj.getJSONObject("currentNode").toString());
						msgService.updateMsgByRootid(rootMsgIdentity, map);
					}
					// Defaults to an empty array, so handleCmt then saves nothing and returns
					// false.
					JSONArray cmtArray=new JSONArray();
					if(jsonObj.has("cmt")){
						cmtArray = jsonObj.getJSONArray("cmt");
					}
					List<Long> timeList=new ArrayList<Long>();
					// lock is always "false" here, so any content-change comment in this batch
					// makes isUpdateMsg true.
					isUpdateMsg=handleCmt(lock,cmtArray,timeList,mActivity,cmtList,((NewsDetailActivity)mActivity).sessionId);
					// Rebuilds the new comments in ascending createTime order by matching each
					// sorted time to the first map with that time string. For example, times 300
					// and 100 give [c100, c300]. A fallback time from handleCmt matches no map and
					// adds nothing.
					Collections.sort(timeList);
					List<Map<String,String>> list2=new ArrayList<Map<String,String>>();
					for (Long time : timeList) {
						for (Map<String, String> m1 : cmtList) {
							if(m1.get("createTime").equals(String.valueOf(time))){
								list2.add(m1);
								break;
							}
						}
					}
					// A content-change comment without a message body in the response triggers a
					// full re-fetch of the message.
					if(!jsonObj.has("msg") && isUpdateMsg){
						updateMsg(rootMsgIdentity,mActivity,fQyescode,rootMsgIdentity);
					}
					/**获取附言列表*/
					if(jsonObj.has("msg")){
						// Each appended entry must have all six keys. summary, username,
						// companycode and createUser are cast to String, so a non-string value
						// throws into the catch. mid is converted with valueOf, so a numeric mid
						// is accepted.
						JSONObject appendCmt=jsonObj.getJSONObject("msg");
						if(appendCmt.has("appendCmt")){
						JSONArray appendCmtArray = appendCmt.getJSONArray("appendCmt");
						 for(int i=0;i<appendCmtArray.length();i++){
							 HashMap<String, String> appendCmtMap =new HashMap<String, String>();
							 appendCmtMap.put("summary", (String)appendCmtArray.getJSONObject(i).get("summary"));
							 appendCmtMap.put("username",(String)appendCmtArray.getJSONObject(i).get("username"));
							 appendCmtMap.put("mid", String.valueOf(appendCmtArray.getJSONObject(i).get("mid")));
							 appendCmtMap.put("attachment", appendCmtArray.getJSONObject(i).get("attachment").toString());
							 appendCmtMap.put("companycode", (String)appendCmtArray.getJSONObject(i).get("companycode"));
							 appendCmtMap.put("createUser", (String)appendCmtArray.getJSONObject(i).get("createUser"));
							 appendCmtList.add(appendCmtMap);
						 }
					}
					}
					
					// A null result tells onPostExecute that the data was stored and the screen
					// should be rebuilt.
					return null;
				}else{
					// A failed result whose msg is "10.105" becomes the no-permission string,
					// which onPostExecute uses to close the activity.
					if(jsonObj.has("msg") && "10.105".equals(jsonObj.get("msg"))){
						return mActivity.getResources().getString(R.string.no_permission_for_msg_content);
					}
				}
			}
			// Reached both for an unavailable response and for a non-true result with any other
			// msg.
			return mActivity.getResources().getString(R.string.request_failed);

		}catch (Exception e) {
			// Whatever string ExceptionHandler returns is shown as a toast, unless it equals
			// "SystemError".
			return ExceptionHandler.handle(mActivity, "NewsDetailAsyncTask", e, jsonStr);
		}

	}
	/**
	 * Flattens content.msg into one string map and stores it, inserting or updating by
	 * rootMsgIdentity. Along the way it makes a favorite-check request, a praise-list request for
	 * MSG-SQ ids, and sets alarms. The keys cpcode, createTime, username, summary, mid,
	 * attachment, user and location are required, and the others have defaults. It returns the
	 * favorite-check body, or "" when that response was unavailable.
	 */
	public static String handleMSg(JSONObject jsonObj,Context context,String fQyescode,String rootMsgIdentity,String sessionId) throws JSONException,Exception,IOException{
		MsgService msgService=new MsgService(context);
		String jsonStr="";
		JSONObject message = jsonObj.getJSONObject("msg");
		String cpcode=message.getString("cpcode");
		// The exact class-name comparison excludes subclasses, so creatorQyescode is set only on a
		// NewsDetailActivity itself.
		if(context.getClass().toString().equals(NewsDetailActivity.class.toString())){
			((NewsDetailActivity)context).creatorQyescode=cpcode;
		}
		String fromType="";
		if(message.has("fromType")){
			fromType= message.getString("fromType");
		}
		String companyName="";
		if(message.has("companyName")){
			companyName= message.getString("companyName");
		}
		String mobileSummary= "";
		if(message.has("mobileSummary")){
			mobileSummary= message.getString("mobileSummary");
		}
		long createTime = message.getLong("createTime");
		String username= message.getString("username");
		String bizType="";
		if(message.has("bizType")){
			bizType=message.getString("bizType");
		}
		String summary=message.getString("summary");
		String content="";
		new JSONArray().toString();
		// isLock and allowShare default to "0" when they are absent or JSON null.
		String isLock="0";
		if(message.has("isLock") && !message.isNull("isLock")){
			isLock=message.getString("isLock");
		}
		String allowShare="0";
		if(message.has("allowShare") && !message.isNull("allowShare")){
			allowShare=message.getString("allowShare");
		}
		String article="";
		// article is kept only when its text is non-blank. Otherwise the map stores "".
		if(message.has("article") && !message.isNull("article") && !"".equals(message.getString("article").trim())){
			article=message.getString("article");
		}
		Map<String, String> map=new HashMap<String, String>();
		// For this bizType literal, the content falls back to summary when content is null or
		// empty. Every other type parses mobileContent as a form object, which needs topicdataid
		// and topictypeid. It records formId and fid and converts the form through WidgetUtil. An
		// empty mobileContent becomes "[]".
		if("文本消息".equals(bizType)){
			if(message.isNull("content") || "".equals(message.getString("content"))){
				content=message.getString("summary");
			}else{
				content=message.getString("content");
			}
		}else{
			if(message.isNull("mobileContent") || "".equals(message.getString("mobileContent"))){
				content=new JSONArray().toString();
			}else{
				content=message.getString("mobileContent");
				JSONObject contentJobj=new JSONObject(content);
				String id=contentJobj.getString("topicdataid");
				String fid=contentJobj.getString("topictypeid");
				if(contentJobj.has("formModifyTime")){
					map.put("formModifyTime", contentJobj.getString("formModifyTime"));
				}
				if(contentJobj.has("thingTag")){
					// thingTag is stored as its JSON text, whatever its type.
					map.put("thingTag", contentJobj.get("thingTag").toString());
				}
				map.put("formId", id);
				map.put("fid", fid);
				content=WidgetUtil.getContentFromMobileContent(contentJobj);
			}
		}
		long mid= message.getLong("mid");
		// favorite stays true unless the check succeeds and returns its content flag.
		boolean favorite=true;
		HttpResponse httpResponse1=ApplicationServiceInvoker.checkMessageFavorite(rootMsgIdentity, fQyescode);
		if(HttpUtil.isAvaliable(httpResponse1)){
			jsonStr=EntityUtils.toString(httpResponse1.getEntity());
			JSONObject jsonObj1=new JSONObject(jsonStr);
			if("true".equals(jsonObj1.getString("result"))){
				favorite=jsonObj1.getBoolean("content");
			}
		}
		JSONArray attachment= message.getJSONArray("attachment");
		String fileids="";
		StringBuilder sb=new StringBuilder();
		// Attachment ids are joined with commas. For example, ids 7 and 9 build ",7,9", and
		// substring(1) gives "7,9". Entries without an id are skipped, and no ids leaves "".
		for(int i=0;i<attachment.length();i++){
			JSONObject jobj=attachment.getJSONObject(i);
			if(jobj.has("id")){
				String id = jobj.getString("id");
				sb.append( (","+id) );
			}
		}
		if(sb.length()>0){
			fileids=sb.substring(1);
		}
		JSONArray receiverInfo=new JSONArray();
		// receiversInfo is JSON text parsed into an array. Entries of type "2" or "4" get deptId
		// copied from id, and that modified array is what gets stored.
		if(message.has("receiversInfo") && !message.isNull("receiversInfo")&& !"".equals(message.getString("receiversInfo"))){
			receiverInfo=new JSONArray(message.getString("receiversInfo"));
			for(int i=0;i<receiverInfo.length();i++){
				JSONObject receiver=receiverInfo.getJSONObject(i);
				if(receiver.has("type") && (("2".equals(receiver.getString("type")) || "4".equals(receiver.getString("type"))))){
					receiver.put("deptId", receiver.getString("id"));
				}
			}
		}
		String user= message.getString("user");
		String location= message.getString("location");
		// Blank text or the literal "null" is stored as an empty location.
		if(location==null ||"".equals(location.trim()) ||"null".equals(location)){
			location="";
		}
		String alarm="[]";
		// An absent, JSON-null, blank or "null" alarm becomes "[]". Each alarm object then takes
		// alarmContent as its content, and alarms are set only when at least one exists.
		if(message.has("alarm") ){
			alarm=message.getString("alarm");
			if(alarm==null ||message.isNull("alarm")||"".equals(alarm.trim()) ||"null".equals(alarm)){
				alarm="[]";
			}
		}
		JSONArray alarmJsonArray=new JSONArray(alarm);
		for(int i=0;i<alarmJsonArray.length();i++){
			JSONObject json=alarmJsonArray.getJSONObject(i);
			if(message.has("alarmContent")){
				json.put("content", message.getString("alarmContent"));
			}
		}
		if(alarmJsonArray.length()>0){
			TimeUtils.setAlarms(alarmJsonArray.toString(), rootMsgIdentity, username, context);
		}
		// postStatus is also copied onto the static activity when that activity is a
		// NewsDetailActivity.
		if(message.has("postStatus")){
			map.put("postStatus", message.getString("postStatus"));
			if(mActivity instanceof NewsDetailActivity){
				((NewsDetailActivity) mActivity).postStatus = message.getString("postStatus");
			}
		}
		map.put("rootid", rootMsgIdentity);
		// The cpcode column stores the caller's fQyescode, while the message's own cpcode goes to
		// createCpcode below.
		map.put("cpcode", fQyescode);
		map.put("messageId",String.valueOf(mid));
		map.put("fromType", fromType);
		map.put("createTime",String.valueOf(createTime));
		map.put("username", username);
		map.put("bizType", bizType);
		map.put("companyName", companyName);
		map.put("mobileSummary", mobileSummary);
		map.put("summary", summary);
		map.put("content", content);
		map.put("isLock", isLock);
		map.put("sessionId", sessionId);
		map.put("article", article);
		map.put("favorite",String.valueOf(favorite));
		map.put("attachment",attachment.toString());
		map.put("receiverInfo",receiverInfo.toString());
		map.put("createUser", user);
		map.put("location", location);
		// Every message saved here is marked "normal".
		map.put("status", "normal");
		map.put("fileids", fileids);
		map.put("alarm", alarmJsonArray.toString());
		map.put("createCpcode", cpcode);
		map.put("allowShare", allowShare);
		if(jsonObj.has("sessions")){
			JSONArray sessionsJson = jsonObj.getJSONArray("sessions");
			map.put("sessions",sessionsJson.toString());
		}
		if(message.has("videoMeetingId")){
			map.put("meetingId", message.getString("videoMeetingId"));
		}
		// modifyTimestamp defaults to "0" when the server omits it.
		String modifyTimestamp="0";
		if(message.has("modifyTimestamp")){
			modifyTimestamp=message.getString("modifyTimestamp");
		}
		map.put("modifyTimestamp", modifyTimestamp);

		if(message.has("chooseEmpsStr") && !message.isNull("chooseEmpsStr")){
			String chooseEmpsStr = message.getString("chooseEmpsStr");
			map.put("chooseEmpsStr", chooseEmpsStr);
		}
		// sendStatus is "true" only when the parsed receiver array is non-empty.
		if(receiverInfo.length()>0){
			map.put("sendStatus", "true");
		}else{
			map.put("sendStatus", "false");

		}

		// For MSG-SQ ids, praiser names are joined with commas. For example, A and B build ",A,B",
		// and the length check plus substring(1) stores "A,B". With no names, praiseListStr is
		// left out of the map.
		if(rootMsgIdentity.startsWith("MSG-SQ")){
			HttpResponse httpResponse2=WebsiteServiceInvoker.listPraiseMessage(rootMsgIdentity);
			if(HttpUtil.isAvaliable(httpResponse2)){
				String jsonStr2=EntityUtils.toString(httpResponse2.getEntity());
				JSONObject jsonObj2=new JSONObject(jsonStr2);
				if("true".equals(jsonObj2.getString("result"))){
					JSONArray jsonArray=jsonObj2.getJSONArray("content");
					StringBuffer praiseSB=new StringBuffer();
					for(int i=0;i<jsonArray.length();i++){
						praiseSB.append(","+jsonArray.getJSONObject(i).getString("name"));
					}
					if(praiseSB.length()>1){
						map.put("praiseListStr", praiseSB.substring(1));
					}
				}
			}
		}
		// A new rootid is inserted. An existing one is updated through the three-argument
		// overload.
		if(msgService.notExist(rootMsgIdentity)){
			msgService.saveMsg(map);
		}else{
			msgService.updateMsgByRootid(rootMsgIdentity, map,0);
		}
		return jsonStr;
	}
	public static boolean handleCmt(String lock, JSONArray cmtArray, List<Long> timeList, Activity activity, List<Map<String, String>> cmtList,String sessionId) throws JSONException {
		CmtService cmtService=new CmtService(activity);
		boolean isUpdateMsg=false;
		for(int i=0;i<cmtArray.length() ;i++){
			JSONObject cmt=cmtArray.getJSONObject(i);
			if(cmt.getString("tag").startsWith("cancel")){
				continue;
			}
			String companycode=cmt.getString("companycode");
			String createUser=cmt.getString("createUser");
			String location=null;
			// A literal "null" location, or a missing one, is stored as a null value.
			if(cmt.has("location") && !"null".equals(cmt.getString("location"))){
				location=cmt.getString("location");
			}
			String rootMid=cmt.getString("rootMid");
			long mid=cmt.getLong("mid");
			String summary=cmt.getString("summary");
			// Strips the trailing "~~##" marker and then one trailing comma. For example,
			// "ok,~~##" becomes "ok," and then "ok".
			if(summary!=null && summary.endsWith("~~##")){
				summary=summary.substring(0, summary.length()-4);
				if(summary.endsWith(",")){
					summary=summary.substring(0, summary.length()-1);
				}
			}
			String username=cmt.getString("username");
			String createTime=cmt.getString("createTime");
			JSONArray attachment=cmt.getJSONArray("attachment");
			String fromType=cmt.getString("fromType");
			Map<String, String> map=new HashMap<String, String>();
			map.put("rootMId", rootMid);
			// The caller's sessionId is the default. A sessionId on the comment itself overrides
			// it below.
			map.put("sessionId", sessionId);
			map.put("cpcode",companycode);
			map.put("createUser",createUser);
			map.put("mid", String.valueOf(mid));
			// 内容修改类评论之后需要更新消息
			if(summary.contains("由") &&summary.contains("改成了") &&summary.contains("\"")){
				if(lock.equals("true")){
					isUpdateMsg=false;
				}else{
					isUpdateMsg=true;
				}
			}
			map.put("summary", summary);
			map.put("username", username);
			map.put("location",location);
			map.put("createTime", createTime);
			if (cmt.has("videoMeeting")) 
				map.put("videoMeeting", cmt.getString("videoMeeting"));
			
			if(cmt.has("name_ver") && cmt.has("avatar_ver")){
				map.put("name_ver", cmt.getString("name_ver"));
				map.put("avatar_ver", cmt.getString("avatar_ver"));
			}
			if(cmt.has("article") && !cmt.isNull("article")){
				map.put("article", cmt.getString("article"));
			}
			map.put("attachment", attachment.toString());
			map.put("fromType", fromType);
			if(cmt.has("midentity")){
				map.put("cmtIdentity", cmt.getString("midentity"));
			}

			if(cmt.has("sessionId")){
				map.put("sessionId", cmt.getString("sessionId"));
			}
			// The text after the first ":" is trimmed and used as the identity to delete. For
			// example, "@cancel: abc" deletes "abc". The cancel comment itself is still saved
			// below if it is new.
			if(cmt.getString("tag").startsWith("@cancel")){
				String cmtIdentity=cmt.getString("tag").split(":")[1];
				cmtIdentity=cmtIdentity.trim();
				cmtService.delCmtByCmtIdentity(cmtIdentity);
			}
			// exsitCmt de-duplicates, so a comment that is already stored adds nothing to cmtList
			// or timeList.
			if(!cmtService.exsitCmt(map)){
				cmtService.saveCmt(map);
				cmtList.add(map);
				// A non-numeric createTime is recorded as the current time, so timeList still gets
				// one entry per saved comment.
				try{
					timeList.add(Long.parseLong(createTime));
				}catch(Exception e){
					timeList.add(System.currentTimeMillis());
				}
				// lastCmtId moves only when the array's last element was newly saved and the
				// activity is exactly NewsDetailActivity.
				if(i==(cmtArray.length()-1) && activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					((NewsDetailActivity)activity).lastCmtId= mid;
				}
			}
		}
		return isUpdateMsg;
	}
	
	/**
	 * Builds downloads/<curAccount>/<fileNum>_<displayName> and returns it only when its canonical
	 * path stays under that account directory. Otherwise, or on an IOException, it returns null.
	 * For example, fileNum "12" with displayName "a/../../x" resolves above the base directory and
	 * gives null.
	 */
	private static String getDownloadPath(String fileNum, String displayName) {
		File base = new File(QyesApp.getAppDir()+File.separator+"downloads"+File.separator+QyesApp.curAccount);
		File file = new File(base, fileNum+"_"+displayName);
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file.getPath();
			}
		} catch (IOException e) {
			Log.e(TAG, "resolve download path error", e);
		}
		return null;
	}

	/**
	 * Re-fetches the full message with cursor -1 and an empty session, then updates the stored
	 * row. This parse needs more keys than handleMSg (fromType, bizType and allowShare are
	 * required). Form content is rebuilt as a trimmed field array. Returns true only when a msg
	 * was present and written. Any exception goes to ExceptionHandler and returns false.
	 */
	public static boolean updateMsg(String rootid,Context mActivity,String fQyescode,String rootMsgIdentity){
		MsgService msgService=new MsgService(mActivity);
		String result="";
		try {
			HttpResponse  httpResponse=ApplicationServiceInvoker.getMessageDetail(rootid, -1L, true, fQyescode,"");
			if(HttpUtil.isAvaliable(httpResponse)){
				result=EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj=new JSONObject(result);
				jsonObj=jsonObj.getJSONObject("content");
				if(jsonObj.has("msg")){
					Map<String, String> map=new HashMap<String, String>();
					JSONObject message=jsonObj.getJSONObject("msg");
					String cpcode=message.getString("cpcode");
					String fromType=message.getString("fromType");
					long createTime=message.getLong("createTime");
					String username=message.getString("username");
					String bizType=message.getString("bizType");
					String summary=message.getString("summary");
					String allowShare=message.getString("allowShare");
					new JSONArray().toString();
					String content="";
					if("文本消息".equals(bizType)){
						if(message.isNull("content") || "".equals(message.getString("content"))){
							content=message.getString("summary");
						}else{
							content=message.getString("content");
						}
					}else{
						if(message.isNull("mobileContent") || "".equals(message.getString("mobileContent"))){
							content=new JSONArray().toString();
						}else{
							content=message.getString("mobileContent");
							JSONObject contentJobj=new JSONObject(content);
							String formId=contentJobj.getString("topicdataid");
							String fid=contentJobj.getString("topictypeid");
							if(contentJobj.has("formModifyTime")){
								map.put("formModifyTime", contentJobj.getString("formModifyTime"));
							}
							map.put("formId", formId);
							map.put("fid", fid);
							// Each form field must have label, value, id and component. Spinner
							// and Employee fields must also carry options.
							JSONArray jarry=contentJobj.getJSONArray("content");
							JSONArray contentArray=new JSONArray();
							for(int i=0;i<jarry.length();i++){
								JSONObject jobj=jarry.getJSONObject(i);
								JSONObject contentJ=new JSONObject();
								contentJ.put("label", jobj.getString("label"));
								contentJ.put("value", jobj.getString("value"));
								contentJ.put("id", jobj.getString("id"));
								contentJ.put("component", jobj.getString("component"));
								if(jobj.has("type") && jobj.getString("type")!=null){
									contentJ.put("type", jobj.getString("type"));
								}
								if("Spinner".equals(jobj.getString("component")) || "Employee".equals(jobj.getString("component"))){
									contentJ.put("options", jobj.getJSONArray("options"));
								}
								if(jobj.has("multiselect")){
									contentJ.put("multiselect", jobj.getString("multiselect"));
								}
								contentArray.put(contentJ);
							}
							content=contentArray.toString();
						}
					}
					String fileids="";
					StringBuilder sb=new StringBuilder();
					JSONArray attachment=message.getJSONArray("attachment");
					for(int i=0;i<attachment.length();i++){
						JSONObject jobj=attachment.getJSONObject(i);
						if(jobj.has("id")){
							String id = jobj.getString("id");
							sb.append( ","+id );
						}
					}
					if(sb.length()>0){
						fileids=sb.substring(1);
					}
					long mid=message.getLong("mid");
					String user=message.getString("user");
					String location=message.getString("location");
					if(location==null ||"".equals(location.trim()) ||"null".equals(location)){
						location="";
					}
					String alarm="[]";
					if(message.has("alarm") ){
						alarm=message.getString("alarm");
						if(alarm==null ||message.isNull("alarm")||"".equals(alarm.trim()) ||"null".equals(alarm)){
							alarm="[]";
						}
					}
					JSONArray alarmJsonArray=new JSONArray(alarm);
					if(alarmJsonArray.length()>0){
						TimeUtils.setAlarms(alarmJsonArray.toString(), rootMsgIdentity,username,mActivity);
					}
					// Unlike handleMSg, this map leaves out isLock, favorite, receiverInfo,
					// sessionId and status.
					map.put("rootid", rootid);
					map.put("cpcode", fQyescode);
					map.put("messageId",String.valueOf(mid));
					map.put("fromType", fromType);
					map.put("createTime",String.valueOf(createTime));
					map.put("username", username);
					map.put("bizType", bizType);
					map.put("summary", summary);
					map.put("allowShare", allowShare);
					map.put("content", content);
					map.put("attachment",attachment.toString());
					map.put("createUser", user);
					map.put("location", location);
					map.put("fileids", fileids);
					map.put("alarm", alarmJsonArray.toString());
					String modifyTimestamp="0";
					if(message.has("modifyTimestamp")){
						modifyTimestamp=message.getString("modifyTimestamp");
					}
					map.put("modifyTimestamp", modifyTimestamp);
					msgService.updateMsgByRootid(rootid, map);
					return true;
				}
			}
		}catch (Exception e) {
			ExceptionHandler.handle(mActivity, "NewsDetailAsyncTask", e, result);
		}
		return false;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A non-null result is a failure message. It is shown as a toast unless it is
		// "SystemError". The no-permission message also returns RESULT_OK with a flag extra and
		// finishes the activity. Both cases then reach the refresh cleanup below.
		if(result!=null){
			if(!"SystemError".equals(result)){
				Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
			}
			if(result.equals(mActivity.getResources().getString(R.string.no_permission_for_msg_content))){
				Intent intent=new Intent();
				intent.putExtra("no_permission_for_msg_content", true);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
			}

		}else{
			MsgService msgService=new MsgService(mActivity);
			// Rendering uses the stored row rather than the response, so it depends on handleMSg
			// or an earlier load having saved it.
			map=msgService.getMsgByRootMsgIdentity(rootMsgIdentity);
			try {
				if(returnMsg){
					// The message view is rebuilt only when the body was requested for this run.
					Log.e(">>>>>>", map.get("content"));

					((NewsDetailActivity)mActivity).buildMsg(map,map.get("content"),Boolean.parseBoolean(map.get("favorite")),map.get("messageId"),map.get("attachment"),map.get("location"),map.get("bizType"),map.get("createUser"),map.get("createTime"),map.get("fid"),map.get("id"),map.get("isLock"),map.get("alarm"),map.get("cpcode"),map.get("sessionId"));
				}
				
				// The container is cleared first, so reloading does not duplicate the rows for
				// appended replies.
				LinearLayout appendCmt_container=(LinearLayout)mActivity.findViewById(R.id.appendCmt_container);
				if(appendCmt_container!=null){
					appendCmt_container.removeAllViews();
					for (final HashMap<String, String> appendMap : appendCmtList) {
						final LinearLayout  zhiDingLayout=(LinearLayout)mActivity.getLayoutInflater().inflate(R.layout.zhi_ding, null);
						
						CmtService cmtService=new CmtService(mActivity);
						// The stored comment with the reply's mid supplies serverCode, rootMId and
						// cmtIdentity. A long press shows delete only when that comment exists and
						// the current account created it.
						final Map<String, String> cmtMap=cmtService.getCmtByMid(String.valueOf(appendMap.get("mid")));
						zhiDingLayout.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if(cmtMap!=null){
								if(QyesApp.curAccount.equals(cmtMap.get("createUser"))){
									zhiDingLayout.findViewById(R.id.delete_append).setVisibility(View.VISIBLE);
								}}
								return true;
							}
						});	
						zhiDingLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								zhiDingLayout.findViewById(R.id.delete_append).setVisibility(View.GONE);
								
							}
						});
						// Starts the cancel task with the stored comment's identities and hides
						// the row at once, without waiting for the result.
						zhiDingLayout.findViewById(R.id.delete_append).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								CmtService cmtService=new CmtService(mActivity);
								String mid=appendMap.get("mid");
								String  rootMid=String.valueOf(appendMap.get("mid"));
								Map<String, String> cmtMap=cmtService.getCmtByMid(String.valueOf(appendMap.get("mid")));
								String fQyescode=((NewsDetailActivity)mActivity).serverCode;
								String msgIdentity=cmtMap.get("rootMId");
								String cmtIdentity=cmtMap.get("cmtIdentity");
								CancelAppendComToMsgAsyncTask appendComToMsg=new CancelAppendComToMsgAsyncTask(fQyescode,msgIdentity,cmtIdentity,mActivity);
								appendComToMsg.execute(new Void[]{});
								zhiDingLayout.setVisibility(View.GONE);
							}
						});
						TextView tvName=(TextView)zhiDingLayout.findViewById(R.id.zhiding_name);
						String tv_name=String.format(mActivity.getResources().getString(R.string.reply_from),appendMap.get("username"));
						tvName.setText(tv_name);
						appendCmt_container.addView(zhiDingLayout);
						TextView tvSummary=(TextView)zhiDingLayout.findViewById(R.id.zhiding_summary);
						

						// Text replies show their summary as HTML and tag the row with mid. The
						// "[picture]" and "[file]" placeholders, or a null summary, render the
						// attachment instead.
						if(appendMap.get("summary") !=null && !appendMap.get("summary").equals("[picture]") && !appendMap.get("summary").equals("[file]")){
							tvSummary.setText(Html.fromHtml(appendMap.get("summary")));
							tvSummary.setVisibility(View.VISIBLE);
							zhiDingLayout.setTag(String.valueOf(appendMap.get("mid")));
						}else{
							
							LinearLayout attchLayout=(LinearLayout)zhiDingLayout.findViewById(R.id.zhiding_attachLayout);
							String attach= appendMap.get("attachment");
							// Reset for each reply, so one reply's attachment never leaks into the
							// next.
							attachment=null;
							 companycode= appendMap.get("companycode");
							// A blank or "[]" attachment leaves it null, and nothing is rendered
							// for the reply.
							if(attach!=null && !attach.trim().equals("") && !"[]".equals(attach.trim())){
								try {
									attachment=new JSONArray(attach);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if(attachment!=null){
								try {
									// Only the first attachment of a reply is rendered. It needs
									// path, name and type.
									JSONObject fileJsonObj=attachment.getJSONObject(0);
									String fileName=fileJsonObj.getString("path");
									String displayName = fileJsonObj.getString("name");
									String type= fileJsonObj.getString("type");
									// Type "1" is an image. Any other type is routed by the file
									// extension of name.
									if("1".equals(type)){
										ImageView pictureImg=(ImageView)zhiDingLayout.findViewById(R.id.attachimg);
										pictureImg.setVisibility(View.VISIBLE);
										FinalBitmap fb_pic = FinalBitmap.create(mActivity,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
										fb_pic.configLoadfailImage(R.drawable.faild);
										fb_pic.configLoadingImage(R.drawable.loading1);
										// 46 is the code of '.'. For example, "a/b.jpg" becomes
										// "a/b_middle.jpg" for the preview.
										int i=fileName.lastIndexOf(46);
										String name=fileName.substring(0, i)+"_middle"+fileName.substring(i);
										final String pictureUrl_middle,pictureUrl;
										// NewsDetailActivity loads through the company-scoped file
										// service. Other activities use the website service and
										// must be a ShangquanCmtActivity to act as the click
										// listener.
										if(mActivity.getClass().toString().equals(NewsDetailActivity.class.toString())){
											pictureUrl_middle=ApplicationFileServiceInvoker.getImagePath(companycode, name);
											pictureUrl=ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
										}else{
											pictureUrl_middle=WebsiteFileServiceInvoker.getImagePath(name);
											pictureUrl=WebsiteFileServiceInvoker.getImagePath(fileName);
										}
										// The preview is shown, and the full-size URL goes in the
										// tag for the click handler.
										fb_pic.display(pictureImg,pictureUrl_middle,1000,1000);
										pictureImg.setClickable(true);
										pictureImg.setTag(pictureUrl);
										if(mActivity.getClass().toString().equals(NewsDetailActivity.class.toString())){
											pictureImg.setOnClickListener(((NewsDetailActivity)mActivity));
										}else{
											pictureImg.setOnClickListener(((ShangquanCmtActivity)mActivity));
										}
									}else{
										// For .amr audio, timeLong is parsed as a double and
										// truncated. A parse failure or -1 leaves 1. Padding grows
										// by 30 per 10 seconds up to 150 at 50 or more, on the
										// left for the user's own replies and on the right
										// otherwise. For example, 42 seconds gives 120.
										if(displayName.endsWith(".amr")){
											int timeLong=1;
											try {
												timeLong=Double.valueOf(Double.parseDouble(fileJsonObj.getString("timeLong"))).intValue();
											} catch (Exception e2) {
												Log.e("NewsDetailAsyncTask", e2.getMessage());
											}
											if(timeLong==-1){
												timeLong=1;
											}
											ImageButton audioBtn=(ImageButton)zhiDingLayout.findViewById(R.id.audioBtn);
											LinearLayout audioLayout = (LinearLayout)audioBtn.getParent();
											audioBtn.setVisibility(View.VISIBLE);
											audioLayout.setVisibility(View.VISIBLE);
											((TextView)audioLayout.findViewById(R.id.cmt_seconds)).setText(timeLong+"\"");
											if (timeLong >= 50) {
												if (appendMap.get("createUser").equals(QyesApp.curAccount)) {
													audioLayout.setPadding(150, 0, 0 ,0);
												} else {
													audioLayout.setPadding(0, 0, 150, 0);
												}
											} else if (timeLong >= 40) {
												if (appendMap.get("createUser").equals(QyesApp.curAccount)) {
													audioLayout.setPadding(120, 0, 0 ,0);
												} else {
													audioLayout.setPadding(0, 0, 120, 0);
												}
											} else if (timeLong >= 30) {
												if (appendMap.get("createUser").equals(QyesApp.curAccount)) {
													audioLayout.setPadding(90, 0, 0 ,0);
												} else {
													audioLayout.setPadding(0, 0, 90, 0);
												}
											} else if (timeLong >= 20) {
												if (appendMap.get("createUser").equals(QyesApp.curAccount)) {
													audioLayout.setPadding(60, 0, 0 ,0);
												} else {
													audioLayout.setPadding(0, 0, 60, 0);
												}
											}else if (timeLong >= 10) {
												if (appendMap.get("createUser").equals(QyesApp.curAccount)) {
													audioLayout.setPadding(30, 0, 0 ,0);
												} else {
													audioLayout.setPadding(0, 0, 30, 0);
												}
											}
											// Only the last path segment names the local audio
											// file.
											String filename=displayName;
											if(displayName.contains(File.separator)){
												filename=displayName.substring(displayName.lastIndexOf(File.separator)+1);
											}
											String audioPath=QyesApp.getAppDir()+File.separator+"audio"+File.separator+QyesApp.curAccount+File.separator+filename;
											File f=new File(audioPath);
											// A local copy is bound to the player, and continue
											// moves straight to the next reply.
											if(f.exists()){
												Utils.bindAudioPlayer(audioBtn, f.getAbsolutePath(), mActivity);
												continue;
											}
											File f1=new File(audioPath);
											if(f1.exists()){
												Utils.bindAudioPlayer(audioBtn, f1.getAbsolutePath(), mActivity);
												continue;
											}
											// Without fileNum there is nothing to download, so the
											// reply shows its button with no player bound.
											if(!fileJsonObj.has("fileNum") ){
												if(QyesApp.debug)
													Toast.makeText(mActivity, "回复  附件  fileName="+filename+",path"+fileName+",没有fileNum", Toast.LENGTH_SHORT).show();
												continue;
											}
											String fileNum=fileJsonObj.getString("fileNum");
											// The download uses the stored comment's serverCode.
											Utils.downloadAmr(fileNum, filename, audioBtn, mActivity,cmtMap.get("serverCode"));
										}else if(displayName.endsWith(".mp4"))
						
										{
											// For .mp4, the thumbnail path swaps ".mp4" for
											// ".jpg". A tap plays the local video when it exists,
											// and otherwise downloads it by fileNum.
											LinearLayout videoLayout=(LinearLayout)zhiDingLayout.findViewById (R.id.cmt_video);
											videoLayout.setVisibility(View.VISIBLE);
											ImageView thumbnail=(ImageView)videoLayout.findViewById(R.id.videoThumb);
											
											FinalBitmap fb = FinalBitmap.create(mActivity,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
											fb.configLoadfailImage(R.drawable.faild);
											fb.configLoadingImage(R.drawable.loading1);
											String thumbnailPath=fileName.replace(".mp4", ".jpg");
											String picUrl=ApplicationFileServiceInvoker.getVideoThumbnailPath(cmtMap.get("serverCode"),thumbnailPath);
											fb.display(thumbnail,picUrl,150,150);
											thumbnail.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													String filename=displayName;
													if(displayName.contains(File.separator)){
														filename=displayName.substring(displayName.lastIndexOf(File.separator)+1);
													}
													String videoPath=QyesApp.getAppDir()+File.separator+"video"+File.separator+QyesApp.curAccount+File.separator+filename;
													File f=new File(videoPath);
													if(f.exists()){
														Utils.playVideo(videoPath,mActivity);		
													}else{
														if(!fileJsonObj.has("fileNum") ){
															if(QyesApp.debug)
																Toast.makeText(mActivity, "回复  附件  fileName="+filename+",path"+fileName+",没有fileNum", Toast.LENGTH_SHORT).show();
															return ;
														}
														try {
															String fileNum=fileJsonObj.getString("fileNum");
															Utils.downloadMp4(fileNum,filename,null,null,mActivity,cmtMap.get("serverCode"));
														} catch (JSONException e) {
															Log.e("VIDEO",  "get fileNum error",e);
														}
													           
													}
												}
											
											});
											
										}else{
											// Any other file shows its type icon, name and size,
											// plus a status of downloaded or not downloaded.
											attchLayout.setVisibility(View.VISIBLE);
											((ImageView)attchLayout.findViewById(R.id.file_type_img)).setImageResource(Utils.getFileTypeImg(displayName));
											((ImageView)attchLayout.findViewById(R.id.file_type_img)).setVisibility(View.VISIBLE);
											TextView filenameTextView=(TextView)attchLayout.findViewById(R.id.filename);
											filenameTextView.setText(displayName);
											filenameTextView.setVisibility(View.VISIBLE);
											if(fileJsonObj.has("attachSize")){
												String attachSize_temp=fileJsonObj.getString("attachSize");
												String attachSize=attachSize_temp;
												// A bare number is treated as bytes and divided by
												// 1000. For example, "2048" shows as "2.048KB".
												// Values already ending in KB or MB, or non-numeric
												// values, are shown as they are.
												if(!attachSize_temp.endsWith("KB")&& !attachSize_temp.endsWith("MB")){
													try{
														attachSize=String.valueOf( Long.parseLong(attachSize_temp)/1000.0   )+"KB";
													}catch (NumberFormatException e) {
														attachSize=attachSize_temp;
													}
												}
												((TextView)attchLayout.findViewById(R.id.size)).setText(attachSize);
												((TextView)attchLayout.findViewById(R.id.size)).setVisibility(View.VISIBLE);
											}else{
												((TextView)attchLayout.findViewById(R.id.size)).setText(R.string.unknown);
												((TextView)attchLayout.findViewById(R.id.size)).setVisibility(View.VISIBLE);
											}
											ProgressBar progressBar=(ProgressBar)attchLayout.findViewById(R.id.progress);
											// Without a fileNum the entry shows as not downloaded.
											String localPath=fileJsonObj.has("fileNum") ? getDownloadPath(fileJsonObj.getString("fileNum"), displayName) : null;
											if(localPath!=null && new File(localPath).exists()){
												((TextView)attchLayout.findViewById(R.id.status)).setText(R.string.downloaded);
												((TextView)attchLayout.findViewById(R.id.status)).setVisibility(View.VISIBLE);
												progressBar.setVisibility(View.INVISIBLE);
											}else{
												((TextView)attchLayout.findViewById(R.id.status)).setText(R.string.not_download);
												((TextView)attchLayout.findViewById(R.id.status)).setVisibility(View.VISIBLE);
											}
											// A tap opens the file when it exists locally and
											// otherwise downloads it with this row's progress bar.
											// A null resolved path does nothing.
											attchLayout.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													try {
														String path=getDownloadPath(fileJsonObj.getString("fileNum"), displayName);
														if(path==null){
															return ;
														}
														if(new File(path).exists()){
															Utils.openFile(path,mActivity);
														}else{
															if(!fileJsonObj.has("fileNum") ){
																if(QyesApp.debug)
																	Toast.makeText(mActivity, "回复  附件  fileName="+displayName+",path"+fileName+",没有fileNum", Toast.LENGTH_SHORT).show();
																return ;
															}
															try {
																String fileNum=fileJsonObj.getString("fileNum");
																Utils.downloadAttachment(fileNum,displayName,mActivity,progressBar,cmtMap.get("serverCode"));
															} catch (JSONException e) {
																Log.e("NewsDetailAsyncTask", e.getMessage());
																if(QyesApp.debug)
																	Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
															}
														}
													} catch (JSONException e) {
													}
												}
											});
										}
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				String current=map.get("current");
				String chooseEmpsStr = map.get("chooseEmpsStr");
				// The current node is built only when the stored value is non-empty and not the
				// text "null".
				if(current!=null && !"".equals(current) && !"null".equals(current)){
					((NewsDetailActivity)mActivity).buildCurrent(current,map.get("formId"),map.get("cpcode"),chooseEmpsStr);
				}
				mProgressBar.setVisibility(View.INVISIBLE);
				// The page-building path hands off entirely to the activity. Otherwise comments
				// from the cursor onward are merged into the layout here.
				if(isPageBuildingCmt && cmtList.size()>0){
					((NewsDetailActivity)mActivity).pageBuildingCmt(cmt_potion,null);
				}else{
					CmtService cmtService=new CmtService(mActivity);
					List<Map<String, String>> list=cmtService.getCmtsFromSessionId(cmtId,rootMsgIdentity,((NewsDetailActivity)mActivity).sessionId);
					// Only rows at index len-1 and above are processed, where len is size minus
					// 10. For example, 15 rows process indices 4 to 14, eleven comments. Ten or
					// fewer rows process all of them.
					int len=list.size()-10;
					int n=0;
					for(int i = 0 ; i< list.size();i++){
						n++;
						if(len<=0 || len<=n){
							Map<String, String> m=list.get(i);
							Long createTime=Utils.getLong(m.get("createTime"),0L);
							int count=((NewsDetailActivity)mActivity).linearLayout.getChildCount();
							boolean flag=true;
							int position=1;
							// Walks the views tagged "cmt@". An equal tag means the comment is
							// already shown. Each shown comment with a later time moves the insert
							// position down by one, and the scan stops at the first comment that
							// is not later. For example, shown times 500, 400, 200 and a new time
							// of 300 give position 3.
							for(int k=0;k<count;k++){
								if(((NewsDetailActivity)mActivity).linearLayout.getChildAt(k).getTag()!=null){
									String tag=((NewsDetailActivity)mActivity).linearLayout.getChildAt(k).getTag().toString();
									if(tag.startsWith("cmt@")){
										if(tag.equals(((NewsDetailActivity)mActivity).getCmtTag(m.get("id"), m.get("createUser"), m.get("createTime"), m.get("summary")))){
											flag=false;
											break;
										}
										long cmtCreateTime=((NewsDetailActivity)mActivity).getCreateTimeFromTag(tag);
										if(createTime<cmtCreateTime){
											position ++;
											continue;
										}else{
											break;
										}
									}
								}
							}
							if(flag){
								NewsCmtUtil.buildCmt(m.get("createUser"), m.get("cpcode"), m.get("username"), m.get("summary"), m.get("attachment"), ""+createTime, Long.parseLong(m.get("mid") ), null, position, m.get("location"), m.get("timeLong"), "sent", m.get("id"), "success", mActivity,m.get("name_ver"),m.get("avatar_ver"),m.get("article"));
							}
							// Pulling pages on from the oldest comment shown.
							if(createTime<Utils.getLong(((NewsDetailActivity)mActivity).createTimeOfLastCmtInView,Long.MAX_VALUE)){
								((NewsDetailActivity)mActivity).createTimeOfLastCmtInView=String.valueOf(createTime);
							}
							// The last processed row's mid becomes the activity's last comment id.
							if(i==list.size()-1){
								((NewsDetailActivity)mActivity).lastCmtId=Long.parseLong(m.get("mid") );
							}
						}
					}
					((NewsDetailActivity)mActivity).mScrollView.post(new Runnable() {
						@Override
						public void run() {
							int h1=((NewsDetailActivity)mActivity).first_mst_layout.getHeight();
							int h2=((NewsDetailActivity)mActivity).frame_layout.getHeight();
							if(h1>h2){
								((NewsDetailActivity)mActivity).mScrollView.scrollTo(0, h1);
							}
						}
					});
				}
			} catch (JSONException e) {
				// A JSON failure ends the refresh and returns early. It skips re-enabling
				// favorite, the count reset, loadSucessful and the rendering of session replies.
				mProgressBar.setVisibility(View.INVISIBLE);
				if(QyesApp.debug){
					Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mActivity, R.string.data_wrong, Toast.LENGTH_LONG).show();
				}
				Log.e("NewsDetailAsyncTask", e.getMessage());
				if(pullToRefreshBase!=null){
					pullToRefreshBase.dataLoaded();
				}
				return;
			}

			((NewsDetailActivity)mActivity).favoriteBtn.setEnabled(true);
			contentLayout.invalidate();
			NewsService newsService=new NewsService(mActivity);
			// Sets this message's count in NewsService to "0" once loading has succeeded.
			newsService.updateCountOfNews(rootMsgIdentity, "0");
			((NewsDetailActivity)mActivity).loadSucessful(rootMsgIdentity);		
		}
		// Reached on both the failure and the success path, so the pull-to-refresh view always
		// leaves its loading state.
		if(pullToRefreshBase!=null){
			pullToRefreshBase.dataLoaded();
		}
		mProgressBar.setVisibility(View.INVISIBLE);
		mFrameLayout.setVisibility(View.VISIBLE);
		//在这里进行回复的加载
		if (list != null && list.size() > 0) {
			((NewsDetailActivity) mActivity).toolsLinearLayout.setVisibility(View.GONE);
			((NewsDetailActivity)mActivity).createItemOfReplies(list);

		}
		
	}
	
}
