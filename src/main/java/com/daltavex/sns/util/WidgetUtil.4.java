package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.AMapActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ProcessHistoryActivity;
import com.daltavex.sns.activity.StandardImageXML;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description UI组件工具类
 */
public class WidgetUtil {
    static String url = "";

    // 校验单个表单字段，出错时把提示加入 errors 并返回 false
    private static boolean validateField(List<String> errors, Map<String, String> intentMap, String value, boolean isFieldEmpty) {
        // A field is required only when "notnull" is exactly "yes". Any other value, or no key,
        // means optional.
        boolean isRequired = "yes".equals(intentMap.get("notnull"));
        boolean valid;
        // An empty required field gets one error, and no format or length checks run for it.
        if (isRequired && isFieldEmpty) {
            errors.add(I18NUtil.getMessage(R.string.value_no_allow_blank, new Object[]{intentMap.get("display")}));
            valid = false;
        } else {
            if ("EditText".equals(intentMap.get("component"))) {
                if (intentMap.containsKey("type")) {
                    String type = intentMap.get("type");
                    // Only a lone "." is rejected for Int and Money. Other number formats are not
                    // checked here.
                    if ((type.equals("Int") || type.equals("Money")) && value.equals(".")) {
                        errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
                        return false;
                    }
                }
                // The 255-character limit applies only to EditText components, so 256 characters
                // fails and 255 passes.
                if (value.length() > 255) {
                    errors.add(I18NUtil.getMessage(R.string.value_no_exceed_count, new Object[]{intentMap.get("display"), Integer.valueOf(255)}));
                    return false;
                }
            }
            // The "component" key must be present, since this call dereferences it directly,
            // unlike the null-safe check above.
            if (intentMap.get("component").equals("Percent") && value.equals(".")) {
                errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
                valid = false;
            } else if ("Url".equals(intentMap.get("component")) && !value.trim().equals("") && !Checker.isURL(value)) {
                errors.add((String) intentMap.get("display") + ",请输入正确的网址");
                valid = false;
            } else {
                valid = true;
            }
        }
        // The result is true only when no error was added for this field.
        return valid;
    }

