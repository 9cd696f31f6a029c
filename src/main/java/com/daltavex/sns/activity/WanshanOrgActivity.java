/*
 * Takes a photo for an organisation and uploads it as that organisation's picture. The
 * organisation code comes from the "qyescode" extra, and the name label is filled from OrgManager
 * when the code is known there. After the camera returns, upload posts a multipart body to the
 * file server in the background. The image view shows the local file only when the server answers
 * exactly "true".
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * Completes an organisation ("qyescode") with its picture: taken with the camera and uploaded as
 * the organisation's head picture (file server, companyPicture), which answers "true".
 */
public class WanshanOrgActivity extends BaseActivity {

	private static final int CAMERA_REQUEST_CODE = 1;

	/** Set by WidgetUtil.takePictureByIntent before the system camera is started. */
	public String picPath;

	private String qyescode;
	private ImageView orgHeadImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanshanorg);
		qyescode = getIntent().getStringExtra("qyescode");
		// getOrgInfo can give null for a code it does not hold. The name label then keeps its
		// layout text.
		OrgInfoBean org = OrgManager.getInstance().getOrgInfo(qyescode);
		if (org != null) {
			((TextView) findViewById(R.id.orgName)).setText(org.getOrgname());
		}
		orgHeadImageView = (ImageView) findViewById(R.id.org_head);
		orgHeadImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WidgetUtil.takePictureByIntent(CAMERA_REQUEST_CODE, WanshanOrgActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same guard as on the profile screen: no upload unless the camera returned RESULT_OK
		// and the recorded file exists.
		if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && picPath != null && new File(picPath).exists()) {
			upload(picPath);
		}
	}

	private void upload(final String path) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(WanshanOrgActivity.this);
				dialog.setMessage(getResources().getString(R.string.uploading));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					MultipartEntity entity = new MultipartEntity();
					// The photo is sent under the part name "crop.jpg", alongside text parts for
					// the file name, the current account and the organisation code. The code is
					// also passed to the invoker separately.
					entity.addPart("crop.jpg", new FileBody(new File(path)));
					entity.addPart("fileName", new StringBody("crop.jpg"));
					entity.addPart("loginId", new StringBody(QyesApp.curAccount));
					entity.addPart("companyCode", new StringBody(qyescode));
					HttpResponse response = ApplicationFileServiceInvoker.uploadOrgHeadIcon(entity, qyescode);
					// The whole body is compared with "true", so any other body, such as "false"
					// or JSON, counts as a failure.
					if (HttpUtil.isAvaliable(response) && "true".equals(EntityUtils.toString(response.getEntity()))) {
						return null;
					}
				} catch (Exception e) {
				}
				// Exceptions are swallowed, so every failure shows the same upload_failed message.
				return getResources().getString(R.string.upload_failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(WanshanOrgActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// On success the local file is decoded and shown, without downloading the stored
				// picture.
				orgHeadImageView.setImageBitmap(BitmapFactory.decodeFile(path));
			}
		}.execute();
	}
}
