/*
 * Routes an incoming business-card, company or doctor link to the screen that shows it, then
 * closes itself. Links arrive either from the QR scanner as intent extras or from a web link whose
 * scheme must equal SCHEME as URI query parameters. The web path first makes sure an account is
 * loaded, detouring through LoginActivity and resuming in onActivityResult. openActivity
 * dispatches on type: cards open BizcardShowActivity, and companies open OrgInfoActivity either
 * from the local store or after a background membership check and org search. Doctors fetch team
 * and company details into fields that are packed into an OrgInfoBean for SubInfoActivity.
 */
package com.daltavex.sns.activity.qrcode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片和企业的URI入口类，接收网站发过来的URI，并解析.<br />
 * 对名片URI的处理：跳转到BizcardShowActivity显示名片.<br />
 * 对企业URI的处理：如果是企业成员，直接跳转，如果不是成员，则显示非成员模式.<br />
 */
public class EntranceFromWebSiteActivity extends Activity
{
    /**
     * Link kind from the scanner extras or the URI; openActivity handles "card", "company" and
     * "doctor" and finishes on any other value, including null.
     */
    private String type;

    /**
     * Person whose card is shown for type "card"; also copied onto the doctor OrgInfoBean.
     */
    private String loginId;

    /**
     * Company code from the link; it keys the local org lookup, the membership match and both
     * searches. It is kept in a field so onActivityResult can replay the dispatch after login.
     */
    private String qyescode;

    /**
     * Filled from the pteam object by the doctor task.
     */
    private boolean isSubscriber;

    /**
     * Holds the getPteamInfo reply that passed the checks; the doctor task sets it on the worker
     * thread and reads its content straight back.
     */
    private ApiMsg apiMsg;

    /**
     * Only intents with this scheme are treated as web links; a URI such as
     * thingtalk:...?type=card&loginId=X matches.
     */
    private static final String SCHEME = "thingtalk";

    /**
     * Team number: read only from the scanner extras, passed to getPteamInfo, then replaced by
     * pteamNo from its reply and put on the doctor OrgInfoBean.
     */
    private String mainPteam;

    /**
     * The fields from here to mainIndustry are written by the doctor task's doInBackground from
     * the pteam and company JSON and read in its onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    private String pteamName;

    private String allowSeePhone;

    private String summary;

    private String subIndustry;

    private String applyStatus;

    private String city;

    private String brmfileurl;

    private String invitePermission;

    private String allowSeeMember;
    
    private String address;
    
    private String name;
    
    private String brmurl;
    
    private String isCompanyAdmin;
    
    private String province;
    
    private String isMember;
    
    private String isAdmin;
    
    private String isEc;
    
    private String companyId;
    
    private String shortName;
    
    private String mainIndustry;

    /**
     * Request code that ties the LoginActivity result back to onActivityResult.
     */
    public static final int TO_LOGIN_ACTIVITY_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
      
