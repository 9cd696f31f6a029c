/*
 * Final registration step: the user enters a password and a user name, the inputs are checked, and
 * GeneratePwdAsyncTask is started with the account and pwdRegisterCode from the launching Intent.
 * setRegisterResult then keeps the returned cloudId in the static loginId and saves the account
 * and password to the private "shangtan_cn" preferences. It then logs in through LoginAsyncTask,
 * using the Intent's account and the password still in the field. Each remote step shows a
 * check_network toast instead of running when no network is available.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GeneratePwdAsyncTask;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity3 extends DaltavexActivity {
    private EditText pwdEditText;
    private EditText nameEditText;
    private String account;
    private String pwdRegisterCode;
    private String pwd;

    /**
     * Written by setRegisterResult; static, so the cloudId can still be read through the class
     * after this screen is gone.
     */
    public static String loginId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.daltavex.sns.R.layout.register3);

        // Both values come only from the launching Intent and are reused unchanged by the password
        // task and by the later login.
        account = getIntent().getStringExtra("account");
        pwdRegisterCode = getIntent().getStringExtra("pwdRegisterCode");
        pwdEditText = (EditText) findViewById(com.daltavex.sns.R.id.pwd);

        nameEditText = (EditText) findViewById(com.daltavex.sns.R.id.userName);

        pwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting from the Editable inside afterTextChanged fires this watcher again, so
                // a run of trailing spaces is removed one per call: "abc  " becomes "abc " and
                // then "abc". Spaces inside the text are kept.
                if (s.length() > 0) {
                    int start = s.length() - 1;
                    if (s.charAt(start) == ' ') {
                        s.delete(start, start + 1);
                    }
                }
            }
        });
    }

    /**
     * Rules are checked in order and only the first failure is shown as a toast: at least 6
     * characters, a non-empty user name, a non-empty password. Only when all pass and the network
     * is up does the password task start with the field values.
     */
    public void next(View v) {
        // [\\w\\W] matches any character, so this is only a length check: "abc12" fails with 5
        // characters and "abc 12" passes.
        String regex = "^[\\w\\W]{6,}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(pwdEditText.getText());
        if (!m.matches()) {
            Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.login_password_hint1), Toast.LENGTH_SHORT).show();
        } else if (WidgetUtil.isEditTextNull(nameEditText)) {
            Toast.makeText(this, this.getResources().getString(R.string.create_username_hint), Toast.LENGTH_SHORT).show();
        } else if (WidgetUtil.isEditTextNull(pwdEditText)) {
            Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.password_wrong_hint), Toast.LENGTH_SHORT)
                    .show();
        } else if (pwdEditText.getText().toString().length() < 6) {
            Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.more_than_6), Toast.LENGTH_SHORT)
                    .show();
        } else {

            if (Utils.networkAvailable(this)) {
                GeneratePwdAsyncTask task = new GeneratePwdAsyncTask(this,
                        pwdRegisterCode, account, pwdEditText.getText().toString(),nameEditText.getText().toString());
                task.execute();
            } else {
                Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.check_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 100 whose data has fromRegOrGet set to true is passed
        // on as this activity's own result.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {

            boolean fromRegOrGet = data.getBooleanExtra(
                    "fromRegOrGet", false);
            if (fromRegOrGet) {
                this.setResult(RESULT_OK, data);
            }

        }
    }

    /**
     * The password argument is what gets saved, while the login that follows reads the password
     * again from pwdEditText.
     */
    public void setRegisterResult(String uaccount, String password, String cloudId) {
        this.loginId = cloudId;
        //保存用户名和密码
        this.saveAccountAndPwd(uaccount, password);
        loginBtn_Click();
    }

    //保存用户名和密码
    private void saveAccountAndPwd(String uaccount, String password) {
        SharedPreferences preferences = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("account", uaccount);
        editor.putString("password", password);
        editor.commit();
    }

    //登陆系统
    public void loginBtn_Click() {
        if (Utils.networkAvailable(this)) {
            // Checks run in order: an empty account, then the literal account "show console",
            // which sets QyesApp.devMode to "dev" and replaces this screen with
            // DevelopConsoleActivity, then a password that is empty after trimming.
            if ("".equals(account)) {
                Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.account_not_null), Toast.LENGTH_SHORT).show();
            } else if (account.equals("show console")) {
                QyesApp.devMode = "dev";
                Intent intent = new Intent();
                intent.setClass(this, DevelopConsoleActivity.class);
                startActivity(intent);
                finish();
            } else if ("".equals(pwdEditText.getText().toString().trim())) {
                Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.pwd_not_null), Toast.LENGTH_SHORT).show();
            } else {
                login(account, pwdEditText.getText().toString());
            }
        } else if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.check_network), Toast.LENGTH_SHORT).show();
        }
    }

    //登陆系统
    private void login(String userName, String userPassword) {
        // The login name is saved under userLoginMobileOrMail before LoginAsyncTask is started.
        if (Utils.networkAvailable(this)) {
            SharedPreferences sp = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("userLoginMobileOrMail", userName);
            ed.commit();
            LoginAsyncTask asyncTask = new LoginAsyncTask(this, userName, userPassword, true);
            asyncTask.execute();
        } else {
            Toast.makeText(this, this.getResources().getString(com.daltavex.sns.R.string.check_network), Toast.LENGTH_SHORT).show();
        }
    }
}
