package com.daltavex.sns.activity.qrcode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;

/**
 * Plain stand-in for the QR code scanner: the scanned text is typed in instead of read by the
 * camera. A thingtalk link (type, loginId, qyescode, mainPteam) goes to
 * EntranceFromWebSiteActivity, a web address opens in TuwenWebViewActivity, and any other text is
 * only shown.
 */
public class MipcaActivityCapture extends BaseActivity {

	private static final String SCHEME = "thingtalk";
	private EditText scanResultEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		scanResultEditText = (EditText) findViewById(R.id.scanResultEditText);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleResult(scanResultEditText.getText().toString().trim());
			}
		});
	}

	private void handleResult(String text) {
		if (text.length() == 0) {
			return;
		}
		Uri uri = Uri.parse(text);
		if (SCHEME.equals(uri.getScheme())) {
			Intent intent = new Intent(this, EntranceFromWebSiteActivity.class);
			intent.putExtra("fromMipcaActivityCapture", true);
			intent.putExtra("type", uri.getQueryParameter("type"));
			intent.putExtra("loginId", uri.getQueryParameter("loginId"));
			intent.putExtra("qyescode", uri.getQueryParameter("qyescode"));
			intent.putExtra("mainPteam", uri.getQueryParameter("mainPteam"));
			startActivity(intent);
			finish();
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, TuwenWebViewActivity.class);
			intent.putExtra("from", MipcaActivityCapture.class.toString());
			intent.putExtra("url", text);
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
}
