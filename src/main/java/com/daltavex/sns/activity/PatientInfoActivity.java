package com.daltavex.sns.activity;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;

/**
 * Details of one patient (DlkHeart): the record of the "fLoginId" extra (getPatientInfo), shown
 * field by field.
 */
public class PatientInfoActivity extends ApiRecordsActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.patient_info;
	}

	@Override
	protected ApiMsg load() {
		return AppApiService.getPatientInfo(getIntent().getStringExtra("fLoginId"));
	}
}
