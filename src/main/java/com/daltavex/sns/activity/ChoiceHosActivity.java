/*
 * Loads a list of hospitals into a ListView; tapping one sends a join application for it, and the
 * skip button leaves without applying. One AsyncTask subclass handles both the loading and the
 * applying, chosen by whether it gets a qyescode. The qyescodes and names lists are filled in the
 * same order, so a row position indexes both. Only a successful application, or skipping, clears
 * the first-login flag; a failed application leaves the screen open.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First login of the DlkHeart build: the user picks a hospital (getIndustryCompany) and applies to
 * join it (company/applyJoinCompany), or skips. Either way firstLogin is cleared, so the news
 * screen stops opening this screen.
 */
public class ChoiceHosActivity extends BaseActivity {

	private ListView hospitalListView;
	/**
	 * Parallel to names: position i in each list is the same hospital.
	 */
	private List<String> qyescodes = new ArrayList<String>();
	private List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_main_company);
		hospitalListView = (ListView) findViewById(R.id.hospitalListView);
		hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's qyescode is the single parameter, which switches the task to
				// applying.
				new HospitalTask().execute(qyescodes.get(position));
			}
		});
		findViewById(R.id.btn_card_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QyesApp.firstLogin = 0;
				finish();
			}
		});
		new HospitalTask().execute();
	}

	/** Without a parameter it lists the hospitals; with a qyescode it applies to join it. */
	private class HospitalTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		/**
		 * Set on the background thread for an apply run; onPostExecute reads it to tell a
		 * successful apply from a finished list load, since both return null.
		 */
		private boolean apply;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChoiceHosActivity.this);
			dialog.setMessage(getResources().getString(R.string.waiting));
			// Not cancelable, so the user cannot dismiss the dialog and tap again while a request
			// is still running.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			if (params.length == 0) {
				ApiMsg msg = AppApiService.getIndustryCompany();
				if (ApiUtil.checkErr(msg)) {
					return msg.getErrMsg();
				}
				// The lists are filled on the background thread; the adapter over names is
				// attached only later, in onPostExecute.
				JSONArray hospitals = ApiUtil.initJsonArray(msg.getOrContent());
				for (int i = 0; i < hospitals.length(); i++) {
					JSONObject hospital = hospitals.optJSONObject(i);
					qyescodes.add(hospital.optString("qyescode"));
					names.add(hospital.optString("name"));
				}
				return null;
			}
			apply = true;
			try {
				HttpResponse response = WebsiteServiceInvoker.applyOrg(params[0], null);
				if (HttpUtil.isAvaliable(response)) {
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					// Success counts only when the response's result field is the string "true".
					if ("true".equals(json.getString("result"))) {
						return null;
					}
				}
			} catch (Exception e) {
			}
			// Every other outcome falls through to this generic message: an unavailable response,
			// a result other than "true", or an exception while reading or parsing.
			return getResources().getString(R.string.apply_org_fail);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				Toast.makeText(ChoiceHosActivity.this, result, Toast.LENGTH_SHORT).show();
			} else if (apply) {
				Toast.makeText(ChoiceHosActivity.this, R.string.apply_org_success, Toast.LENGTH_SHORT).show();
				// Clearing firstLogin here matches the skip button, so a joined user is not sent
				// back to this screen.
				QyesApp.firstLogin = 0;
				finish();
			} else {
				hospitalListView.setAdapter(new ArrayAdapter<String>(ChoiceHosActivity.this,
						android.R.layout.simple_list_item_1, names));
			}
		}
	}
}
