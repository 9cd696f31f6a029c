package com.daltavex.sns.activity;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;

/**
 * Recognised (OCR) content of the pictures of a form field: the result of getOcrImageInfoByMsgId
 * for the "messageId" and "imageType" extras, one block per picture.
 */
public class OcrActivity extends ApiRecordsActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.ocr_ll;
	}

	@Override
	protected ApiMsg load() {
		return AppApiService.getOcrImageInfoByMsgId(getIntent().getStringExtra("messageId"), getIntent().getStringExtra("imageType"));
	}
}