        // Scanner path: the capture screen passes everything as extras, including mainPteam, which
        // the URI path never supplies, and dispatch happens at once with no login check here.
        boolean fromMipcaActivityCapture = getIntent().getBooleanExtra(
                "fromMipcaActivityCapture", false);
        if (fromMipcaActivityCapture)
        {
            type = getIntent().getStringExtra("type");
            loginId = getIntent().getStringExtra("loginId");
            qyescode = getIntent().getStringExtra("qyescode");
            mainPteam = getIntent().getStringExtra("mainPteam");

            openActivity(type, qyescode, loginId);
        }
        else
        {
            Intent intent = getIntent();
            // 通过scheme的值确认这次是否从web跳转过来的
            String scheme = intent.getScheme();
            // A launch with any other scheme, or none, takes the else branch and finishes
            // immediately.
            if (scheme != null && scheme.equals(SCHEME))
            {
                // A query such as ?type=company&qyescode=X gives type "company", qyescode "X" and
                // loginId null; a missing parameter yields null, which openActivity treats as
                // nothing to show.
                Uri uri = intent.getData();
                type = uri.getQueryParameter("type");
                loginId = uri.getQueryParameter("loginId");
                qyescode = uri.getQueryParameter("qyescode");

                // 先判断是否登录了，如果没有登录我要先登录，完成后再对URI请求进行处理.
                if (QyesApp.curAccount == null)
                {
                    // No account in memory, so the private preferences decide whether the user
                    // logged out or only has a session that is not yet loaded.
                    SharedPreferences preference = getSharedPreferences(
                            "shangtan_cn",
                            Activity.MODE_PRIVATE);

                    // The default of true means a device that never stored the flag is treated as
                    // logged out and sent to login.
                    boolean logout = preference.getBoolean(
                            "logout_flag", true);
                    // 没有登录的后 到登录去登录
                    if (logout)
                    {
                        Intent in = new Intent(EntranceFromWebSiteActivity.this,
                                LoginActivity.class);

                        // The extra tells LoginActivity it was opened from this entry point; the
                        // result comes back with TO_LOGIN_ACTIVITY_REQUEST_CODE.
                        in.putExtra("fromEntranceFromWebSiteActivity", true);
                        startActivityForResult(in, TO_LOGIN_ACTIVITY_REQUEST_CODE);
                    }
                    else
                    {
                        // 账户没有问题，曾经登录过返回来
                        Utils.initUserConfig(EntranceFromWebSiteActivity.this);
                        // The saved user configuration is set up before dispatching, in place of a
                        // fresh login.
                        openActivity(type, qyescode, loginId);
                    }
                }
                else
                {
                    // 账户没有问题，曾经登录过返回来
                    openActivity(type, qyescode, loginId);
                }

            }
            else
            {
                finish();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues; any other result code leaves the link undispatched.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case TO_LOGIN_ACTIVITY_REQUEST_CODE:
                    // The broadcast uses the action named for the receiver that closes the login
                    // screen, and it is sent before the target screen opens.
                    Intent intent = new Intent();
                    intent.setAction("com.daltavex.sns.receiver.FinishLoginActivityReceiver");
                    sendBroadcast(intent);

                    // type, qyescode and loginId are the fields stored in onCreate before login
                    // started, which is why onCreate keeps them in fields instead of locals.
                    openActivity(type, qyescode, loginId);
                    break;
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names, so the background tasks below capture
     * these values, while mainPteam and the doctor detail fields are read and written as fields.
     */
    private void openActivity(String type, String qyescode, String loginId)
    {
        if (type != null)
        {
            if (type.equals("card"))
            { // 名片
                // Without a loginId there is no card to show, so the activity simply closes.
                if (loginId != null)
                {
                    gotoBizcrdShowActivity(loginId);
                }
                else
                {
                    finish(); // 什么都不做
                }
            }
            else if (type.equals("company")) // 企业
            {
                if (qyescode != null)
                {
                    // 判断本地是否存在该企业，如果存在，跳转到OrgInfoActivity

                    IOrgManager orgMgr = OrgManager.getInstance();
                    // A locally stored org opens in member mode with only the code; within this
                    // class an org is stored only after membership is confirmed.
                    OrgInfoBean bean = orgMgr.getOrgInfo(qyescode);
                    if (bean != null)
                    {
                        gotoOrgInfoActivity(qyescode, true, null);
                    }
                    else
                    {
                        // Otherwise membership and details come from the network on a background
                        // task, with a blocking dialog shown meanwhile.
                        new AsyncTask<Void, Void, String>()
                        {
                            // Set by doInBackground and read in onPostExecute to choose member or
                            // applicant mode.
                            private boolean isMemberOfTheCompany = false;

                            private ProgressDialog progressDialog;

                            // Filled from the search reply; on every failure path it stays null
                            // and the failure text is returned instead.
                            private OrgInfoBean orgInfoBean;

                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(
                                        EntranceFromWebSiteActivity.this);
                                progressDialog
                                        .setMessage(getResources()
                                                .getString(
                                                        R.string.waiting));
                                // Not cancelable, so the user cannot dismiss it while the requests
                                // run; onPostExecute dismisses it.
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                            }

                            @Override
                            protected String doInBackground(Void... params)
                            {
                                String result;
                                try
                                {
                                    // The first request is keyed by the app-wide QyesApp.qyescode,
                                    // not the scanned code; its companyList is searched for the
                                    // scanned code.
                                    HttpResponse response = ApplicationServiceInvoker
                                            .listFriendAndCompany(QyesApp.qyescode);

                                    if (HttpUtil.isAvaliable(response))
                                    {
                                        result = EntityUtils
                                                .toString(response.getEntity());
                                        JSONObject jsonObj = new JSONObject(result);
                                        // result must be the string "true"; any other value or a
                                        // missing key skips to the failure text.
                                        if (jsonObj.has("result")
                                                && "true".equals(jsonObj
                                                        .getString("result")))
                                        {
                                            // content arrives as a JSON string and is parsed a
                                            // second time.
                                            String contentStr = jsonObj
                                                    .getString("content");
                                            JSONObject contentJson = new JSONObject(
                                                    contentStr);
                                            // A missing or null companyList skips everything that
                                            // follows, including the org search, and ends in the
                                            // failure text.
                                            if (contentJson
                                                    .has("companyList")
                                                    && !contentJson
                                                            .isNull("companyList"))
                                            {
                                                JSONArray companyJsonArray = contentJson
                                                        .getJSONArray("companyList");

                                                // If companyList holds three entries and the
                                                // second's tQyescode equals the scanned code, the
                                                // loop stops at i = 1 with the flag set and the
                                                // third entry is never read; with no match the flag
                                                // stays false.
                                                for (int i = 0; i < companyJsonArray
                                                        .length(); i++)
                                                {
                                                    String tQyescode = companyJsonArray
                                                            .getJSONObject(
                                                                    i)
                                                            .getString(
                                                                    "tQyescode");

                                                    if (tQyescode
                                                            .equals(qyescode))
                                                    {
                                                        isMemberOfTheCompany = true;
                                                        break;
                                                    }

                                                }

                                                // The org search runs for members and non-members
                                                // alike, because gotoOrgInfoActivity hands the bean
                                                // to OrgInfoActivity in applicant mode.
                                                HttpResponse httpResponse = WebsiteServiceInvoker
                                                        .searchOrg(qyescode,
                                                                false);

                                                if (HttpUtil
                                                        .isAvaliable(httpResponse))
                                                {
                                                    String str = EntityUtils
                                                            .toString(httpResponse
                                                                    .getEntity());
                                                    JSONObject jsonObj1 = new JSONObject(
                                                            str);
                                                    // Unlike the first reply, result is read here as a
                                                    // boolean, and content must be a JSON object.
                                                    if (jsonObj1
                                                            .getBoolean("result")
                                                            && jsonObj1
                                                                    .has("content"))
                                                    {
                                                        JSONObject obj = jsonObj1
                                                                .getJSONObject("content");

                                                        // 把返回的企业信息保存在本地
                                                        orgInfoBean = new OrgInfoBean();

                                                        // Each getString throws JSONException on a missing
                                                        // key, which the catch below turns into the failure
                                                        // text; orgType, isSubscriber and isEc are optional.
                                                        orgInfoBean.setOrgname(obj
                                                                .getString("name"));
                                                        orgInfoBean.setSummary(obj
                                                                .getString("summary"));
                                                        orgInfoBean.setQyescode(obj
                                                                .getString("qyescode"));
                                                        orgInfoBean.setOrgShortName(obj
                                                                .getString("shortName"));
                                                        orgInfoBean.setProvince(obj
                                                                .getString("province"));
                                                        orgInfoBean.setCity(obj
                                                                .getString("city"));
                                                        orgInfoBean.setAddress(obj
                                                                .getString("address"));
                                                        orgInfoBean.setMainIndustry(obj
                                                                .getString("mainIndustry"));
                                                        orgInfoBean.setSubIndustry(obj
                                                                .getString("subIndustry"));
                                                        orgInfoBean.setInviteAuthority(obj
                                                                .getString("invitePermission"));
                                                        orgInfoBean.setCompanyId(obj
                                                                .getString("companyId"));
                                                        orgInfoBean.setBrmurl(obj
                                                                .getString("brmurl"));
                                                        orgInfoBean.setBrmfileurl(obj
                                                                .getString("brmfileurl"));
                                                        orgInfoBean.setAllowSeePhone(obj
                                                                .getString("allowSeePhone"));
                                                        orgInfoBean.setAllowSeeMember(obj
                                                                .getString("allowSeeMember"));
                                                        if(obj.has("orgType")){
                                                            orgInfoBean.setOrgType(obj.getString("orgType"));
                                                        }
                                                        if(obj.has("isSubscriber")){
                                                            orgInfoBean.setIsSubscriber(obj.getString("isSubscriber"));
                                                        }
                                                        if(obj.has("isEc")){
                                                            orgInfoBean.setIsEc(obj.getString("isEc"));
                                                        }
                                                        
                                                        // Only members get the org stored, which lets a
                                                        // later open of the same code take the local
                                                        // shortcut in openActivity.
                                                        if (isMemberOfTheCompany){
                                                            OrgManager.getInstance()
                                                                    .save(orgInfoBean);
                                                        }
                                                        // Null tells onPostExecute that the lookup
                                                        // succeeded.
                                                        return null;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                                catch (Exception e)
                                {
                                    // Logs the message, tagged with the activity class name, when
                                    // there is one, then falls through to the failure text.
                                    if (e != null
                                            && e.getMessage() != null)
                                    {
                                        Log.e(EntranceFromWebSiteActivity.this.getClass().toString(),
                                                e.getMessage());
                                    }
                                }

                                // Every path that does not return null inside the try ends here.
                                return getResources().getString(
                                        R.string.failed);

                            }

                            @Override
                            protected void onPostExecute(String result)
                            {
                                // The dialog is dismissed before either the toast or the
                                // navigation.
                                progressDialog.dismiss();
                                super.onPostExecute(result);

                                if (result != null)
                                {
                                    Toast.makeText(
                                            EntranceFromWebSiteActivity.this,
                                            result, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else
                                {
                                    // The flag picks the screen mode; a non-member's
                                    // OrgInfoActivity receives the orgInfoBean built above.
                                    gotoOrgInfoActivity(qyescode,
                                            isMemberOfTheCompany, orgInfoBean);
                                }
                            }
                        }.execute();
                    }

                }
                else
                {
                    // No company code means nothing to look up.
                    finish(); // 什么都不做
                }

            }
            else if (type.equals("doctor")) // 医生
            {
                // 获取医院主页信息
                new AsyncTask<Void, Void, String>()
                {
                    // Returns failure text for a rejected reply or a JSON parse error, and null
                    // otherwise; onPostExecute opens SubInfoActivity only on null.
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        try
                        {
                            // mainPteam comes from the scanner extras; on a web-link launch
                            // nothing in this class assigns it before this call.
                            ApiMsg msg = AppApiService.getPteamInfo(qyescode,
                                    mainPteam);
                            // A reply is accepted only when it is non-null, has content and
                            // checkErr reports false; anything else returns the failure text.
                            if (msg != null && msg.getOrContent() != null
                                    && !ApiUtil.checkErr(msg))
                            {
                                apiMsg = msg;
                            }
                            else
                            {
                                return getResources().getString(
                                        R.string.failed);
                            }

                            // Content is read back through the field just assigned, so apiMsg
                            // matches the reply being parsed.
                            String content = EntranceFromWebSiteActivity.this.apiMsg
                                    .getOrContent();
                            try
                            {
                                // A missing key returns the failure text, so onPostExecute
                                // shows it and opens nothing.
                                JSONObject jsonObject = new JSONObject(content);
                                // The reply holds two objects: pteam for the team, and company for
                                // the details copied into the fields below.
                                JSONObject jsonPteam = jsonObject
                                        .getJSONObject("pteam");
                                JSONObject jsonCompany = jsonObject
                                        .getJSONObject("company");
                                // 是否已关注，默认未关注
                                isSubscriber = jsonPteam
                                        .getBoolean("jsonPteam");
                                pteamName = jsonPteam.getString("pteamName");
                                // mainPteam is replaced by the team number from the reply, and
                                // that value goes onto the bean.
                                mainPteam = jsonPteam.getString("pteamNo");

                                summary = jsonCompany.getString("summary");// 专科描述
                                subIndustry = jsonCompany
                                        .getString("subIndustry");
                                allowSeePhone = jsonCompany
                                        .getString("allowSeePhone");
                                mainIndustry = jsonCompany
                                        .getString("mainIndustry");
                                applyStatus = jsonCompany
                                        .getString("applyStatus");
                                city = jsonCompany.getString("city");
                                brmfileurl = jsonCompany
                                        .getString("brmfileurl");
                                
                                invitePermission = jsonCompany
                                        .getString("invitePermission");
                                allowSeeMember = jsonCompany
                                        .getString("allowSeeMember");
                                address = jsonCompany.getString("address");
                                name = jsonCompany.getString("name");
                                brmurl = jsonCompany.getString("brmurl");
                                isCompanyAdmin = jsonCompany.getString("isCompanyAdmin");
                                province = jsonCompany.getString("province");
                                isMember = jsonCompany.getString("isMember");
                                isAdmin = jsonCompany.getString("isAdmin");
                                isEc = jsonCompany.getString("isEc");
                                companyId = jsonCompany.getString("companyId");
                                shortName = jsonCompany.getString("shortName");
                                
                                
                            }
                            catch (JSONException e)
                            {
                                // A parse error prints a stack trace and returns the failure text.
                                e.printStackTrace();
                                return getResources().getString(R.string.failed);
                            }
                        }
                        catch (Exception e)
                        {
                            // Any other exception is only logged, and only when it has a message;
                            // execution then reaches the null return below.
                            if (e.getMessage() != null)
                            {
                                Log.e("NewsActivity", e.getMessage());
                            }
                        }

                        // Null here means no toast; only the failure returns above produce one.
                        return null;

                    }

                    @Override
                    protected void onPostExecute(String result)
                    {
                        super.onPostExecute(result);

                        // Failure text: show it and close without opening anything.
                        if (result != null)
                        {
                            Toast.makeText(EntranceFromWebSiteActivity.this,
                                    result, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        new OrgManager();
                        // The bean for SubInfoActivity combines the fields filled by
                        // doInBackground with loginId and qyescode from the link and the team
                        // number and name from the reply.
                        OrgInfoBean org = new OrgInfoBean();
                        org.setQyescode(qyescode);
                        org.setAddress(address);
                        org.setAllowSeeMember(allowSeeMember);
                        org.setAllowSeePhone(allowSeePhone);
                        org.setBrmfileurl(brmfileurl);
                        org.setCity(city);
                        org.setCompanyId(companyId);
                        org.setIsEc(isEc);
                        org.setLoginId(loginId);
                        org.setMainIndustry(mainIndustry);
                        org.setOrgname(name);
                        org.setOrgShortName(shortName);
                        org.setProvince(province);
                        org.setQyescode(qyescode);
                        org.setSubIndustry(subIndustry);
                        org.setSummary(summary);
                        org.setPteamNo(mainPteam);
                        org.setPteamName(pteamName);
                        if (org != null)
                        {
                            Intent intent = new Intent();
                            intent.setClass(EntranceFromWebSiteActivity.this,
                                    SubInfoActivity.class);
                            intent.putExtra("status", 0);
                            // The bean travels as the orginfo extra, with its code repeated in the
                            // qyescode extra; the other extras are fixed values for every doctor
                            // link.
                            intent.putExtra("orginfo", org);
                            intent.putExtra("search_type", "3");
                            intent.putExtra("qyescode", org.getQyescode());
                            intent.putExtra("cancelSubFollow", false);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            finish();
                        }
                    }
                }.execute();


            }
            else
            {
                // Unknown type: close without opening anything.
                finish();
            }
        }
        else
        {
            // A null type, for example a web link with no type parameter, also just closes.
            finish();
        }
    }

    /**
     * Member mode sends only the code. Applicant mode sets apply and sends the bean instead, so
     * the target gets no qyescode extra. Both add status 0, start OrgInfoActivity and close this
     * activity.
     */
    private void gotoOrgInfoActivity(String qyescode, boolean isMemberOfTheCompany, OrgInfoBean orgInfoBean)
    {
        Intent intent = new Intent();
        intent.setClass(EntranceFromWebSiteActivity.this,
                OrgInfoActivity.class);
        if (!isMemberOfTheCompany) {
            intent.putExtra("apply", true);
            intent.putExtra("orginfo", orgInfoBean);
        }
        else
        {
            intent.putExtra("qyescode", qyescode);
           
        }
        intent.putExtra("status", 0);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the card for loginId and adds the person's company code when the local friend store
     * has card info for them.
     */
    private void gotoBizcrdShowActivity(String loginId)
    {
        Intent in = new Intent(EntranceFromWebSiteActivity.this,
                BizcardShowActivity.class);

        // 查询本地是否有此人的名片信息，有则带上其企业号
        FriendService friendService = new FriendService(
                EntranceFromWebSiteActivity.this);
        Map<String, String> map = friendService
                .getPersonalBizcardInfo(loginId);

        in.putExtra("fLoginId", loginId);

        // A null or empty map means no local card, so fQyescode is left off and only the login id
        // is sent.
        if (map != null && !map.isEmpty())
        {
            in.putExtra("fQyescode", map.get("qyescode"));
        }
        in.putExtra("bizcard_type", "person_bizcard");

        
        // Starting the target and then finishing removes this routing screen from the back stack,
        // so Back returns to whatever launched the link.
        startActivity(in);
        finish();
    }
}
