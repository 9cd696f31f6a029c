package com.daltavex.sns.activity;

import android.os.Bundle;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;

/**
 * Follow-up plan of a disease (DlkHeart): the plan of the "diseaseId" extra (listFollowUpPlan),
 * one block per plan entry.
 */
public class SuiZhenActivity extends ApiRecordsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("diseaseName"));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.suizhen_timeline;
	}

	@Override
	protected ApiMsg load() {
		return AppApiService.listFollowUpPlan(getIntent().getStringExtra("diseaseId"));
	}
}
