package com.daltavex.sns.activity.xinyuan;

import android.os.Bundle;

import com.daltavex.sns.activity.ApiRecordsActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;

/**
 * Medical records of a patient (DlkHeart): the hospital visits of the "fLoginId" extra
 * (getPatientHospitalInfo), one block per visit.
 */
public class MedicalRecordsActivity extends ApiRecordsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.medical_records;
	}

	@Override
	protected ApiMsg load() {
		return AppApiService.getPatientHospitalInfo(getIntent().getStringExtra(BizcardShowActivity.F_LOGIN_ID));
	}
}
