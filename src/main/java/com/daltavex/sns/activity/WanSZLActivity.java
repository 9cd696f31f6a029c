/*
 * Lets the user set a head picture and a display name. Tapping the picture starts the camera
 * through WidgetUtil, which records the file path in picPath. The file is uploaded only when the
 * camera returns RESULT_OK and the file exists, and the upload later calls back resetHeadImg.
 * Saving sends a non-blank name to the server in the background. After the server accepts it, the
 * local card, QyesApp.employeeName and the stored preference are updated, and the screen closes
 * with RESULT_OK.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Completes the user's profile: a head picture taken with the camera (uploaded by
 * HeadPicturePost, which calls resetHeadImg) and the name (user/updateUserCardInfo, then the
 * local card).
 */
public class WanSZLActivity extends BaseActivity {

	/**
	 * onActivityResult acts only on this request code. Results for any other request code are
	 * ignored.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;

	/** Set by WidgetUtil.takePictureByIntent before the system camera is started. */
	public String picPath;

	private ImageView headImageView;
	private EditText nameEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanshanzl);
		headImageView = (ImageView) findViewById(R.id.cardHeadImageViewEdit);
		nameEditText = (EditText) findViewById(R.id.cardNameTextEdit);
		nameEditText.setText(QyesApp.employeeName);
		headImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WidgetUtil.takePictureByIntent(CAMERA_REQUEST_CODE, WanSZLActivity.this);
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(WanSZLActivity.this, R.string.value_no_allow_blank, Toast.LENGTH_SHORT).show();
					return;
				}
				saveName(name);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera gives a result other than RESULT_OK. picPath stays null if the camera
		// was never set up. A missing file is also skipped, so HeadPicturePost runs only on a real
		// picture.
		if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && picPath != null && new File(picPath).exists()) {
			new HeadPicturePost(this, "crop.jpg", picPath).execute();
		}
	}

	/** Called by HeadPicturePost once the head picture is on the server. */
	public void resetHeadImg(String filepath) {
		// Shows the local file rather than fetching it again. decodeFile returns null for an
		// unreadable file, which clears the image.
		headImageView.setImageBitmap(BitmapFactory.decodeFile(filepath));
	}

	private void saveName(final String name) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(WanSZLActivity.this);
				dialog.setMessage(getResources().getString(R.string.is_save));
				// The dialog cannot be dismissed by the user while the request runs. onPostExecute
				// dismisses it.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				Map<String, Object> datas = new HashMap<String, Object>();
				datas.put("name", name);
				try {
					HttpResponse response = WebsiteServiceInvoker.updateUserCardInfo(datas);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						// Only the text "true" counts as success. A missing "result" makes
						// getString throw, and the catch turns that into the failed message. The
						// local card is written only after the server has accepted the name.
						if ("true".equals(json.getString("result"))) {
							Map<String, String> card = new HashMap<String, String>();
							card.put("name", name);
							new FriendService(WanSZLActivity.this).updateBizcardInfo(QyesApp.curAccount, card);
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Every failure path, whether an unusable response, a result other than "true" or
				// an exception, ends in the same message.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(WanSZLActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// The in-memory name and the preference change only on success, on the UI thread.
				// RESULT_OK tells the caller that the profile changed.
				QyesApp.employeeName = name;
				getSharedPreferences("shangtan_cn", MODE_PRIVATE).edit().putString("employeeName", name).commit();
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}
}
