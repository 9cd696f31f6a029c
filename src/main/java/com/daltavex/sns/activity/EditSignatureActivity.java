/*
 * Shows the signature passed in, and on save runs one AsyncTask: a non-cancelable progress dialog,
 * a background call that posts the whole card, then a toast or a result on the UI thread. The
 * background step returns null for success and an error text otherwise, and onPostExecute branches
 * on that null.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Edits the signature of the user's own card. The card fields passed in by the caller (name,
 * gender, bindPhone, company, address, email) are sent back unchanged with the new signature
 * (user/updateUserCardInfo). On success the local card is updated and "signature" is returned
 * with RESULT_OK.
 */
public class EditSignatureActivity extends BaseActivity {

	/** Set by WidgetUtil.takePictureByIntent before the system camera is started. */
	public String picPath;

	private EditText signatureEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_signature);
		signatureEditText = (EditText) findViewById(R.id.signatureEditText);
		// A missing extra gives null, which leaves the field empty.
		signatureEditText.setText(getIntent().getStringExtra("signature"));
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(signatureEditText.getText().toString());
			}
		});
	}

	private void save(final String signature) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(EditSignatureActivity.this);
				dialog.setMessage(getResources().getString(R.string.is_save));
				// Not cancelable, so the user cannot leave the dialog while the request is still
				// running.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The six card fields are read from the launching intent at save time; any the
				// caller did not pass are sent as null values.
				Map<String, Object> datas = new HashMap<String, Object>();
				datas.put("name", getIntent().getStringExtra("name"));
				datas.put("gender", getIntent().getStringExtra("gender"));
				datas.put("bindPhone", getIntent().getStringExtra("bindPhone"));
				datas.put("company", getIntent().getStringExtra("company"));
				datas.put("address", getIntent().getStringExtra("address"));
				datas.put("email", getIntent().getStringExtra("email"));
				datas.put("signature", signature);
				try {
					HttpResponse response = WebsiteServiceInvoker.updateUserCardInfo(datas);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// Only a result string of "true" counts, and the local card is updated
						// only after that, so a refused change leaves it as it was.
						if ("true".equals(json.getString("result"))) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("signature", signature);
							new FriendService(EditSignatureActivity.this).updateBizcardInfo(QyesApp.curAccount, map);
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Any exception (network, parsing, a missing "result") and any answer other than
				// "true" end in the same generic failure text.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(EditSignatureActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// The new signature goes back under the same key it came in with.
				Intent data = new Intent();
				data.putExtra("signature", signature);
				setResult(RESULT_OK, data);
				finish();
			}
		}.execute();
	}
}
