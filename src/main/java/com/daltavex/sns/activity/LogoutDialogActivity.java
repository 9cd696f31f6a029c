/*
 * Dialog-style screen that shows why the session ended and logs the user out when confirmed or
 * dismissed with Back. The message comes from loginTime and deviceInfo extras when fromSnsReceiver
 * is set. Otherwise it comes from a "text|json" msg extra whose JSON supplies device and time, or
 * from the default logout tip. logout() clears the static session fields, stops push, removes the
 * stored password and reopens LoginActivity.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.igexin.sdk.PushManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class LogoutDialogActivity extends DaltavexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logout_dialog);
		boolean fromSnsReceiver = getIntent().getBooleanExtra("fromSnsReceiver", false);
		String msg = null;
		if(fromSnsReceiver){
			String loginTime = getIntent().getStringExtra("loginTime");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        // loginTime must be a numeric string of epoch milliseconds; this branch does not catch
	        // a failed parse.
	        Date date = new Date(Long.parseLong(loginTime));
	        String deviceInfo = getIntent().getStringExtra("deviceInfo");
			msg = I18NUtil.getMessage(R.string.invalid_token_tip, new Object[]{sdf.format(date), deviceInfo});
		} else {
			msg = getIntent().getStringExtra("msg");
			if(msg == null) {
				msg = this.getResources().getString(R.string.logout_tip);
			} else {
				// split takes a regex, so the bar is escaped. Only exactly two parts are parsed,
				// e.g. "x|{...}" reads the JSON after the bar, while "x" or "a|b|c" is shown as
				// received.
				String[] infos = msg.split("\\|");
				if(infos.length == 2){
					JSONObject jsonObj;
					try {
						// If JSON or number parsing fails, msg keeps the raw received string,
						// since it is reassigned only at the end of the try.
						jsonObj = new JSONObject(infos[1]);
						String deviceInfo = jsonObj.getString("extraInfo");
						if(Utils.isEmpty(deviceInfo))
							deviceInfo = "UNKNOWN";
						String loginTime = jsonObj.getString("lastmodifytime");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				        Date date = new Date(Long.parseLong(loginTime));
						msg = I18NUtil.getMessage(R.string.invalid_token_tip, new Object[]{sdf.format(date), deviceInfo});
					} catch (Exception e) { 
						System.out.println();
					}
				}
			}
		}
		TextView tipTV = (TextView) this.findViewById(R.id.tip);
		tipTV.setText(msg);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public void ok(View v){
		logout();
	}
	
	private void logout(){
		QyesApp.curAccount=null;
		//清除缓存
		QyesApp.token = null;

		// Push is turned off through PushManager only when the push type is not JPUSH, while
		// stopPush is set in every case.
		if(QyesApp.PUSH_TYPE != QyesApp.JPUSH)
			PushManager.getInstance().turnOffPush(this);
		QyesApp.stopPush = true;
		QyesApp.radioBtnId = R.id.activity_group_radioButton0;
		
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// Only the password is removed, so LoginActivity still prefills the account but lacks the
		// saved password its auto-login needs.
		sharedPref.edit().remove("password").putBoolean("logout_flag", true).commit();
		
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// CLEAR_TOP finishes activities above an existing LoginActivity in its task, so the user
		// cannot go back into the logged-out screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same logout and consumes the key, so the dialog cannot be left without
		// logging out.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			{
			logout();
			return true;
			}
		return super.onKeyDown(keyCode, event);
	}
}
