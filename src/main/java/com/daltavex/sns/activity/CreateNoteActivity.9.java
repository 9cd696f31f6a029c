package com.daltavex.sns.activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetListPteamAsyncTask;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.view.NoScrollListView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({
        "rawtypes", "unchecked", "deprecation"
})
public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {
    // When false, dismissing the form picker keeps the activity open even if no form was chosen.
    private boolean finishActivity = true;
    private String TAG = "CreateNoteActivity";

    public String qyescode;
    public String fid;
    private LinearLayout myFormTypeLayout;
    private PopselectOptionsAdapter adapter_temp;
    public PopupWindow selectPopupWindow = null;
    private String cur_form_code;
    private LinearLayout contentView;
    private ScrollView sv;

    public String picPath;
    public LinearLayout attachImgLayout;

    private Dialog builder;

    private String title;
    private String scene;

    // There are 25 slots, filled by createGridView and read by the face click handler.
    private int[] imageIds = new int[25];

    private boolean showFormsOfCompany = false;

    // This is true while a form list request is in flight, so only one runs at a time.
    private boolean loadingForm = false;
    public boolean showFormListOnWindowFocusChanged = true;//窗口获得焦点时，是否显示展示表单的列表界面

    private boolean hasSelectForm = false;
    private TextView titleTextView;


    // 该方法用于初始化popuwindow
    // 该popuwindow主要用于用户选择表单
    @SuppressWarnings("deprecation")
    public void initPopuWindow() {
        sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.addView(contentView);

        // 异步请求组织
        new GetListPteamAsyncTask(this, QyesApp.qyescode, "").execute();

        // 我的表单
        contentView.setPadding(0, Utils.dp2px(CreateNoteActivity.this, 45), 0, 0);// ×××保留区域××

        // 下面是初始化
        myFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popselect_options, null);
        // This tag is what findViewWithTag(QyesApp.qyescode) lookups match against.
        myFormTypeLayout.setTag(QyesApp.qyescode);
        // 为当前用户的所在组织的加号设置一个事件
        myFormTypeLayout.findViewById(R.id.add_formtype).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFormType(QyesApp.qyescode, myFormTypeLayout);
            }
        });

        //广场的表单不显示登陆账户的表单
        if (!"postToSquare".equals(scene)) {
            contentView.addView(myFormTypeLayout);// ×××当前账户的所在企业的组织×××
        }

        // 将当前组织的表单放到View里面去
        rebuildContentViewOfFormTypePopWindow(null);

        List<OrgInfoBean> orgList;
        // The "activity" extra is compared to ShangquanActivity's class name to choose the
        // organisation list. Patient accounts take precedence over it.
        String fromActivity = getIntent().getStringExtra("activity");
        if (QyesApp.isPatient()) {
            // 如果是患者账号需要特殊处理
            // 先填充心脏事件表单进去
            orgList = initHeartFormList();
        } else if (fromActivity != null && fromActivity.equals(ShangquanActivity.class.getName())) {
            //如果是从商圈进入的话
            orgList = OrgManager.getInstance().getPTeamList();
        }else {
            // 获取类型为企业的组织
            orgList = OrgManager.getInstance().getEnterprisesByOrgType("1");
        }

        // The current account's code is appended last so the loop below also builds an adapter for
        // myFormTypeLayout, which carries the same tag. This also guarantees the list is never
        // empty.
        OrgInfoBean orgInfo = new OrgInfoBean();
        orgInfo.setQyescode(QyesApp.qyescode);
        orgList.add(orgInfo);

        Map<String, PopselectOptionsAdapter> adapters = new HashMap<String, PopselectOptionsAdapter>();
        for (int i = 0; i < orgList.size(); i++) {
            OrgInfoBean bean = orgList.get(i);
            // The first entry's code becomes the default. Because the list always has at least one
            // entry, the fallback at the next null check runs only when that first code is itself
            // null.
            if (i == 0) {
                qyescode = bean.getQyescode();
            }
            // An organisation with no child view tagged by its code gets no adapter, so it cannot
            // become adapter_temp.
            LinearLayout codeView = (LinearLayout) contentView.findViewWithTag(bean.getQyescode());

            // 构建属于组织过来的表单(这其中包含了当前账户登录的组织表单)
            if (codeView != null) {
                PopselectOptionsAdapter adapter = buildFormTypesOfOrg(bean.getQyescode(), codeView);
                adapters.put(bean.getQyescode(), adapter);
            }
        }
        // Removing and re-adding the account's own layout moves it to the end of contentView's
        // children, below the organisation layouts. In the "postToSquare" scene it is only
        // removed.
        contentView.removeView(myFormTypeLayout);
        if (!"postToSquare".equals(scene)) {
            contentView.addView(myFormTypeLayout);
        }

        // 这个方法很重要,可以突出打开之前默认显示哪个组织表单
        if (qyescode == null) {
            qyescode = new FormService(this).getQyescodeUsedLatest();
        }
        setShowStatusFormTypesOfOrg(qyescode);

        // 给adapter_temp赋值
        for (Map.Entry<String, PopselectOptionsAdapter> entry : adapters.entrySet()) {
            String key = entry.getKey();
            PopselectOptionsAdapter value = entry.getValue();
            if (key.equals(qyescode)) {
                adapter_temp = value;
                break;
            }
        }

        // 下面是初始化popuwindow的一些属性和行为
        selectPopupWindow = new PopupWindow(sv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        selectPopupWindow.setOutsideTouchable(true);
        // Without a background drawable, a PopupWindow on older platforms does not dismiss on
        // outside touch or back.
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Closing the picker keeps the screen only if a form was chosen, a current form
                // code is set, or finishActivity is false. Otherwise dismissing without a choice
                // finishes the activity.
                if (hasSelectForm || cur_form_code != null || finishActivity == false) {
                    findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
                    findViewById(R.id.typeClick).setVisibility(View.VISIBLE);
                    titleTextView.setText(title);
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * 展开组织表单
     */
    private BaseOptionsAdapter expandListView(final String qyescode) {
        // The network path is taken only when contentView has more than one child. With a single
        // child, the existing adapter is refreshed directly.
        if (contentView.getChildCount() > 1) {
            LinearLayout child = (LinearLayout) contentView.findViewWithTag(qyescode);
            ListView listView = (ListView) child.findViewById(R.id.list);

            setShowStatusFormTypesOfOrg(qyescode);
            int childCountOfListView = listView.getAdapter().getCount();
            if (childCountOfListView == 0) {
                // An empty list triggers a fetch only when online, and loadingForm blocks a second
                // fetch while one is running. Offline, the organisation just stays expanded and
                // empty.
                if (Utils.networkAvailable(this) && !loadingForm) {
                    // 用AsyncTask网其子表单
                    new AsyncTask<String, Void, String>() {

                        private ProgressDialog progressDio;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // loadingForm is set and cleared on the UI thread, in onPreExecute and
                            // onPostExecute, so the check above sees a consistent value.
                            loadingForm = true;
                            progressDio = new ProgressDialog(CreateNoteActivity.this);
                            progressDio.setMessage(getResources().getString(R.string.waiting) + "...");
                            progressDio.show();
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            // A null return means success. Any non-null value is shown as a toast
                            // in onPostExecute.
                            String message = null;
                            try {
                                // 调用该方法将组织编码传过去,方法返回一串Json字符串
                                HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null,
                                        "1", "0");
                                if (HttpUtil.isAvaliable(httpResponse)) {
                                    String resultStr = EntityUtils.toString((httpResponse.getEntity()));
                                    JSONObject jsonObj = new JSONObject(resultStr);
                                    if ("true".equals(jsonObj.getString("result")) && jsonObj.has("content")
                                            && !jsonObj.isNull("content")) {
                                        // A successful result must carry "extra". If it is
                                        // missing, the JSONException branch turns it into the
                                        // toast message. When hasNewData is not "true", nothing is
                                        // stored and null is returned, so onPostExecute rebuilds
                                        // from the unchanged local data.
                                        final String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
                                        if ("true".equals(hasNewData)) {
                                            final String lastTime = jsonObj.getJSONObject("extra")
                                                    .getString("lastTime");
                                            JSONArray formArray = jsonObj.getJSONArray("content");
                                            // 得到json数组,解析它
                                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                                            for (int i = 0; i < formArray.length(); i++) {
                                                Map<String, String> map = new HashMap<String, String>();
                                                jsonObj = formArray.getJSONObject(i);
                                                map.put("fid", jsonObj.getString("id"));
                                                map.put("name", jsonObj.getString("name"));
                                                map.put("flag", "0");

                                                // Any isFlow value other than "0", including an
                                                // unexpected one, maps to type "1".
                                                map.put("type", "0".equals(jsonObj.getString("isFlow")) ? "0" : "1");
                                                map.put("qyescode", qyescode);
                                                map.put("updateTime", jsonObj.getString("lastTime"));
                                                if (jsonObj.has("iscolumns")) {
                                                    map.put("iscolumns", jsonObj.getString("iscolumns"));
                                                }
                                                if (jsonObj.has("typecode")) {
                                                    map.put("typecode", jsonObj.getString("typecode"));
                                                }
                                                if (jsonObj.has("systemcode")) {
                                                    map.put("systemcode", jsonObj.getString("systemcode"));
                                                }
                                                if (jsonObj.has("sourcecode")) {
                                                    map.put("sourcecode", jsonObj.getString("sourcecode"));
                                                }
                                                if (jsonObj.has("formPermission")) {
                                                    map.put("formPermission", jsonObj.getString("formPermission"));
                                                }
                                                list.add(map);
                                            }

                                            // 数据库操作,保存/更新表单
                                            FormService formService = new FormService(CreateNoteActivity.this);
                                            // The organisation's stored forms are replaced, not
                                            // merged: delete first, then insert the fresh list.
                                            // The timestamp is saved only after both succeed.
                                            formService.deleteAllFormTypeByQyescode(qyescode);// 首先清除
                                            formService.batchSavingFormType(list);// 然后重新填入
                                            new TimeStampUtil().saveTimeStamp(CreateNoteActivity.this,
                                                    QyesApp.curAccount, "listFormType", qyescode, "",
                                                    lastTime);
                                        }
                                    } else {
                                        message = getResources().getString(R.string.failed);
                                    }
                                } else {
                                    message = getResources().getString(R.string.failed);
                                }
                            } catch (ParseException e) {
                                Log.e(TAG, e.getMessage());
                                message = e.getMessage();
                            } catch (Resources.NotFoundException e) {
                                Log.e(TAG, e.getMessage());
                                message = e.getMessage();
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage());
                                message = e.getMessage();
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                message = e.getMessage();
                            } catch (Exception e) {
                                // This catch-all falls back to the generic failure text when the
                                // exception carries no message.
                                if (e != null && e.getMessage() != null) {
                                    Log.e(TAG, e.getMessage());
                                    message = e.getMessage();
                                } else {
                                    message = getResources().getString(R.string.failed);
                                }
                            }
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            loadingForm = false;
                            if (result == null) {
                                LinearLayout orgFormTypeLayout = (LinearLayout) contentView.findViewWithTag(qyescode);
                                // 将事件表单写进去
                                if (orgFormTypeLayout != null) {
                                    buildFormTypesOfOrg(qyescode, orgFormTypeLayout);
                                    setShowStatusFormTypesOfOrg(qyescode);
                                }
                            } else {
                                Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
                            }
                            // The progress dialog is dismissed after the result is handled,
                            // whether it succeeded or failed.
                            progressDio.dismiss();
                        }
                    }.execute();
                }
            } else {
                setShowStatusFormTypesOfOrg(qyescode);
                BaseOptionsAdapter optionAdapter = (BaseOptionsAdapter) ((ListView) contentView.findViewWithTag(
                        qyescode).findViewById(R.id.list)).getAdapter();
                updateForm(optionAdapter, qyescode);
            }
        } else {
            setShowStatusFormTypesOfOrg(qyescode);
            BaseOptionsAdapter optionAdapter = (BaseOptionsAdapter) ((ListView) contentView.findViewWithTag(qyescode)
                    .findViewById(R.id.list)).getAdapter();
            updateForm(optionAdapter, qyescode);
        }
        // This always returns null, and callers get no adapter from it.
        return null;
    }

    /**
     * 用于设置组织展开或收缩状态
     */
    public BaseOptionsAdapter setShowStatusFormTypesOfOrg(String qyescode) {
        int count = contentView.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout child = (LinearLayout) contentView.getChildAt(i);
            collapseFormTypes(child);
            if (showFormsOfCompany) {
                child.setVisibility(View.GONE);
            }
        }

        LinearLayout child = (LinearLayout) contentView.findViewWithTag(qyescode);
        if (child == null) {
            return null;
        }
        child.setVisibility(View.VISIBLE);

        return expandFormTypes(child, qyescode);
    }

    public void collapseFormTypes(LinearLayout child) {
        child.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        ((TextView) child.findViewById(R.id.orgName)).setTag("1");
        Drawable img_arrow_up = getResources().getDrawable(R.drawable.arrow_up_formtype);
        img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
        ((TextView) child.findViewById(R.id.orgName)).setCompoundDrawables(null, null, img_arrow_up, null);
    }

    public BaseOptionsAdapter expandFormTypes(LinearLayout child, String qyescode) {
        child.findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        Drawable img_arrow_down = getResources().getDrawable(R.drawable.arrow_down_formtype);
        img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(), img_arrow_down.getMinimumHeight());
        ((TextView) child.findViewById(R.id.orgName)).setCompoundDrawables(null, null, img_arrow_down, null);
        ((TextView) child.findViewById(R.id.orgName)).setTag("2");
        ListView listView = (ListView) contentView.findViewWithTag(qyescode).findViewById(R.id.list);
        ((BaseOptionsAdapter) listView.getAdapter()).setFlag(fid + "@" + this.qyescode);
        ((BaseOptionsAdapter) listView.getAdapter()).notifyDataSetChanged();
        return (BaseOptionsAdapter) listView.getAdapter();
    }

    /**
     * 放进组织的子表单
     */
    private PopselectOptionsAdapter buildFormTypesOfOrg(final String qyescode, final LinearLayout orgFormTypeLayout) {
        // 获得组织的按钮以及它的监听器(意味着按下事件才执行)
        TextView orgNameLayout = (TextView) orgFormTypeLayout.findViewById(R.id.orgName);
        orgNameLayout.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 根据加减按钮来判断应该显示还是隐藏, tag就是加减标志
                if (v.getTag().toString().equals("2")) {
                    // 隐藏
                    collapseFormTypes(orgFormTypeLayout);

                } else {
                    // 显示
                    expandListView(qyescode);
                }
            }
        });

        // 获取该组织的表单数据
        FormService formService = new FormService(CreateNoteActivity.this);
        List<Map<String, String>> orgFormTypeList = formService.getFormsByQyescode(qyescode);
        NoScrollListView optionListView = (NoScrollListView) orgFormTypeLayout.findViewById(R.id.list);
        // 列表展示
        List<String> formTypeStrList = new ArrayList<String>();

        for (Map<String, String> map : orgFormTypeList) {
            //广场的表单只显示栏目
            if ("postToSquare".equals(scene) && !"1".equals(map.get("iscolumns"))) {
                continue;
            }
            // Items are encoded as "fid@qyescode,name". The adapter flag compares against the part
            // before the comma.
            formTypeStrList.add((String) map.get("fid") + "@"
                    + (String) map.get("qyescode") + ","
                    + (String) map.get("name"));
        }

        // 构造适配器
        PopselectOptionsAdapter optionsAdapter = new PopselectOptionsAdapter(CreateNoteActivity.this, formTypeStrList,
                CreateNoteActivity.this);
        optionsAdapter.setFlag(fid + "@" + this.qyescode);
        optionListView.setAdapter(optionsAdapter);

        return optionsAdapter;
    }

    // 加载表情
    public void emotion(View v) {
        builder = new Dialog(this);
        GridView gridView = createGridView();
        builder.setContentView(gridView);
        builder.setTitle(getResources().getString(R.string.emotion));
        builder.show();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 添加表情的行为
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The modulo keeps the index inside the 25-slot array. The grid has exactly 25
                // cells, so position is 0..24 here.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        imageIds[position % imageIds.length]);
                // 图片
                ImageSpan imageSpan = new ImageSpan(CreateNoteActivity.this, bitmap);
                // 字符串
                String faceStr = Utils.getCharacter(position + 1);

                SpannableString spannableString = new SpannableString(faceStr);
                // 用ImageSpan替换faceStr
                spannableString.setSpan(imageSpan, 0, faceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                View curFocusView = getCurrentFocus();
                // The image is inserted only when the focused view is an EditText. Otherwise it is
                // dropped, but the dialog still closes.
                if (curFocusView != null && curFocusView instanceof EditText) {
                    ((EditText) curFocusView).append(spannableString);
                }
                builder.dismiss();
            }
        });
    }

    private GridView createGridView() {
        GridView gridView = new GridView(this);

        // 加载表情
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= 25; i++) {
            // 通过反射从R.drawable中取表情资源id
            int resId = 0;
            String fieldKey;
            // Field names are zero-padded to two digits: f01..f09, then f10..f25.
            if (i < 10) {
                fieldKey = "f0" + i;
            } else {
                fieldKey = "f" + i;
            }
            try {
                resId = Integer.parseInt((R.drawable.class.getDeclaredField(fieldKey)).get(null).toString());
                // If a field lookup fails, this slot keeps its old value, 0 on first load, and
                // that value is still put into the grid.
                imageIds[i - 1] = resId;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", imageIds[i - 1]);
            listItems.add(listItem);
        }
        // 生成适配器
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.team_layout_single_expression_cell,
                new String[]{"image"}, new int[]{R.id.image});
        gridView.setAdapter(simpleAdapter);

        // 设置参数
        gridView.setNumColumns(6);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setGravity(Gravity.CENTER);
        // 设置GridView的背景颜色（白色）
        gridView.setBackgroundColor(Color.WHITE);
        return gridView;
    }

    // 相机
    public void camera(View v) {
        Utils.stopPlayAudio();
        if (getCurrentFocus() != null) {// 照相机展示图片时，如果底部键盘没收起，添加图片时出现界面刷新不了，要把当前获得焦点id去掉
            getCurrentFocus().clearFocus();
        }
        int childCount = attachImgLayout.getChildCount();
        // At most 9 images, counted from the views already in attachImgLayout. The same limit goes
        // to the picker and into the toast text.
        if (childCount < 9) {
            WidgetUtil.choosePicDialog(1000, 400, childCount,
                    CreateNoteActivity.this, "intent", picPath, 9);
        } else {
            Toast.makeText(this, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{9}), Toast.LENGTH_SHORT).show();
        }
    }

    // 录像
    public void recordVideo(View v) {
        Utils.recordVideo(this);
    }

    // 保存数据
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
        outState.putString("videoPath", (String) getPublicData("videoPath"));
        outState.putString("fid", fid);
        outState.putString("qyescode", qyescode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only picPath and videoPath are read back here, although fid and qyescode are also saved.
        picPath = (String) savedInstanceState.getString("picPath");
        setPublicData("videoPath", (String) savedInstanceState.getString("videoPath"));
        // After a restore, the form list is not reopened when the window regains focus.
        showFormListOnWindowFocusChanged = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled after the superclass teardown has run.
        recycleBitmap();
    }

}
