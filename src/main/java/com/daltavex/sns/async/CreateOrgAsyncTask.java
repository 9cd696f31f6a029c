/*
 * Creates an organization on the server in the background while a modal progress dialog blocks the
 * screen. The constructor stores the form values. doInBackground sends them, parses the JSON
 * reply, and on success fills an OrgInfoBean. It returns null for success or a user-facing error
 * message otherwise. onPostExecute runs on the UI thread: it dismisses the dialog and either shows
 * that message as a toast or hands the bean back to the activity. It then broadcasts refresh
 * requests to two receivers.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateOrgAsyncTask extends AsyncTask<Void, Integer, String> {
  /********************************************
   * Log tag *
   ********************************************/
  private static final String TAG = "CreateOrgAnsycTask";

  /********************************************
   * Fields *
   ********************************************/
  private Activity mActivity;
  /**
   * Created in onPreExecute and dismissed in onPostExecute, so onPreExecute must run first, as
   * AsyncTask guarantees.
   */
  private ProgressDialog dialog;
  /**
   * Stays null unless the server reports success with a "content" object; onPostExecute passes it
   * to the activity only when doInBackground returned null.
   */
  private OrgInfoBean orgInfo = null;
  private String key = null;
  private String orgType = null;
  /**
   * Not part of the createOrg request; it is only copied into the bean as the sub-industry after a
   * successful reply.
   */
  private String industry = null;
  private String mainIndustry = null;
  private String province = null;
  private String city = null;
  private String address = null;
  private String shortName = null;
  private String isMainCompany = null;
  private String ownerCompany = null;

  /********************************************
   * Constructors *
   ********************************************/
  public CreateOrgAsyncTask(Activity activity, String key, String orgType,
      String industry, String mainIndustry, String province, String city,
      String address, String shortName, String isMainCompany,
      String ownerCompany) {
    this.mActivity = activity;
    this.key = key;
    this.orgType = orgType;
    this.industry = industry;
    this.mainIndustry = mainIndustry;
    this.province = province;
    this.city = city;
    this.isMainCompany = isMainCompany;
    this.address = address;
    this.shortName = shortName;
    this.ownerCompany = ownerCompany;
  }

  /********************************************
   * Overridden Methods *
   ********************************************/
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    dialog = new ProgressDialog(this.mActivity);
    dialog.setMessage(this.mActivity.getResources()
        .getString(R.string.waiting) + "...");
    // Non-cancelable, so the user cannot leave the dialog while the request runs; only
    // onPostExecute dismisses it.
    dialog.setCancelable(false);
    dialog.show();
  }

  @Override
  protected String doInBackground(Void... arg0) {
    String exInfo = "";
    try {
      HttpResponse httpResponse = WebsiteServiceInvoker.createOrg(this.key,
          this.orgType, this.mainIndustry, this.province, this.city,
          this.address, this.shortName, this.isMainCompany, this.ownerCompany);
      if (HttpUtil.isAvaliable(httpResponse)) {
        // The raw body is kept in exInfo before parsing, so the debug exception file records
        // exactly what the server sent even when the JSON is malformed.
        String resultInfo = EntityUtils.toString(httpResponse.getEntity());
        exInfo = resultInfo;
        JSONObject jsonObj = new JSONObject(resultInfo);
        boolean result = jsonObj.getBoolean("result");
        if (!result) {
          // getInt throws JSONException if "msg" is not an integer; the generic Exception branch
          // then reports it instead of the duplicate-organization message.
          System.out.println("CreateOrgAnsycTask error code : "
              + jsonObj.getInt("msg"));
          return "您所创建的组织已经存在";
        } else {
          // A successful reply without "content" skips this block and falls through to the final
          // return, so it is reported as a connection failure.
          if (jsonObj.has("content")) {
            JSONObject contentObj = jsonObj.getJSONObject("content");
            this.orgInfo = new OrgInfoBean();
            // The name comes from the request key, not from the reply; the remaining required
            // fields come from the reply, and a missing one throws JSONException.
            this.orgInfo.setOrgname(this.key);
            this.orgInfo.setOrgShortName(contentObj.getString("shortName"));
            this.orgInfo.setQyescode(contentObj.getString("tQyescode"));
            this.orgInfo.setBrmurl(contentObj.getString("brmurl"));
            this.orgInfo.setBrmfileurl(contentObj.getString("brmfileurl"));
            this.orgInfo.setCompanyId(contentObj.getString("tCompanyId"));
            this.orgInfo.setLoginId(contentObj.getString("tLoginId"));
            this.orgInfo.setInviteAuthority(contentObj
                .getString("invitePermission"));
            this.orgInfo
                .setAllowSeePhone(contentObj.getString("allowSeePhone"));
            this.orgInfo.setAllowSeeMember(contentObj
                .getString("allowSeeMember"));
            this.orgInfo.setIsSuperManager(1);
            this.orgInfo.setMainIndustry(mainIndustry);
            this.orgInfo.setSubIndustry(industry);
            this.orgInfo.setProvince(province);
            this.orgInfo.setCity(city);
            this.orgInfo.setAddress(address);
            // These optional fields are read only when present.
            if (contentObj.has("orgType")) {
              this.orgInfo.setOrgType(contentObj.getString("orgType"));
            }
            if (contentObj.has("isSubscriber")) {
              this.orgInfo.setIsSubscriber(contentObj.getString("isSubscriber"));
            }
            if (contentObj.has("isEc")) {
              this.orgInfo.setIsEc(contentObj.getString("isEc"));
            }
            // Null is the success signal that onPostExecute checks.
            return null;
          }
        }
      } else {
        return "无法连接到服务器";
      }
    } catch (ClientProtocolException e) {
      // ClientProtocolException extends IOException, so it has to be caught before the IOException
      // branch to get this handling.
      Log.e(TAG, String.valueOf(e.getMessage()));
      // Outside debug mode, or with a null message, control falls through to the final
      // connection-failure return.
      if (QyesApp.debug && e.getMessage() != null)
        return e.getMessage();
    } catch (ParseException e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
      if (QyesApp.debug && e.getMessage() != null)
        return e.getMessage();
    } catch (IOException e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
      if (QyesApp.debug) {
        ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
            exInfo, "createOrg");
      }
      // IOException returns a message even when debug is off, unlike the two branches above.
      return "服务端返回数据异常：" + e.getMessage();
    } catch (Exception e) {
      if (e != null && e.getMessage() != null) {
        Log.e(TAG, e.getMessage());
        if (QyesApp.debug) {
          ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
              exInfo, "createOrg");
        }
        return "请求异常：" + e.getMessage();
      } else {
        return "请求异常：";
      }
    }
    // Reached when the reply lacked "content" or a protocol or parse error was not returned above.
    return "无法连接到服务器";
  }

  @Override
  protected void onPostExecute(String errMsg) {
    super.onPostExecute(errMsg);
    this.dialog.dismiss();
    if (errMsg != null) {
      Toast.makeText(this.mActivity, errMsg, Toast.LENGTH_LONG).show();
    } else {
      // An exact class comparison, so a subclass of CreateOrgActivity does not receive the bean.
      if (this.mActivity.getClass().equals(CreateOrgActivity.class)) {
        ((CreateOrgActivity) this.mActivity).setWebData(this.orgInfo);
        // Organization type "3" gets the bean but sends neither refresh broadcast.
        if(!orgType.equals("3"))
        {
	        // 发广播,刷新商探类型
	        Intent intent = new Intent();
	        intent.setAction("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver");
	        this.mActivity.sendBroadcast(intent);
	        
	        Intent intent4shangquan = new Intent();
	        intent4shangquan.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
	        intent4shangquan.putExtra("refreshSubscription", true);
	        this.mActivity.sendBroadcast(intent4shangquan);
        }
      }
    }
  }

}
