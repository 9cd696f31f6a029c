/*
 * Shows one organization's departments, members and, for managers, pending join applications as
 * tappable text rows. onCreate reads the qyescode and reminder-mode extras, looks the organization
 * up in OrgManager, wires the title and invite button, then calls load. load runs one background
 * task that fetches the lists through read and, back on the main thread, rebuilds the three
 * layouts with rows from createRow. Row taps start other screens for a result, and
 * onActivityResult either reloads or passes a picked reminder name back to this screen's caller.
 */
package com.daltavex.sns.org;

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
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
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
 * One organisation ("qyescode"): its departments (company/listAllDepartment), its members
 * (company/listAllMember) and, for its managers, the pending join applications
 * (company/listJoinApply). A member opens the member's card, an application opens the applicant's
 * card with agree and disagree, a department opens DepartmentInfoActivity. The title opens the
 * organisation's details (OrgInfoActivity, "fromOrganizationActivity"); its managers, or any member
 * when the organisation lets members invite, invite people found by phone (InputPhoneSearchActivity
 * in organisation mode). Opened for an @ reminder (FROM_SHOW_RECEIVER_ACTIVITY), a tapped member's
 * name is returned as "remind_name".
 */
public class OrganizationActivity extends BaseActivity {

	/**
	 * These request codes let onActivityResult tell a card screen, whose result triggers a reload,
	 * from a department screen, whose result may carry a reminder name.
	 */
	private static final int TO_BIZCARD_SHOW_REQUEST_CODE = 1;
	private static final int TO_DEPARTMENT_REQUEST_CODE = 2;

