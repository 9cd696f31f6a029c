/*
 * Login screen that either skips ahead with a saved session or collects credentials and hands them
 * to LoginAsyncTask. onCreate registers two broadcast receivers, which onDestroy releases once via
 * isRegisted. It prefills the fields from the "shangtan_cn" preferences, or from the intent when
 * fromRegisterActivity4 is set. When a saved account, a saved password and a non-empty local form
 * table all exist, it jumps to gotoMainAcitvityIgnoreCheckingAccount. loginBtn_Click validates
 * input and calls login, which records the account and starts the task. gotoMainActivity picks the
 * destination from the launch flags: CreateNoteActivity for content shared from other apps, a
 * RESULT_OK finish for the website entrance, and MainActivity otherwise.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.receiver.FinishLoginActivityReceiver;
import com.daltavex.sns.receiver.ReciverWEIXINReceiver;
import com.daltavex.sns.util.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class LoginActivity extends DaltavexActivity {
	
	/**
	 * Intent extra keys read in onCreate and reused by gotoMainActivity to forward shared-file
	 * data to CreateNoteActivity.
	 */
	public static final String FROM_OTHER_APPS = "fromOtherApps";
	public static final String FROM_ENTRANCEFROMWEBSITEACTIVITY = "fromEntranceFromWebSiteActivity";
	public static final String FILE_PATH_FROM_OTHER_APPS = "filePathFromOtherApps";
	public static final String FILE_TYPE_FROM_OTHER_APPS = "fileTypeFromOtherApps";
	public static final String FILE_NEW_PATH_FROM_OTHER_APPS = "newPath4ShareFromOtherApps";

	private EditText accountEditText;
	private EditText pwdEditText;
	private ImageView del_account;
	private ImageView del_pwd;
	private TextView verLogin;
	private Button toDevelopConsole=null;

	/**
	 * Copied from the launching intent in onCreate; gotoMainActivity reads them to decide where to
	 * go after login.
	 */
	public boolean fromOtherApps = false;
	public boolean fromEntranceFromWebSiteActivity = false;
	public List<String> filePathListFromOtherApps;
	public String fileTypeFromOtherApps;
	public List<String> newFilePathList4ShareFromOtherApps;

	
	private ReciverWEIXINReceiver weinxinreceiver;
	private FinishLoginActivityReceiver receiver;
	/**
	 * Lets onDestroy unregister both receivers at most once, and only after onCreate registered
	 * them.
	 */
	private boolean isRegisted = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isRegisted){
			unregisterReceiver(receiver);
			unregisterReceiver(weinxinreceiver);
			isRegisted = false;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("LOGin","onCreate");
		setContentView(R.layout.login);
		receiver = new FinishLoginActivityReceiver(this);
		weinxinreceiver = new ReciverWEIXINReceiver(this);
		//注册广播接收器
		IntentFilter wxintentFilter = new IntentFilter("com.daltavex.sns.receiver.ReciverWEIXINReceiver");
		registerReceiver(weinxinreceiver, wxintentFilter);
		// 注册广播接收器
		IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.FinishLoginActivityReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;
		
		// The third-party login row is inflated separately and appended to ll_login, so its button
		// is looked up on sanfangLoginView rather than on the activity.
		View sanfangLoginView = LayoutInflater.from(getApplicationContext()).
				inflate(R.layout.activity_weixinlogin, null);
		LinearLayout llLoginView= (LinearLayout) findViewById(R.id.ll_login);
		llLoginView.addView(sanfangLoginView);
		ImageView weixinLogin=(ImageView)sanfangLoginView.findViewById(R.id.iv_wx_login);
		weixinLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests the user-info scope and sends it through the app-wide API instance from
				// QYESApplication; nothing in this method waits for or handles the reply.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "none";
				QYESApplication.getIWXAPIApi(getApplicationContext()).sendReq(req);
			}
		});

		accountEditText= (EditText) findViewById(R.id.account);
		pwdEditText = (EditText) findViewById(R.id.password);
		del_account = (ImageView) findViewById(R.id.del_account);
		del_pwd = (ImageView) findViewById(R.id.del_pwd);

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		String account = sharedPref.getString("userLoginMobileOrMail", null);//最后登陆用户
		// "account" is the login name used for the per-user database name below, kept under a
		// separate key from the typed login identifier.
		String loginname=sharedPref.getString("account", null);
		if(account != null && !"".equals(account))
			accountEditText.setText(account);
		String password = sharedPref.getString("password", null);
		if(password != null && !"".equals(password))
			pwdEditText.setText(password);


		// Absent extras fall back to false for the booleans and to null for the lists and the type
		// string.
		fromOtherApps = getIntent().getBooleanExtra(FROM_OTHER_APPS, false);
		fromEntranceFromWebSiteActivity = getIntent().getBooleanExtra(FROM_ENTRANCEFROMWEBSITEACTIVITY, false);
		filePathListFromOtherApps = (List<String>) getIntent().getSerializableExtra(FILE_PATH_FROM_OTHER_APPS);
		fileTypeFromOtherApps = (String) getIntent().getStringExtra(FILE_TYPE_FROM_OTHER_APPS);
		newFilePathList4ShareFromOtherApps = (List<String>) getIntent().getSerializableExtra(FILE_NEW_PATH_FROM_OTHER_APPS);
		boolean fromRegisterActivity4 = false;
		if(getIntent() != null){
			fromRegisterActivity4 = getIntent().getBooleanExtra("fromRegisterActivity4",false);
			// A registration handoff overrides any saved credentials with the newly supplied
			// account and password.
			if(fromRegisterActivity4){
				accountEditText.setText(getIntent().getStringExtra("account"));
				pwdEditText.setText(getIntent().getStringExtra("password"));
			}
		}


		//检查数据库
		if(account != null && !"".equals(account) &&  !fromRegisterActivity4) {
			QyesApp.curAccount = loginname;
			// The static database name is set before FormService is created, e.g. login name "u1"
			// gives "u1_DaltavexSns.db".
			DBOpenHelper.DBNAME = loginname+"_DaltavexSns.db";

			FormService formService = new FormService(this);
			// Auto-login needs both stored forms in that database and a saved password. Otherwise
			// the global session fields are cleared so that nothing acts on a half-restored
			// account.
			if(formService.getAllForm().size() != 0 && password != null && !"".equals(password)) {
				gotoMainAcitvityIgnoreCheckingAccount();
			} else {
				//登录数据库有，配置文件无，则显示账号密码，让其手动登陆
				accountEditText.setText(account);
				pwdEditText.setText(password);
				
				QyesApp.curAccount=null;
				QyesApp.token = null;
			}

		}

		verLogin = (TextView) findViewById(R.id.ver_login);
		verLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,VerificationLoginActivity.class);
				intent.putExtra("account", accountEditText.getText().toString().trim());
				startActivity(intent);
			}
		});
		//实例化按钮组件
		toDevelopConsole = (Button)findViewById(R.id.toDevelopConsole);
		//监听按钮1
		toDevelopConsole.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, DevelopConsoleActivity.class);
				startActivity(intent);
			}
		});
		// The console button stays visible in any mode other than "release"; loginBtn_Click
		// switches devMode to "dev" for two special account strings.
		if(QyesApp.devMode.equals("release")){
			toDevelopConsole.setVisibility(View.GONE);
		}
		//输入法弹出去取出
		if(getCurrentFocus() != null)
			((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		//处理删除图标
		if(Utils.isEmpty(accountEditText.getText().toString())){
			del_account.setVisibility(View.GONE); 
		}
		if(Utils.isEmpty(pwdEditText.getText().toString())){
			del_pwd.setVisibility(View.GONE);
		}
		//添加账号输入框监听器
		accountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (Utils.isEmpty(accountEditText.getText().toString())) {
					del_account.setVisibility(View.GONE); 
				} else {
					del_account.setVisibility(View.VISIBLE);
				}
			}
		});

		//添加密码输入框监听器
		pwdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (Utils.isEmpty(pwdEditText.getText().toString())) {
					del_pwd.setVisibility(View.GONE);
				} else {
					del_pwd.setVisibility(View.VISIBLE);
				}
			}
		});

		//账号删除
		del_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting null empties the field and fires afterTextChanged, which then hides this
				// icon.
				accountEditText.setText(null);
			}
		});

		//密码删除
		del_pwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdEditText.setText(null);
			}
		});



	}

	
	@Override
	protected void onResume() {
		Log.e("LOGin","onResume");
		super.onResume();
		
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// The "logined" flag is consumed once: it is reset before navigating, so a later resume
		// does not forward again. QyesApp.isLogout blocks the jump after an explicit logout.
		boolean logined = sharedPref.getBoolean("logined", false);
		if(logined && !QyesApp.isLogout){
			sharedPref.edit().putBoolean("logined", false).commit();
			gotoMainAcitvityIgnoreCheckingAccount();
			return;
		}	
	}

	public void help(View v) {
		
		Intent intent = new Intent(this, GetPwdActivity1.class);
		intent.putExtra("account", accountEditText.getText().toString());
		// Request code 100 is shared with register(), and onActivityResult treats both results the
		// same way.
		startActivityForResult(intent, 100);
	}

	
	public void register(View v) {
		Intent intent = new Intent(this, RegisterActivity1.class);
		intent.putExtra("account", accountEditText.getText().toString());
		startActivityForResult(intent, 100);
	}

	public void loginBtn_Click(View v){
		// When launched from the website entrance, the button does nothing.
		if(!fromEntranceFromWebSiteActivity){
			//校验帐号密码
			if(getCurrentFocus() != null)
				((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if(Utils.networkAvailable(this)){
				EditText accountEditText = (EditText) findViewById(R.id.account);
				String account = accountEditText.getText().toString().trim();

				//隐藏功能
				if("".equals(account)){
					Toast.makeText(this, getResources().getString(R.string.account_not_null), Toast.LENGTH_SHORT).show();
					accountEditText.requestFocus();
					return;
				}else if(account.equals("show console") || account.equals("show me")){
					QyesApp.devMode = "dev";
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, DevelopConsoleActivity.class);
					startActivity(intent);
					return;
				}


				EditText passwordEditText = (EditText) findViewById(R.id.password);
				String password = passwordEditText.getText().toString();

				// Only the emptiness check trims the password; the untrimmed text is what login
				// receives.
				if("".equals(password.trim())){
					Toast.makeText(this, getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT).show();
					passwordEditText.requestFocus();
					return;
				}

				this.login(account, password, null);
			}else {
				if(!Utils.networkAvailable(LoginActivity.this))
					Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * map is passed unchanged to LoginAsyncTask, and loginBtn_Click passes null. With no network,
	 * this falls back to entering the app on stored data without contacting the server.
	 */
	public void login(String account, String password, Map map){
		if(Utils.networkAvailable(this)){
			//如果用户选择普通登录，userLoginMobileOrMail与loginType同步设定登录账号
			SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
			SharedPreferences.Editor editor = datas.edit();
			// This saved value is what onCreate prefills into the account field the next time the
			// screen opens.
			editor.putString("userLoginMobileOrMail", account);
			editor.commit();
			
			LoginAsyncTask asyncTask = new LoginAsyncTask(this, account, password, true, map);
			asyncTask.execute();
		}else{
			gotoMainAcitvityIgnoreCheckingAccount();
		}
	}

	/**
	 * Initializes user config and trims stored news rows through NewsService.deleteOverloadRows
	 * before navigating. gotoMainActivity calls Utils.initUserConfig again on two of its three
	 * paths.
	 */
	private void gotoMainAcitvityIgnoreCheckingAccount(){
		Utils.initUserConfig(this);
		NewsService newsService = new NewsService(this);
		newsService.deleteOverloadRows();
		gotoMainActivity();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.putExtra("quit", true);
			LoginActivity.this.setResult(RESULT_OK);
			// Back moves the whole task to the background instead of finishing, so this screen is
			// kept. The key event still reaches the superclass afterwards.
			moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100 && resultCode == RESULT_OK && data != null){
			boolean b = data.getBooleanExtra("fromRegOrGet", false);
			// fromRegOrGet marks a finished registration or password recovery. The saved login
			// keys are removed so auto-login cannot reuse old credentials, and then the returned
			// ones are filled in.
			if(b){
				SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				sharedPref.edit().remove("userLoginMobileOrMail").remove("account").remove("password").remove("logined").commit();

				String pwd = data.getStringExtra("pwd");
				String account = data.getStringExtra("account");

				accountEditText.setText(account);
				pwdEditText.setText(pwd);
			}

		}
	}

	public void gotoMainActivity(){
		// fromOtherApps takes precedence when both launch flags are set.
		if (fromOtherApps) {
			Intent intent = new Intent(this, CreateNoteActivity.class);
			intent.putExtra(LoginActivity.FROM_OTHER_APPS, fromOtherApps);
			// The lists are cast to Serializable to select that putExtra overload; they stay null
			// if the launching intent lacked them.
			intent.putExtra(LoginActivity.FILE_PATH_FROM_OTHER_APPS, (Serializable) filePathListFromOtherApps);
			intent.putExtra(LoginActivity.FILE_TYPE_FROM_OTHER_APPS, fileTypeFromOtherApps);
			intent.putExtra(LoginActivity.FILE_NEW_PATH_FROM_OTHER_APPS, (Serializable) newFilePathList4ShareFromOtherApps);
			startActivity(intent);
			finish();
		} else if(fromEntranceFromWebSiteActivity){
			Utils.initUserConfig(this);
			// Returns RESULT_OK to the caller instead of opening MainActivity.
			LoginActivity.this.setResult(RESULT_OK);
			finish();
		} else {

			Utils.initUserConfig(this);

			Intent intent = new Intent(this, MainActivity.class);
			// Marks the launch with fromlogin=true so MainActivity can tell it came from this
			// screen.
			intent.putExtra("fromlogin", true);
			startActivity(intent);

			finish();
		}
	}

}
