package com.daltavex.sns.activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.CommentAsyncTask;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.android.zhumu.MeetServiceListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 消息详情/评论列表
 *
 */
public class NewsDetailActivity extends DaltavexActivity implements View.OnClickListener, SensorEventListener, IWeiboHandler.Response, MeetServiceListener, Serializable {

    public boolean flag = false;
    public String fid;
    //评论控件
    public LinearLayout linearLayout;
    //消息map
    public Map<String, String> newsMap;
    //任务表单控件
    public LinearLayout taskLinearLayout;
    //服务器代码
    public String serverCode;
    //rootMsgIdentity 主键
    public String rootMsgIdetity;
    //任务表单gps
    public boolean isLocateTaskForm = false;
    /**
     * 用于保存所分配的任务的 key-value
     */
    private Map<String, String> assignedEmps = new HashMap<String, String>();
    private int index = 0;
    private String parentMsgIdentity = "";
    /**
     * 标识 是否正在定位
     */
    private boolean locating = false;
    /**
     * locateTaskForm的 定位状态 1:定位中
     */
    private int locate_status = 0;

    private View view = null;
    private int count = 0;
    public String taskFormLocation;
    private String assignedEmpsStr = "";
    private List<TextView> locationTextViewListOfWorkflow;
    private String mTopicdataid;


