/*
 * Loads the organisation's departments in the background into two parallel lists, deptIds and
 * deptNames, where the same index describes one department. The list shows the names and checks
 * the current department. A tap returns the id and name found at the tapped position. The lists
 * are filled in doInBackground and read only after onPostExecute has set the adapter, so taps can
 * only come once loading is done.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the departments of the organisation "qyescode" (company/listAllDepartment) for a
 * member's card. The current one ("deptId") is checked; a tap returns "deptId" and "deptName"
 * with RESULT_OK.
 */
public class BizcardEditChoosingDeptActivity extends BaseActivity {

	private ListView deptListView;
	/**
	 * Parallel to deptNames: entry i of each list belongs to the same department, and the click
	 * handler depends on that pairing.
	 */
	private List<String> deptIds = new ArrayList<String>();
	private List<String> deptNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizcard_choosing_dept4editing);
		deptListView = (ListView) findViewById(R.id.deptListView);
		// Single-choice mode makes setItemChecked show exactly one marked row.
		deptListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The position indexes both lists, so tapping the third row returns deptIds.get(2)
				// with deptNames.get(2).
				data.putExtra("deptId", deptIds.get(position));
				data.putExtra("deptName", deptNames.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		final String qyescode = getIntent().getStringExtra("qyescode");
		final String currentDeptId = getIntent().getStringExtra("deptId");
		OrgInfoBean org = OrgManager.getInstance().getOrgInfo(qyescode);
		// An organisation unknown to OrgManager gives an empty companyId, and the request is still
		// sent.
		final String companyId = org == null ? "" : org.getCompanyId();

		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(BizcardEditChoosingDeptActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = ApplicationServiceInvoker.listAllDepartment(companyId, qyescode, "0");
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							JSONArray content = json.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								JSONObject dept = content.getJSONObject(i);
								// getString throws when depId or name is missing, which fails the
								// whole load; the adapter is then never set, so rows added before
								// the failure are not shown.
								deptIds.add(dept.getString("depId"));
								deptNames.add(dept.getString("name"));
							}
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Reached on any failure, including an unavailable response, a result other than
				// "true", or any parse exception.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(BizcardEditChoosingDeptActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				deptListView.setAdapter(new ArrayAdapter<String>(BizcardEditChoosingDeptActivity.this,
						android.R.layout.simple_list_item_single_choice, deptNames));
				// An id not in the list, or a missing deptId extra, gives -1, and then no row is
				// checked.
				int index = deptIds.indexOf(currentDeptId);
				if (index >= 0) {
					deptListView.setItemChecked(index, true);
				}
			}
		}.execute();
	}
}
