package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelFollowSubAsyncTask;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;

/**
 * One subscription (a public team of an organisation): its name and summary, from the "orginfo"
 * extra or else the stored organisation "qyescode". With "cancelSubFollow" it offers to unfollow
 * (CancelFollowSubAsyncTask), otherwise to follow (ApplyOrgAsyncTask, answered through
 * applySubInfoResult, which closes the screen with FINISH).
 */
public class SubInfoActivity extends BaseActivity {

	private OrgInfoBean orgInfo;
	private String qyescode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orginfo);
		qyescode = getIntent().getStringExtra("qyescode");
		orgInfo = (OrgInfoBean) getIntent().getSerializableExtra("orginfo");
		if (orgInfo == null) {
			orgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
		}
		if (orgInfo == null) {
			Toast.makeText(this, R.string.subscription_not_exist, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (qyescode == null) {
			qyescode = orgInfo.getQyescode();
		}
		String name = orgInfo.getPteamName() != null ? orgInfo.getPteamName()
				: orgInfo.getOrgname() != null ? orgInfo.getOrgname() : orgInfo.getOrgShortName();
		((TextView) findViewById(R.id.txtOrgName)).setText(name);
		((TextView) findViewById(R.id.txtSummary)).setText(orgInfo.getSummary());
		Button followButton = (Button) findViewById(R.id.btnApply);
		if (getIntent().getBooleanExtra("cancelSubFollow", false)) {
			followButton.setText(R.string.cancel_follow_sub);
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CancelFollowSubAsyncTask(SubInfoActivity.this, qyescode, orgInfo.getPteamNo()).execute();
				}
			});
		} else {
			followButton.setText(R.string.follow);
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ApplyOrgAsyncTask(SubInfoActivity.this, qyescode, orgInfo).execute();
				}
			});
		}
	}

	/** Called by ApplyOrgAsyncTask once the server has answered the follow request. */
	public void applySubInfoResult() {
		Toast.makeText(this, R.string.follow_successfully, Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra(OrgInfoActivity.FINISH, true);
		setResult(RESULT_OK, data);
		finish();
	}
}
