/*
 * Fetches the doctors of the hospital passed in "hospitalCode" and lists their names. Tapping a
 * name ends the screen with RESULT_OK, returning that name together with the same hospital code it
 * was given. The list is loaded once by an anonymous AsyncTask started in onCreate. If the request
 * fails, a toast shows the server's error and the list stays empty.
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
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists the doctors of the hospital "hospitalCode" (listDoctor). A tap returns "docName" and
 * "hospitalCode" with RESULT_OK.
 */
public class ChooseDocActivity extends BaseActivity {

	private ListView doctorListView;
	private List<String> doctorNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_doc);
		// Declared final so both the click listener and the task can capture it; it is returned
		// unchanged alongside the chosen name.
		final String hospitalCode = getIntent().getStringExtra("hospitalCode");
		doctorListView = (ListView) findViewById(R.id.doctorListView);
		doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("docName", doctorNames.get(position));
				data.putExtra("hospitalCode", hospitalCode);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			// Kept in a field so that onPostExecute, on the UI thread, can read the content
			// fetched in doInBackground.
			private ApiMsg msg;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ChooseDocActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				msg = AppApiService.listDoctor(hospitalCode);
				// The server's error text becomes the result, and null means the content in msg is
				// ready to be shown.
				return ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(ChooseDocActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				JSONArray doctors = ApiUtil.initJsonArray(msg.getOrContent());
				for (int i = 0; i < doctors.length(); i++) {
					// Only the name of each doctor is kept; row position i of the list is
					// doctorNames index i.
					doctorNames.add(doctors.optJSONObject(i).optString("name"));
				}
				doctorListView.setAdapter(new ArrayAdapter<String>(ChooseDocActivity.this,
						android.R.layout.simple_list_item_1, doctorNames));
			}
		}.execute();
	}
}
