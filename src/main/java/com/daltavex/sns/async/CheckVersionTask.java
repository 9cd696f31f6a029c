/*
 * Asks the server whether a newer app build exists and reacts on the UI thread. doInBackground
 * sends the installed versionCode and the saved login account, and returns the server's text, or
 * null on any exception. onPostExecute treats a blank or null answer as up to date; otherwise it
 * parses the update JSON and offers a mandatory or optional download dialog. isShowTip selects the
 * mode: "Y" is a user-requested check that only toasts. Any other value, including the default
 * "N", is startup mode, where every path that shows no download dialog opens LoginActivity and
 * finishes the current activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<Integer, Integer, String> {

    private Activity context = null;
    private ProgressDialog progressDialog;
    /**
     * Defaults to "N", so the one-argument constructor runs in startup mode.
     */
    private String isShowTip = "N";
    /**
     * Filled from the optional "version" key before either dialog button can be pressed, and read
     * by downAPKFile. Stays empty when the key is absent or null.
     */
    private String version = "";

    public CheckVersionTask(Activity context) {
        this.context = context;
    }

    public CheckVersionTask(Activity context, String isShowTip) {
        this.context = context;
        this.isShowTip = isShowTip;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Integer... params) {

        String checkResult = null;

        // 1.获取服务器端最新版本
        PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 asks for no extra package data, since only versionCode is used. The account
            // comes from the "shangtan_cn" preferences and is null if none was saved.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int versionCode = info.versionCode;
            String loginId = context.getSharedPreferences("shangtan_cn", 0).getString("account", null);

            checkResult = WebsiteServiceInvoker.checkUpdate4Android(versionCode, loginId);

        } catch (Exception e) {
            // Any exception here is printed and yields null, which onPostExecute handles the same
            // as an empty reply.
            e.printStackTrace();
        }

        return checkResult;
    }

    @Override
    protected void onPostExecute(String checkResult) {
        super.onPostExecute(checkResult);
        // Turning null into an empty string lets the trim check cover both a failed request and an
        // empty reply; for example, a reply of "  " also counts as up to date.
        if (checkResult == null) {
            checkResult = "";
        }
        // 2.进行版本比对,如果服务器版本与手机版本一致,将提示更新提示;
        if ("".equals(checkResult.trim())) {
            if ("Y".equals(isShowTip)) {
                Toast.makeText(context, context.getResources().getString(R.string.update_lastversion_tip), Toast.LENGTH_SHORT).show();
            } else {
                launchNewActivity();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(checkResult);
                // A missing isMust, filename or upcontent throws here. The catch prints it and, in
                // startup mode, continues to login; no dialog follows.
                final String isMust = jsonObject.getString("isMust");
                final String fileName = jsonObject.getString("filename");
                String updateContent = jsonObject.getString("upcontent");
                if(jsonObject.has("version")&&!jsonObject.isNull("version")){
                    version = jsonObject.getString("version");
                }
                // Both branches download with this horizontal progress bar; the button listeners
                // capture the field.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("正在下载");
                progressDialog.setMessage("请稍后，正在下载中...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Only the exact strings "true" and "false" open a dialog. For example, "TRUE" or
                // "1" falls to the last branch and, in startup mode, goes straight to login.
                if (isMust.equals("true")) {
                    // The mandatory dialog has only an OK button and cannot be dismissed with the
                    // back key, so its one way out is starting the download.
                    new AlertDialog.Builder(context).setCancelable(false).setTitle(context.getResources().getString(R.string.update_tips)).setMessage(fileName + "\n" + updateContent).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            downAPKFile(fileName, progressDialog);
                        }
                    }).show();
                } else if (isMust.equals("false")) {

                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle(context.getResources().getString(R.string.update_tips))
                            .setMessage(fileName + "\n" + updateContent)
                            .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    downAPKFile(fileName, progressDialog);
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    // Cancelling an optional update continues to login only in
                                    // startup mode; in tip mode the dialog just closes.
                                    if (!"Y".equals(isShowTip)) {
                                        launchNewActivity();
                                    }
                                }
                            }).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else if (!"Y".equals(isShowTip)) {
                    launchNewActivity();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!"Y".equals(isShowTip)) {
                    launchNewActivity();
                }
            }
        }

    }

    private void downAPKFile(String fileName, ProgressDialog progressDialog) {
        WebsiteServiceInvoker.downloadApk(context, fileName, version,progressDialog);
    }

    /**
     * Starts LoginActivity with a slide animation and then finishes the calling activity, so this
     * check replaces the current screen rather than stacking on it.
     */
    private void launchNewActivity() {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        context.finish();
    }
}
