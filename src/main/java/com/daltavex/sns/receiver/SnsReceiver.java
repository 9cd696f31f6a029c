/*
 * Turns incoming push payloads and a local alarm broadcast into database updates, in-app
 * broadcasts, toasts and status-bar notifications. onReceive reads the notice flags from the
 * shangtan_cn preferences, parses the payload bytes into JSON, then dispatches on the numeric type
 * in the inner n_content object: conversation replies are saved through NewsService and sent on to
 * the open screens, card and friend events refresh the business-card views, and a multilogin event
 * opens the logout dialog. Whether a branch toasts, broadcasts or notifies depends on which
 * activity topActivity reports in front. When QyesApp.curAccount is null, each notifying branch
 * reloads it with Utils.initUserConfig unless the stored logout_flag is true or absent. Every
 * sendNotification method posts under id 1, so each new notification replaces the one before it.
 */
package com.daltavex.sns.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.async.GetListFormTypeAsyncTask2;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes shared static state on QyesApp (curAccount, token, rootMsgIdentity,
 * mainCompany, ownerCompany, isDoctor, mainCompanyRole), so its branches depend on what the rest
 * of the app has set before a broadcast arrives.
 */
public class SnsReceiver extends BroadcastReceiver {

    /**
     * Log tag for parse failures; the payload logs use their own literal tags.
     */
    private static final String TAG = "SnsReceiver";
    /**
     * Set at the start of every onReceive call before any other step, so it holds the context of
     * the broadcast being handled.
     */
    private Context context;
    private RingtoneManager manager;
    private Vibrator vibrator;
    private int getHeartForm = 0;
    /**
     * Has two jobs: passed as the username in the alarm path so sendNotification4shangtanList
     * picks the delayed-message title, and used as the extra key that marks the detail intent.
     */
    private static final String ALARM_TAG = "alarm_tag";

