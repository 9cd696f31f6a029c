/*
 * Builds a business-circle post from text, pictures, files and an optional article, and posts it
 * to a column the user picks. Each picture or file is uploaded as soon as it is chosen, whether
 * from the camera, the gallery or the FILE_PATH extra. HttpMultipartPost reports every finished
 * upload back through addResult, which adds one entry to the attachments JSON array and one row to
 * the list on screen. Sending requires a column and at least one of text, an attachment or an
 * article. The static column picker is reused by popupChooseScopeDialog so other screens can share
 * their article into a column.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HttpMultipartPost;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New business-circle post: text, pictures (uploaded at once by HttpMultipartPost, which hands
 * each file back through addResult), an optional article of the user's notes, and the column it
 * is posted in, chosen from the stored subscription columns. Sending uses square/saveMessage and
 * finishes with RESULT_OK. Files passed in the FILE_PATH extra are uploaded on opening.
 */
public class CreateShangquanActivity extends BaseActivity {

	/**
	 * The three request codes are distinct, so onActivityResult can tell the camera, gallery and
	 * article results apart.
	 */
	private static final int CAMERA_REQUEST_CODE = 1000;
	private static final int GALLERY_REQUEST_CODE = 400;
	private static final int ARTICLE_REQUEST_CODE = 500;
	/**
	 * Upper limit on pictures, passed to the picker together with the number of attachments
	 * already uploaded.
	 */
	private static final int MAX_PICTURES = 9;

	/** Set by WidgetUtil.takePictureByIntent before the system camera is started. */
	public String picPath;

