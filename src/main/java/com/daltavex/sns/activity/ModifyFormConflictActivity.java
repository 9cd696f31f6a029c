package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daltavex.sns.R;

/**
 * Tells the user that the form of an open note (extras formName, rootMsgIdentity; updateMsg
 * "true") was modified by someone else meanwhile. OK closes it.
 */
public class ModifyFormConflictActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_form_conflict);
		String formName = getIntent().getStringExtra("formName");
		TextView tip = (TextView) findViewById(R.id.tip);
		tip.setText(getResources().getString(R.string.form_modified_by_others, formName == null ? "" : formName));
	}

	public void ok(View v) {
		finish();
	}
}
