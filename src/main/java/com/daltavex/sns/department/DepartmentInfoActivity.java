/*
 * Reads the department, organisation and company ids from the launching intent, then runs one
 * background task that fetches the department's members and keeps each as a map of loginId, name,
 * qyescode and tLoginId. Back on the UI thread it adds one tappable text row per member to
 * membersLayout. A tap either finishes with the member's name as the result or opens the card
 * screen with the member's ids plus this screen's tqyescode and companyId.
 */
package com.daltavex.sns.department;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members of one department ("departmentid" of the organisation "tqyescode", company
 * "companyid"; company/listDepartmentMember). A tap opens the member's card, or, when opened for
 * an @ reminder (FROM_SHOW_RECEIVER_ACTIVITY), returns the member's name as "remind_name".
 */
public class DepartmentInfoActivity extends BaseActivity {

	/**
	 * Receives one inflated row per member, appended in the order the server lists them.
	 */
	private LinearLayout membersLayout;
	/**
	 * companyId and tqyescode are fields because the click handler builds the card intent from
	 * them later; departmentId is only needed by the task, so it stays a local final.
	 */
	private String companyId;
	private String tqyescode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_departmentinfo);
		((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("title"));
		membersLayout = (LinearLayout) findViewById(R.id.membersLayout);
		companyId = getIntent().getStringExtra("companyid");
		tqyescode = getIntent().getStringExtra("tqyescode");
		final String departmentId = getIntent().getStringExtra("departmentid");
		// The task's String result is null on success and otherwise the message to toast; members
		// is filled on the background thread and only read in onPostExecute, after doInBackground
		// has finished.
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			private List<Map<String, String>> members = new ArrayList<Map<String, String>>();

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(DepartmentInfoActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = ApplicationServiceInvoker.listDepartmentMember(companyId, departmentId, tqyescode, "0");
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// Only a "result" string equal to "true" counts as success; a rejected
						// response, any other value or any exception while parsing falls through
						// to the failure message.
						if ("true".equals(json.getString("result"))) {
							JSONArray content = json.getJSONArray("content");
							// optString yields an empty string for a missing key, so every member
							// map holds all four keys.
							for (int i = 0; i < content.length(); i++) {
								JSONObject item = content.getJSONObject(i);
								Map<String, String> member = new HashMap<String, String>();
								member.put("loginId", item.optString("loginId"));
								member.put("name", item.optString("name"));
								member.put("qyescode", item.optString("qyescode"));
								member.put("tLoginId", item.optString("tLoginId"));
								members.add(member);
							}
							// Success even when content is empty; onPostExecute then shows the
							// no-member toast.
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Reached on every failure path, with the exception swallowed.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(DepartmentInfoActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty list is not an error: the toast is shown and the loop below adds
				// nothing.
				if (members.size() == 0) {
					Toast.makeText(DepartmentInfoActivity.this, R.string.has_not_team_member, Toast.LENGTH_SHORT).show();
				}
				for (Map<String, String> member : members) {
					addMember(member);
				}
			}
		}.execute();
	}

	/**
	 * The inflated root of item_text must be a TextView for the cast; it is inflated without a
	 * parent and attached by addView at the end.
	 */
	private void addMember(final Map<String, String> member) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
		row.setText(member.get("name"));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra is read at click time from the launching intent and defaults to false,
				// so without it the tap opens the card.
				if (getIntent().getBooleanExtra(ShowReceiversActivity.FROM_SHOW_RECEIVER_ACTIVITY, false)) {
					Intent data = new Intent();
					data.putExtra(ShowReceiversActivity.REMIND_NAME, member.get("name"));
					setResult(RESULT_OK, data);
					finish();
					return;
				}
				Intent intent = new Intent(DepartmentInfoActivity.this, BizcardShowActivity.class);
				// Class.toString gives "class " followed by the full class name, and that string
				// is what the card screen receives.
				intent.putExtra(BizcardShowActivity.COME_FROM_CLASS, DepartmentInfoActivity.class.toString());
				intent.putExtra(BizcardShowActivity.STATUS, BizcardShowActivity.STATUS_CHECKED);
				intent.putExtra(BizcardShowActivity.F_LOGIN_ID, member.get("loginId"));
				intent.putExtra(BizcardShowActivity.F_QYESCODE, member.get("qyescode"));
				intent.putExtra(BizcardShowActivity.T_LOGIN_ID, member.get("tLoginId"));
				// The target organisation and company come from this screen's intent, not from the
				// member map.
				intent.putExtra(BizcardShowActivity.T_QYESCODE, tqyescode);
				intent.putExtra(BizcardShowActivity.T_COMPANY_ID, companyId);
				startActivity(intent);
			}
		});
		membersLayout.addView(row);
	}
}