	private EditText contentEditText;
	private TextView scopeTextView;
	private TextView articleTextView;
	private LinearLayout picturesLayout;
	/**
	 * One JSON object per uploaded file; the array is sent as a string on posting, and its length
	 * counts against MAX_PICTURES.
	 */
	private JSONArray attachments = new JSONArray();
	/**
	 * Stays null until the user picks a column, and send refuses to post while it is null.
	 */
	private Map<String, String> column;
	/**
	 * Starts as "" rather than null, so send's length check works before any article is chosen.
	 */
	private String attachArticleInfo = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_shangquan);
		contentEditText = (EditText) findViewById(R.id.contentEditText);
		scopeTextView = (TextView) findViewById(R.id.scopeTextView);
		articleTextView = (TextView) findViewById(R.id.article_name);
		picturesLayout = (LinearLayout) findViewById(R.id.picturesLayout);
		scopeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseColumn(CreateShangquanActivity.this, new ColumnListener() {
					@Override
					public void onColumnChosen(Map<String, String> chosen) {
						column = chosen;
						scopeTextView.setText(chosen.get("companyName") + " - " + chosen.get("name"));
					}
				});
			}
		});
		findViewById(R.id.addImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// attachments.length() counts every uploaded file, including those from FILE_PATH,
				// so the picker can limit how many more may be added.
				WidgetUtil.choosePicDialog(CAMERA_REQUEST_CODE, GALLERY_REQUEST_CODE, attachments.length(),
						CreateShangquanActivity.this, "intent", picPath, MAX_PICTURES);
			}
		});
		articleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateShangquanActivity.this, NewsList4TuwenActivity.class);
				intent.putExtra("from", CreateShangquanActivity.class.toString());
				intent.putExtra(NewsList4TuwenActivity.QYESCODE, QyesApp.qyescode);
				startActivityForResult(intent, ARTICLE_REQUEST_CODE);
			}
		});
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		List<String> files = (List<String>) getIntent().getSerializableExtra(NewsList4TuwenActivity.FILE_PATH);
		if (files != null && files.size() > 0) {
			// The list is copied into an ArrayList before it is handed to the upload task.
			upload(new ArrayList<String>(files));
		}
	}

	@SuppressWarnings("unchecked")
	private void upload(List<String> paths) {
		// Runs in the background; each uploaded file comes back through addResult on this
		// activity.
		new HttpMultipartPost(this, null, null, 1, 0, QyesApp.qyescode).execute(paths);
	}

	/** Called by HttpMultipartPost for each uploaded file. */
	public void addResult(String filepath, String cloudPath, String cloudFileNum, String fileId, String totalSize,
			String timeLong, String filename) {
		try {
			JSONObject file = new JSONObject();
			file.put("id", fileId);
			file.put("path", cloudPath);
			file.put("fileNum", cloudFileNum);
			file.put("name", filename);
			file.put("size", totalSize);
			attachments.put(file);
		} catch (Exception e) {
			// If building the JSON entry fails, the method returns before adding a row, so the
			// rows on screen match the attachments array.
			return;
		}
		TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_text, null);
		item.setText(filename);
		picturesLayout.addView(item);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from all three requests are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CAMERA_REQUEST_CODE) {
			// picPath is set before the camera starts; the picture is uploaded only if the camera
			// actually wrote the file.
			if (picPath != null && new File(picPath).exists()) {
				List<String> paths = new ArrayList<String>();
				paths.add(picPath);
				upload(paths);
			}
		} else if (requestCode == GALLERY_REQUEST_CODE && data != null) {
			ArrayList<String> paths = (ArrayList<String>) data.getSerializableExtra("path_list");
			if (paths != null && paths.size() > 0) {
				upload(paths);
			}
		} else if (requestCode == ARTICLE_REQUEST_CODE && data != null) {
			// A new article choice replaces the previous one; only its title is shown.
			attachArticleInfo = data.getStringExtra("attachArticleInfo");
			articleTextView.setText(data.getStringExtra("title"));
		}
	}

	private void send() {
		final String content = contentEditText.getText().toString().trim();
		// The post is refused only when text, attachments and article are all empty; any one of
		// them is enough.
		if (content.length() == 0 && attachments.length() == 0 && attachArticleInfo.length() == 0) {
			Toast.makeText(this, getString(R.string.value_no_allow_blank, getString(R.string.post_text)), Toast.LENGTH_SHORT).show();
			return;
		}
		if (column == null) {
			Toast.makeText(this, R.string.choose_column, Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(CreateShangquanActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// The chosen column's qyescode and spId decide where the post appears; the
					// trimmed text is passed in two of the arguments.
					HttpResponse response = WebsiteServiceInvoker.saveMessage("", attachments.toString(), content,
							column.get("qyescode"), column.get("spId"), null, attachArticleInfo, content);
					if (HttpUtil.isAvaliable(response)) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						if ("true".equals(json.getString("result"))) {
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Any other outcome (an unavailable response, a result other than "true", or an
				// exception) ends with the generic failure message.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(CreateShangquanActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(CreateShangquanActivity.this, R.string.publish_successfully, Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the calling screen that a post was published.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}

	private interface ColumnListener {
		void onColumnChosen(Map<String, String> column);
	}

	/**
	 * Lets the user pick one of the stored subscription columns. Each column map holds qyescode,
	 * companyName (the subscription's name), spId and name.
	 */
	private static void chooseColumn(Activity activity, final ColumnListener listener) {
		// Flattens each subscription's columns into one list, in stored order, each entry labelled
		// with its subscription's name.
		final List<Map<String, String>> columns = new ArrayList<Map<String, String>>();
		for (Map<String, String> subscription : new ShangquanService(activity).getSubscriptionColumns()) {
			try {
				// sps is stored as a JSON array string. If parsing fails partway through, the
				// columns already added from that subscription stay and the rest of it is skipped.
				JSONArray sps = new JSONArray(subscription.get("sps"));
				for (int i = 0; i < sps.length(); i++) {
					JSONObject sp = sps.getJSONObject(i);
					Map<String, String> column = new HashMap<String, String>();
					column.put("qyescode", subscription.get("qyescode"));
					column.put("companyName", subscription.get("name"));
					column.put("spId", sp.optString("spId"));
					column.put("name", sp.optString("name"));
					columns.add(column);
				}
			} catch (Exception e) {
			}
		}
		// With no columns at all, a toast is shown instead of an empty dialog, and the listener is
		// never called.
		if (columns.size() == 0) {
			Toast.makeText(activity, R.string.no_subscription, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			// For example, a subscription named A with columns News and Jobs gives the rows "A -
			// News" and "A - Jobs".
			names[i] = columns.get(i).get("companyName") + " - " + columns.get(i).get("name");
		}
		new AlertDialog.Builder(activity).setTitle(R.string.choose_column)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's index, and the names array was built in the
						// same order as columns.
						listener.onColumnChosen(columns.get(which));
					}
				}).show();
	}

	/**
	 * Shares the article of the current screen (a note's detail, a post's replies or a web
	 * article) to a column of the business circle chosen by the user.
	 */
	public static void popupChooseScopeDialog(final Activity activity) {
		chooseColumn(activity, new ColumnListener() {
			@Override
			public void onColumnChosen(Map<String, String> column) {
				// If the activity is none of the four handled types, article stays null and
				// summary stays "". TuwenWebViewActivity supplies only an article.
				String article = null;
				String summary = "";
				if (activity instanceof NewsDetailActivity) {
					article = ((NewsDetailActivity) activity).article;
					summary = ((NewsDetailActivity) activity).summary;
				} else if (activity instanceof ShangquanRepliesActivity) {
					article = ((ShangquanRepliesActivity) activity).article;
					summary = ((ShangquanRepliesActivity) activity).summary;
				} else if (activity instanceof TuwenWebViewActivity) {
					article = ((TuwenWebViewActivity) activity).article;
				} else if (activity instanceof ArticleAiringActivity) {
					article = ((ArticleAiringActivity) activity).article;
					summary = ((ArticleAiringActivity) activity).summary;
				}
				// The column's subscription name and column name are passed along with its
				// qyescode and spId.
				TuwenWebViewActivity.saveMessage4Shangquan(activity, column.get("qyescode"), column.get("spId"), article,
						summary, column.get("companyName"), column.get("name"));
			}
		});
	}
}