    /**
     * Rebuilds the message body in layout from the form JSON. Any activity other than
     * NewsDetailActivity is cast to ProcessHistoryActivity, so only these two activity types are
     * accepted.
     */
    public static void buildTextViewOfMsg4ProcessForm(String json, String location, String formValue, String create_user_account, final Activity activity, LinearLayout layout, final String qyescode) throws JSONException {
        String TAG = null;
        LinearLayout first_mst_layout = null;
        TextView locationTextView = null;
        if (activity.getClass().equals(NewsDetailActivity.class)) {
            first_mst_layout = ((NewsDetailActivity) activity).first_mst_layout;
            TAG = "NewsDetailActivity";
            locationTextView = ((NewsDetailActivity) activity).locationTextView;
        } else {
            TAG = "ProcessHistoryActivity";
            locationTextView = ((ProcessHistoryActivity) activity).locationTextView;
        }

        // Clearing first keeps repeated calls from stacking duplicate rows.
        layout.removeAllViews();
        //修改按钮
        if (!create_user_account.equals(QyesApp.curAccount) || formValue.equals("文本消息")) {
            // Only the creator may edit, and a plain text message never offers editing.
            first_mst_layout.findViewById(R.id.modify).setVisibility(View.INVISIBLE);
        }
        // For a plain text message, json holds the message text itself, not JSON.
        if (formValue.equals("文本消息")) {
            activity.getLayoutInflater();
            LinearLayout tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);

            // Newlines become <br> because Html.fromHtml treats raw newlines as plain whitespace.
            String s = Utils.replaceEmotionalChars(json);
            if (s != null) {
                s = s.replace("\n", "<br>");
            }
            ((TextView) tvlayout.findViewById(R.id.value)).setText(Html.fromHtml(s, Utils.createImageGetter(activity), null));
            ((TextView) tvlayout.findViewById(R.id.display)).setVisibility(View.GONE);

            ((TextView) tvlayout.findViewById(R.id.value)).getText().toString();
            ((TextView) tvlayout.findViewById(R.id.display)).getText().toString();
            layout.addView(tvlayout);
        } else {
            // For other form types, json must be a JSON array of field objects. A parse failure is
            // thrown to the caller, not caught.
            JSONArray json2 = new JSONArray(json);

            String display = null;
            for (int j = 0; j < json2.length(); j++) {
                JSONObject jobj = json2.getJSONObject(j);
                // Entries need "value" plus "display" or "label", with "display" preferred.
                // Entries without them add no row.
                if ((jobj.has("label") || jobj.has("display")) && jobj.has("value")) {
                    String st;
                    if (jobj.has("display")) {
                        st = jobj.getString("display");
                    } else {
                        st = jobj.getString("label");
                    }
                    // The wrapped label is used only by the plain text rows. Record, Attachment
                    // and Images set the unwrapped label themselves.
                    display = Utils.plusTextViewWrap(st);
                    String id_temp = null;
                    if (jobj.has("id")) {
                        id_temp = jobj.getString("id");
                    }
                    final String id = id_temp;
                    final String value = jobj.getString("value");
                    // component is required. getString throws here, outside any per-component try,
                    // so the exception reaches the caller.
                    String component = jobj.getString("component");
                    LinearLayout tvlayout = null;
                    if (component.equals("Record")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.record, null);
                        // The row has a fixed height taken from a dimension resource, truncated to
                        // whole pixels.
                        int h = new Float(activity.getResources().getDimension(R.dimen.item_form_height2)).intValue();
                        tvlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                        tvlayout.setBackgroundDrawable(null);
                        tvlayout.findViewById(R.id.icon).setVisibility(View.GONE);
                        ((View) tvlayout.findViewById(R.id.del)).setVisibility(View.GONE);
                        ImageButton audioBtn = (ImageButton) tvlayout.findViewById(R.id.value);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            // The literal string "null" counts as empty, just like a null or blank
                            // value.
                            if (value != null && !"".equals(value) && !"null".equals(value)) {
                                JSONObject json3 = new JSONObject(value);
                                // Only a value object with localPath shows the player. Other
                                // recordings leave the button in its layout default.
                                if (json3.has("localPath")) {    // 流程表单录音
                                    audioBtn.setVisibility(View.VISIBLE);
                                    ((RelativeLayout)(audioBtn.getParent())).setVisibility(View.VISIBLE);//语音所在布局可见
                                    // A local copy is played directly when it still exists.
                                    // Otherwise the file is fetched by fileNum.
                                    if (new File(json3.getString("localPath")).exists()) {
                                        Utils.bindAudioPlayer(audioBtn, new File(json3.getString("localPath")).getAbsolutePath(), activity);
                                    } else {
                                        String cloudPath = json3.getString("cloudPath");
                                        String displayName = cloudPath.substring(cloudPath.lastIndexOf(File.separator));
                                        // In release builds a missing fileNum goes on to
                                        // getString, which throws a JSONException that the catch
                                        // below turns into a data_wrong toast.
                                        if (!json3.has("fileNum") && QyesApp.debug) {
                                            Toast.makeText(activity, "表单字段 录音   fileName=" + displayName + ",path" + cloudPath + ",没有fileNum", Toast.LENGTH_SHORT).show();
                                            continue;
                                        } else {
                                            Utils.downloadAmr(json3.getString("fileNum"), displayName, audioBtn, activity, qyescode);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed field value only logs and shows a toast. The row is
                            // still added below with whatever was filled in before the error.
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Attachment")) {// 附件
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.attachment, null);
                        tvlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tvlayout.setBackgroundDrawable(null);
                        tvlayout.findViewById(R.id.icon).setVisibility(View.GONE);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            // The value is a JSON array of file objects, and each one gets its own
                            // item row.
                            if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                                JSONArray paramArray = new JSONArray(value);
                                for (int i = 0; i < paramArray.length(); i++) {
                                    activity.getLayoutInflater();
                                    LinearLayout itemLayou = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.item_attachment, null);
                                    ((LinearLayout) tvlayout.findViewById(R.id.value)).addView(itemLayou);
                                    itemLayou.findViewById(R.id.del).setVisibility(View.GONE);

                                    JSONObject json3 = paramArray.getJSONObject(i);

                                    TextView tv = (TextView) itemLayou.findViewById(R.id.name);
                                    if (json3.has("localPath")) {
                                        final String localPath = json3.getString("localPath");
                                        if (new File(localPath).exists()) {
                                            // The shown name drops the directory and everything up
                                            // to the first underscore. For example,
                                            // "/sdcard/x/123_report.pdf" shows as "report.pdf". A
                                            // name without an underscore is shown whole.
                                            String name = localPath.substring(localPath.lastIndexOf(File.separator) + 1);
                                            String fileName = name;
                                            if (name.contains("_")) {
                                                fileName = name.substring(name.indexOf("_") + 1);
                                            }
                                            tv.setText(fileName);
                                            tv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Utils.openFile(localPath, activity);
                                                }
                                            });
                                        } else {
                                            final String cloudPath = json3.getString("cloudPath");
                                            // Cloud entries show the last path segment. For
                                            // example, "a/b/c.doc" shows as "c.doc".
                                            String displayName = cloudPath.substring(cloudPath.lastIndexOf("/") + 1);
                                            tv.setText(displayName);
                                            // In debug builds a missing fileNum leaves the name
                                            // shown but not clickable. In release builds getString
                                            // throws and the catch below handles it.
                                            if (!json3.has("fileNum") && QyesApp.debug) {
                                                Toast.makeText(activity, "表单字段  附件  fileName=" + displayName + ",path" + cloudPath + ",没有fileNum", Toast.LENGTH_SHORT).show();
                                            } else {
                                                final String fileNum = json3.getString("fileNum");
                                                tv.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Utils.downloadAttachment(fileNum, displayName, activity, qyescode);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Images")) {// 图片
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.imgview_wrapgridview, null);
                        WrapContentGridView gridView = (WrapContentGridView) tvlayout.findViewById(R.id.flipper_attach);
                        try {
                            ((TextView) tvlayout.findViewById(R.id.display)).setText(jobj.has("display") ? jobj.getString("display") : jobj.getString("label"));
                            if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                                List<String> pathes = new ArrayList<String>();

                                JSONArray jsonarray = new JSONArray(value);
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject json3 = jsonarray.getJSONObject(i);
                                    if (json3.has("localPath")) {
                                        if (new File(json3.getString("localPath")).exists()) {
                                            pathes.add(json3.getString("localPath"));
                                        } else {
                                            // A missing local image falls back to a path built
                                            // from cloudPath. Entries without localPath are
                                            // skipped entirely.
                                            pathes.add(ApplicationFileServiceInvoker.getImagePath(qyescode, json3.getString("cloudPath")));
                                        }
                                    }
                                }

                                // With no usable paths, no adapter is set and the grid keeps its
                                // layout default visibility.
                                if (pathes.size() > 0) {
                                    gridView.setVisibility(View.VISIBLE);
                                    PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(activity, pathes);
                                    gridView.setAdapter(picturesGriview);
                                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Cells without a tag do nothing when tapped.
                                            if (view.getTag() != null) {
                                                String url = view.getTag().toString();
                                                Intent intent = new Intent(activity, StandardImageXML.class);
                                                intent.putExtra("url", url);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            if (QyesApp.debug) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, R.string.data_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (component.equals("Telephone")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        TextView tv = (TextView) tvlayout.findViewById(R.id.value);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            tv.setText(Utils.formatPhoneNumber(value));
                            tv.setTextColor(Color.BLUE);
                            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            tv.setClickable(true);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.call) + ":" + value).setPositiveButton(
                                            activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // The dialog confirms before dialing. The raw value
                                                    // goes into the tel: URI, while the formatted number
                                                    // is only displayed. ACTION_CALL dials directly and
                                                    // requires the CALL_PHONE permission.
                                                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + value));
                                                    activity.startActivity(phoneIntent);
                                                }
                                            }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                                    dlg.show();
                                }
                            });
                        }
                    } else if (component.equals("Location")) {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        /** 长文本不换行问题 */
                        if (QyesApp.american) {
                            // 适用于英文自动换行
                            ((TextView) tvlayout.findViewById(R.id.display)).setLayoutParams(new LinearLayout.LayoutParams(new Float(activity.getResources().getDimension(R.dimen.textviewweidth_american)).intValue(), LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        TextView tv = (TextView) tvlayout.findViewById(R.id.value);

                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // The label shows element 0 of the parsed location, while the unparsed
                            // value is what the map screen receives.
                            tv.setText(parseLocationValue(value)[0]);
                            tv.setTextColor(Color.BLUE);
                            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            tv.setClickable(true);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With QyesApp.american set, the address opens in
                                    // LocateAddressActivity. Otherwise it opens in AMapActivity,
                                    // which is also told to show the user's own position.
                                    if (QyesApp.american) {// 海外填 选择地址
                                        Intent intent = new Intent(activity, LocateAddressActivity.class);
                                        intent.putExtra("address", value);
                                        activity.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(activity, AMapActivity.class);
                                        intent.putExtra("isShowMe", "Y");
                                        intent.putExtra("address", value);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                        }
                    } else if (component.equals("Employee")) {// 人员类型
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // Only ProcessHistoryActivity shows the raw key as a fallback.
                            // NewsDetailActivity shows a value only if an option matches.
                            if (activity.getClass().equals(ProcessHistoryActivity.class)) {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(value);
                            }
                            if (jobj.has("options")) {
                                JSONArray options = new JSONArray(jobj.getString("options"));
                                for (int i = 0; i < options.length(); i++) {
                                    String option = options.getString(i);
                                    // Options are "key-name" strings. The prefix includes the
                                    // hyphen, so value "1" does not match "12-Sales". A match on
                                    // "12-Sales" for value "12" shows "Sales".
                                    if (option.startsWith(value + "-")) {
                                        ((TextView) tvlayout.findViewById(R.id.value)).setText(option.substring(option.indexOf("-") + 1));
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (component.equals("Percent")) {// 百分比
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(value + "%");
                        }
                    } else if (component.equals("Switch")) {// 开关
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            // Only "1" means yes. Any other non-empty value shows no.
                            if (value.equals("1")) {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(R.string.yes);
                            } else {
                                ((TextView) tvlayout.findViewById(R.id.value)).setText(R.string.no);
                            }
                        }
                    } else if (component.equals("Url")) {// 网址
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            ((TextView) tvlayout.findViewById(R.id.value)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(value);
                            ((TextView) tvlayout.findViewById(R.id.value)).setTextColor(Color.parseColor("#ff9500"));
                            ((TextView) tvlayout.findViewById(R.id.value)).setClickable(true);
                        }
                    } else {
                        activity.getLayoutInflater();
                        tvlayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textview1, null);
                        ((TextView) tvlayout.findViewById(R.id.display)).setText(display);
                        if (value != null && !"".equals(value.trim()) && !"null".equals(value)) {
                            String s = Utils.replaceEmotionalChars(value);
                            if (s != null) {
                                s = s.replace("\n", "<br>");
                            }
                            ((TextView) tvlayout.findViewById(R.id.value)).setText(Html.fromHtml(s, Utils.createImageGetter(activity), null));
                        }
                    }
                    // Each row is tagged with the field id, which is null when the entry has no
                    // "id".
                    tvlayout.setTag(id);
                    layout.addView(tvlayout);

                    // Each field row is followed by a 1-pixel grey divider with a 10-pixel right
                    // margin.
                    View underline = new View(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    underline.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    params.rightMargin = 10;
                    underline.setLayoutParams(params);
                    layout.addView(underline);
                } else if (jobj.has("fid")) {
                    String topictypeid = jobj.getString("topictypeid");
                }
            }
        }
        // The location row is shown only for a non-blank location other than the text "null".
        if (location != null && !"".equals(location.trim()) && !"null".equals(location)) {
            locationTextView.setVisibility(View.VISIBLE);
            ((View) (locationTextView.getParent())).setVisibility(View.VISIBLE);//地址所在父布局可见
            String s = parseLocationValue(location)[0];
            locationTextView.setText(s);
            locationTextView.setTextColor(Color.parseColor("#0173d4"));
            locationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QyesApp.american) {// 海外填 选择地址
                        Intent intent = new Intent(activity, LocateAddressActivity.class);
                        intent.putExtra("address", location);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, AMapActivity.class);
                        intent.putExtra("address", location);
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            locationTextView.setText("");
            locationTextView.setVisibility(View.GONE);
            if(((View) (locationTextView.getParent()))!=null){
                ((View) (locationTextView.getParent())).setVisibility(View.GONE);//地址所在父布局不可见
            }
        }

        // A "流程表单" message always hides the location row, even if the branch above just made it
        // visible, so this check must stay after it.
        if (formValue != null && "流程表单".equals(formValue)) {
            locationTextView.setText("");
            locationTextView.setVisibility(View.GONE);
            if(((View) (locationTextView.getParent()))!=null){
                ((View) (locationTextView.getParent())).setVisibility(View.GONE);//地址所在父布局不可见
            }
        }
    }
}
