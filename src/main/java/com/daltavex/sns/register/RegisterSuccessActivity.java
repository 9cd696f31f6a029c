/*
 * Shows the screen reached after registration and routes the user onward. When
 * QyesApp.isDlkHeart() is true, it skips the screen: it opens MainActivity with the "fromlogin"
 * flag and finishes at once. Otherwise it loads the user config, reads the login id from the
 * intent, starts a CountJoinInviteAsyncTask that is handed this activity, and wires the options in
 * initView. Each option opens another screen, passing that screen's FROM_REGISTER flag where one
 * is used, and finishes this activity so the user cannot come back to it. setCountJoinInviteResult
 * reveals the invite bar only for a positive count and needs the views that initView binds.
 */
package com.daltavex.sns.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardNewsActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.util.Utils;

public class RegisterSuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registersuccess);
        // Both branches set QyesApp.firstLogin to 1, so the flag is raised whether or not this
        // screen is actually shown.
        if(QyesApp.isDlkHeart()){
            QyesApp.firstLogin =1;
            Intent mainIntent=new Intent(RegisterSuccessActivity.this, MainActivity.class);
            mainIntent.putExtra("fromlogin", true);
            startActivity(mainIntent);
            // Finishing right after starting MainActivity keeps this screen off the back stack,
            // and the layout set above is never used in this branch.
            this.finish();
        }else{
        	Utils.initUserConfig(this);
            // LOGINID is the extra key. If the starter omits it, loginId is null and that null is
            // passed on to the invite count task.
            loginId = getIntent().getStringExtra(LOGINID);
            System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<< RegisterSuccessActivity loginId is : "+loginId);
        	//获取邀请的总数
        	CountJoinInviteAsyncTask countJoinInviteAsyncTask = new CountJoinInviteAsyncTask(this,loginId);
        	// The count is requested before initView runs, while the result handler reads llBottom
        	// and txtInviteCount, which only initView assigns.
        	countJoinInviteAsyncTask.execute();
            QyesApp.firstLogin =1;
            initView();
        }
        
    }
    private void initView1(){
    	findViewById(R.id.doctor).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegisterSuccessActivity.this, DoctorOrPatientActivity.class);
				QyesApp.isDoctor="doctor";
				SharedPreferences sp=getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		    	sp.edit().putString("isDoctor",QyesApp.isDoctor).commit();
				intent.putExtra("flag", "doctor");
				startActivity(intent);
			}
		});
		
		findViewById(R.id.patient).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegisterSuccessActivity.this, DoctorOrPatientActivity.class);
				QyesApp.isDoctor="patient";
				SharedPreferences sp=getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		    	sp.edit().putString("isDoctor",QyesApp.isDoctor).commit();
				intent.putExtra("flag", "patient");
				startActivity(intent);
			}
		});
    	
    }
    private void initView(){
    	btnRegSearchFriends = (Button) findViewById(R.id.btnRegSearchFriends);
    	btnRegSearchFriends.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent searchIntent = new Intent(RegisterSuccessActivity.this,InputPhoneSearchActivity.class);
                searchIntent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, InputPhoneSearchActivity.SEARCH_FRIENDS);
                searchIntent.putExtra(InputPhoneSearchActivity.FROM_REGISTER, true);
                startActivity(searchIntent);
                RegisterSuccessActivity.this.finish();
			}
    	});
    	
    	btnRegAddress = (Button) findViewById(R.id.btnRegAddress);
    	btnRegAddress.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RegisterSuccessActivity.this, InviteFromAddressActivity.class);
                intent.putExtra("type", "friends");
                intent.putExtra(InviteFromAddressActivity.FROM_REGISTER, true);
                startActivity(intent);
                RegisterSuccessActivity.this.finish();
			}
    	});
    	
    	btnRegSearchOrg = (Button)findViewById(R.id.btnRegSearchOrg);
    	btnRegSearchOrg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent searchIntent = new Intent(RegisterSuccessActivity.this,SearchOrgActivity.class);
                searchIntent.putExtra(SearchOrgActivity.FROM_REGISTER, true);
                startActivity(searchIntent);
                RegisterSuccessActivity.this.finish();
			}
    	});
    	
    	btnRegCreateOrg = (Button) findViewById(R.id.btnRegCreateOrg);
    	btnRegCreateOrg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent createIntent = new Intent(RegisterSuccessActivity.this,CreateOrgActivity.class);
                createIntent.putExtra(CreateOrgActivity.FROM_REGISTER, true);
                startActivity(createIntent);
                RegisterSuccessActivity.this.finish();
			}
    	});
    	// Skipping every option goes to MainActivity with "fromlogin" set, the same target and
    	// flag as the isDlkHeart branch in onCreate.
    	txtNoOpt = (TextView) findViewById(R.id.txtNoOpt);
    	txtNoOpt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	            Intent mainIntent=new Intent(RegisterSuccessActivity.this, MainActivity.class);
	            mainIntent.putExtra("fromlogin", true);
	            startActivity(mainIntent);
	            RegisterSuccessActivity.this.finish();
			}
    	});
    	llBottom = (LinearLayout) findViewById(R.id.llBottom);
    	// The invite bar stays hidden until setCountJoinInviteResult reports a count above zero.
    	llBottom.setVisibility(View.GONE);
    	txtInviteCount = (TextView) findViewById(R.id.txtInviteCount);
    	txtInvOpt = (TextView) findViewById(R.id.txtInvOpt);
    	// The invite link opens BizcardNewsActivity with its register flag and closes this screen.
    	txtInvOpt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RegisterSuccessActivity.this, BizcardNewsActivity.class);
                intent.putExtra(BizcardNewsActivity.FROM_REGISTER, true);
                startActivity(intent);
                RegisterSuccessActivity.this.finish();
			}
    	});
    }
    
    /**
     * Stores the invite total and shows the bar only when the total is above zero. For a result of
     * 3 the label reads "您有3个邀请,", and a zero or negative count leaves the bar hidden. It
     * dereferences views bound in initView, so it must not run before initView.
     */
    public void setCountJoinInviteResult(int result) {
    	count = result;
    	if(count>0) {
    		llBottom.setVisibility(View.VISIBLE);
    		txtInviteCount.setText("您有"+result+"个邀请,");
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity without the "fromlogin" extra, unlike the skip link, and
        // finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mainIntent = new Intent(RegisterSuccessActivity.this, MainActivity.class);
            startActivity(mainIntent);
            RegisterSuccessActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Intent extra key under which the starter passes the login id that onCreate reads.
     */
    public static final String LOGINID = "loginId";
    public static final String ACCOUNT = "account";
    public static final String PWD = "pwd";

    private TextView txtNoOpt;

	private Button btnRegSearchFriends;
	private Button btnRegAddress;
	private Button btnRegSearchOrg;
	private Button btnRegCreateOrg;
	
    private LinearLayout llBottom;
	private TextView txtInviteCount;
	private TextView txtInvOpt;
	
    /**
     * Last invite total reported; it stays 0 until setCountJoinInviteResult runs.
     */
    private int count = 0;
    
    /**
     * Login id from the starting intent, used here only to build the invite count task.
     */
    private String loginId;
}
