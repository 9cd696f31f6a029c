/*
 * Builds, refreshes and opens the rows of several message-list screens. buildNews turns one string
 * map of a news record into an inflated item_news row: it resolves the display name through
 * QyesApp.memoCache, CacheUtil or OrgManager, loads the icon, fills the text and tags the row with
 * the record id. addOrUpdateItem and addNewsToTail reload a record and put its row into the
 * activity's linearLayout, finding any old row by that tag. When a row is clicked,
 * MyOnClickListener first calls maintainViewTag, which turns a JSON tag into a database id. It
 * then resolves the record and starts the detail, send or replies screen. The broadcast helpers
 * announce a changed record by newsid or rootid.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeUtils;
import com.alibaba.fastjson.JSON;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;

public class NewsUtils {


    /**
     * Values returned by getInconType: HEAD for a sent item whose rootid starts with "MSG",
     * DEFAULT otherwise.
     */
    private static final String ICON_TYPE_HEAD = "HEAD";
    private static final String ICON_TYPE_DEFAULT = "DEFAULT";
    /**
     * Same text that buildNews compares smry against before moving the summary view to the end of
     * its parent.
     */
    public static final String DIALOG = "聊天";
    
    /**
     * Loads head_url into imgView through a new FinalBitmap instance, decoded at 50x50. The myhead
     * drawable is shown while loading and stays if the load fails.
     */
    public static void setImage(Activity activity,String iconType,
            String head_url, ImageView imgView) {
        FinalBitmap fb = FinalBitmap.create(activity,QyesApp.getCacheDir(),2097152,20971520,2);
        fb.configLoadfailImage(R.drawable.myhead);
        fb.configLoadingImage(R.drawable.myhead);
        fb.display(imgView, head_url, 50, 50);
    }
    /**
     * type 1 loads a remote organisation icon with companytree as placeholder and failure image,
     * and is the only case that reads head_url. Type 2 shows the fixed mycompany drawable and any
     * other value shows workgroup. buildNews passes 2 for "dep_" creators and 3 for "grp_"
     * creators.
     */
    public static void setGroupChatIcon(Activity activity,String iconType,
            String head_url, ImageView imgView,int type) {
        if(type == 1){
            FinalBitmap fb = FinalBitmap.create(activity,QyesApp.getCacheDir(),2097152,20971520,2);
            fb.configLoadfailImage(R.drawable.companytree);
            fb.configLoadingImage(R.drawable.companytree);
            fb.display(imgView, head_url, 50, 50);
        }else if(type == 2){
            imgView.setImageResource(R.drawable.mycompany);
        }else{
            imgView.setImageResource(R.drawable.workgroup);
        }
    }
    
    //发件箱、公告
    public static View buildNews(Map<String, String> map , final Activity activity,boolean inbackground) {
        final View temp = activity.getLayoutInflater().inflate(R.layout.item_news, null);
        // Class names are compared as strings, so only exactly NewsActivity, not a subclass,
        // counts each row built in its newsIndex field.
        if (activity.getClass().toString()
                .equals(NewsActivity.class.toString())) {
            ((NewsActivity) activity).newsIndex++;
        }
        View v = temp;
        String cpcode = map.get("cpcode");//公司代码
        final String createUser = map.get("createUser");//创建人
        String newsId = map.get("id");
        final String sendStatus = map.get("sendStatus");// true是发件箱
        final String rootid = map.get("rootid");
        String sUnread = map.get("unread");// 未读数目

        // A null or empty unread field gives 0. Any other text must be an integer or parseInt
        // throws NumberFormatException.
        int unread = 0;
        if (sUnread != null && !sUnread.equals("")) {
            unread = Integer.parseInt(sUnread);//未读数
        }
        String smry = map.get("smry");//摘要
        String reply = map.get("reply");//回复内容
        String createUserName = map.get("createUserName");//创建人姓名
        String username = map.get("username");
        
        // When a cached name exists for the last replier's id, it replaces the text before the
        // first colon of reply. For example, "u1:hello" with cached name "Li" becomes "Li:hello".
        // username is updated too, so the "name:[picture]" checks in replaceSpecialChars match the
        // new prefix.
        if(map.get("lastUser")!=null){
        	String lastUser = map.get("lastUser");//最新一条回复的工号
        	if(QyesApp.memoCache.get(lastUser)!=null){//如果有缓存机制，获取该工号对应已缓存人名称
        		String curUserName = QyesApp.memoCache.get(lastUser);
            	int index = reply == null ? -1 : reply.indexOf(":");
            	if(index >= 0){
            		reply = curUserName+reply.substring(index);//最新回复名替换原回复
            	}
            	username = QyesApp.memoCache.get(lastUser);
        	}
        }

        // The name is resolved through CacheUtil only when both version fields are present.
        // Otherwise the createUserName from the map is kept.
        if(map.get("name_ver") != null && map.get("avatar_ver") != null){
        	String name_ver = map.get("name_ver");
        	String avatar_ver = map.get("avatar_ver");
        	String ret = CacheUtil.getNameCache(createUser,name_ver,createUserName,avatar_ver,cpcode,activity);
        	createUserName = ret;//返回名称
        }
        
        // For group-chat rootids starting with "MSG-CT-G", the organisation's short name overrides
        // the creator name, but only if OrgManager knows the serverCode.
        if(rootid != null && rootid.startsWith("MSG-CT-G") && map.containsKey("serverCode")){
            OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(map.get("serverCode"));
            if(bean != null){
                createUserName = bean.getOrgShortName();
            }
        }

        String summary = map.get("summary");//摘要summary为上一次回复的摘要
        String sCreateTime = map.get("createTime");// 创建时间
        // createTime stays 0 when the field is null or empty. It is parsed as a long and passed to
        // TimeUtils.elapse2Str.
        long createTime = 0;
        if (sCreateTime != null && !sCreateTime.equals("")) {
            createTime = Long.parseLong(sCreateTime);
        }
        String updateTime = map.get("updateTime");// 更新时间
        String status = map.get("status");// 发件箱状态
        // Only the non-group branch below uses this personal icon URL. Group rows use the
        // organisation icon or a fixed drawable.
        final String head_url = ApplicationFileServiceInvoker
        		.getUserHeadIconSmall(map.get("cpcode"), map.get("createUser"));
        final ImageView imgView = (ImageView) v.findViewById(R.id.user_icon);
        // Six fields are joined with commas. Any null value appears as the text "null", so the tag
        // always has six comma-separated parts.
        imgView.setTag(createUser + ","+newsId+","+cpcode+","+rootid+","+sendStatus+","+(String)(map.get("serverCode")));
        final String iconType = getInconType(sendStatus, rootid);
        // Both branches apply the same rule. A "MSG-CT-G" rootid picks a group icon by the
        // createUser prefix ("dep_", "grp_", or else the organisation icon from cpcode); any other
        // rootid loads the personal head icon. finalMap only lets the anonymous Runnable capture
        // map.
        if(inbackground){
            final Map<String, String> finalMap = map;
        	activity.runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
    			    if(rootid != null && rootid.startsWith("MSG-CT-G")){
    			        if(finalMap.get("createUser").startsWith("dep_")){
    	                    setGroupChatIcon(activity,iconType,null, imgView,2);
                        }else if(finalMap.get("createUser").startsWith("grp_")){
                            setGroupChatIcon(activity,iconType,null, imgView,3);
                        }else{
                            String orghead_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(finalMap
                                    .get("cpcode"));
                            setGroupChatIcon(activity,iconType,orghead_url, imgView,1);
                        }
    			    }else{
    			        setImage(activity,iconType, head_url, imgView);
    			    }
    			}
    		});
        }else{
            if(rootid != null && rootid.startsWith("MSG-CT-G")){
                if(map.get("createUser").startsWith("dep_")){
                    setGroupChatIcon(activity,iconType,null, imgView,2);
                }else if(map.get("createUser").startsWith("grp_")){
                    setGroupChatIcon(activity,iconType,null, imgView,3);
                }else{
                    String orghead_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(map
                            .get("cpcode"));
                    setGroupChatIcon(activity,iconType,orghead_url, imgView,1);
                }                
            }else{
                setImage(activity,iconType, head_url, imgView);
            }
        }
        // INVISIBLE, unlike GONE, keeps the badge's space in the layout, so rows with and without
        // unread counts line up.
        TextView unreadTextView = (TextView) v.findViewById(R.id.countTextView);
        if (unread == 0) {
            unreadTextView.setVisibility(View.INVISIBLE);
        } else {
            unreadTextView.setText(String.valueOf(unread));
        }
        Spanned subjectTemp;
        // "<br>" tags are removed before Html.fromHtml, which would otherwise turn them into line
        // breaks in the subject.
        if(smry != null && smry.contains("<br>")){
        	String tempSmry = smry.replace("<br>", "");
        	subjectTemp = Html.fromHtml(tempSmry);
        	((TextView) v.findViewById(R.id.subject)).setText(subjectTemp);
        }else{
        	subjectTemp = Html.fromHtml(smry);
        	((TextView) v.findViewById(R.id.subject)).setText(subjectTemp);
        }
        // reply is passed with username so that "username:[picture]" and similar placeholders
        // become localised labels.
        String tempReply = replaceSpecialChars(activity,reply,username);
        String tempSummary = "";
        // A summary holding the literal text "null" is treated as absent. The fixed second
        // argument stands in for the username in the name-prefixed placeholder checks.
        if (summary != null && !"null".equals(summary)) {
            	String tempSecond_smry = replaceSpecialChars(activity,summary,"!@#$%^&(*)");
            	((TextView) v.findViewById(R.id.summary)).setText(Html.fromHtml(tempSecond_smry));
            	tempSummary = tempSecond_smry;
        }
        // With no usable summary, the summary view repeats the subject, so it is never left blank
        // when a subject exists.
        if("".equals(tempSummary) && subjectTemp!=null){
        	((TextView) v.findViewById(R.id.summary)).setText(subjectTemp);
        }
        
        ((TextView) v.findViewById(R.id.reply)).setText(Html.fromHtml(tempReply));//内容上一次回复记录

        // A cached name for the creator takes priority over the name resolved above. Without one,
        // createUserName is shown only if it is non-null and createUser is not the text "null".
        if(QyesApp.memoCache.get(createUser)!=null){//如果有缓存机制，获取该工号对应已缓存人名称
        	((TextView) v.findViewById(R.id.createUserName)).setText(QyesApp.memoCache.get(createUser));
        }else{
        	if (createUserName != null && !createUser.equals("null")) {
        		((TextView) v.findViewById(R.id.createUserName)).setText(createUserName);
        	}
        }
        // The handleStatus marker is hidden by default in the layout and is only made visible when
        // handle_status is exactly "0".
        if ("0".equals(map.get("handle_status"))) {
            v.findViewById(R.id.handleStatus).setVisibility(View.VISIBLE);
        }

        final TextView createTimeTextView = (TextView) v
                .findViewById(R.id.createTime);
        // "working" greys the subject and "failed" replaces the time with the error background and
        // empty text. Any other status, or none, shows the elapsed time since createTime.
        if (status != null) {
            if ("working".equals(status)) {
                TextView txtView = (TextView) v.findViewById(R.id.subject);
                int newcolor = 0xFF909090;//灰色
                txtView.setTextColor(newcolor);
                createTimeTextView.setText(TimeUtils.elapse2Str(createTime,activity));
            } else if ("failed".equals(status)) {
                createTimeTextView.setBackgroundResource(R.drawable.error);
                createTimeTextView.setText("");
            } else {
                createTimeTextView.setText(TimeUtils
                        .elapse2Str(createTime,activity));
            }
        }else{
            createTimeTextView.setText(TimeUtils
                    .elapse2Str(createTime,activity));    	
        }

        // 将更新时间放入到该区域
        createTimeTextView.setTag(String.valueOf(updateTime));
        
        // Rows built for NewsActivity must carry an id, because addOrUpdateItem, addNewsToTail and
        // the click handler find or load records by this tag.
        if (activity.getClass().toString()
                .equals(NewsActivity.class.toString()) && StringUtil.isNull(newsId)) {
            throw new RuntimeException("newsId must not null!");
        }
        
        // The row tag is the record id string. maintainViewTag also accepts a JSON map here, as
        // produced by getTagOfViewItem.
        v.setTag(newsId);


        // Only these four activities get the click listener and a context menu. Rows built for any
        // other activity are not clickable.
        if (activity.getClass().toString()
                .equals(NewsActivity.class.toString())
                || activity.getClass().toString()
                .equals(BizcardShowActivity.class.toString()) // 手机版商名片列表
                ||activity.getClass().toString()
                .equals(BrowingActivity.class.toString())) {//手机版商名片自定义列表
            v.setOnClickListener(new MyOnClickListener(activity));
            activity.registerForContextMenu(v);
        } else if (activity.getClass().toString()
                .equals(ShangtanShowByGroupActivity.class.toString())) {//商谈列表
            v.setOnClickListener(new MyOnClickListener(activity));
            activity.registerForContextMenu(v);
        }    
        // Removing the summary view and adding it back makes it the last child of its
        // RelativeLayout, so it is drawn over its siblings. Its existing layout parameters are
        // reused.
        if(smry.equals("聊天")){//摘要为"聊天"时将摘要视图移到父布局的末尾
        	TextView summaryTextView = ((TextView) v.findViewById(R.id.summary));//摘要
        	RelativeLayout parent = (RelativeLayout) summaryTextView.getParent();
        	parent.removeView(summaryTextView);
        	parent.addView(summaryTextView);
        }
        return v;
    }
    /**
     * 判断newsid是否有效，有效的话则返回，否则的话返回json化的map
     * @param activity
     * @param newsid
     * @param map
     * @return
     */
    public static String getTagOfViewItem(Context activity,String newsid,Map<String, String> map){
        if(StringUtil.isNull(newsid)){
            String json = JSON.toJSON(map).toString();
            newsid = json;
        }        
        return newsid;
    }

	/**
	 * The "MSG-CT" test is already covered by the "MSG" prefix. Every sent item with a rootid
	 * starting with "MSG" gets HEAD, and everything else, including a null rootid, gets DEFAULT.
	 */
	private static String getInconType(String sendStatus, String rootid) {
		String iconType = ICON_TYPE_DEFAULT;
		if ("true".equals(sendStatus)) {
			if (rootid != null && (rootid.startsWith("MSG") || rootid.startsWith("MSG-CT"))) {
				iconType = ICON_TYPE_HEAD;
			}
		}
        return iconType;
    }
    
    /**
     * 维护View的tag属性
     * 
     * @param activity
     * @param v
     */
    public static void maintainViewTag(Context activity, View v) {

        String tag = (String) v.getTag();
        if (tag.startsWith("{")) {// 说明是一条json数据，这时不是源于数据库的数据。
            Map map = JSON.parseObject(tag);
            NewsService service = new NewsService(activity);
            FormNewsService formNewService = new FormNewsService();
            Map jsonMap = null;
            if (activity.getClass().toString()
                    .equals(NewsActivity.class.toString())) {
                jsonMap = service.getNewsByRootMsgIdentity((String) map.get("rootid"));
            } else if (activity.getClass().toString()
                    .equals(ShangtanShowByGroupActivity.class.toString())) {
                jsonMap = formNewService.getFormNewsByRootid((String) map.get("rootid"));
            } else {
                return;
            }
            if (jsonMap != null) {
                v.setTag(jsonMap.get("id"));
            } else {// 如果不存在该数据，则就将该条数据保存到数据库中，并获取其id写入到view的tag中
                if (activity.getClass().toString()
                        .equals(NewsActivity.class.toString())) {
                    long id = service.saveNews(map);
                    v.setTag(String.valueOf(id));
                } else if (activity.getClass()
                        .toString()
                        .equals(ShangtanShowByGroupActivity.class.toString())) {
                    // The group is mapped to the stored type as follows: "chats" stays "chats",
                    // "other" or null becomes "other", and any other value becomes "org". The
                    // activity's typecode is copied into the map before it is saved.
                    String group = ((ShangtanShowByGroupActivity) activity).group;
                    if (group != null) {// group可能为空，为空时按other处理
                        if (group.equals("chats")) {
                            map.put("type", "chats");
                        } else if (group.equals("other")) {
                            map.put("type", "other");
                        } else {
                            map.put("type", "org");
                        }
                    } else {
                        map.put("type", "other");
                    }
                    map.put("typecode",((ShangtanShowByGroupActivity) activity).typecode);
                    long id = formNewService.saveFormNews(map);
                    v.setTag(String.valueOf(id));
                }
            }
        }
    }
    
    /**
     * Returns true for null, empty and whitespace-only strings, so "  " counts as null.
     */
    public static boolean isnull(String value) {
		return value == null || value.trim().equals("");
	}

	/**
	 * Turns placeholders into localised labels. A placeholder is converted only when the whole
	 * string is exactly the placeholder, or the username, a colon and the placeholder. For
	 * example, "Li:[voice]" with username "Li" becomes "Li:" followed by the voice label. A null
	 * input is returned as null.
	 */
	public static String replaceSpecialChars(Context activity,String reply,String username){
		String str = reply;
		if(str!=null && str.endsWith("~~##")){
			 // Once the string ends with the marker, replace removes every occurrence of it, not
			 // only the trailing one.
			 str = reply.replace("~~##", "");
		}
		if(str!=null && str.equals(username+":[picture]")){
        	str = str.replace("[picture]", activity.getResources().getString(R.string.picture));
        }
        if(str!=null && str.equals("[picture]")){
        	str = str.replace("[picture]", activity.getResources().getString(R.string.picture));
        }
        if(str!=null && str.equals(username+":[video]")){
            str = str.replace("[video]", activity.getResources().getString(R.string.video));
        }
        if(str!=null && str.equals("[video]")){
            str = str.replace("[video]", activity.getResources().getString(R.string.video));
        }
        if(str!=null && str.equals(username+":[voice]")){
            str = str.replace("[voice]", activity.getResources().getString(R.string.voice));
        }
        if(str!=null && str.equals("[voice]")){
            str = str.replace("[voice]", activity.getResources().getString(R.string.voice));
        }
        if(str!=null && str.equals(username+":[file]")){
            str = str.replace("[file]", activity.getResources().getString(R.string.file));
        }
        if(str!=null && str.equals("[file]")){
            str = str.replace("[file]", activity.getResources().getString(R.string.file));
        }
        // Any text containing "#@" is cut to the part before the first colon plus the picture
        // label. For example, "Li:x#@y" becomes "Li:" followed by the picture label. Text without
        // a colon keeps the whole string before the label.
        if(str!=null && str.contains("#@")){
            str = str.split(":")[0]+":"+activity.getResources().getString(R.string.picture);
        }

		return str;
	}
	/**
	 * 新增或修改条目
	 * @param activity
	 * @param newsid
	 */
	public static void addOrUpdateItem(final Activity activity,final String newsid, boolean inbackground) {
        Map<String, String> map = null;
        if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
            NewsService service = new NewsService(activity);
            map = service.getNewsById(newsid);
        } else if (activity.getClass().toString()
                .equals(ShangtanShowByGroupActivity.class.toString())) {
            FormNewsService service = new FormNewsService();
            map = service.getFormNewsById(newsid);
        }
        final Map<String, String> newsMap = map;
        if (newsMap == null) {
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File("Can't find news",
                        "Client", "Newsid = " + newsid, null);
            }
            return;
        }
        final View view = buildNews(newsMap, activity,inbackground);
   
        View oldView = null;
        int oldIndex = -1;
        LinearLayout linearLayout = null;
        int oldLinearLayoutChildCount = 0;
        if (activity.getClass().toString()
                .equals(NewsActivity.class.toString())) {
            linearLayout = ((NewsActivity) activity).linearLayout;
            oldLinearLayoutChildCount = 0;
            // If NewsActivity has no linearLayout yet, the child count stays 0, so the scan below
            // finds no old row.
            if (linearLayout != null) {
                oldLinearLayoutChildCount = linearLayout.getChildCount();
            }
        } else if (activity.getClass().toString()
                .equals(ShangtanShowByGroupActivity.class.toString())) {//商谈列表
             linearLayout = ((ShangtanShowByGroupActivity) activity).linearLayout;
            oldLinearLayoutChildCount = ((ShangtanShowByGroupActivity) activity).linearLayout
                             .getChildCount();
        } else {
                 return;
        }

        // The loop does not stop at the first match, so if several rows share the tag, the last
        // one is replaced.
        for (int i = 0; i < oldLinearLayoutChildCount; i++) {
             View child = linearLayout.getChildAt(i);
            //newsid 不能重复
             String id = (String) child.getTag();
            if (newsid.equals(id)) {// 如果存在的话
                oldIndex = i;
                oldView = child;
            }
        }

        if (oldView != null) {// 如果存在的话，则将其删除
            if (activity.getClass().toString()
                    .equals(NewsActivity.class.toString())) {
                ((NewsActivity) activity).linearLayout.removeView(oldView);
            } else if (activity.getClass().toString()
                    .equals(ShangtanShowByGroupActivity.class.toString())) {
                ((ShangtanShowByGroupActivity) activity).linearLayout
                    .removeView(oldView);
            } else {
                return;
            }
            final TextView timeTextView = (TextView) oldView
                                        .findViewById(R.id.createTime);
            // oldTime is the updateTime that buildNews stored on the old row. For example, old
            // "100" and new "100" put the new row back at oldIndex. A changed value moves it to
            // the top. Removing the old row first shifts later rows up, so inserting at oldIndex
            // restores the original position.
            final String oldTime = timeTextView.getTag().toString();
            final String newTime = newsMap.get("updateTime");
            if (StringUtil.equal(newTime, String.valueOf(oldTime))) {//更新时间未变时保持原位置，否则移到头部
                linearLayout.addView(view, oldIndex);
            }else{
                linearLayout.addView(view, 0);
            }
        } else {// 不存在的话，则将其插入到头部
            linearLayout.addView(view, 0);
        }

    }
    /**
     * 根据JSONResources获取资源
     * @return
     */
    private static JSONObject getResources(){
        return null;
    }
    /**
     * 获取newsid对应的数据的rootid的数值
     * @param activity
     * @param newsid
     * @return
     */
    private static String getRootIdOfNews(NewsActivity activity,String newsid){
        NewsService service = new NewsService(activity);
        Map map = service.getNewsById(newsid);
        return (String) map.get("rootid");
    }
    
    /**
     * 检查newsid对应的rootid是否相同
     * @param rootid
     * @param json
     * @return
     */
    private static boolean checkRootIdEqual(String rootid,String json){
        Map m = JSON.parseObject(json);
        if(rootid.equals(m.get("rootid"))){
            return true;
        }
        return false;
    }

    /**
     * 发送广播，信息有回复的时候
     * 
     * @param activity
     * @param newsid
     */
    public static void sendBroadCastToNewsListActivityWithNewsId(
            final Context activity, String newsid) {
        final Intent it = new Intent();
        it.setAction("com.daltavex.sns.receiver.NewsReceiver");
        it.putExtra("newsid", newsid);
        activity.sendBroadcast(it);
    }
    
    /**
     * 发送广播，信息有回复的时候
     * 
     * @param activity
     * @param rootid
     */
    public static void sendBroadCastToNewsListActivityWithRootId(
            final Context activity, String rootid) {
        final Intent it = new Intent();
        it.setAction("com.daltavex.sns.receiver.NewsReceiver");
        it.putExtra("rootid", rootid);
        activity.sendBroadcast(it);
    }

    /**
     * 发送广播，信息有回复的时候
     * 
     * @param activity
     * @param msgId
     */
    public static void sendBroadCastToNewsListActivity(final Context activity,
            String msgId) {
        NewsService service = new NewsService(activity);
        Map<String, String> map = service.getNewsByMsgId(msgId);
        if (map != null) {
            final String newsid = map.get("id");
            sendBroadCastToNewsListActivityWithNewsId(activity, newsid);
        }
    }
    
    /**
     * 将条目添加到列表末尾，若列表中已有相同newsid的条目则先将其删除
     * @param mActivity
     * @param map
     */
    public static void addNewsToTail(NewsActivity mActivity,Map<String,String> map){
        String newsid = map.get("id");
        if(StringUtil.isNull(newsid)){
            throw new RuntimeException("shoudln't be null!");
        }
        LinearLayout layout = mActivity.linearLayout;
        View v = layout.findViewWithTag(newsid);
        if(v != null){
            layout.removeView(v);
        }
        View view = buildNews(map, mActivity ,false);
        layout.addView(view);
    }
    
    /**
     * Holds the activity passed in so that the handler can check its class, read its fields and
     * start the next screen.
     */
    public static class MyOnClickListener implements View.OnClickListener {// 点击条目进入详细信息页

        Activity activity;

        public MyOnClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            new MsgService(activity);
            if(v.getTag() != null){
            	// Runs first so that a JSON tag is replaced by a database id before the tag is
            	// read as id.
            	NewsUtils.maintainViewTag(activity, v);//维护View的数据
            	String id = (String)v.getTag();
                
                NewsService newsService = new NewsService(activity);
                Map<String, String> map = null;
                
                // For NewsActivity and the two card lists, the tag is a news id. For
                // ShangtanShowByGroupActivity, loadDataType 5 also means a news id. Otherwise the
                // tag is a form-news id, and the matching news record is found by rootid, or by
                // msgId when rootid is null. A msgId of "-1" ends the click.
                if (activity
                        .getClass()
                        .toString()
                        .equals(NewsActivity.class.toString())
                        || activity
                                .getClass()
                                .toString()
                                .equals(BizcardShowActivity.class.toString())
                        ||activity
                        		.getClass()
                        		.toString()
                        		.equals(BrowingActivity.class.toString())) {//商名片列表
                    map = newsService.getNewsById(id);
                } else if (activity
                        .getClass()
                        .toString()
                        .equals(ShangtanShowByGroupActivity.class.toString())) {//商谈
                    if (((ShangtanShowByGroupActivity) activity).loadDataType == 5) {
                        map = newsService.getNewsById(id);
                		
                    } else {// 从formnews中取出数据，再按rootid或msgId获取公告
                        FormNewsService formNewsService = new FormNewsService();
                        Map<String, String> jsonMap = formNewsService
                                .getFormNewsById(id);
                        if (jsonMap == null) {
                            return;
                        }
                        String rootid = jsonMap.get("rootid");
                        String msgId = jsonMap.get("msgId");
                        if (rootid != null) {
                            map = newsService.getNewsByRootMsgIdentity(rootid);
                        } else {
                            if (msgId.equals("-1")) {//msgId为-1时不做处理
                                return;
                            }
                            map = newsService.getNewsByMsgId(msgId);
                        }
                        if (map == null) {//当公告等于空时，则将formnews中的数据保存到news表中，以供查看。
                            // id is removed so that saveNews creates a new news row. The other
                            // three keys are form-news fields, some set by maintainViewTag, and
                            // are not saved into the news table. The new row id is put back so the
                            // code below can use it.
                            jsonMap.remove("id");
                            jsonMap.remove("type");
                            jsonMap.remove("typecode");
                            jsonMap.remove("formstyle");
                            long p = newsService.saveNews(jsonMap);
                            jsonMap.put("id", String.valueOf(p));
                            map = jsonMap;
                        }
                    }

                } else {
                    return;
                }

                if (map != null) {//跳转到公告
                    id = map.get("id");
                    
                    String sUnread = map.get("unread");// 未读标识
                    
                    // Only a positive unread count resets the stored count to "0" and removes the
                    // badge with GONE. An empty or zero value leaves both unchanged.
                    if (sUnread != null && !"".equals(sUnread.trim())
                            && Integer.parseInt(sUnread) > 0) {
                        
                        newsService.updateCountOfNewsById(id, "0");//当该记录可见时，将未读量就变成0
                        TextView textView = (TextView) v.findViewById(R.id.countTextView);
                        textView.setVisibility(View.GONE);
                    }
                    String sendStatus = map.get("sendStatus");// 是否为发件箱
                    String rootid = map.get("rootid");
                    String status = map.get("status");// 該情况只在发件箱下才可能发生
                    
                    // A sent item with status "working" opens SendNoteActivity with request 106. A
                    // sent item with a rootid and status "normal" opens the detail page with
                    // request 101. Everything else opens the detail page with request 1500. The
                    // request code comes back in the calling activity's result callback.
                    Class nextActivity = NewsDetailActivity.class;
                    int requesetCode = 1500;

                    if ("true".equals(sendStatus) && status != null
                            && status.equals("working")) {//如果该记录是发件箱中未发送的记录，则进入发件箱
                        nextActivity = SendNoteActivity.class;
                        requesetCode = 106;

                    } else if ("true".equals(sendStatus) && !isnull(rootid)
                            && "normal".equals(status)) {//如果是发件箱已经发送的记录,则进入详细页
                        nextActivity = NewsDetailActivity.class;
                        requesetCode = 101;

                    } else {
                        nextActivity = NewsDetailActivity.class;
                        requesetCode = 1500;

                    }
                    
                    if(nextActivity.toString().equals(NewsDetailActivity.class.toString())){
                     	
                        String createUser = map.get("createUser"); //用于商圈相关内容
                        // A "MSG-SQ" record created by the current account opens the replies
                        // screen with startActivity instead. Returning here means no result is
                        // expected and saveMyNewsHistory is not called.
                        if(rootid!=null && rootid.startsWith("MSG-SQ") && createUser.equals(QyesApp.curAccount)){//如果是商圈的消息，则单独操作。
                            String serverCode = map.get("serverCode");
                            Intent intent = new Intent(activity,ShangquanRepliesActivity.class);
                            intent.putExtra("rootMsgIdentity", rootid);
                            intent.putExtra("createUser", createUser);//用来判断是否可以删除
                            intent.putExtra("serverCode", serverCode);
                            String summary = map.get("summary");
                            intent.putExtra("summary", summary);
                            activity.startActivity(intent);
                            return ;
                        }
                    }
                    
                    Intent intent = new Intent(activity, nextActivity);

                    intent.putExtra("newsid", id);
                    activity.startActivityForResult(intent, requesetCode);

                    // History is saved only after a detail or send screen has been started for a
                    // resolved record.
                    newsService.saveMyNewsHistory(map);
                }
            }
        }
    }
}
