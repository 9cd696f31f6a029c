/*
 * Provides one edit screen for a single organisation field: name, short name, detail address or
 * summary. The field is chosen by the EDITINFO extra, and the CONTENT extra pre-fills the box.
 * onCreate matches the field key to set the prompt, and gives the summary a taller, top-aligned
 * multi-line box. The done button rejects blank input with a toast for that field. Otherwise it
 * returns the text under an extra key equal to the field key, with result code -1, and finishes. A
 * caller must start this screen for a result and read back the same key it sent.
 */
package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.util.HeartUtil;

public class EditOrgInfoActivity extends BaseActivity {

	private TextView txtPrompt;
	private EditText editOrgInfo;

	// done
	private TextView txtDone;
	// key,name
	public static final String EDITINFO = "editinfo";
	public static final String CONTENT = "content";
	public static final String INPUT_NAME = "name";
	public static final String INPUT_SHORT_NAME = "shortname";
	public static final String INPUT_DETAILADDR = "detailaddr";
	public static final String INPUT_SUMMARY = "summary";
	/**
	 * Field key read once in onCreate. The done handler uses it again to choose the toast and the
	 * result key.
	 */
	private String editinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editorginfo);

		txtPrompt = (TextView) findViewById(R.id.txtPrompt);
		editOrgInfo = (EditText) findViewById(R.id.editTextOrgName);

		editinfo = getIntent().getStringExtra(EDITINFO);
		String content = getIntent().getStringExtra(CONTENT);
		// If the key matches none of the four constants, no prompt text is set. The done button
		// then neither warns nor finishes.
		if (editinfo.equals(INPUT_NAME)) {
			txtPrompt.setText(getResources().getString(R.string.input_org_name));
			editOrgInfo.setText(content != null ? content : "");
		} else if (editinfo.equals(INPUT_SHORT_NAME)) {
			txtPrompt.setText(getResources().getString(
					R.string.input_ort_shortname));
			editOrgInfo.setText(content != null ? content : "");
		} else if (editinfo.equals(INPUT_DETAILADDR)) {
			txtPrompt.setText(getResources().getString(
					R.string.input_org_detailaddr));
			editOrgInfo.setText(content != null ? content : "");
		} else if (editinfo.equals(INPUT_SUMMARY)) {
			// The summary branch allows line breaks and fixes the box height at 400 pixels, with
			// text starting at the top. The other fields keep the layout's own settings.
			editOrgInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 400);
			editOrgInfo.setGravity(Gravity.TOP);
			editOrgInfo.setLayoutParams(lp);
			txtPrompt.setText(getResources().getString(R.string.input_summary_name));
			editOrgInfo.setText(content != null ? content : "");			
		}
		
		initView();
	}

	private void initView() {
		txtDone = (TextView) findViewById(R.id.txtOk);

		txtDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same box serves every field, so this holds the edited name, short name,
				// address or summary.
				String orgName = editOrgInfo.getText().toString();
				// Trimming is only for the blank test, so input of only spaces is refused. Text
				// that passes is returned untrimmed, with its spaces kept.
				if (orgName == null || orgName.trim().length() == 0) {
					if (editinfo.equals(INPUT_NAME)) {
						// Only the name message id goes through HeartUtil.toOrgTips before lookup.
						// The other three fields use their string ids directly.
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										HeartUtil.toOrgTips(R.string.please_input_org_name)),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (editinfo.equals(INPUT_SHORT_NAME)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_shortname),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (editinfo.equals(INPUT_DETAILADDR)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_detailaddr),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (editinfo.equals(INPUT_SUMMARY)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_detailsummary),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// -1 is the value of Activity.RESULT_OK, so the caller sees a successful result
				// carrying the edited text.
				if (editinfo.equals(INPUT_NAME)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_NAME, orgName);
					EditOrgInfoActivity.this.setResult(-1, intent);
					EditOrgInfoActivity.this.finish();
				} else if (editinfo.equals(INPUT_SHORT_NAME)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_SHORT_NAME, orgName);
					EditOrgInfoActivity.this.setResult(-1, intent);
					EditOrgInfoActivity.this.finish();
				} else if (editinfo.equals(INPUT_DETAILADDR)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_DETAILADDR, orgName);
					EditOrgInfoActivity.this.setResult(-1, intent);
					EditOrgInfoActivity.this.finish();
				} else if (editinfo.equals(INPUT_SUMMARY)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_SUMMARY, orgName);
					EditOrgInfoActivity.this.setResult(-1, intent);
					EditOrgInfoActivity.this.finish();
				}
			}

		});
	}
}
