/*
 * Shows the PC-edition information screen and, when QyesApp.isWeiSha() is true, replaces the
 * browser text with the Weisha tip string.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

public class PcEditionActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edition_of_pc);
		//如果是微沙版本的话，需要更改部分说明
		if(QyesApp.isWeiSha()){
			((TextView)findViewById(R.id.browser)).setText(getResources().getString(R.string.edition_for_pc_tip_weisha));
		}
	}
	
}
