/*
 * Lists the patients under the group named by the "hosId" intent extra, with "hosName" shown as
 * the title. onCreate starts an AsyncTask that calls AppApiService.getPatientView off the main
 * thread while a progress dialog is up. The result is kept in the msg field, which doInBackground
 * writes and onPostExecute reads. onPostExecute then inflates one item_disease row per JSON entry
 * into the patients container and loads each head icon through FinalBitmap. Tapping a row opens
 * PatientInfoActivity for that patient, and the suizhen label opens SuiZhenActivity for the same
 * group.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ApiUtil;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientInDiseaseActivity extends BaseActivity {
	private LinearLayout patients,followed,prepare_to_follow,to_follow,has_followed;
	private TextView suizhen;
	private Activity mActivity;
	private ApiMsg msg;
	private String hosId;
	private ImageView item_img ;
	private String head_url;
	private String hosName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_in_disease);
		mActivity=this;
		hosId=getIntent().getStringExtra("hosId");
		hosName = getIntent().getStringExtra("hosName");
		((TextView)findViewById(R.id.disease_name)).setText(hosName);
		patients = (LinearLayout)findViewById(R.id.patients);
		suizhen = (TextView)findViewById(R.id.suizhen);

		
		//获取患者信息
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				dialog = new ProgressDialog(mActivity);
				dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				msg = AppApiService.getPatientView(hosId,  QyesApp.mainCompany,
						"0", "", "10");
				// The returned string is non-null only when ApiUtil.checkErr reports an error, and
				// it then carries that error message.
				return ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// Rows are built only when there was no error and content exists. On error the
				// message is not shown and the list stays empty.
				if (result== null && msg != null && msg.getOrContent() != null) {
					final JSONArray ary = ApiUtil.initJsonArray(msg.getOrContent());
					try {
						for(int i=0;i<ary.length();i++){
							JSONObject object=(JSONObject) ary.get(i);
							// getString throws JSONException if a key is missing, which ends the
							// loop. Rows added before the bad entry stay, and later entries are
							// not built.
							final String patientName=object.getString("patientName");
							final String patient = object.getString("patient");
							final String patientCompanyCode = object.getString("patientCompanyCode");
							
							LinearLayout item_disease=(LinearLayout) getLayoutInflater().inflate(R.layout.item_disease, null);
							item_img = (ImageView)item_disease.findViewById(R.id.item_img);
							
							head_url = ApplicationFileServiceInvoker.getUserHeadIcon(patientCompanyCode, patient);
							// A new FinalBitmap is created for every row, with the myhead image
							// shown while loading and when loading fails.
							FinalBitmap fb = FinalBitmap.create(PatientInDiseaseActivity.this,QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
							fb.configLoadfailImage(R.drawable.myhead);
							fb.configLoadingImage(R.drawable.myhead);
							fb.display(item_img, head_url);
							
							
							patients.addView(item_disease);
							((TextView)item_disease.findViewById(R.id.item_name)).setText(patientName);
							// The listener captures the per-row final locals patient and
							// patientCompanyCode, so each row opens its own patient. item_img and
							// head_url are fields overwritten on each pass, and afterwards they
							// hold the last row's values.
							item_disease.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(PatientInDiseaseActivity.this, PatientInfoActivity.class);
									intent.putExtra("diseaseId", hosId);
									intent.putExtra("fLoginId", patient);
									intent.putExtra("fQyescode", patientCompanyCode);
									//向患者详情跳转
									startActivity(intent);
								}
							});
							
						
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
		
		suizhen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatientInDiseaseActivity.this, SuiZhenActivity.class);
				intent.putExtra("diseaseId", hosId);
				intent.putExtra("mainCompany", QyesApp.mainCompany);
				intent.putExtra("diseaseName", hosName);
				startActivity(intent);
			}
		});

		
	}
	
}
