package com.daltavex.sns.activity;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;

/**
 * Visit records of a patient for a disease (DlkHeart): the follow-up records of the "fLoginId"
 * and "diseaseId" extras (listFollowUpRecordOfPatient), one block per record.
 */
public class VisitRecordActivity extends ApiRecordsActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.visit_record;
	}

	@Override
	protected ApiMsg load() {
		return AppApiService.listFollowUpRecordOfPatient(getIntent().getStringExtra("diseaseId"), getIntent().getStringExtra(BizcardShowActivity.F_LOGIN_ID));
	}
}
