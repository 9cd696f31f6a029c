/*
 * A registration step that takes a phone number or email address, requests a verification code for
 * it, then activates the account with that code. Clicking send picks registFlag from the account's
 * format (eleven digits gives 1, an email gives 0) and calls nextnext. nextnext checks length and
 * network, then runs GetVerifyCodeAsyncTask. next2 checks that a code was typed and the network is
 * up, then runs ActivationAsyncTask. The public timeCount in time is a 60-second countdown that
 * locks send; nothing in this class starts it.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ActivationAsyncTask;
import com.daltavex.sns.async.GetVerifyCodeAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity1 extends DaltavexActivity   implements
		View.OnFocusChangeListener {
	public static final String Tag = "RegisterActivity1";
	private TextView policyTextView;
	private Button tabPhoneBtn, tabEmailBtn;
	private EditText accountEditText,ver_code;
	private TextView send;
	public timeCount time;
	public String code;
	private boolean agree = true;
	private Button agreeBtn;
	private int register_method = 1;
	private int registFlag =1;//注册验证码标识 ，立即注册时，用1，邮箱验证，用0
	private ImageView del_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register1);
		accountEditText = ((EditText) findViewById(R.id.account));
		// 60000 ms with a 1000 ms tick gives a 60-second countdown. onTick shows whole seconds by
		// integer division, for example 45500 ms left shows "45s".
		time = new timeCount(60000, 1000);
		ver_code=(EditText) findViewById(R.id.password);
		send=(TextView) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only exactly eleven digits match. "12345678901" passes, while "+8612345678901"
				// or a ten-digit number does not.
				Pattern p = Pattern.compile("^\\d{11}$");
				Matcher m = p.matcher(accountEditText.getText());
				Pattern emailPattern = Pattern.compile("^(\\w-*\\.*)+@(\\w-?)+(\\.\\w{2,})+$");
				Matcher emaileMatcher = emailPattern.matcher(accountEditText.getText());
				//手机验证
				if(m.matches()){
					registFlag=1;
					nextnext(v,registFlag);
				}
				//邮箱验证
				else if(emaileMatcher.matches()){
					registFlag=0;
					nextnext(v,registFlag);
				}else{
					Toast.makeText(RegisterActivity1.this, getResources().getString(R.string.correct_phone_number_tips), Toast.LENGTH_SHORT).show();
				}
			}
		});
		String account = getIntent().getStringExtra("account");
		
		// A passed-in account is copied into the field only if every character is a digit 0–9.
		// "123abc" or " 123" is dropped, so an email address is never prefilled.
		if(null != account && !"".equals(account.trim())){
			boolean b = true;
			for(int i=0;i<account.length();i++){
				String s = String.valueOf(account.charAt(i));
				if(!s.equals("0") && !s.equals("1")&&!s.equals("2")&&!s.equals("3")&&!s.equals("4")
						&&!s.equals("5")&&!s.equals("6")&&!s.equals("7")&&!s.equals("8")&&!s.equals("9")){
					b=false;
				}
			}
			if(b){
				accountEditText.setText(account);
			}
		}
		
		del_img = (ImageView)findViewById(R.id.del);
		// The clear icon starts hidden on an empty field. The watcher then updates it on every
		// edit, including the setText(null) from the icon's own click.
		if(Utils.isEmpty(accountEditText.getText().toString())){
			del_img.setVisibility(ImageView.GONE);
		}
		
		accountEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(Utils.isEmpty(accountEditText.getText().toString())){
					del_img.setVisibility(ImageView.GONE);
				}else{
					del_img.setVisibility(ImageView.VISIBLE);
				}
			}
			
		});
		del_img.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountEditText.setText(null);
			}
		});
		
	}

	public void agree(View v) {
		agreeBtn = (Button) v;
		// The button's tag must parse as an integer, or parseInt throws. Tag 1 means agreed, so a
		// click switches to 2 with the select drawable, and any other value switches back to 1.
		int tag = Integer.parseInt(agreeBtn.getTag().toString());
		if (tag == 1) {
			agreeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.select));
			agree = false;
			agreeBtn.setTag(2);
		} else {
			agreeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selected));
			agree = true;
			agreeBtn.setTag(1);
		}
	}

	public void tabchange(View v) {
	
		
	}

	/**
	 * 激活企业号 
	 */
	public void next2(View v) {
		if (WidgetUtil.isEditTextNull(ver_code)) {
			Toast.makeText(this, getResources().getString(R.string.verify_code_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.networkAvailable(RegisterActivity1.this)) {
			// The code field, the untrimmed account text and the trimmed typed code are passed to
			// the task.
			ActivationAsyncTask aa = new ActivationAsyncTask(this,code,accountEditText.getText().toString(),ver_code.getText().toString().trim());
			aa.execute();
		} else {
			Toast.makeText(RegisterActivity1.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * 获取验证码（手机或邮箱）
	 * @param v
	 * @param registFlag
	 */
	public void nextnext(View v,int registFlag) {
		if (!WidgetUtil.isEditTextNull(accountEditText)){
			if(accountEditText.getText().toString().length()<7){//手机格式输入小于7位手机，提示输入正确的手机号"
				Toast.makeText(this, getResources().getString(R.string.correct_phone_number),	Toast.LENGTH_SHORT).show();
				return;
			}

			if (Utils.networkAvailable(RegisterActivity1.this)) {
				GetVerifyCodeAsyncTask av = new GetVerifyCodeAsyncTask(
						RegisterActivity1.this,registFlag,accountEditText.getText().toString(),"RegisterActivity1");
				av.execute();
			} else {
				Toast.makeText(RegisterActivity1.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.phone_number_hint), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each tick disables send, so no further code can be requested during the countdown. onFinish
	 * enables it again and shows the resend text.
	 */
	public class timeCount extends CountDownTimer {
		public timeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			send.setEnabled(true);
			send.setText(R.string.resend_valid_code_tip);			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			send.setEnabled(false);			
			send.setText(millisUntilFinished / 1000 + "s");
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	/**
	 * Returns the last run of exactly six digits not touching other digits, or "" if there is
	 * none. "code 123456, ref 654321" yields "654321". "1234567" yields "" because the lookarounds
	 * reject every six-digit window inside it.
	 */
	public static String getDynamicPassword(String str) {
		Pattern continuousNumberPattern = Pattern
				.compile("(?<![0-9])([0-9]{6})(?![0-9])");
		Matcher m = continuousNumberPattern.matcher(str);
		String dynamicPassword = "";
		while (m.find()) {
			dynamicPassword = m.group();
		}
		return dynamicPassword;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 100 is passed on as this activity's own result only when its
		// intent has fromRegOrGet set to true. Otherwise no result is set, and this activity is
		// not finished here in either case.
		if(requestCode == 100 && resultCode == RESULT_OK && null != data){
			boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
			if(fromRegOrGet){
				setResult(RESULT_OK, data);
			}
		}
	}
}