    /**
     * Two paths: the alarm action re-posts a notification for one stored conversation, and every
     * other intent is treated as a push delivery whose payload is parsed and dispatched on its
     * type.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The alarm intent carries a newsid extra; the stored row is looked up and re-posted with
        // ALARM_TAG as the username and null reply and summary, so only the row and rootid reach
        // the notification.
        if ("android.alarm.demo.action".equals(intent.getAction())) {
            // Mode 0 is Context.MODE_PRIVATE, the same preference file the push path and the
            // logout_flag checks read.
            SharedPreferences datas = context.getSharedPreferences("shangtan_cn", 0);
            String soundNoticeFlag = datas.getString("soundNoticeFlag", "");
            String shockNoticeFlag = datas.getString("shockNoticeFlag", "");
            NewsService newsService = new NewsService(context);
            // The returned row goes into the notification intent unchanged under the "m" extra.
            Map<String, String> map = newsService.getNewsById(intent.getStringExtra("newsid"));
            String rootid = map.get("rootid");
            sendNotification4shangtanList(context, soundNoticeFlag, shockNoticeFlag, rootid, null, ALARM_TAG, map, null);
        } else {
            // Flag values checked later: shangtanNoticeFlag "no" turns off reply notifications,
            // soundNoticeFlag empty or "yes" turns sound on, and shockNoticeFlag must be exactly
            // "yes" for vibration; a missing key reads as "".
            SharedPreferences datas = context.getSharedPreferences("shangtan_cn", 0);
            String shangtanNoticeFlag = datas.getString("shangtanNoticeFlag", "");
            String soundNoticeFlag = datas.getString("soundNoticeFlag", "");
            String shockNoticeFlag = datas.getString("shockNoticeFlag", "");

            // Stays null unless action 10001 brings a payload that parses, and a null here skips
            // all handling below.
            JSONObject jsonObj = null;
            if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
                // 如果是使用极光推送
                Bundle bundle = intent.getExtras();
            } else {
                // In this path the extras carry an int "action" that tells a data payload apart
                // from a client id report.
                Bundle bundle = intent.getExtras();
                Log.e("SnsReceiver_GeTui", "onReceive() action=" + bundle.getInt("action"));
                switch (bundle.getInt("action")) {
                    case 10001:
                        // 获取透传（payload）数据
                        byte[] payload = bundle.getByteArray("payload");
                        // With no payload bytes jsonObj stays null and the broadcast is ignored.
                        if (payload != null) {
                            // Decoded with the platform default charset, which is UTF-8 on
                            // Android.
                            String data = new String(payload);
                            try {
                                if (data != null) {
                                    // The two markup fragments are stripped from the raw text
                                    // before parsing; a JSONException ends the whole receive with
                                    // only a log line.
                                    data = data.replace("&nbsp", "");
                                    data = data.replace("<br>", "");
                                }
                                jsonObj = new JSONObject(data);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                return;
                            }
                            Log.e("SnsReceiver_MSG_DATA", "Got Payload:" + data);
                        }
                        break;
                    case 10002:
                        // 获取ClientID
                        String cid = bundle.getString("clientid");
                        Log.d("SnsReceiver_GET_CLIENTID", "Got ClientID:" + cid);
                        break;
                    default:
                        break;
                }
            }

            if (jsonObj != null) {

                try {
                    // The outer object must hold an n_content object; if it is missing,
                    // getJSONObject throws and the catch below logs it and shows the message in a
                    // toast.
                    JSONObject jsonContent = jsonObj.getJSONObject("n_content");
                    // A friend request is recognised by having no type field and an inner
                    // n_content text that ends with the fixed request phrase; it is handled here
                    // and never reaches the type dispatch.
                    if (!jsonContent.has("type") && jsonContent.has("n_content") && jsonContent.getString("n_content").endsWith("想要添加你为好友")) {

                        // Asked before the account check because both notification calls below
                        // need the front package and class.
                        ComponentName component = topActivity(context);

                        String packageName = component.getPackageName();
                        String classname = component.getClassName();

                        if (QyesApp.curAccount != null) {
                            sendNotification4AddFriends(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                        } else {
                            // 当前账号为空时，从本地取出账号重新初始化
                            SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                            // 判断是否是由用户注销发起的
                            if (sp.getBoolean("logout_flag", true)) {
                                // 如果是由于用户注销发起的，则do nothing ...
                                return;
                            } else {
                                // 如果不是注销发起的，尝试重新初始化
                                Utils.initUserConfig(context);

                                if (QyesApp.curAccount != null) {
                                    sendNotification4AddFriends(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                                } else {
                                    return;
                                }
                            }
                        }
                        // Returning here also skips the background company and role lookups at the
                        // end of the method.
                        return;
                    }
                    // A payload without type throws here and falls to the catch, which logs and
                    // toasts the message.
                    int type = jsonContent.getInt("type");
                    // 1为新消息回复
                    if (type == 1) {
                        String rootid = jsonContent.getString("rootid");
                        String reply = jsonContent.getString("reply");
                        // Replies that start with this fixed prefix are dropped before anything is
                        // saved or broadcast.
                        if (reply.startsWith("商谈小秘书:")) {
                            return;
                        }
                        // username is the text before the first colon, or the whole reply if there
                        // is none; for "Li:hello" it is "Li", and parts[0] at the username put
                        // below gives the same "Li".
                        reply = reply.replace("~~##", "");
                        String username = reply.indexOf(":") >= 0 ? reply.substring(0, reply.indexOf(":")) : reply;
                        String[] parts = reply.split(":");
                        String createUser = jsonContent.getString("cuser");

                        Map<String, String> map = new HashMap<String, String>();

                        map.put("cpcode", jsonContent.getString("ccpcode"));
                        // Stores the raw reply from the payload, not the copy with "~~##" removed.
                        map.put("reply", jsonContent.getString("reply"));
                        if (jsonContent.has("summary")) {
                            map.put("summary", jsonContent.getString("summary"));
                        }
                        String createUserName = "";
                        if (jsonContent.has("createusername")) {
                            createUserName = jsonContent.getString("createusername");
                            // org.json getString turns a JSON null into the text "null", which is
                            // mapped back to an empty name here.
                            if (createUserName == null || createUserName.equals("null")) {
                                createUserName = "";
                            }
                        }
                        map.put("createUserName", createUserName);
                        String smry = jsonContent.getString("smry");// 摘要
                        map.put("smry", jsonContent.getString("smry"));
                        map.put("rootid", rootid);
                        map.put("status", "normal");
                        map.put("external", "1");
                        // time is required; a missing or non-numeric value throws and ends
                        // handling in the catch.
                        map.put("updateTime", String.valueOf(jsonContent.getLong("time")));

                        // A missing or JSON-null ctime falls back to the current time, so
                        // createTime always has a value.
                        if (jsonContent.has("ctime") && !jsonContent.isNull("ctime")) {
                            map.put("createTime", String.valueOf(jsonContent.getLong("ctime")));
                        } else {
                            map.put("createTime", String.valueOf(System.currentTimeMillis()));
                        }

                        map.put("createUser", createUser);
                        
                        if(jsonContent.has("lastUser")){
                        	map.put("lastUser", jsonContent.getString("lastUser"));
                        }
                        
                        map.put("username", parts[0]);
                        map.put("sendStatus", "true");
                        if(jsonContent.has("serverCode")){
                        	map.put("serverCode", jsonContent.getString("serverCode"));
                        }
                        
                        NewsService service = new NewsService(context);
                        // Decides insert or update by rootid: an existing row has its unread count
                        // raised by one (stored "3" becomes "4") and a new row starts with unread
                        // "1" and lock "false".
                        Map<String, String> oldMap = service.getNewsByRootMsgIdentity(rootid);
                        if (oldMap != null && !oldMap.isEmpty()) {
                            // Expects the stored unread to be a decimal integer string; anything
                            // else makes parseInt throw a NumberFormatException, which the
                            // JSONException catch does not handle.
                            map.put("unread", String.valueOf(Integer.parseInt(oldMap.get("unread")) + 1));
                            service.updateNews(rootid, map);
                        } else {
                            map.put("lock", "false");
                            map.put("unread", "1");
                            service.saveNews(map);
                        }
                        // Messages created by the signed-in account are also copied to the my-news
                        // store; a new copy gets msgId "-1". A null curAccount never matches.
                        if (createUser.equals(QyesApp.curAccount)) {
                            if (service.myNewsExists(rootid)) {
                                service.updateMyNews(rootid, map);
                            } else {
                                map.put("msgId", "-1");
                                service.saveMyNews(map);
                            }
                        }
                        // 重新读取已保存的会话数据
                        map = service.getNewsByRootMsgIdentity(rootid);

                        if (map == null) {
                            return;
                        }

                        Intent newsBroadcast = new Intent();
                        // 如果是单聊室的新消息，通知聊天界面展示最后一条消息
                        newsBroadcast.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
                        // setPackage keeps this broadcast inside the app's own package.
                        newsBroadcast.setPackage(context.getPackageName());
                        newsBroadcast.putExtra("rootid", rootid);
                        newsBroadcast.putExtra("newsMap", (Serializable) map);
                        context.sendBroadcast(newsBroadcast);

                        // 单聊室新消息推送过来在商谈首页更新单聊室展示中最后一条消息得方法
                        NewsUtils.sendBroadCastToNewsListActivityWithNewsId(context, map.get("id"));

                        // 发送广播刷新商谈分类
                        Intent refreshIntent = new Intent();
                        refreshIntent.setAction("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver");
                        context.sendBroadcast(refreshIntent);

                        // Checked after saving and broadcasting, so the database and open screens
                        // are updated whatever the notice settings.
                        ComponentName component = topActivity(context);
                        String classname = component.getClassName();
                        String packageName = component.getPackageName();

                        // Only the exact value "no" stops here; an empty or any other value goes
                        // on to the checks below.
                        if ("no".equals(shangtanNoticeFlag)) {
                            return;
                        } else {
                            // Inside the app only the conversation that is already open reacts; no
                            // status-bar notification is posted from this branch.
                            if (packageName.equals("com.daltavex.sns")) {
                                if (classname.equals("com.daltavex.sns.activity.NewsDetailActivity")
                                        || classname.equals("com.daltavex.sns.activity.ShowReceiversActivity")) {
                                    // The detail screen is told to reload only when its current
                                    // root matches this message's rootid.
                                    if (QyesApp.rootMsgIdentity.equals(rootid)) {
                                        Intent intent2 = new Intent();
                                        intent2.setAction("com.daltavex.sns.comment.receiver");
                                        intent2.setPackage(context.getPackageName());
                                        intent2.putExtra("rootMsgIdentity", rootid);
                                        context.sendBroadcast(intent2);
                                    } else {
                                        if (QyesApp.curAccount != null) {
                                        }
                                    }
                                } else {
                                    if (QyesApp.curAccount != null) {
                                    }
                                }
                            } else {
                                // Reached when another app, or no task, is in front; topActivity's
                                // empty name lands here too.
                                if (QyesApp.curAccount != null) {
                                    sendNotification4shangtanList(context, soundNoticeFlag, shockNoticeFlag, rootid, reply, username, map, smry);
                                } else {
                                    // 当前账号为空时，从本地取出账号重新初始化
                                    SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                                    // 判断是否是由用户注销发起的
                                    if (!sp.getBoolean("logout_flag", true)) {
                                        // 如果不是注销发起的，尝试重新初始化
                                        Utils.initUserConfig(context);

                                        if (QyesApp.curAccount != null) {
                                            sendNotification4shangtanList(context, soundNoticeFlag, shockNoticeFlag, rootid, reply, username, map,
                                                    smry);
                                        }
                                    }
                                }
                            }
                        }
                        // type为商圈消息
                    } else if (type == 2) {
                        // Only reply messages are handled; the data field is itself a JSON string
                        // and is parsed a second time.
                        if (jsonContent.has("msgType") && "reply".equals(jsonContent.get("msgType"))) {
                            String contentStr = jsonContent.getString("data");
                            JSONObject contentObj = new JSONObject(contentStr);

                            ComponentName component = topActivity(context);
                            String classname = component.getClassName();

                            Intent intent4shangquan = new Intent();
                            intent4shangquan.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
                            // Sent for every reply, whichever screen is in front.
                            context.sendBroadcast(intent4shangquan);

                            if (classname.equals("com.daltavex.sns.activity.ShangquanCmtActivity")) {
                                String msgId = contentObj.getString("msgId");
                                // The comment screen gets the new comment only when it is showing
                                // the same message id.
                                if (ShangquanCmtActivity.msgId.equals(msgId)) {
                                    String createUser = contentObj.getString("createUser");
                                    String cpcode = contentObj.getString("createCompanyCode");
                                    String summary = contentObj.getString("content");
                                    String createTime = contentObj.getString("createTime");
                                    String username = contentObj.getString("createUserName");

                                    Intent intent2 = new Intent();
                                    intent2.setAction("com.daltavex.sns.shangquancomment.receiver");
                                    intent2.setPackage(context.getPackageName());
                                    intent2.putExtra("msgId", msgId);
                                    intent2.putExtra("createUser", createUser);
                                    intent2.putExtra("cpcode", cpcode);
                                    intent2.putExtra("summary", summary);
                                    intent2.putExtra("createTime", createTime);
                                    intent2.putExtra("username", username);
                                    context.sendBroadcast(intent2);
                                }
                            }
                        }
                        // type为新朋友
                    } else if (type == 3) {

                        // 向SharedPreference存储的int里加1，标识接到一条新名片消息
                        int bizcardNewsCount = datas.getInt("bizcardNewsCount", 0);
                        SharedPreferences.Editor editor = datas.edit();
                        editor.putInt("bizcardNewsCount", bizcardNewsCount + 1);
                        editor.commit();

                        String jsonString = jsonContent.getString("content");
                        // The content field is a JSON string holding the sender, parsed separately
                        // from the payload.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String createUserName = jsonObject.getString("createUserName");

                        ComponentName component = topActivity(context);
                        String packageName = component.getPackageName();
                        String classname = component.getClassName();
                        // In the app the card screen is told to refresh its count, and a toast is
                        // shown unless that screen is already in front; outside the app a
                        // notification is posted instead.
                        if (packageName.equals("com.daltavex.sns")) {
                            Intent bizcardIntent = new Intent();
                            bizcardIntent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                            bizcardIntent.putExtra("setCount", true);
                            context.sendBroadcast(bizcardIntent);

                            if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")) {
                                Toast.makeText(context,
                                        createUserName + " " + context.getResources().getString(R.string.bizcard_news_notice_content),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (QyesApp.curAccount != null) {
                                sendNotification4NewFriends(context, createUserName);
                            } else {

                                // 当前账号为空时，从本地取出账号重新初始化
                                SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                                // 判断是否是由用户注销发起的
                                if (!sp.getBoolean("logout_flag", true)) {
                                    // 如果不是注销发起的，尝试重新初始化
                                    Utils.initUserConfig(context);

                                    if (QyesApp.curAccount != null) {
                                        sendNotification4NewFriends(context, createUserName);
                                    }
                                }
                            }
                        }
                        // type为变更名片
                    } else if (type == 4) {
                        // 标识变更名片，是新增还是更新
                        String chtype = jsonContent.getString("chtype");

                        // 标识名片发生变更
                        datas.edit().putBoolean("bizcardChange", true).putBoolean("friendChange", true).commit();

                        Intent bizcardIntent = new Intent();
                        bizcardIntent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                        context.sendBroadcast(bizcardIntent);

                        Intent intent2 = new Intent();
                        intent2.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
                        context.sendBroadcast(intent2);

                        // 如果是新增
                        if (chtype != null && chtype.toLowerCase().equals("new")) {

                            ComponentName component = topActivity(context);
                            String packageName = component.getPackageName();
                            // Inside the app a toast shows the n_content text; otherwise a
                            // notification is posted under the account check.
                            if (packageName.equals("com.daltavex.sns")) {
                                Toast.makeText(context, jsonContent.getString("n_content"), Toast.LENGTH_LONG).show();
                            } else {
                                if (QyesApp.curAccount != null) {
                                    sendNotification4NewFriend(context, jsonContent);
                                } else {
                                    // 当前账号为空时，从本地取出账号重新初始化
                                    SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                                    // 判断是否是由用户注销发起的
                                    if (!sp.getBoolean("logout_flag", true)) {
                                        // 如果不是注销发起的，尝试重新初始化
                                        Utils.initUserConfig(context);

                                        if (QyesApp.curAccount != null) {
                                            sendNotification4NewFriend(context, jsonContent);
                                        }
                                    }
                                }
                            }
                            // 更新名片姓名
                        } else if (chtype != null && chtype.equals("updateName")) {
                            // The uid names the account whose cached card info the receiver should
                            // reload.
                            String accountid = jsonContent.getString("uid");
                            // 更新缓存
                            Intent bizcardInfoIntent = new Intent();
                            bizcardInfoIntent.putExtra("accountid", accountid);
                            bizcardInfoIntent.setAction("com.daltavex.sns.receiver.BizcardInfoReceiver");
                            bizcardInfoIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(bizcardInfoIntent);
                        } else if (chtype != null && chtype.equals("delete")) {
                            // 收到删除联系人的推送
                            String accountid = jsonContent.getString("uid");

                            Intent bizcardInfoIntent = new Intent();
                            bizcardInfoIntent.putExtra("accountid", accountid);
                            bizcardInfoIntent.putExtra("operate_type", "add");
                            bizcardInfoIntent.setAction("com.daltavex.sns.receiver.BizcardInfoReceiver");
                            bizcardInfoIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(bizcardInfoIntent);
                        }

                    } else if (type == 10) {

                        String chtype = jsonContent.getString("chtype");
                        if ("multilogin".equals(chtype)) {
                            String uid = jsonContent.getString("uid");
                            String tn = jsonContent.getString("tn");
                            String time = jsonContent.getString("time");
                            String dev = jsonContent.getString("dev");

                            // Only acts when both the uid and the token match the current session;
                            // a message meant for an older session or another account is ignored.
                            if (QyesApp.curAccount != null && QyesApp.curAccount.equals(uid) && QyesApp.token != null && QyesApp.token.equals(tn)) {
                                Intent logout_intent = new Intent(context, LogoutDialogActivity.class);
                                logout_intent.putExtra("fromSnsReceiver", true);
                                logout_intent.putExtra("loginTime", time);
                                logout_intent.putExtra("deviceInfo", Utils.isEmpty(dev) ? "UNKNOWN" : dev);
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from a receiver context, not from an activity.
                                logout_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(logout_intent);
                            }
                        }

                    } else if (type == 41) {
                        // Nothing happens for this type when the app is not in front.
                        ComponentName component = topActivity(context);
                        String packageName = component.getPackageName();
                        if (packageName.equals("com.daltavex.sns")) {
                            // 通知名片界面设置组织
                            Intent bizcardIntent = new Intent();
                            bizcardIntent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                            bizcardIntent.putExtra("setOrg", true);
                            String n_content = jsonContent.getString("n_content");
                            // tQyescode is passed to both the card refresh and the organisation
                            // refresh so they update the same organisation.
                            String tQyescode = jsonContent.getString("tQyescode");
                            bizcardIntent.putExtra("tQyescode", tQyescode);
                            bizcardIntent.setPackage(context.getPackageName());

                            context.sendBroadcast(bizcardIntent);

                            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();

                            // 更新组织表
                            Intent orgIntent = new Intent();
                            orgIntent.setAction("com.daltavex.sns.receiver.RefreshOrgReceiveer");
                            orgIntent.setPackage(context.getPackageName());
                            orgIntent.putExtra("tqyescode", tQyescode);
                            context.sendBroadcast(orgIntent);
                        }

                    } else if (type == 31 || type == 32 || type == 33 || type == 35 || type == 34 || type == 36) {

                        ComponentName component = topActivity(context);
                        String packageName = component.getPackageName();
                        String classname = component.getClassName();

                        if (QyesApp.curAccount != null) {
                            sendNotification4Other(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                        } else {
                            // 当前账号为空时，从本地取出账号重新初始化
                            SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                            // 判断是否是由用户注销发起的
                            if (!sp.getBoolean("logout_flag", true)) {
                                // 如果不是注销发起的，尝试重新初始化
                                Utils.initUserConfig(context);

                                if (QyesApp.curAccount != null) {
                                    sendNotification4Other(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any JSONException from the dispatch ends up here, and the background lookups
                    // below still run.
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Runs only when isDlkHeart is set and the role is still null or empty; after a
                // lookup that finds a non-empty role, later messages skip it, while an empty role
                // makes it run again next time.
                if (QyesApp.isDlkHeart() && (QyesApp.isDoctor == null || QyesApp.isDoctor.equals(""))) {
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                // Blocking network work in doInBackground; returns null on
                                // success, "unavailable" when HttpUtil rejects the response, or
                                // the exception text on failure.
                                HttpResponse httpResponse = WebsiteServiceInvoker.getUserCardInfo(QyesApp.curAccount, null);
                                if (HttpUtil.isAvaliable(httpResponse)) {
                                    String result = EntityUtils.toString(httpResponse.getEntity());
                                    JSONObject jsonObject = new JSONObject(result);
                                    String resultStr = jsonObject.getString("result");
                                    if (resultStr.equals("true")) {
                                        JSONObject contentJson = jsonObject.getJSONObject("content");
                                        // A missing mainCompanyRole gives an empty role, which
                                        // keeps the check above true for the next message.
                                        QyesApp.mainCompanyRole = contentJson.has("mainCompanyRole") ? contentJson.getString("mainCompanyRole") : "";
                                        QyesApp.isDoctor = QyesApp.mainCompanyRole;
                                        if (contentJson.has("mainCompany")) {
                                            QyesApp.mainCompany = contentJson.getString("mainCompany");
                                        }
                                    }
                                } else {
                                    return "unavailable";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return e.toString();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            // Any non-null result, whether unavailable or an exception text, only
                            // shows the network warning toast.
                            if (result != null) {
                                Toast.makeText(context, "dlkheart网络不稳定", Toast.LENGTH_SHORT).show();
                            } else {
                                // On success the four form lists are fetched for the main company,
                                // but only if a mainCompany was set by this lookup or an earlier
                                // one.
                                if (QyesApp.mainCompany != null) {

                                    new GetListFormTypeAsyncTask2(context, QyesApp.mainCompany, "st_form055").execute();
                                    new GetListFormTypeAsyncTask2(context, QyesApp.mainCompany, "st_form060").execute();
                                    new GetListFormTypeAsyncTask2(context, QyesApp.mainCompany, "st_form065").execute();
                                    new GetListFormTypeAsyncTask2(context, QyesApp.mainCompany, "st_form066").execute();
                                }
                            }

                        }
                    }.execute();
                }

                // 获取所属公司
                if (QyesApp.ownerCompany == null && QyesApp.isDlkHeart() && QyesApp.mainCompany != null) {

                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            try {

                                HttpResponse getOwnerCompany = WebsiteServiceInvoker.getOwnerCompany();

                                if (HttpUtil.isAvaliable(getOwnerCompany)) {
                                    String resulttt = EntityUtils.toString(getOwnerCompany.getEntity());

                                    JSONObject object = new JSONObject(resulttt);
                                    String string2 = object.getString("result");
                                    if (string2.equals("true")) {
                                        // Set only when the response result is "true"; on failure
                                        // ownerCompany stays null and the lookup is tried again on
                                        // the next message.
                                        QyesApp.ownerCompany = object.getString("content");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                    }.execute();
                }
            }
        }

    }

    /** The screen in front; an empty name when no task is running, so the app counts as in the background. */
    private static ComponentName topActivity(Context context) {
        // A limit of 1 asks only for the most recent task, whose top activity is the screen in
        // front.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return runningTasks.isEmpty() ? new ComponentName("", "") : runningTasks.get(0).topActivity;
    }

