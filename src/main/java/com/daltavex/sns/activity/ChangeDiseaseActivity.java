/*
 * Loads the selectable diseases from the server and, when one is tapped, saves it for the patient
 * and then copies it into the current account's local card. One AsyncTask subclass does both jobs
 * and decides which by whether it was given parameters. Two parallel lists hold ids and names in
 * the same order, so the tapped row's position picks both.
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
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets a patient pick the disease on the card (DlkHeart). The diseases come from listDisease; the
 * choice is saved with the "birthday" extra through savePatientInfo and then written to the local
 * card.
 */
public class ChangeDiseaseActivity extends BaseActivity {

	private ListView diseaseListView;
	/**
	 * Kept in step with diseaseNames: index i in both lists describes the same row, and the click
	 * listener depends on that.
	 */
	private List<String> diseaseIds = new ArrayList<String>();
	private List<String> diseaseNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_disease);
		diseaseListView = (ListView) findViewById(R.id.diseaseListView);
		diseaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is built over diseaseNames in list order, so the row position
				// indexes straight into both lists; rows exist only after loading has filled them.
				new DiseaseTask().execute(diseaseIds.get(position), diseaseNames.get(position));
			}
		});
		// Started with no parameters, so this run only loads the list.
		new DiseaseTask().execute();
	}

	/** Without parameters it lists the diseases; with id and name it saves the choice. */
	private class DiseaseTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		private ApiMsg msg;
		/**
		 * Stays null on a list run and holds {id, name} on a save run; onPostExecute uses it to
		 * choose its branch.
		 */
		private String[] chosen;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChangeDiseaseActivity.this);
			dialog.setMessage(getResources().getString(R.string.waiting));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			if (params.length == 0) {
				msg = AppApiService.listDisease();
			} else {
				chosen = params;
				Map<String, String> patient = new HashMap<String, String>();
				patient.put("diseaseId", params[0]);
				// The birthday extra is sent along unchanged; if the intent lacks it,
				// getStringExtra yields null and that null goes into the map.
				patient.put("birthday", getIntent().getStringExtra("birthday"));
				msg = AppApiService.savePatientInfo(patient);
			}
			// A non-null return is an error message for the toast; null tells onPostExecute the
			// call succeeded.
			return ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				Toast.makeText(ChangeDiseaseActivity.this, result, Toast.LENGTH_SHORT).show();
				return;
			}
			if (chosen == null) {
				JSONArray diseases = ApiUtil.initJsonArray(msg.getOrContent());
				for (int i = 0; i < diseases.length(); i++) {
					JSONObject disease = diseases.optJSONObject(i);
					diseaseIds.add(disease.optString("diseaseId"));
					diseaseNames.add(disease.optString("diseaseName"));
				}
				diseaseListView.setAdapter(new ArrayAdapter<String>(ChangeDiseaseActivity.this,
						android.R.layout.simple_list_item_1, diseaseNames));
			} else {
				// The local card is changed only after the server accepted the save, and it gets
				// the name too so the card can show it without another request.
				Map<String, String> card = new HashMap<String, String>();
				card.put("diseaseId", chosen[0]);
				card.put("diseaseName", chosen[1]);
				new FriendService(ChangeDiseaseActivity.this).updateBizcardInfo(QyesApp.curAccount, card);
				finish();
			}
		}
	}
}
