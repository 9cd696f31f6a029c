/*
 * Lists the organisation's members in a multiple-choice list and posts the checked ones to the
 * team. Both steps use the same inner task: run with no argument it fills the parallel lists
 * loginIds and names and then sets the adapter; run with one comma-joined id string it sends the
 * selection and finishes on success. Position i of the list view, of loginIds and of names all
 * refer to the same member, which the OK handler relies on.
 */
package com.daltavex.sns.department;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds members of the organisation "qyescode" (company/listAllMember) to the team "teamid"
 * ("TYPE" team): the checked members are sent with company/selectGroupMember, and the screen
 * closes; the team screen reloads its members when it resumes.
 */
public class SelectMemberActivity extends BaseActivity {

	private ListView memberListView;
	/**
	 * Parallel to names; both are filled on the background thread and read only after the list
	 * task finishes.
	 */
	private List<String> loginIds = new ArrayList<String>();
	private List<String> names = new ArrayList<String>();
	private String qyescode;
	private String teamid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefromorg);
		qyescode = getIntent().getStringExtra("qyescode");
		teamid = getIntent().getStringExtra("teamid");
		memberListView = (ListView) findViewById(R.id.memberListView);
		// Multiple choice mode is what makes getCheckedItemPositions report a checked state per
		// position.
		memberListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder selected = new StringBuilder();
				SparseBooleanArray checked = memberListView.getCheckedItemPositions();
				// Example: with ids a, b, c and positions 0 and 2 checked, selected becomes "a,c".
				// Before the list loads, loginIds is empty and the toast below is shown.
				for (int i = 0; i < loginIds.size(); i++) {
					if (checked.get(i)) {
						if (selected.length() > 0) {
							selected.append(',');
						}
						selected.append(loginIds.get(i));
					}
				}
				if (selected.length() == 0) {
					Toast.makeText(SelectMemberActivity.this, R.string.please_select_member, Toast.LENGTH_SHORT).show();
					return;
				}
				// A new task each time, because an AsyncTask instance runs only once.
				new MemberTask().execute(selected.toString());
			}
		});
		new MemberTask().execute();
	}

	/** Without a parameter it lists the members; with the login ids it adds them to the team. */
	private class MemberTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		/**
		 * Set only in the background step when an id string was passed; onPostExecute reads it to
		 * choose between finishing and showing the list.
		 */
		private boolean select;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SelectMemberActivity.this);
			dialog.setMessage(getResources().getString(R.string.waiting));
			// Not cancelable, so the dialog cannot be dismissed while the request runs.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpResponse response;
				if (params.length == 0) {
					response = ApplicationServiceInvoker.listAllMember(qyescode, null);
				} else {
					select = true;
					response = ApplicationServiceInvoker.selectGroupMember(qyescode, teamid, params[0]);
				}
				if (HttpUtil.isAvaliable(response)) {
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					if ("true".equals(json.getString("result"))) {
						// The selection reply's content is not read; only its result flag matters.
						if (!select) {
							JSONArray content = json.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								JSONObject member = content.getJSONObject(i);
								loginIds.add(member.optString("loginId"));
								names.add(member.optString("name"));
							}
						}
						return null;
					}
				}
			} catch (Exception e) {
			}
			// Returned for a rejected response, a result other than "true" or any swallowed
			// exception.
			return getResources().getString(R.string.failed);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				Toast.makeText(SelectMemberActivity.this, result, Toast.LENGTH_SHORT).show();
			} else if (select) {
				finish();
			} else {
				// The adapter shows names in the same order as loginIds, keeping the positions
				// aligned.
				memberListView.setAdapter(new ArrayAdapter<String>(SelectMemberActivity.this,
						android.R.layout.simple_list_item_multiple_choice, names));
			}
		}
	}
}