    /**
     * The card screen is refreshed first in every case; then a toast is shown when the app is in
     * front and a notification is posted whenever the card screen is not the one in front, so both
     * can happen together.
     */
    public void sendNotification4Other(Context context, String soundNoticeFlag, String shockNoticeFlag, JSONObject jsonContent, String packageName,
            String classname) throws JSONException {
        Intent bizcardIntent = new Intent();
        bizcardIntent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
        context.sendBroadcast(bizcardIntent);

        if (packageName.equals("com.daltavex.sns")) {
            String n_content = jsonContent.getString("n_content");
            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();
        }

        if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.news_in_notification),
                    System.currentTimeMillis());
            Intent newsIntent = new Intent(context, MainActivity.class);
            // The MainActivity intent carries toBusinessCardActivity so the notification opens on
            // the card screen.
            newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newsIntent.putExtra("toBusinessCardActivity", true);
            // 如果Activity已经存在于栈中，那么不创建新的Activity，而是想要找到
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.setLatestEventInfo(context, context.getResources().getString(R.string.news_in_notification), jsonContent.getString("n_content"),
                    pendingIntent);

            // Sound is on by default: an empty flag or "yes" adds it. Vibration needs
            // shockNoticeFlag "yes", so ("", "") gives sound only and ("no", "yes") gives
            // vibration only.
            if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
                // 提示声音
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if ("yes".equals(shockNoticeFlag)) {
                // 提示震动
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Every notification from this class uses id 1, so this replaces any earlier message,
            // reply or card notice still showing.
            notificationManager.notify(1, notification);

        }
    }

    /**
     * Posted with sound regardless of the stored sound and vibration flags, since defaults is
     * assigned rather than combined.
     */
    public void sendNotification4NewFriend(Context context, JSONObject jsonContent) throws JSONException {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.biscard_news),
                System.currentTimeMillis());
        Intent newsIntent = new Intent(context, MainActivity.class);
        newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newsIntent.putExtra("toBusinessCardActivity", true);
        // 如果Activity已经存在于栈中，那么不创建新的Activity，而是想要找到
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setLatestEventInfo(context, context.getResources().getString(R.string.biscard_news), jsonContent.getString("n_content"),
                pendingIntent);
        // 提示铃声
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(1, notification);
    }

    /**
     * Opens BusinessCardActivity directly and shows the sender name as the title; like
     * sendNotification4NewFriend it always plays sound and ignores the stored flags.
     */
    public void sendNotification4NewFriends(Context context, String createUserName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.bizcard_news_notice_label), System
                .currentTimeMillis());
        Intent newsIntent = new Intent(context, BusinessCardActivity.class);
        newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setLatestEventInfo(context, createUserName, context.getResources().getString(R.string.bizcard_news_notice_content), pendingIntent);
        // 提示铃声
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(1, notification);
    }

    /**
     * Unlike sendNotification4Other, the refresh broadcast asks for all counts to be reloaded and
     * the notification opens BusinessCardActivity directly instead of going through MainActivity.
     */
    public void sendNotification4AddFriends(Context context, String soundNoticeFlag, String shockNoticeFlag, JSONObject jsonContent, String packageName,
            String classname) throws JSONException {
        // 告知名片界面刷新全部计数
        Intent bizcardIntent = new Intent();
        bizcardIntent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
        bizcardIntent.putExtra("refreshAllCount", true);

        context.sendBroadcast(bizcardIntent);

        if (packageName.equals("com.daltavex.sns")) {
            String n_content = jsonContent.getString("n_content");
            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();
        }
        // Skipped when the card screen is in front, since that screen already receives the refresh
        // broadcast above.
        if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.news_in_notification),
                    System.currentTimeMillis());
            Intent newsIntent = new Intent(context, BusinessCardActivity.class);
            newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 如果Activity已经存在于栈中，那么不创建新的Activity，而是想要找到
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.setLatestEventInfo(context, context.getResources().getString(R.string.news_in_notification), jsonContent.getString("n_content"),
                    pendingIntent);

            if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
                // 提示声音
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if ("yes".equals(shockNoticeFlag)) {
                // 提示震动
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            notificationManager.notify(1, notification);

        }
    }

    /**
     * Called from the alarm path with a stored row and from the push path with the saved reply
     * row; the row, rootid and summary go into the detail intent so the conversation can open from
     * the notification.
     */
    @SuppressWarnings("deprecation")
    public void sendNotification4shangtanList(Context context, String soundNoticeFlag, String shockNoticeFlag, String rootid, String reply,
            String username, Map<String, String> map, String smry) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher, username + " 发来消息", System.currentTimeMillis());
        Intent detailIntent = new Intent(context, NewsDetailActivity.class);
        // Marks the launch as coming from this receiver so the detail screen can tell it apart
        // from a normal open.
        detailIntent.putExtra(ALARM_TAG, "alarm_tag_unread");
        detailIntent.putExtra("fromSnsReceiver", true);
        detailIntent.putExtra("rootid", rootid);
        detailIntent.putExtra("summary", smry);
        detailIntent.putExtra("m", (Serializable) map);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // The alarm path passes ALARM_TAG as the username, so it gets the fixed delayed-message
        // title; a push reply is titled with the sender name.
        if (username.equals(ALARM_TAG)) {
            notification.setLatestEventInfo(context, "延后消息", reply, pendingIntent);
        } else {
            notification.setLatestEventInfo(context, username + " 发来消息", reply, pendingIntent);
        }

        // Uses the same flag rules as the other notices: sound unless the flag is set to something
        // other than "yes", vibration only on "yes".
        if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
            // 提示声音
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if ("yes".equals(shockNoticeFlag)) {
            // 提示震动
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Shares id 1, so a new reply notice replaces the previous notice rather than stacking.
        notificationManager.notify(1, notification);
    }
}
