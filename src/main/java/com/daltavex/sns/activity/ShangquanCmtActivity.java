/*
 * Shows the comments of one post in a plain vertical layout and sends new ones. load fetches the
 * list in the background and rebuilds the layout. Typed text, an emotion and each uploaded picture
 * all end in saveComment, and a successful save calls load again. The static msgId is set in
 * onCreate before anything reads it, and both background requests and the broadcast receiver read
 * it. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HttpMultipartPost;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments of a business-circle post ("msgId"): the list (square/listComment) and a box to add a
 * text, emotion or picture comment (square/saveComment; pictures are uploaded first by
 * HttpMultipartPost, which calls addResult). A push about a new comment on this post
 * ("com.daltavex.sns.shangquancomment.receiver") reloads the list. A tap on a comment picture
 * shows it at full size.
 */
public class ShangquanCmtActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The two request codes are handed to choosePicDialog, and onActivityResult matches them to
	 * tell a camera shot from a gallery pick.
	 */
	private static final int CAMERA_REQUEST_CODE = 1000;
	private static final int GALLERY_REQUEST_CODE = 400;

	/** The post on screen; compared by SnsReceiver with the post of a comment push. */
	public static String msgId = "";

	public List<String> cmtList = new ArrayList<String>();
	public String dateStr = "";
	public LinearLayout linearLayout;
	public EditText remarkEditText;
	public List<String> picList = new ArrayList<String>();
	public List<ImageView> distroyImgs = new ArrayList<ImageView>();
	public EmotionViewPagerAdapter viewPagerAdapter;
	public ViewPager emotionViewPager;
	public ImageView[] dots;
	public int currentIndex = 0;
	/** Set by WidgetUtil.takePictureByIntent before the system camera is started. */
	public String picPath;

	/**
	 * Only a push whose msgId equals the post on screen triggers a reload, so pushes about other
	 * posts are ignored.
	 */
	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (msgId.equals(intent.getStringExtra("msgId"))) {
				load();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan_cmtlist);
		// This must run before load and registerReceiver, since both read msgId.
		msgId = getIntent().getStringExtra("msgId");
		linearLayout = (LinearLayout) findViewById(R.id.commentsLayout);
		remarkEditText = (EditText) findViewById(R.id.remarkEditText);
		emotionViewPager = (ViewPager) findViewById(R.id.emotionViewPager);
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = remarkEditText.getText().toString().trim();
				if (text.length() > 0) {
					// The "[]" argument is an empty attachment list, so this is a text-only
					// comment. Input that is blank after trimming sends nothing.
					saveComment(text, "[]");
				}
			}
		});
		findViewById(R.id.addImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WidgetUtil.choosePicDialog(CAMERA_REQUEST_CODE, GALLERY_REQUEST_CODE, 0, ShangquanCmtActivity.this,
						"intent", picPath, 9);
			}
		});
		// It stays paired with unregisterReceiver in onDestroy, since unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		registerReceiver(commentReceiver, new IntentFilter("com.daltavex.sns.shangquancomment.receiver"));
		load();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(commentReceiver);
		super.onDestroy();
	}

	/**
	 * The background step returns null on success and otherwise the message that onPostExecute
	 * toasts, and the same pattern is used in saveComment.
	 */
	private void load() {
		new AsyncTask<Void, Void, String>() {
			private JSONArray comments;

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = WebsiteServiceInvoker.listComment(msgId, "", 0, 100);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							comments = json.getJSONArray("content");
							return null;
						}
					}
				} catch (Exception e) {
				}
				// A network failure, a result other than "true" and any exception, such as
				// unparsable JSON or a missing key, all end here, because the catch swallows them.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					Toast.makeText(ShangquanCmtActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// The old rows are cleared first, so a reload after a push or a save replaces the
				// list instead of appending to it.
				linearLayout.removeAllViews();
				for (int i = 0; i < comments.length(); i++) {
					JSONObject comment = comments.optJSONObject(i);
					if (comment != null) {
						addComment(comment);
					}
				}
			}
		}.execute();
	}

	/** A comment row: "name: text", then its pictures, each opening at full size on a tap. */
	private void addComment(JSONObject comment) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
		row.setText(comment.optString("username") + ": " + comment.optString("summary"));
		linearLayout.addView(row);
		JSONArray files = comment.optJSONArray("attachment");
		// A missing "attachment" array gives null, and the loop then adds no picture rows.
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			if (file == null) {
				continue;
			}
			TextView picture = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
			picture.setText(file.optString("name"));
			// The tag holds the full-size address that onClick reads. The text row above it gets
			// neither a tag nor a listener, so only picture rows react to taps.
			picture.setTag(WebsiteFileServiceInvoker.getImagePath(file.optString("path")));
			picture.setOnClickListener(this);
			linearLayout.addView(picture);
		}
	}

	/** Shows the picture whose address is the tapped view's tag. */
	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			Intent intent = new Intent(this, ActivityOriginalPhoto.class);
			intent.putExtra("large", v.getTag().toString());
			startActivity(intent);
		}
	}

	/** Sends an emotion comment, coded "#@flag,row,col". */
	public void sendEmotion(int[][] imageIds, String emotionFlag, int row, int col) {
		// For example, flag "f" with row 2 and column 3 is sent as the text "#@f,2,3" with no
		// attachment.
		saveComment("#@" + emotionFlag + "," + row + "," + col, "[]");
	}

	/** Called by HttpMultipartPost once a picture is uploaded; it is sent as a picture comment. */
	public void addResult(String filepath, String cloudPath, String cloudFileNum, int timeLong) {
		try {
			JSONObject file = new JSONObject();
			file.put("path", cloudPath);
			file.put("fileNum", cloudFileNum);
			file.put("name", new File(filepath).getName());
			// Each uploaded picture becomes a comment of its own, with the text "[picture]" and a
			// one-element array such as [{"path":…,"fileNum":…,"name":"a.jpg"}].
			saveComment("[picture]", new JSONArray().put(file).toString());
		} catch (Exception e) {
			// This is reached when building the JSON fails, in which case no comment is sent.
			Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		List<String> paths = new ArrayList<String>();
		// A camera result counts only if a file exists at picPath, so a cancelled or failed shot
		// uploads nothing.
		if (requestCode == CAMERA_REQUEST_CODE && picPath != null && new File(picPath).exists()) {
			paths.add(picPath);
		} else if (requestCode == GALLERY_REQUEST_CODE && data != null && data.getSerializableExtra("path_list") != null) {
			paths.addAll((List<String>) data.getSerializableExtra("path_list"));
		}
		for (String path : paths) {
			// Each path gets its own upload, so three picked pictures mean three uploads and,
			// through addResult, three separate comments.
			new HttpMultipartPost(this, null, path, 1, 0, QyesApp.qyescode).execute();
		}
	}

	private void saveComment(final String text, final String attachmentJsonInfo) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ShangquanCmtActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				// The dialog cannot be cancelled, so the user stays blocked until the save
				// finishes.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse response = WebsiteServiceInvoker.saveComment(msgId, "", text, attachmentJsonInfo, "");
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							return null;
						}
					}
				} catch (Exception e) {
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(ShangquanCmtActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// The box is cleared after any successful save, including an emotion or picture
				// comment, and the reload then shows the new comment.
				remarkEditText.setText("");
				load();
			}
		}.execute();
	}
}