	private String qyescode;
	/**
	 * Null when OrgManager has no stored entry; then the title and invite button stay unwired, and
	 * the company and login ids are sent as empty strings.
	 */
	private OrgInfoBean org;
	private boolean fromShowReceiver;
	private LinearLayout departmentsLayout;
	private LinearLayout membersLayout;
	private LinearLayout appliesLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization);
		qyescode = getIntent().getStringExtra("qyescode");
		fromShowReceiver = getIntent().getBooleanExtra(ShowReceiversActivity.FROM_SHOW_RECEIVER_ACTIVITY, false);
		org = OrgManager.getInstance().getOrgInfo(qyescode);
		if (org != null) {
			((TextView) findViewById(R.id.txtTitle)).setText(org.getOrgname());
			findViewById(R.id.txtTitle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrganizationActivity.this, OrgInfoActivity.class);
					intent.putExtra(OrgInfoActivity.ACTIVITY_STATUS, OrgInfoActivity.ACTIVITY_NORMAL);
					intent.putExtra(OrgInfoActivity.QYESCODE, qyescode);
					intent.putExtra("fromOrganizationActivity", true);
					startActivity(intent);
				}
			});
			// When the organization is stored, managers of either kind always get the invite
			// button, and other members get it only when the stored invite setting is exactly "y".
			if (OrgManager.getInstance().isSuperManager(qyescode) || OrgManager.getInstance().isManager(qyescode)
					|| "y".equals(org.getInviteAuthority())) {
				findViewById(R.id.btnInviteJoin).setVisibility(View.VISIBLE);
				findViewById(R.id.btnInviteJoin).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrganizationActivity.this, InputPhoneSearchActivity.class);
						intent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, SearchResultActivity.ORGANIZATION);
						intent.putExtra(SearchResultActivity.TQYESCODE, qyescode);
						intent.putExtra(SearchResultActivity.ORGNAME, org.getOrgname());
						startActivity(intent);
					}
				});
			}
		}
		departmentsLayout = (LinearLayout) findViewById(R.id.departmentsLayout);
		membersLayout = (LinearLayout) findViewById(R.id.membersLayout);
		appliesLayout = (LinearLayout) findViewById(R.id.appliesLayout);
		// Runs after the layouts are found, because the task's completion writes rows into them.
		load();
	}

	private void load() {
		final String companyId = org == null ? "" : org.getCompanyId();
		// Decided once on the main thread before the task starts; only managers fetch the
		// application list, so for others appliesLayout is cleared and left empty.
		final boolean manager = OrgManager.getInstance().isSuperManager(qyescode) || OrgManager.getInstance().isManager(qyescode);
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			// Each load builds fresh lists, filled in doInBackground and read only in
			// onPostExecute, so a reload never mixes with rows from an earlier load.
			private List<Map<String, String>> departments = new ArrayList<Map<String, String>>();
			private List<Map<String, String>> members = new ArrayList<Map<String, String>>();
			private List<Map<String, String>> applies = new ArrayList<Map<String, String>>();

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(OrganizationActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Requests run in order: departments, members, then applications; the first
				// failure skips the rest, and rows already read are never shown because
				// onPostExecute returns early.
				try {
					read(ApplicationServiceInvoker.listAllDepartment(companyId, qyescode, "0"), departments,
							"depId", "name");
					read(ApplicationServiceInvoker.listAllMember(qyescode, null), members,
							"loginId", "name", "qyescode", "tLoginId");
					if (manager) {
						read(WebsiteServiceInvoker.listJoinApply(qyescode), applies, "fLoginId", "name", "fQyescode");
					}
					// Null tells onPostExecute the load succeeded; a non-null value is the text to
					// show instead.
					return null;
				} catch (Exception e) {
					// Any exception, including a server answer whose result is not "true", ends as
					// the same generic failure text; the server's msg is not shown.
					return getResources().getString(R.string.failed);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismissed before either branch so the dialog also closes on failure.
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(OrganizationActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// Clearing first makes a reload replace the rows instead of appending to them.
				departmentsLayout.removeAllViews();
				for (Map<String, String> department : departments) {
					addDepartment(department);
				}
				membersLayout.removeAllViews();
				for (Map<String, String> member : members) {
					addMember(member);
				}
				appliesLayout.removeAllViews();
				for (Map<String, String> apply : applies) {
					addApply(apply);
				}
			}
		}.execute();
	}

	/** Reads the content array of a "result":"true" answer; each element gives the named keys. */
	private void read(HttpResponse response, List<Map<String, String>> rows, String... keys) throws Exception {
		// Throws when HttpUtil rejects the response, so the caller's catch turns it into the
		// failure text.
		if (!HttpUtil.isAvaliable(response)) {
			throw new Exception();
		}
		JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
		// getString throws when result is missing, and any value other than the string "true"
		// throws too; either one aborts the whole load.
		if (!"true".equals(json.getString("result"))) {
			throw new Exception(json.optString("msg"));
		}
		// A "true" answer without a content array also throws, so an empty list has to arrive as
		// an empty array.
		JSONArray content = json.getJSONArray("content");
		for (int i = 0; i < content.length(); i++) {
			JSONObject item = content.getJSONObject(i);
			Map<String, String> row = new HashMap<String, String>();
			// optString gives an empty string for a missing key; for example, item {"depId":"7"}
			// read with keys depId and name yields depId=7 and an empty name, so the row shows a
			// blank label.
			for (String key : keys) {
				row.put(key, item.optString(key));
			}
			rows.add(row);
		}
	}

	private TextView createRow(LinearLayout parent, String text) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
		row.setText(text);
		parent.addView(row);
		return row;
	}

	private void addDepartment(final Map<String, String> department) {
		// A tap opens the department with its name as title; the reminder flag is passed along,
		// and a REMIND_NAME that screen returns is forwarded by onActivityResult.
		createRow(departmentsLayout, department.get("name")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrganizationActivity.this, DepartmentInfoActivity.class);
				intent.putExtra("title", department.get("name"));
				intent.putExtra("companyid", org == null ? "" : org.getCompanyId());
				intent.putExtra("departmentid", department.get("depId"));
				intent.putExtra("tqyescode", qyescode);
				intent.putExtra("tloginid", org == null ? "" : org.getLoginId());
				intent.putExtra("dep", true);
				intent.putExtra(ShowReceiversActivity.FROM_SHOW_RECEIVER_ACTIVITY, fromShowReceiver);
				startActivityForResult(intent, TO_DEPARTMENT_REQUEST_CODE);
			}
		});
	}

	private void addMember(final Map<String, String> member) {
		createRow(membersLayout, member.get("name")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In reminder mode the tap returns the member's name to the caller instead of
				// opening the card.
				if (fromShowReceiver) {
					Intent data = new Intent();
					data.putExtra(ShowReceiversActivity.REMIND_NAME, member.get("name"));
					setResult(RESULT_OK, data);
					finish();
					return;
				}
				Intent intent = new Intent(OrganizationActivity.this, BizcardShowActivity.class);
				// The value sent is Class.toString, "class " followed by the full class name, not
				// getName's bare name.
				intent.putExtra(BizcardShowActivity.COME_FROM_CLASS, OrganizationActivity.class.toString());
				// Members open the card as checked and carry the ids of both sides plus the
				// company id; applications below open it unchecked with only the applicant's ids
				// and this qyescode.
				intent.putExtra(BizcardShowActivity.STATUS, BizcardShowActivity.STATUS_CHECKED);
				intent.putExtra(BizcardShowActivity.F_LOGIN_ID, member.get("loginId"));
				intent.putExtra(BizcardShowActivity.F_QYESCODE, member.get("qyescode"));
				intent.putExtra(BizcardShowActivity.T_LOGIN_ID, member.get("tLoginId"));
				intent.putExtra(BizcardShowActivity.T_QYESCODE, qyescode);
				intent.putExtra(BizcardShowActivity.T_COMPANY_ID, org == null ? "" : org.getCompanyId());
				startActivityForResult(intent, TO_BIZCARD_SHOW_REQUEST_CODE);
			}
		});
	}

	private void addApply(final Map<String, String> apply) {
		createRow(appliesLayout, apply.get("name")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrganizationActivity.this, BizcardShowActivity.class);
				intent.putExtra(BizcardShowActivity.COME_FROM_CLASS, OrganizationActivity.class.toString());
				intent.putExtra(BizcardShowActivity.STATUS, BizcardShowActivity.STATUS_UNCHECKED);
				intent.putExtra(BizcardShowActivity.F_LOGIN_ID, apply.get("fLoginId"));
				intent.putExtra(BizcardShowActivity.F_QYESCODE, apply.get("fQyescode"));
				intent.putExtra(BizcardShowActivity.T_QYESCODE, qyescode);
				startActivityForResult(intent, TO_BIZCARD_SHOW_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed child screen changes nothing here.
		if (resultCode != RESULT_OK) {
			return;
		}
		// A department result without data or without REMIND_NAME falls through both branches and
		// is ignored.
		if (requestCode == TO_DEPARTMENT_REQUEST_CODE && data != null
				&& data.getStringExtra(ShowReceiversActivity.REMIND_NAME) != null) {
			// A name picked for an @ reminder on the department screen goes on to the caller.
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == TO_BIZCARD_SHOW_REQUEST_CODE) {
			// Any OK result from a card screen refetches all three lists and rebuilds every row.
			load();
		}
	}
}
