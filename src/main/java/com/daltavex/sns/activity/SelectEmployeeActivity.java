/*
 * Lets the user pick one item, several items or a set of assignees from a list, and hands the
 * choice back through setResult. The TYPE extra picks the source: a fixed string list, a paged
 * server search when the first list entry contains "#searchFieldOption" or "heartService#", a
 * reference-table search, an "id-name" assignee list, or otherwise all members grouped under A–Z
 * and "other" headers. Each row's view tag is its id, and its check icon's tag is "1" for off or
 * "2" for on. Row clicks keep current, selectedName, selectedKey, multiSelected and assignedEmps
 * in step with those tags. done packs whichever of these applies into the result Intent and
 * finishes.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetAllMemberForSelectAsyncTask;
import com.daltavex.sns.async.GetOptionsForSelectAsyncTask;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectEmployeeActivity extends DaltavexActivity {
    public static final String SPANNER_LIST = "spannerList";
    public static final String ASSIGN_MAP = "assignMap";
    public static final String TYPE = "TYPE";
    public static final int TYPE_EMP = 1;
    public static final int TYPE_SPANNER = 2;
    public static final int TYPE_ASSIGN_TO = 3;
    public static final int TYPE_REF = 5;
    private LinearLayout llMemberList;
    /**
     * Id of the single selected row; "@@@" means nothing is selected. In multi mode done
     * overwrites it with the comma-joined ids.
     */
    private String current = "@@@";
    private String selectedName = "";
    String selectedKey = "";
    /**
     * Non-null only for TYPE_ASSIGN_TO. It maps each ticked id to its name, is changed in place by
     * row clicks and is returned whole by done.
     */
    private Map<String, String> assignedEmps;
    private int type = TYPE_EMP;
    private boolean multi = false;
    public static final String MULTI = "multi";
    /**
     * Ids ticked in multi mode. It is created only when multi is true and is seeded from the
     * comma-separated selectedName extra.
     */
    private List<String> multiSelected;
    private static final String MULTI_SEP = ",";
    /**
     * True when typing in the search box should query the server instead of filtering rows already
     * on screen.
     */
    private boolean searchInBackEnd = false;
    private String formTypeId;
    /**
     * Chooses the listPatient4Options server method instead of searchDynamicOptions.
     */
    private boolean listPatient4Options;
    private boolean loadDynamic = false;
    private PullToRefreshScrollView mPullRefreshScrollView = null;
    private ScrollView scrollView = null;
    private String key = "";
    /**
     * Offset of the next page for the server search. It goes back to 0 for a new search or a
     * pull-down and rises by one per row added, so after a first page of 15 rows the next pull-up
     * asks for start 15.
     */
    private int start = 0;
    /** The option search running now; a new search cancels it, so its answer is not added. */
    private GetOptionsForSelectAsyncTask optionsTask;
    public EditText searchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean needPull = false;

        formTypeId = getIntent().getStringExtra("formTypeId");
        type = getIntent().getIntExtra(TYPE, TYPE_EMP);
        List<String> list = (List<String>) getIntent().getSerializableExtra(SPANNER_LIST);
        // Only the first entry is inspected, and only for TYPE_SPANNER, to decide on a
        // server-backed list; that also selects the layout with pull-to-refresh.
        if (type == TYPE_SPANNER && null != list && list.size() > 0 && (list.get(0).contains("#searchFieldOption") || list.get(0).contains("heartService#"))) {
            needPull = true;
        }
        if (needPull) {
            setContentView(com.daltavex.sns.R.layout.activity_selectmember_pull);
        } else {
            setContentView(com.daltavex.sns.R.layout.activity_selectmember);
            // In the pull layout llMemberList is not taken from the layout; it is built further
            // down and put into the scroll view.
            llMemberList = (LinearLayout) findViewById(com.daltavex.sns.R.id.ll_memberlist);
        }

        current = getIntent().getStringExtra("current");
        selectedName = getIntent().getStringExtra("selectedName");
        selectedKey = getIntent().getStringExtra("selectedName");
        multi = getIntent().getBooleanExtra(MULTI, false);

        // Null, blank or the text "null" all count as no selection and become the "@@@" marker.
        if (null == current || "".equals(current.trim()) || "null".equals(current.trim())) {
            current = "@@@";
        }
        if (multi) {
            multiSelected = new ArrayList<String>();
        }
        if (null != selectedName && !"".equals(selectedName.trim()) && !"null".equals(selectedName.trim())) {
            //当处于多选状态时，以下逗号隔开
            if (multi && !"@@@".equals(selectedName)) {
                // For example, selectedName "a,b" seeds multiSelected with "a" and "b", so those
                // rows are built already ticked.
                String[] values = selectedName.split(MULTI_SEP);
                for (String val : values) {
                    multiSelected.add(val);
                }
            }

        } else {
            selectedName = "@@@";
        }


        //单选时为数据库查出来的select内容
        if (type == TYPE_SPANNER) {
            // The search box is shown only for this type, so textWatcher is attached only here.
            TextView title = (TextView) findViewById(com.daltavex.sns.R.id.txtTitle);
            title.setText(com.daltavex.sns.R.string.choice);
            findViewById(com.daltavex.sns.R.id.searchLayout).setVisibility(View.VISIBLE);
            searchEditText = (EditText) findViewById(com.daltavex.sns.R.id.search_edittext);
            searchEditText.addTextChangedListener(textWatcher);
            findViewById(com.daltavex.sns.R.id.searchImageView).setVisibility(View.GONE);

            if (null != list && list.size() > 0) {
                if (list.get(0).contains("#searchFieldOption") || list.get(0).contains("heartService#")) {
                    // Any first entry containing "heartService#" switches the server search to the
                    // patient method.
                    if ("heartService#".equals(list.get(0)) || list.get(0).contains("heartService#")) {
                        listPatient4Options = true;
                    }
                    loadDynamic = true;
                    this.searchInBackEnd = true;
                    mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(com.daltavex.sns.R.id.pull_refresh_scrollview);
                    scrollView = mPullRefreshScrollView.getRefreshableView();

                    llMemberList = new LinearLayout(this);
                    llMemberList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    llMemberList.setOrientation(LinearLayout.VERTICAL);
                    llMemberList.setBackgroundColor(Color.parseColor("#222222"));
                    llMemberList.setPadding(0, 0, 0, 1);

                    scrollView.addView(llMemberList);
                    // A null gesture makes this the first page of a new search.
                    loadDynamic(null);
                } else {
                    // Static entries use the same string as both id and name.
                    for (String str : list) {
                        MemberInfo e = new MemberInfo();
                        e.setId(str);
                        e.setName(str);
                        View view = createMemberItem(e, null);
                        llMemberList.addView(view);
                    }
                }
            }
        } else if (type == TYPE_REF) {//关联表的时候,搜索关联表数据
            String key = getIntent().getStringExtra("refKey");
            String tQyescode = getIntent().getStringExtra("tQyescode");
            GetOptionsForSelectAsyncTask asyncTask = new GetOptionsForSelectAsyncTask(this,
                    "searchRefOptions", key, null, tQyescode, formTypeId);
            asyncTask.execute();
        } else if (type == TYPE_ASSIGN_TO) {
            TextView title = (TextView) findViewById(com.daltavex.sns.R.id.txtTitle);
            title.setText(com.daltavex.sns.R.string.choice);

            assignedEmps = (Map<String, String>) getIntent().getSerializableExtra(ASSIGN_MAP);
            //保存所有list 中的员工信息

            List<MemberInfo> members = new ArrayList<MemberInfo>();
            for (String str : list) {

                MemberInfo e = new MemberInfo();
                // Each entry is split at its first '-': "42-Ann Lee" gives id "42" and name "Ann
                // Lee". assignedEmps decides which rows start ticked.
                e.setId(str.substring(0, str.indexOf("-")));
                e.setName(str.substring(str.indexOf("-") + 1));
                members.add(e);
                View view = createMemberItem(e, assignedEmps);
                llMemberList.addView(view);
            }
        } else {
            // TYPE_EMP and any other unmatched type show the full member list.
            initEmp();
        }
    }

    /**
     * Requests one page of 15 rows from offset start, filtered by key. A null pullToRefresh means
     * a new search: start goes back to 0, the loading view replaces the list, and the running task
     * is cancelled without interruption. That way an old answer does not mix into the new list.
     * With a gesture the list stays visible and nothing is cancelled.
     */
    private void loadDynamic(PullToRefreshBase pullToRefresh) {
        if (pullToRefresh == null) {
            start = 0;
            findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
            mPullRefreshScrollView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            mPullRefreshScrollView.setVisibility(View.VISIBLE);
        }

        String typeAttrId = getIntent().getStringExtra("typeAttrId");
        String tQyescode = getIntent().getStringExtra("tQyescode");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", start);
        params.put("count", 15);
        params.put("key", key);
        params.put("pullToRefresh", pullToRefresh);

        if (pullToRefresh == null && optionsTask != null) {
            optionsTask.cancel(false);
        }
        if (listPatient4Options) {
            GetOptionsForSelectAsyncTask asyncTask = new GetOptionsForSelectAsyncTask(this,
                    "listPatient4Options", typeAttrId, params, tQyescode, formTypeId);
            optionsTask = asyncTask;
            asyncTask.execute();
        } else {
            GetOptionsForSelectAsyncTask asyncTask = new GetOptionsForSelectAsyncTask(this,
                    "searchDynamicOptions", typeAttrId, params, tQyescode, formTypeId);
            optionsTask = asyncTask;
            asyncTask.execute();
        }

    }

    /**
     * Pull-down restarts at offset 0; createOption then clears the rows before adding the first
     * page.
     */
    public void pullDownToRefresh(PullToRefreshBase pullToRefresh) {
        start = 0;
        loadDynamic(pullToRefresh);
    }

    /**
     * Pull-up keeps start, so the next page begins right after the rows already shown.
     */
    public void pullUpToLoadMore(PullToRefreshBase pullToRefresh) {
        loadDynamic(pullToRefresh);
    }

    /**
     * Creates 27 hidden section views tagged A to Z and "other" before any member arrives.
     * createItem later finds them by tag and reveals each one that receives members.
     */
    private void initEmp() {
        String tQyescode = getIntent().getStringExtra("tQyescode");
        String[] capital = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
                "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "other"};
        LinearLayout capitalLayout;
        for (String s : capital) {
            capitalLayout = (LinearLayout) getLayoutInflater().inflate(com.daltavex.sns.R.layout.capital, null);
            capitalLayout.setTag(s);
            capitalLayout.setVisibility(View.GONE);
            ((TextView) capitalLayout.getChildAt(0)).setText(s);
            llMemberList.addView(capitalLayout);
        }

        GetAllMemberForSelectAsyncTask asyncTask = new GetAllMemberForSelectAsyncTask(this, tQyescode);
        asyncTask.execute();
    }

    public void createItem(List<MemberInfo> list) {
        if (null == list || 0 == list.size()) {
            Toast.makeText(SelectEmployeeActivity.this, com.daltavex.sns.R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        String capital;
        LinearLayout capitalLayout = null;
        View item_itemView;

        // Each member goes under its upper-cased getPyszm value. It goes under "other" when that
        // value is null, blank or "null", or when no section carries that tag: "b" lands in B, "3"
        // in other.
        for (MemberInfo info : list) {
            capital = "other";
            if (info.getPyszm() != null && !"".equals(info.getPyszm().trim()) && !"null".equals(info.getPyszm().trim())) {
                capital = info.getPyszm().toUpperCase();
            }
            if (llMemberList.findViewWithTag(capital) == null) {
                capitalLayout = (LinearLayout) llMemberList.findViewWithTag("other");
            } else if (llMemberList.findViewWithTag(capital) instanceof LinearLayout) {
                capitalLayout = (LinearLayout) llMemberList.findViewWithTag(capital);
            }
            capitalLayout.setVisibility(View.VISIBLE);
            item_itemView = createMemberItem(info, null);
            capitalLayout.addView(item_itemView);
        }


    }


    /**
     * With loadDynamic set, rows are appended page by page. A start of 0 clears the old rows
     * first, an empty first page shows no_data, and an empty later page changes nothing, which
     * ends paging. Otherwise the whole list is replaced, and an empty answer only shows a toast
     * and keeps the old rows.
     */
    public void createOption(List<MemberInfo> list, PullToRefreshBase pullToRefresh) {
        if (loadDynamic) {
            if (pullToRefresh != null) {
                pullToRefresh.dataLoaded();
            }

            if (start == 0) {
                llMemberList.removeAllViews();
            }

            if (null == list || list.size() <= 0) {
                if (start == 0) {
                    mPullRefreshScrollView.setVisibility(View.GONE);
                    findViewById(R.id.loadingLayout).setVisibility(View.GONE);
                    findViewById(com.daltavex.sns.R.id.no_data).setVisibility(View.VISIBLE);
                }
                return;
            }

            mPullRefreshScrollView.setVisibility(View.VISIBLE);
            findViewById(com.daltavex.sns.R.id.no_data).setVisibility(View.GONE);
            findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            View view;
            for (MemberInfo info : list) {
                view = createMemberItem(info, null);
                llMemberList.addView(view);
                // start counts the rows shown, so it is the offset the next pull-up requests.
                start++;
            }
        } else {
            if (null == list || 0 == list.size()) {
                Toast.makeText(SelectEmployeeActivity.this, com.daltavex.sns.R.string.no_data, Toast.LENGTH_SHORT).show();
                return;
            }

            llMemberList.removeAllViews();

            View view;
            for (MemberInfo info : list) {
                view = createMemberItem(info, null);
                llMemberList.addView(view);
            }
        }
    }

    /**
     * Builds one row tagged with the item id. Icon tag "2" with the selected drawable marks it
     * ticked, and "1" with select marks it off. With assignedEmps the tick follows the map;
     * otherwise it follows multiSelected or, in single mode, current.
     */
    private View createMemberItem(final MemberInfo e, final Map<String, String> assignedEmps) {
        final View itemView = getLayoutInflater().inflate(com.daltavex.sns.R.layout.item_selectmember, null);
        ImageView imgSelect = (ImageView) itemView.findViewById(com.daltavex.sns.R.id.imgAuOpen);
        String name = e.getName();
        String key = e.getId();
        if (null == assignedEmps) {
            boolean isOn = false;
            if (multi) {
                isOn = multiSelected.contains(e.getId());
            } else {
                isOn = current.equals(e.getId());
            }
            //单选/多选没有被选中
            if (!isOn) {
                imgSelect.setTag("1");
                imgSelect.setBackgroundResource(com.daltavex.sns.R.drawable.select);
            } else {
                // Rebuilding the current row in single mode refills selectedName and selectedKey
                // from it, so a reloaded list restores the name and sets selectedKey to the row's
                // id.
                if (!multi) {
                    selectedName = name;
                    selectedKey = key;
                }
                imgSelect.setTag("2");
                imgSelect.setBackgroundResource(com.daltavex.sns.R.drawable.selected);
            }
        } else {
            //指派给
            if (assignedEmps.containsKey(e.getId())) {
                imgSelect.setTag("2");
                imgSelect.setBackgroundResource(com.daltavex.sns.R.drawable.selected);
            } else {
                imgSelect.setTag("1");
                imgSelect.setBackgroundResource(com.daltavex.sns.R.drawable.select);
            }
        }

        itemView.findViewById(com.daltavex.sns.R.id.head).setVisibility(View.GONE);
        TextView txtName = (TextView) itemView.findViewById(com.daltavex.sns.R.id.txtMemberName);
        txtName.setText(e.getName());

        itemView.setTag(e.getId());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assign mode toggles the id in the shared map. flag is read once before any
                // change, so only one of the two branches runs per click.
                if (null != assignedEmps) {//指派给
                    String tag = v.getTag().toString();
                    String flag = v.findViewById(com.daltavex.sns.R.id.imgAuOpen).getTag().toString();
                    if (flag.equals("2")) {
                        //放弃选择
                        assignedEmps.remove(tag);
                        v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("1");
                        v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.select);
                    }
                    if (flag.equals("1")) {
                        assignedEmps.put(tag, name);
                        v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("2");
                        v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.selected);
                    }
                } else {
                    String tag = v.getTag().toString();
                    String flag = v.findViewById(com.daltavex.sns.R.id.imgAuOpen).getTag().toString();
                    // Single mode: with nothing chosen, the clicked row becomes current. Clicking
                    // the current ticked row again clears all back to "@@@". Clicking another row
                    // unticks the old row if it is still on screen (after a search reload it may
                    // not be) and ticks the new one.
                    if (!multi) {
                        if (current.equals("@@@")) {
                            current = v.getTag().toString();
                            selectedName = name;
                            selectedKey = key;
                            v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("2");
                            // v itself carries the tag current, so this lookup returns v.
                            v.findViewWithTag(current).findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.selected);
                        } else {//第二次点击才能取消选中
                            if (tag.equals(current) && flag.equals("2")) {
                                current = "@@@";
                                selectedName = "@@@";
                                selectedKey = "";
                                v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("1");
                                v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.select);
                            } else {
                                View oldItem = llMemberList.findViewWithTag(current);
                                if (oldItem != null) {
                                    oldItem.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.select);
                                    oldItem.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("1");
                                }
                                current = tag;
                                selectedName = name;
                                selectedKey = key;
                                v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("2");
                                v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.selected);
                            }
                        }
                    } else {
                        // Multi mode only toggles the tick and the id in multiSelected; the
                        // contains check keeps each id in the list once.
                        if (flag.equals("2")) {
                            // 放弃选择
                            v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("1");
                            v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.select);
                            multiSelected.remove(tag);
                        } else {
                            v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setTag("2");
                            v.findViewById(com.daltavex.sns.R.id.imgAuOpen).setBackgroundResource(com.daltavex.sns.R.drawable.selected);
                            if (!multiSelected.contains(tag)) {
                                multiSelected.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return itemView;
    }

    /**
     * Assign mode returns only ASSIGN_MAP. Otherwise multi ids are joined: ["a","b"] builds "a,b,"
     * and the last comma is cut off to give "a,b", while an empty set gives "@@@". In multi mode
     * selectedName is set to that joined text. componentId is echoed back, or -1 when the caller
     * gave none.
     */
    public void done(View v) {
        Intent intent = new Intent();
        if (null != assignedEmps) {
            intent.putExtra(ASSIGN_MAP, (Serializable) assignedEmps);
        } else {
            if (multi) {
                if (multiSelected.size() == 0) {
                    current = "@@@";
                } else {
                    StringBuilder values = new StringBuilder();
                    for (String val : multiSelected) {
                        values.append(val).append(MULTI_SEP);
                    }
                    values.delete(values.lastIndexOf(MULTI_SEP), values.length());
                    current = values.toString();
                }
                selectedName = current;
            }
            intent.putExtra("current", current);
            intent.putExtra("selectedName", selectedName);
            intent.putExtra("selectedKey", selectedKey);
            intent.putExtra("componentId", getIntent().getIntExtra("componentId", -1));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Without a server search every row is hidden first. An empty box shows all rows
            // again; otherwise only rows whose txtMemberName text contains the typed text
            // (case-sensitive) are shown.
            if (!searchInBackEnd) {
                final int count = llMemberList.getChildCount();

                for (int i = 0; i < count; i++) {
                    llMemberList.getChildAt(i).setVisibility(View.GONE);
                }
                if (s.toString().equals("")) {
                    for (int i = 0; i < count; i++) {
                        llMemberList.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                } else {
                    for (int i = 0; i < count; i++) {// 遍历分组
                        View view = llMemberList.getChildAt(i);
                        TextView textView = (TextView) view.findViewById(com.daltavex.sns.R.id.txtMemberName);
                        String str = textView.getText().toString();
                        if (str.contains(s))// 查找相似的分组
                        {
                            llMemberList.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // With a server search each edit becomes a new first-page query for the typed key
                // and cancels the one still running.
                key = s.toString();
                loadDynamic(null);
            }

        }
    };

}