    // 在标题栏显示会话名称
    public void setNameOnTitle() throws JSONException {

        MsgService msgService = new MsgService(NewsDetailActivity.this);
        Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
        String receiverInfo = msgMap.get("receiverInfo");

        // Identities starting with "MSG-CT-G" are titled by the organization short name when
        // OrgManager knows the cpcode, and otherwise by username.
        if (rootMsgIdetity != null && rootMsgIdetity.startsWith("MSG-CT-G")) {
            if (msgMap.containsKey("cpcode")) {

                OrgManager orgManager = OrgManager.getInstance();
                OrgInfoBean cpBean = orgManager.getOrgInfo(msgMap.get("cpcode"));
                if (cpBean != null) {
                    TextView tv = (TextView) findViewById(R.id.title);
                    tv.setText(cpBean.getOrgShortName());
                } else {
                    ((TextView) findViewById(R.id.title)).setText(msgMap.get("username"));
                }
            } else {
                ((TextView) findViewById(R.id.title)).setText(msgMap.get("username"));
            }
        } else if (receiverInfo != null && !"".equals(receiverInfo.trim()) &&
                receiverInfo.startsWith("[") && receiverInfo.contains("loginId")) {
            // Only the first receiver is used. Its element must have loginId and name, or a
            // JSONException leaves the method with the title unchanged.
            JSONArray jay = new JSONArray(receiverInfo);
            JSONObject jobj = jay.getJSONObject(0);
            String loginId = jobj.getString("loginId");
            String name = jobj.getString("name");

            String createUser = msgMap.get("createUser");
            String createName = msgMap.get("username");

            // The title shows the other party: the first receiver unless that is the current
            // account, otherwise the creator. When both are the current account, the title is left
            // unchanged. A memoCache entry for the account takes precedence over the cached name.
            if (!loginId.equals(QyesApp.curAccount)) {
                name = CacheUtil.getNameCache(loginId, "0", name, "0", null, NewsDetailActivity.this);
                if (QyesApp.memoCache.get(loginId) != null) {
                    ((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(loginId));
                } else {
                    ((TextView) findViewById(R.id.title)).setText(name);
                }
            } else if (!createUser.equals(QyesApp.curAccount)) {
                createName = CacheUtil.getNameCache(createUser, "0", createName, "0", null, NewsDetailActivity.this);
                if (QyesApp.memoCache.get(createUser) != null) {
                    ((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(createUser));
                } else {
                    ((TextView) findViewById(R.id.title)).setText(createName);
                }
            }
        }
    }

    // 获取附件的路径，本地文件存在时优先使用本地路径
    private String getFilePath(JSONObject dbFileJson) {
        String sourcePath = "";

        try {

            // A local copy is used only while the file still exists. Otherwise, the server path is
            // built from "path" and the serverCode in newsMap.
            if (dbFileJson.has("localPath")) {
                String tem = dbFileJson.getString("localPath");

                File loalFile = new File(tem);
                if (loalFile.exists()) {
                    return tem;
                }
            }

            if (dbFileJson.has("path")) {
                String tem = dbFileJson.getString("path");
                sourcePath = ApplicationFileServiceInvoker.getImagePath(newsMap.get("serverCode"), tem);

            }
        } catch (Exception ex) {

        }

        // "" is returned when neither key is present or anything above throws.
        return sourcePath;
    }

    // 判断是否是图片
    public static boolean isPicture(String fileName) {
        // The extension check ignores case; fileName must not be null.
        return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".gif") || fileName.toLowerCase().endsWith(".bmp")
                || fileName.toLowerCase().endsWith(".jpeg");
    }

    /**
     * 展示一个Item 附件
     *
     * @param displayName
     * @param filesLayout
     * @param localPath
     * @param fileNum
     */
    private void buildFileView(final String displayName, LinearLayout filesLayout, final String localPath, final String fileNum) {
        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.item_attachment, null);
        itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
        TextView fileNameTV = (TextView) itemLayout.findViewById(R.id.name);
        fileNameTV.setText(displayName);
        fileNameTV.setClickable(true);
        fileNameTV.setTextColor(getResources().getColor(R.color.myblue));
        fileNameTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null localPath means the attachment is on the server. The click opens
                // downloads/<account>/<fileNum>_<displayName> under the app dir when that file
                // exists, and otherwise starts downloadAttachment. For example, fileNum "12" and
                // "a.pdf" give ".../12_a.pdf".
                if (localPath != null) {
                    Utils.openFile(localPath, NewsDetailActivity.this);
                } else {
                    String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
                            + QyesApp.curAccount + File.separator + fileNum + "_" + displayName;
                    File f = new File(path);
                    if (!f.exists()) {
                        Utils.downloadAttachment(fileNum, displayName, NewsDetailActivity.this, newsMap.get("serverCode"));
                    } else {
                        Utils.openFile(path, NewsDetailActivity.this);
                    }
                }
            }
        });


        fileNameTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (localPath != null) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        NewsCmtUtil.popupShareWindow(localPath, "file", "", "", NewsDetailActivity.this, false, null, null, null, null, null);

                    }
                } else {
                    // Shared copies use their own directory, downloads/<account>/share/<fileNum>/.
                    // The share window opens only if that directory exists or is created now, so a
                    // failed mkdirs shows nothing.
                    String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator
                            + QyesApp.curAccount + File.separator + "share" + File.separator + fileNum;
                    File file = new File(path);
                    if (!file.exists()) {
                        boolean md = file.mkdirs();
                        if (md) {
                            //创建成功
                            NewsCmtUtil.popupShareWindow(path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"), NewsDetailActivity.this, false, null, null, null, null, null);

                        }
                    } else {
                        NewsCmtUtil.popupShareWindow(path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"), NewsDetailActivity.this, false, null, null, null, null, null);


                    }
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        filesLayout.addView(itemLayout);

    }


    public void setTaskFormLocation(String taskFormLocation) {
        this.taskFormLocation = taskFormLocation;
        // A received location ends the pending task-form locate.
        isLocateTaskForm = false;
    }

    /**
     * 获取任务表单状态 并展示任务操作控件
     *
     * @param formStatus
     * @param id
     * @param fQyescode
     * @param assignedEmpStr
     */
    public void buildCurrent(String formStatus, String id, final String fQyescode, String assignedEmpStr) {
        mTopicdataid = id;
        // Old controls are cleared first, so calling this again rebuilds the panel instead of
        // adding a second set.
        taskLinearLayout.removeAllViews();
        try {
            JSONObject currentJson = new JSONObject(formStatus);
            // An empty status, or one without islocation or isrequired, leaves the panel empty
            // because its views were already removed above. isLocateTaskForm stays unchanged in
            // that case.
            if (currentJson.length() == 0 || !currentJson.has("islocation") || !currentJson.has("isrequired")) {
                return;
            }
            isLocateTaskForm = true;
            // A chooseEmpsStr in the status overrides the assignedEmpStr argument.
            if (currentJson.has("chooseEmpsStr")) {
                assignedEmpStr = currentJson.getString("chooseEmpsStr");
            }
            final String isrequired = currentJson.getString("isrequired");
            // current_node, buttons and components are required keys. A missing one throws
            // JSONException, which is reported by the toast at the bottom; the panel stays empty,
            // but isLocateTaskForm is already true.
            final String current_node = currentJson.getString("current_node");
            JSONArray button_array = currentJson.getJSONArray("buttons");
            final JSONArray components = currentJson.getJSONArray("components");
            if (components.length() > 0) {
                taskLinearLayout.setVisibility(View.VISIBLE);
                // 生成表单控件
                locationTextViewListOfWorkflow = WidgetUtil.createComponent(components, taskLinearLayout, this, fQyescode);

                // 表单需要定位时开始定位
                if ("true".equals(currentJson.getString("islocation"))) {
                    // Locating starts only when islocation is exactly the string "true".
                    locateInChina(false);
                }
                // A final copy, so the click listener reads the value as it stands here.
                final String finalChooseEmpsStr = assignedEmpStr;
                // The literal text "null" counts as no assignable employees, as do null and blank
                // strings; in those cases no assign row is added.
                if (assignedEmpStr != null && !"null".equals(assignedEmpStr) && !"".equals(assignedEmpStr.trim())) {
                    LinearLayout empLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner, null);
                    empLayout.setTag("skip");
                    TextView displayTV = (TextView) empLayout.findViewById(R.id.display);
                    displayTV.setText(R.string.assign_to);
                    empLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 传递已分配的人员和可选人员列表
                            Intent assignEmp = new Intent(NewsDetailActivity.this, SelectEmployeeActivity.class);
                            assignEmp.putExtra("assignMap", (Serializable) assignedEmps);
                            assignEmp.putExtra("TYPE", 3);
                            // The comma-separated candidates are handed over as a list. Request
                            // code 2102 identifies this request when its result returns to the
                            // activity.
                            String[] empsTmp = finalChooseEmpsStr.split(",");
                            if (empsTmp.length > 0) {
                                List<String> tmpList = new ArrayList<String>();
                                for (String aEmp : empsTmp) {
                                    tmpList.add(aEmp);
                                }
                                assignEmp.putExtra("spannerList", (Serializable) tmpList);
                                startActivityForResult(assignEmp, 2102);
                            }
                        }
                    });
                    taskLinearLayout.addView(empLayout);
                }
            }
            // 展示任务操作的按钮
            for (int i = 0; i < button_array.length(); i++) {
                // The panel is made visible for any button, so a status with buttons but no
                // components still shows.
                taskLinearLayout.setVisibility(View.VISIBLE);
                JSONObject button = button_array.getJSONObject(i);
                Button btn = (Button) getLayoutInflater().inflate(
                        R.layout.process_btn_submit, null);
                final String key = button.getString("buttonCode");
                btn.setText(button.getString("display"));
                taskLinearLayout.addView(btn);
                // getLayoutParams is read only after addView. The button is inflated with a null
                // parent, so it has no layout params until the LinearLayout assigns its defaults;
                // reading them earlier would give null.
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn.getLayoutParams();
                layout.topMargin = 20;

                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Submission is blocked while a required location has not arrived.
                        // locate_status 1 means locating is still in progress; any other value is
                        // reported as a failed locate.
                        if ("true".equals(isrequired) && StringUtil.isNull(taskFormLocation)) {

                            if (locate_status == 1) {
                                Toast.makeText(NewsDetailActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            int childcount = taskLinearLayout.getChildCount();

                            Map<String, String> allCompentValueJson = new LinkedHashMap<String, String>();
                            List<Map<String, String>> errorsAttr = new ArrayList<Map<String, String>>();
                            try {

                                String titleContent = "";
                                if (components.length() > 0) {
                                    // Inputs are read only when components exist. A non-null
                                    // "errors" in the result stops the submit with a toast, and
                                    // "title" becomes the text passed on with the task.
                                    Map<String, Object> retuenMap = WidgetUtil.getValueFromInputLayout(childcount, allCompentValueJson, errorsAttr, titleContent, taskLinearLayout);
                                    titleContent = retuenMap.get("title").toString();
                                    if (retuenMap.get("errors") != null) {
                                        Toast.makeText(NewsDetailActivity.this, retuenMap.get("errors").toString(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                // The LinkedHashMap keeps entries in the order the inputs were
                                // read, so the id/value array follows that order.
                                JSONArray array = new JSONArray();
                                for (Map.Entry<String, String> entry : allCompentValueJson.entrySet()) {
                                    JSONObject json = new JSONObject();
                                    json.put("id", entry.getKey());
                                    json.put("value", entry.getValue());
                                    array.put(json);
                                }
                                // When offline, nothing is read or changed locally; only a toast
                                // is shown.
                                if (Utils.networkAvailable(NewsDetailActivity.this)) {

                                    // 从数据库里取出消息，构造我的消息以及我收到的消息用来更新本地的缓存
                                    NewsService newsService = new NewsService(NewsDetailActivity.this);
                                    // From here on, this local newsMap hides the field of the same
                                    // name, so the field keeps its value. The copy sent with the
                                    // task is read fresh from the database by rootMsgIdetity.
                                    Map<String, String> newsMap = newsService.getNewsByRootMsgIdentity(rootMsgIdetity);
                                    Map<String, String> myNewsMap = newsService.getMyNewsByRootMsgIdentity(rootMsgIdetity);
                                    MsgService msgService = new MsgService(NewsDetailActivity.this);
                                    Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
                                    // The copies handed to DoTaskAsyncTask carry the current time
                                    // in milliseconds, lock "false", and no reply or id entry.
                                    newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
                                    newsMap.put("lock", "false");
                                    newsMap.remove("reply");
                                    newsMap.remove("id");

                                    if (myNewsMap != null) {
                                        myNewsMap.put("reply", QyesApp.employeeName + ":" + titleContent);
                                        myNewsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
                                        myNewsMap.put("updateTime", String
                                                .valueOf(System.currentTimeMillis()));
                                        myNewsMap.put("lock", "false");
                                        myNewsMap.remove("reply");
                                        myNewsMap.remove("id");

                                    }

                                    //1、构造新的表单内容并赋值
                                    JSONArray jArray = new JSONArray(msgMap.get("content"));
                                    for (Map<String, String> m : errorsAttr) {
                                        try {
                                            JSONObject jsonObj = new JSONObject();
                                            jsonObj.put("display", m.get("display"));
                                            jsonObj.put("value", m.get("value"));
                                            jsonObj.put("id", m.get("id"));
                                            jsonObj.put("component", m.get("component"));
                                            if (m.get("type") != null) {
                                                jsonObj.put("type", m.get("type"));
                                            }
                                            // options are copied only for Spinner and Employee
                                            // components.
                                            if ("Spinner".equals(m.get("component"))
                                                    || "Employee".equals(m.get("component"))) {
                                                jsonObj.put("options", m.get("options"));
                                            }

                                            jsonObj.put("multiselect", m.get("multiselect"));
                                            jArray.put(jsonObj);
                                        } catch (JSONException itemEx) {
                                            Log.e("CreateNoteActivity", itemEx.getMessage());
                                            Toast.makeText(NewsDetailActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    msgMap.put("content", jArray.toString());
                                    String modifyTimestamp = msgMap.get("modifyTimestamp");
                                    DoTaskAsyncTask doTask = new DoTaskAsyncTask(NewsDetailActivity.this,
                                            fid, msgMap.get("formId"), taskFormLocation, key, current_node,
                                            msgMap, newsMap, myNewsMap, titleContent, "update", rootMsgIdetity, serverCode, assignedEmpsStr, modifyTimestamp, "");
                                    // All form values travel as one JSON array string, for example
                                    // [{"id":"f1","value":"x"}].
                                    doTask.execute(new String[]{array.toString()});
                                } else {
                                    Toast.makeText(NewsDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }


                    }
                });
            }

        } catch (JSONException e) {
            // Debug builds show the raw JSON error; others show a generic message.
            if (QyesApp.debug) {
                Toast.makeText(NewsDetailActivity.this, "buildCurrent--" + e.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NewsDetailActivity.this, R.string.data_wrong, Toast.LENGTH_LONG).show();
            }
            Log.e("NewsDetailActivity", e.getMessage());
        }
        LinearLayout dynamicLayuot = new LinearLayout(NewsDetailActivity.this);

    }

    private String from(String accessS) {
        String froms = "";
        // "1" means the mobile client and any other value the web one; accessS must not be null.
        if (accessS.equals("1")) {
            froms = "来自 " + "手机版";
        } else {
            froms = "来自 " + "网页版";
        }
        return froms;
    }

    private boolean isAlarmSummary(String subject) {
        boolean isAlarmSummary = false;
        // A subject counts only with exactly two comma-separated parts whose first is 13
        // characters parsable as a long, for example "1234567890123,abc". A trailing comma leaves
        // one part, because split drops trailing empty strings.
        if (subject != null && subject.contains(",")
                && subject.split(",").length == 2) {
            String alamTime = subject.split(",")[0];
            if (alamTime.length() == 13) {
                try {
                    Long.parseLong(alamTime);
                    isAlarmSummary = true;
                } catch (Exception e) {

                }
            }
        }
        return isAlarmSummary;
    }

    /**
     * 拼接每一个评论的tag
     *
     * @param cmtId
     * @param createUser
     * @param createTimestamp
     * @param seqNumber
     * @return
     */
    public String getCmtTag(String cmtId, String createUser,
                            String createTimestamp, String seqNumber) {
        // 格式: cmt@评论id:创建人:seqNumber:创建时间
        return "cmt@" + cmtId + ":" + createUser + ":" + seqNumber + ":" + createTimestamp;

    }

    /**
     * 获取评论的创建时间
     *
     * @param theCmt -- the Cmt tag
     * @return
     */
    public long getCreateTimeFromTag(String theCmt) {
        // The creation time is the last colon-separated field of a tag built by getCmtTag. For
        // example, "cmt@5:u1:3:1234567890123" gives 1234567890123. A null tag or a non-numeric
        // tail is logged and yields 0.
        long last2Colons = 0L;
        try {
            int lastColons = theCmt.lastIndexOf(":");
            String timeStr = theCmt.substring(lastColons + 1);
            last2Colons = Long.parseLong(timeStr);
        } catch (Exception e) {
            Log.e("", Log.getStackTraceString(e));
        }
        return last2Colons;
    }

    /**
     * 更新评论的tag信息
     *
     * @param oldCmtTag
     * @param newCmtTag
     */
    public void updateCmtTag(String oldCmtTag, String newCmtTag) {
        // Tags are compared whole, so oldCmtTag must match exactly, including seqNumber and
        // creation time. Only the first match is retagged, and nothing changes when none matches.
        int count = linearLayout.getChildCount();
        for (int k = 0; k < count; k++) {
            View oneView = linearLayout.getChildAt(k);
            String cmtTag = Utils.getString(oneView.getTag());
            if (cmtTag.equals(oldCmtTag)) {
                //Got IT
                Log.d("updateCmtTag", "OK--oldTag=" + oldCmtTag + ":newTag=" + newCmtTag);
                oneView.setTag(newCmtTag);
                break;
            }
        }
    }

    /**
     * 找到评论的view
     *
     * @param cmtId
     * @return
     */
    public View findTheCmtView(String cmtId) {
        View theView = null;
        int count = linearLayout.getChildCount();
        // The trailing colon keeps ids that share a prefix apart: looking for "5" matches
        // "cmt@5:..." but not "cmt@50:...". Only the first matching child is returned, and null is
        // returned when none matches.
        String thePrefix = "cmt@" + cmtId + ":";
        for (int k = 0; k < count; k++) {
            View child = linearLayout.getChildAt(k);
            String cmtTag = Utils.getString(child.getTag());
            if (cmtTag.startsWith(thePrefix)) {
                theView = child;
                break;
            }
        }
        return theView;
    }


    @Override
    public void onClick(View v) {
        picOnClick(v);
    }


    private void picOnClick(View v) {
        try {
            // The clicked view's tag holds its path and must not be null. Comments are reversed,
            // so the gallery runs opposite to the order the database returns them.
            String localpath = v.getTag().toString();
            CmtService cmtService = new CmtService(NewsDetailActivity.this);
            List<Map<String, String>> commentList = cmtService.getCmtsByRootId(rootMsgIdetity);
            Collections.reverse(commentList); // 将list 进行翻转
            List<String> pathsString = new ArrayList<String>();
            for (int i = 0; i < commentList.size(); i++) {
                Map<String, String> map = commentList.get(i);
                String fileobj = map.get("attachment");
                String companycode = map.get("cpcode");
                boolean skip = true;
                if (fileobj != null && !fileobj.trim().equals("")
                        && !"[]".equals(fileobj.trim()) && !fileobj.equals("null")) {
                    JSONArray array = new JSONArray(fileobj);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        String fileName = obj.getString("path");
                        obj.getString("name");

                        String type = obj.getString("type");
                        // Only type "1" attachments join the gallery. If this comment's
                        // localFilePath equals the clicked path, the clicked path is swapped to
                        // the server URL so the lookup below can find it.
                        if ("1".equals(type)) {
                            skip = false;
                            pathsString.add(ApplicationFileServiceInvoker.getImagePath(companycode, fileName));
                            if (map.get("localFilePath") != null && localpath.equals(map.get("localFilePath"))) {
                                localpath = ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
                            }

                        }
                    }
                }
                // A comment with no type "1" attachment adds its localFilePath instead, when that
                // names a picture.
                if (skip) {
                    String localFilePath = map.get("localFilePath");
                    if (localFilePath != null && !"".equals(localFilePath.trim())) {
                        if (isPicture(localFilePath)) {
                            pathsString.add(localFilePath);
                        }
                    }
                }
            }

            // A clicked path that is not in the list opens nothing.
            int index = pathsString.indexOf(localpath);
            if (index != -1) {
                // 网络图片同时提供中等尺寸的地址
                List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
                for (String path : pathsString) {
                    Map<String, String> pathmap = new HashMap<String, String>();
                    // http paths also get a medium-size variant by inserting "_middle" before the
                    // last dot; for example, ".../p.jpg" gives ".../p_middle.jpg".
                    if (path.startsWith("http")) {
                        pathmap.put("large", path);
                        int indexDot = path.lastIndexOf('.');
                        String smallUrl = path.substring(0, indexDot) + "_middle"
                                + path.substring(indexDot);
                        pathmap.put("small", smallUrl);
                    } else {
                        pathmap.put("large", path);
                    }
                    pathes.add(pathmap);
                }

                // An image already in the ImageLoader disk cache opens alone in
                // ActivityOriginalPhoto. Otherwise, the whole list opens in OriginalPhotoActivity
                // at the clicked position.
                if (ImageLoader.getInstance().getDiskCache()
                        .get(pathes.get(index).get("large")).exists()) {

                    Intent originalPic = new Intent(NewsDetailActivity.this, ActivityOriginalPhoto.class);
                    originalPic.putExtra("large", pathes.get(index).get("large"));
                    startActivity(originalPic);
                } else {
                    Intent intent = new Intent(this, OriginalPhotoActivity.class);
                    intent.putExtra("pathes", (Serializable) pathes);
                    intent.putExtra("position", index);
                    startActivity(intent);

                }

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * 当文件上传完成后，串联起文件id拼接评论的具体内容，然后开始发送评论
     *
     * @param fileId
     * @param cmtLayout
     * @param cmtId
     */
    public void onUploadedFile(String fileId, LinearLayout cmtLayout, String cmtId) {

        // The uploaded fileId goes to CommentAsyncTask together with cmtLayout and the current
        // newsMap field.
        CommentAsyncTask asyncTask = new CommentAsyncTask(NewsDetailActivity.this, "",
                parentMsgIdentity, rootMsgIdetity, cmtLayout, newsMap, fileId, "", cmtId);
        asyncTask.execute(new Void[0]);
    }


}
