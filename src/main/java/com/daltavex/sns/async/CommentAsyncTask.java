/*
 * Sends one comment the user has just written, then merges the server's reply into the local
 * database and the on-screen thread. onPreExecute hides the comment row's time label.
 * doInBackground posts the form and keeps the raw body in resultStr, returning null on success or
 * a message on failure. onPostExecute stops the row's sending animation before acting on that
 * outcome. On success the server's comment list is walked: the entry whose mid matches the
 * returned msgId updates the local pending comment, other entries with a mid are stored and drawn
 * as new comments, and the last entry refreshes the thread's news rows.
 */
package com.daltavex.sns.async;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.CommentHttpHelper;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAsyncTask extends AsyncTask<Void, Integer, String> {
    private String messageContent;
    private String parentMsgIdentity;
    private String rootMsgIdetity;
    private NewsDetailActivity mActivity;
    /**
     * Raw response body, set only on the path where doInBackground returns null; onPostExecute
     * parses it only in that case.
     */
    private String resultStr;
    private LinearLayout cmtLayout;
    /**
     * Thread summary used to create the news and my-news rows when they do not exist yet. Entries
     * are put into this same map object.
     */
    private Map<String, String> newsmap;
    /**
     * Looked up in onPreExecute and made visible again only after a successful send.
     */
    private TextView timeTextView;
    private String attach;
    private String location;
    /**
     * Local database id of the pending comment shown in cmtLayout, used to read that comment back
     * and update it. It is not the value sent to the server under the "cmtId" key.
     */
    private String cmtId;
    private static final String TAG = "CommentAsyncTask";


    public CommentAsyncTask(NewsDetailActivity activity,
                            String messageContent,
                            String parentMsgIdentity,
                            String rootMsgIdetity,
                            LinearLayout cmtLayout,
                            Map<String, String> newsmap,
                            String attach, String location, String cmtId) {
        this.mActivity = activity;
        this.messageContent = messageContent;
        this.parentMsgIdentity = parentMsgIdentity;
        this.rootMsgIdetity = rootMsgIdetity;
        this.cmtLayout = cmtLayout;
        this.newsmap = newsmap;
        this.attach = attach;
        this.location = location;
        this.cmtId = cmtId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        timeTextView = (TextView) cmtLayout.findViewById(R.id.time);
        timeTextView.setVisibility(View.GONE);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Without a network connection the task returns the check_network text at once, and
        // onPostExecute treats it like any other failure.
        if (!Utils.networkAvailable(mActivity))
            return mActivity.getResources().getString(R.string.check_network);
        CmtService cmtService = new CmtService(mActivity);
        // The newest locally stored comment id for this thread is sent under "cmtId". The reply's
        // "cmt" array is then processed entry by entry after a successful send.
        long lastCmtId = cmtService.getLastCmtId(rootMsgIdetity);
        Map<String, Object> datas = new HashMap<String, Object>();
        datas.put("messageContent", URLEncoder.encode(messageContent));
        datas.put("parentMsgIdentity", parentMsgIdentity);
        datas.put("rootMsgIdetity", rootMsgIdetity);
        datas.put("fromType", "1");
        datas.put("user", QyesApp.employeeName);
        datas.put("fromQyescode", QyesApp.qyescode);
        datas.put("attachment", attach);
        datas.put("sendUsers", "");
        datas.put("location", location);
        datas.put("cmtId", lastCmtId);
        try {
            // The target server is chosen by the "serverCode" entry of the activity's newsMap, not
            // by the newsmap field.
            HttpResponse httpResponse = ApplicationServiceInvoker.saveComment(
                    datas, mActivity.newsMap.get("serverCode"));
            if (HttpUtil.isAvaliable(httpResponse)) {
                resultStr = EntityUtils.toString(httpResponse.getEntity());
            } else {
                return mActivity.getResources().getString(R.string.failed);
            }
        } catch (ClientProtocolException e) {
            // Each failure returns the exception message, or the generic failed text when the
            // message is null. This way onPostExecute receives a non-null string for every error.
            Log.e(TAG, String.valueOf(e.getMessage()));
            return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
        } catch (ParseException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return e.getMessage() != null ? e.getMessage() : mActivity.getResources().getString(R.string.failed);
        } catch (Exception e) {
            String result;
            if (e == null || e.getMessage() == null) {
                result = mActivity.getResources().getString(R.string.failed);
            } else {
                Log.e(TAG, e.getMessage());
                result = e.getMessage();
            }
            return result;
        }
        // Null signals success; the body is waiting in resultStr.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        final CmtService cmtService = new CmtService(mActivity);
        // The status icon's background may hold a sending animation. It is stopped and cleared in
        // every outcome before the result is examined.
        ImageView statusImg = (ImageView) cmtLayout.findViewById(R.id.send_status);
        if (statusImg != null) {
            if (statusImg.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable draw =
                        (AnimationDrawable) statusImg.getBackground();
                statusImg.setBackgroundDrawable(null);
                if (draw != null) {
                    draw.stop();
                }
            }
        }
        // On failure the row is redrawn as failed from the stored local copy, passing its
        // localFilePath, timeLong, summary, location and cmtType to setCmtError.
        if (result != null) {
            Map<String, String> cmtDetail = cmtService.getCmtById(cmtId);
            String localFilePath = cmtDetail.get("localFilePath");
            String timeLong = cmtDetail.get("timeLong");
            String obj = cmtDetail.get("summary");
            String location = cmtDetail.get("location");
            String cmtType = cmtDetail.get("cmtType");
            mActivity.setCmtError(cmtLayout, localFilePath, timeLong, cmtId, obj, location, cmtType);
            Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> cmtMap = null;
            NewsService service = new NewsService(mActivity);
            // comments before the one just sent are inserted above it, later ones below
            boolean isIdentical = true;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String success = jsonObj.getString("result");
                // Only a "result" of "true" counts as sent. Any other value marks the row failed
                // through setCmtError, without a toast.
                if (success.equals("true")) {
                    String mid1 = jsonObj.getString("msgId");
                    JSONArray jArray1 = jsonObj.getJSONArray("cmt");
                    for (int i = 0; i < jArray1.length(); i++) {
                        JSONObject jobj = jArray1.getJSONObject(i);

                        if (jobj.has("mid")) {
                            // mid is read as an int and compared as text with msgId; for example,
                            // mid 57 matches msgId "57". A match is the comment this task sent.
                            if (mid1.equals(String.valueOf(jobj.getInt("mid")))) {
                                cmtMap = cmtService.getCmtById(cmtId);
                                // The on-screen tag built from the local createTime is replaced
                                // with one using the server's createTime; the id, user and summary
                                // stay the same.
                                String oldCmtTag = mActivity.getCmtTag(cmtId, cmtMap.get("createUser"),
                                        cmtMap.get("createTime"), cmtMap.get("summary"));
                                String curCmtTag = mActivity.getCmtTag(cmtId, cmtMap.get("createUser"),
                                        jobj.getString("createTime"), cmtMap.get("summary"));
                                mActivity.updateCmtTag(oldCmtTag, curCmtTag);
                                // A fresh map, so updateCmt receives only the server-assigned mid,
                                // createTime, attachment JSON and the sent status.
                                cmtMap = new HashMap<String, String>();
                                cmtMap.put("mid", String.valueOf(jobj.getInt("mid")));
                                cmtMap.put("createTime", jobj.getString("createTime"));
                                JSONArray attachArray = jobj.getJSONArray("attachment");
                                for (int j = 0; j < attachArray.length(); j++) {
                                    JSONObject jobj1 = attachArray.getJSONObject(j);
                                    String fileNum = jobj1.getString("path");
                                    // For example, path "up/x/ab12.jpg" gives baseName "ab12.jpg"
                                    // and prefix "ab12"; a name without a dot is used whole as the
                                    // prefix.
                                    String baseName = fileNum.substring(fileNum.lastIndexOf("/") + 1);
                                    String oldFileNum = baseName.lastIndexOf(".") >= 0 ? baseName.substring(0, baseName.lastIndexOf(".")) : baseName;
                                    // Local downloads are kept per account under the app
                                    // directory. If that folder does not exist, this attachment is
                                    // not renamed.
                                    String dirPath = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount;
                                    if (new File(dirPath).exists()) {
                                        File curDir = new File(dirPath);
                                        final String param = oldFileNum;
                                        // Local downloads whose names start with that prefix,
                                        // not followed by a digit, match. Only the first match in
                                        // listFiles order is renamed to "<fileNum>_<name>".
                                        File[] fileArray = curDir.listFiles(new FilenameFilter() {
                                            public boolean accept(File dir, String name) {
                                                return CommentHttpHelper.isLocalCopyOf(name, param);
                                            }
                                        });
                                        // An empty array means there is no local copy, so nothing
                                        // is renamed for this attachment.
                                        if (fileArray.length > 0) {
                                            File oldFile = fileArray[0];
                                            String fileName = jobj1.getString("name");
                                            String newFileNum = jobj1.getString("fileNum");
                                            String newFileName = dirPath + File.separator + newFileNum + "_" + fileName;
                                            File newFile = new File(newFileName);
                                            // The rename happens only when the canonical target
                                            // lies inside the download folder. A server name whose
                                            // ".." or separators resolve elsewhere is skipped.
                                            if (isInsideDir(curDir, newFile)) {
                                                oldFile.renameTo(newFile);
                                            }
                                        }
                                    }
                                }
                                // The attachment array is stored as its JSON text, the same form
                                // used for the other comments below.
                                cmtMap.put("attachment", jobj.getString("attachment"));
                                cmtMap.put("status", "sent");
                                cmtService.updateCmt(cmtId, cmtMap);
                                // From here on, later entries count as newer than the sent
                                // comment.
                                isIdentical = false;
                            } else {
                                // Any entry whose mid differs from msgId is saved as a new local
                                // comment row and drawn right away.
                                cmtMap = new HashMap<String, String>();
                                cmtMap.put("rootMId", rootMsgIdetity);
                                cmtMap.put("cpcode", jobj.getString("companycode"));
                                cmtMap.put("createUser", jobj.getString("createUser"));
                                cmtMap.put("mid", String.valueOf(jobj.getInt("mid")));
                                cmtMap.put("summary", jobj.getString("summary"));
                                cmtMap.put("location", jobj.getString("location"));
                                cmtMap.put("username", jobj.getString("username"));
                                cmtMap.put("createTime", jobj.getString("createTime"));
                                cmtMap.put("fromType", jobj.getString("fromType"));
                                // The version fields are kept only when both are present;
                                // otherwise both default to "0".
                                if(jobj.has("name_ver")&&jobj.has("avatar_ver")){
                                    cmtMap.put("name_ver", jobj.getString("name_ver"));
                                    cmtMap.put("avatar_ver", jobj.getString("avatar_ver"));
                                }else{
                                    cmtMap.put("name_ver", "0");
                                    cmtMap.put("avatar_ver", "0");
                                }
                                if(jobj.has("article")&&!jobj.isNull("article")){
                                    cmtMap.put("article", jobj.getString("article"));
                                }
                                cmtMap.put("attachment", jobj.getJSONArray("attachment").toString());
                                cmtMap.put("sessionId", mActivity.sessionId);
                                // cmtIdentity is optional; without midentity the key is simply
                                // absent from the saved row.
                                if (jobj.has("midentity"))
                                    cmtMap.put("cmtIdentity", jobj.getString("midentity"));
                                String s_cmtId = String.valueOf(cmtService.saveCmt(cmtMap));
                                // The position argument is 1 until the matching entry has been
                                // seen and 2 afterwards. For example, with entries [40, 57 (sent),
                                // 60], entry 40 gets 1 and entry 60 gets 2. The id returned by
                                // saveCmt becomes the row's local id.
                                NewsCmtUtil.buildCmt(jobj.getString("createUser"),
                                        jobj.getString("companycode"),
                                        jobj.getString("username"), jobj.getString("summary"),
                                        jobj.getJSONArray("attachment").toString(), jobj.getString("createTime"),
                                        jobj.getLong("mid"), null, isIdentical == true ? 1 : 2, jobj.getString("location"),
                                        null, "sent", s_cmtId, "success", mActivity, cmtMap.get("name_ver"), cmtMap.get("avatar_ver"), cmtMap.get("article"));
                            }
                        }
                        // The last array entry, whether or not it had a mid, supplies the thread's
                        // latest reply text "username:summary", its time and its username.
                        if (i == jArray1.length() - 1) {
                            Map<String, String> cmtMap1 = new HashMap<String, String>();
                            cmtMap1.put("updateTime", jobj.getString("createTime"));
                            cmtMap1.put("username", jobj.getString("username"));
                            // An existing news row is updated with unread "0"; a missing one is
                            // created from newsmap with the same values. The my-news row below is
                            // checked and written independently in the same way.
                            if (service.newsExists(rootMsgIdetity)) {
                                String reply = jobj.getString("username") + ":" + jobj.getString("summary");
                                cmtMap1.put("reply", reply);
                                cmtMap1.put("updateTime", jobj.getString("createTime"));
                                cmtMap1.put("username", jobj.getString("username"));
                                cmtMap1.put("unread", "0");
                                service.updateNews(rootMsgIdetity, cmtMap1);
                            } else {
                                newsmap.put("updateTime", jobj.getString("createTime"));
                                newsmap.put("username", jobj.getString("username"));
                                newsmap.put("unread", "0");
                                newsmap.put("reply", jobj.getString("username") + ":" + jobj.getString("summary"));
                                service.saveNews(newsmap);
                            }
                            if (service.myNewsExists(rootMsgIdetity)) {
                                String reply = jobj.getString("username") + ":" + jobj.getString("summary");
                                cmtMap1.put("reply", reply);
                                cmtMap1.put("updateTime", jobj.getString("createTime"));
                                cmtMap1.put("username", jobj.getString("username"));
                                cmtMap1.put("unread", "0");
                                service.updateMyNews(rootMsgIdetity, cmtMap1);
                            } else {
                                newsmap.put("updateTime", jobj.getString("createTime"));
                                newsmap.put("username", jobj.getString("username"));
                                newsmap.put("unread", "0");
                                newsmap.put("reply", jobj.getString("username") + ":" + jobj.getString("summary"));
                                service.saveMyNews(newsmap);
                            }
                        }
                    }
                    // After the loop the sent row shows its time instead of the status icon, and
                    // the scroll view moves down by the height of first_mst_layout.
                    statusImg.setVisibility(View.GONE);
                    timeTextView.setVisibility(View.VISIBLE);
                    mActivity.mScrollView.scrollTo(0, mActivity.first_mst_layout.getHeight());
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> cmtDetail = cmtService.getCmtById(cmtId);
                    String localFilePath = cmtDetail.get("localFilePath");
                    String timeLong = cmtDetail.get("timeLong");
                    String obj = cmtDetail.get("summary");
                    String location = cmtDetail.get("location");
                    String cmtType = cmtDetail.get("cmtType");
                    mActivity.setCmtError(cmtLayout, localFilePath, timeLong, cmtId, obj, location, cmtType);
                }
            } catch (JSONException e) {
                // A malformed body marks the row with the error icon directly rather than through
                // setCmtError. In debug builds the body is also saved to a file.
                timeTextView.setVisibility(View.GONE);
                statusImg.setImageResource(R.drawable.error);
                statusImg.setVisibility(View.VISIBLE);
                timeTextView.setVisibility(View.GONE);
                if (QyesApp.debug) {
                    ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
                            resultStr, "");
                }
                Toast.makeText(mActivity,
                        "服务端返回数据异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both paths are canonicalised, so ".." and symbolic links are resolved before the prefix
     * test. The trailing separator stops a sibling such as "<dir>x" from matching. Any IOException
     * answers false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
