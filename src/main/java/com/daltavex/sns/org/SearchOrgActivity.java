/*
 * Lets the user search for organizations or subscriptions by keyword and open a detail screen for
 * a result. The launching intent sets the search mode (TYPE_ORG or TYPE_SUB) and several flags. It
 * may also carry a ready result under "orgInfo" or "orgInfoList", which is passed straight to
 * setWebData. A single result opens the detail activity at once. Several results fill mlist for
 * the adapter, and the matching beans are kept in orgInfoList at the same positions for row
 * clicks. onActivityResult then decides whether to close this screen, go to MainActivity, or copy
 * a picked value onto one of three filter buttons.
 */
package com.daltavex.sns.org;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.async.SearchOrgReCompanyAsyncTask;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class SearchOrgActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Detail screens opened with this code close this screen only when their result carries FINISH
     * set to true.
     */
    private static final int REQUEST_CODE_FINISH = 100;
	/**
	 * Used when the screen was opened from BizcardAddActivity: any RESULT_OK under this code
	 * closes this screen, whatever the extras hold.
	 */
	private static final int ACTIVITY_FINISH = 101;
    /**
     * Request codes 144, 145 and 146 each belong to one filter button, so onActivityResult can
     * write the returned "type" text back onto the button that asked for it.
     */
    private static final int HOSCODE = 144;

    /** 医院等级 */

    private static final int HOSLEVCODE = 145;

    /** 医院类型 */

    private static final int HOSTYPECODE = 146;

    public static final String FINISH = "finish";

	public static String FROM_REGISTER = "fromregister";
    public static String IS_RECOM_COMPANY = "isRecomCompany";
    /** 单位列表 */
    private ListView listView;

    /** 单位列表适配器 */
    private  OrgAdapter adapter;

    /** 以获取的单位列表 */
    private  List<OrgInfo> mlist = new ArrayList<OrgInfo>();

    private Button hos;

    private Button hosLevel;

    private Button hosType;

    /** 搜索框 */
    private EditText editText;

    /** 搜索按钮 */
    private Button btnSearch;

    /** 没有相关单位提示 */
    private LinearLayout llSorry;

    /**创建单位提醒*/
    private TextView txtGoCreateOrg;

    public static final String SEARCH_TYPE = "search_type";

    /**
     * The integer search mode, 1 or 3, is passed to SearchOrgAsyncTask as a string, so a
     * subscription search sends "3".
     */
    public static final int TYPE_ORG = 1;
    public static final int TYPE_SUB = 3;
    private int searchType = TYPE_ORG;

    private boolean fromRegister = false;

    /**
     * Holds the result beans at the same positions as mlist, so a row click at position i reads
     * bean i; setWebData(List) replaces it whenever it fills the list.
     */
    private List<OrgInfoBean> orgInfoList;

    private String head_url;

    public static final String ISHEART = "isHeart";

    private boolean isHeart = false;

    public static final String SHOWHOSPITAL = "showHospital";

    private boolean isShowHospital = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchorg);
        hos = (Button) findViewById(R.id.finddoc_addr);
        hosLevel = (Button) findViewById(R.id.finddoc_level);
        hosType = (Button) findViewById(R.id.finddoc_hos);
        hosLevel.setOnClickListener(this);
        hos.setOnClickListener(this);
        hosType.setOnClickListener(this);
        // Read before initView, because the row click handler, the input filter and the prompt
        // texts all branch on searchType.
        searchType = getIntent().getIntExtra(
                SEARCH_TYPE, TYPE_ORG);
        if (searchType == TYPE_SUB) {
            ((TextView) findViewById(R.id.txtPrompt))
                    .setText(R.string.search_sub_pro);
            ((TextView) findViewById(R.id.txtTitle))
            .setText(R.string.search_subscription);
        }
        if(QyesApp.isDlkHeart()) {
            ((TextView) findViewById(R.id.txtTitle))
            .setText("搜索医院");
        }
		//标识是否从注册流程入口进来的。
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);

        isHeart = getIntent().getBooleanExtra(ISHEART, false);
        isShowHospital = getIntent().getBooleanExtra(
                SHOWHOSPITAL, false);
        orgInfoList = new ArrayList<OrgInfoBean>();
        initView();

        // The recommendation task starts only when the extra holds the same text as its own key,
        // "isRecomCompany".
        if (IS_RECOM_COMPANY.equals(getIntent().getStringExtra(IS_RECOM_COMPANY))) {
            SearchOrgReCompanyAsyncTask reCompanyAsyncTask = new SearchOrgReCompanyAsyncTask(this);
            reCompanyAsyncTask.execute();
        }
        // Ready results from the intent go through the same setWebData paths as search results, so
        // a single bean opens its detail screen straight away.
        OrgInfoBean orgInfoBean =  (OrgInfoBean) getIntent().getSerializableExtra("orgInfo");
        if (orgInfoBean != null) {
            setWebData(orgInfoBean);
        }
        // This local list hides the field of the same name; the field is only replaced once
        // setWebData(List) takes its multi-result branch.
        List<OrgInfoBean> orgInfoList =  (List<OrgInfoBean>) getIntent().getSerializableExtra("orgInfoList");
        if (orgInfoList != null && orgInfoList.size() > 0) {
            setWebData(orgInfoList);
        }
	}

    private void initView() {

        // The adapter keeps the same list object as mlist, so clearing and refilling mlist and
        // then calling notifyDataSetChanged is enough to redraw the rows.
        adapter = new OrgAdapter(this, mlist);
        listView = (ListView) findViewById(R.id.listViewResultt);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                Intent intent = new Intent();
                if (searchType == TYPE_SUB) {
                    intent.setClass(SearchOrgActivity.this, SubInfoActivity.class);
                } else {
                    intent.setClass(SearchOrgActivity.this, OrgInfoActivity.class);
                }
                intent.putExtra("status", 0);
                // The code first comes from the display row, but for an organization already held
                // by OrgManager it is overwritten below with the bean's own code.
                intent.putExtra("qyescode", mlist.get(position).getQyescode());
                intent.putExtra(ISHEART, isHeart);
                OrgInfoBean orgInfoBean = orgInfoList.get(position);
                // A non-null entry means the organization is already known locally, so the detail
                // screen is told to offer cancelling the follow instead of applying.
                OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(orgInfoBean.getQyescode());
                if (orgInfo != null) {
                    intent.putExtra("cancelSubFollow", true);
                    intent.putExtra("qyescode", orgInfoBean.getQyescode());
                } else {
                    intent.putExtra("apply", true);
                }
                intent.putExtra("search_type", searchType);
                intent.putExtra("orginfo", orgInfoBean);

                startActivity(intent);
            }
        });
        llSorry = (LinearLayout) findViewById(R.id.llSorry);
        llSorry.setVisibility(View.GONE);
        rl_orgresult = (LinearLayout) findViewById(R.id.rl_orgresult);
        rl_orgresult.setVisibility(View.GONE);
        editText = (EditText) findViewById(R.id.editTextOrg);
        //设置搜索框输入类型
        if (searchType == TYPE_ORG && !"dlk_xb".equals("dlk_heart")) {
            String digits = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ._";
            editText.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
        btnSearch = (Button) findViewById(R.id.btnSearchOrg);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                llSorry.setVisibility(View.GONE);
                String key = editText.getText().toString();
                // An empty box only shows a toast and starts no network task.
                if ((key == null) || (key.length() == 0)) {
                    Toast.makeText(
                            SearchOrgActivity.this,
                            getResources().getString(
                                    R.string.input_org_key), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    SearchOrgAsyncTask task = new SearchOrgAsyncTask(SearchOrgActivity.this,key, String.valueOf(searchType));
                    task.execute();
                }
            }
        });

        // These prompt overrides run after onCreate has set the TYPE_SUB prompt, so on the
        // DlkHeart build they replace it.
        if(QyesApp.isDlkHeart() && searchType == 1) {
            ((TextView) findViewById(R.id.txtPrompt))
            .setText("输入医院全称或号码进行搜索");
        }
        if(QyesApp.isDlkHeart() && searchType == 3) {
            ((TextView) findViewById(R.id.txtPrompt))
            .setText("搜索医院或医生订阅资讯");
        }
        // The doctor selector stays as the layout defines it unless the launching intent asked for
        // it with SHOWHOSPITAL.
        if (isShowHospital) {
            findViewById(R.id.select_doctor_id).setVisibility(View.VISIBLE);
        }
    }


    private LinearLayout rl_orgresult;
	/** 搜索结果显示界面 */

    public void setWebData(OrgInfoBean obj) {
        // The list panel is hidden first, so a single hit never leaves an older result list
        // showing behind the detail screen.
        rl_orgresult.setVisibility(View.GONE);
        if(obj == null){
            llSorry.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent();
            if (searchType == TYPE_SUB) {
                intent.setClass(this, SubInfoActivity.class);
            } else {
                intent.setClass(this, OrgInfoActivity.class);
            }
            intent.putExtra("status", 0);
            intent.putExtra("orginfo", obj);
            intent.putExtra(ISHEART,isHeart);

            OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(obj.getQyescode());

            if (orgInfo != null) {
                intent.putExtra("cancelSubFollow", true);
                intent.putExtra("qyescode", obj.getQyescode());
            } else {
                intent.putExtra("apply", true);
            }
            intent.putExtra("search_type", searchType);

            // The null check comes first because the extra is absent unless BizcardAddActivity put
            // it there.
            if(getIntent().getStringExtra("fromBizcardAdd") != null &&
                    getIntent().getStringExtra("fromBizcardAdd").equals(
                    BizcardAddActivity.class.getName().toString())){

                startActivityForResult(intent,ACTIVITY_FINISH);
            }else{
                startActivityForResult(intent,REQUEST_CODE_FINISH);
            }

        }
    }

    /**
     * Handles a result list: null shows the sorry panel, and exactly one item goes to the
     * single-bean path. Any other size, including an empty list, shows the list panel. For
     * example, three beans give three rows showing short name and code, and clicking row 2 reads
     * bean 2.
     */
    public void setWebData(List<OrgInfoBean> orgInfoListBean) {
        if(orgInfoListBean == null){
            llSorry.setVisibility(View.VISIBLE);
            rl_orgresult.setVisibility(View.GONE);
        } else if (orgInfoListBean.size() == 1) {
            setWebData(orgInfoListBean.get(0));
        } else {
            orgInfoList = orgInfoListBean;
            //收起键盘
            if (this.getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            llSorry.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            rl_orgresult.setVisibility(View.VISIBLE);
            // Rows from an earlier search are dropped before the new beans are copied, keeping
            // mlist in step with orgInfoList.
            mlist.clear();
            for (int i = 0; i < orgInfoListBean.size(); i++) {
                OrgInfoBean obj = orgInfoListBean.get(i);
                OrgInfo orgInfo = new OrgInfo();
                orgInfo.setName(obj.getOrgShortName());
                orgInfo.setQyescode(obj.getQyescode());
                orgInfo.setPteamNo(obj.getPteamNo());
                mlist.add(orgInfo);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 返回页面 调用
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Cancelled or failed results leave the screen and the buttons as they are.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CODE_FINISH:
                    // A detail screen asks for closing by returning FINISH set to true. From the
                    // registration flow the app then moves on to MainActivity. Otherwise the
                    // FINISH flag is passed up to this screen's own caller before it finishes.
                    boolean isFinish = data.getBooleanExtra(FINISH, false);
                    if (isFinish) {
                        if (fromRegister) {
                            Intent it = new Intent(this, MainActivity.class);
                            startActivity(it);
                        } else {
                            Intent it = new Intent();
                            it.putExtra(FINISH, true);
                            setResult(RESULT_OK, it);
                        }
                        finish();
                    }
                    break;
                    // The three filter results only relabel their buttons with the chosen "type"
                    // text; no search is run here.
                    case HOSCODE:// 地区
                        String addr = data.getStringExtra("type");
                        hos.setText(addr);
                        break;
                    case HOSLEVCODE:// 医院等级
                        String level = data.getStringExtra("type");
                        hosLevel.setText(level);
                        break;
                    case HOSTYPECODE:// 医院类型
                        String type = data.getStringExtra("type");
                        hosType.setText(type);
                        break;
			default:
				break;
			}
			// ACTIVITY_FINISH has no case above, so it falls to default and is handled here, after
			// the switch.
			if (requestCode == ACTIVITY_FINISH) {
				finish();
			}

		}
	}

    /**
     * Builds one list row per OrgInfo, showing the name, the code as text and a head icon loaded
     * in the background.
     */
    private class OrgAdapter extends BaseAdapter {

        private List<OrgInfo> mList;
        private Context mContext;

        public OrgAdapter(Context context, List<OrgInfo> list) {
            mList = list;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int positon, View convertView, ViewGroup parent) {
            // A reused row already carries its ViewHolder as a tag, so only new rows are inflated
            // and looked up.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_org_info, null);
                viewHolder = new ViewHolder();
                viewHolder.txtOrgName = (TextView) convertView
                        .findViewById(R.id.txtSearch_OrgName);

                viewHolder.txtOrgNum = (TextView) convertView
                        .findViewById(R.id.txtSearch_OrgNum);

                viewHolder.headIv = (ImageView) convertView
                        .findViewById(R.id.txtSearch_OrgIv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.txtOrgName.setText(mList.get(positon).getName());
            viewHolder.txtOrgNum.setText(String.valueOf(mList.get(positon)
                    .getQyescode()));


            // head_url is a single activity field that is overwritten on every getView call, so it
            // only ever holds the last row's URL.
            head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(String
                    .valueOf(mList.get(positon).getQyescode()));

            // 头像相关，用异步线程加载
            FinalBitmap fb = FinalBitmap.create(mContext, QyesApp.getCacheDir(),1024 * 1024 * 2, 20 * 1024 * 1024, 2);
            // The loading and fallback image depends on the mode: a company picture for
            // organization searches and a subscription icon otherwise.
            if (searchType == TYPE_ORG) {
                fb.configLoadfailImage(R.drawable.companytree);
                fb.configLoadingImage(R.drawable.companytree);
            } else {
                fb.configLoadfailImage(R.drawable.subscription_icon);
                fb.configLoadingImage(R.drawable.subscription_icon);
            }
            // The head icon is shown in the row's image view at 35 by 35.
            fb.display(viewHolder.headIv, head_url,35,35);
            return convertView;
        }

        class ViewHolder {
            public TextView txtOrgName;

            public TextView txtOrgNum;

            public ImageView headIv;
        }
    }

    /**
     * Sets the result header to the recommended-names text instead of the usual search result
     * heading.
     */
    public void setRecommendTxt(){
        TextView txtPrompt = (TextView)findViewById(R.id.txtSearchResultPro);
        txtPrompt.setText(R.string.recommended_name);
    }

    /**
     * Each filter button opens HosInfoActivity with a marker extra whose key and value are both
     * "1", "2" or "3", along with the button's current text as "name". The matching request code
     * sends the picked value back to that same button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent it;
        switch (id) {
            case R.id.finddoc_addr:
                it = new Intent(this, HosInfoActivity.class);
                it.putExtra("1", "1");
                it.putExtra("name", hos.getText().toString());
                startActivityForResult(it, HOSCODE);
                break;
            case R.id.finddoc_level:
                it = new Intent(this, HosInfoActivity.class);
                it.putExtra("2", "2");
                it.putExtra("name", hosLevel.getText().toString());
                startActivityForResult(it, HOSLEVCODE);
                break;
            case R.id.finddoc_hos:
                it = new Intent(this, HosInfoActivity.class);
                it.putExtra("3", "3");
                it.putExtra("name", hosType.getText().toString());
                startActivityForResult(it, HOSTYPECODE);

                break;
        }
    }

}
