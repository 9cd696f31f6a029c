/*
 * Shows a paged, searchable list fetched from the server and returns the user's pick to the
 * caller, or posts a comment to the picked message. Intent extras choose the mode: shareable
 * articles (when "from" names CreateShangquanActivity), linked products (isProductList), or
 * otherwise replyable messages. load() runs an AsyncTask that requests COUNT rows at offset start
 * and fills linearLayout. It replaces the rows for offset 0 and appends them for later offsets,
 * then moves start forward. Search and the editor action reset start to 0 before reloading.
 * Tapping a message row runs a second task that uploads files or sends the article text as
 * comments, and it reads and changes fromCreateNoteActivity, which onKeyDown also checks.
 */
package com.daltavex.sns.activity.tuwen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.async.GetArticleInfoAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.maps.util.ToastUtil;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsList4TuwenActivity extends DaltavexActivity {
	/**
	 * Page size sent with every list request; start supplies the offset.
	 */
	private static final int COUNT = 10;
	
		/**
		 * Back is intercepted only while fromCreateNoteActivity is true, and the comment task can
		 * change that flag at run time. The caller then gets RESULT_OK with "close" set to true,
		 * the same key as CLOSE.
		 */
		@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK && fromCreateNoteActivity) {
			Intent intent = new Intent();
			intent.putExtra("close", true);
			setResult(RESULT_OK, intent);
			finish();
    		return true;
    	} else {
			return super.onKeyDown(keyCode, event);
    	}
    }

	public static final int TO_CREATE_NOTE_REQUEST_CODE = 100;
	public static final String IS_PRODUCT_LIST = "isProductList";
	public static final String CLOSE = "close";
	public static final String FROM_NEWS_DETAIL_ACTIVITY = "fromNewsDetailActivity";
	public static final String FROM_CREATE_NOTE_ACTIVITY = "fromCreateNoteActivity";
	public static final String FILE_PATH = "file_path";
	public static final String ARTICLE = "article";
	public static final String SHARE_FROM_MYSELF = "shareFromMySelf";
	public static final String QYESCODE = "qyescode";//some one's qyescode

	private static final String TAG = "NewsList4TuwenActivity";

	/**
	 * Offset of the next page to request. search(), the editor action and each successful load()
	 * update it; load() copies it into requestStart.
	 */
	public int start = 0;

	public LinearLayout linearLayout;
	
	public LinearLayout searchLayout;

	private EditText searchEditText;

	private boolean fromNewsDetailActivity;

	private boolean fromCreateNoteActivity;

	public List<String> filePathList;

	public String articleStr;

	/**
	 * Set only when ISARTICLEGET is true and the ARTICLE extra yields a msgIdentity. A comment
	 * then sends "[图文]" as its content with the article string attached, and a successful post
	 * finishes at once without the dialog.
	 */
	public boolean isArticle = false;

	public static String ISARTICLEGET = "ISARTICLEGET";

	/**
	 * Set when "from" equals CreateShangquanActivity's class string. It selects
	 * listShareableArticle, and rows then return "attachArticleInfo" instead of posting a comment.
	 */
	private boolean fromCreateShangquan = false;

	/**
	 * Selects listLinkProduct and product rows. doInBackground checks fromCreateShangquan first,
	 * so if both flags are set the articles request wins, while onPostExecute still builds product
	 * rows.
	 */
	private boolean isProductList = false;
	private String qyescode;

	private boolean shareFromMySelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list_4_tuwen);
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		qyescode = getIntent().getStringExtra(QYESCODE);
		isProductList = getIntent().getBooleanExtra(IS_PRODUCT_LIST, false);
		if (isProductList) {
			titleTextView.setText(R.string.product_list);
		}
		
		// Compares Class.toString(), which has the form "class " plus the full class name. In this
		// branch the article, note, file-list and share extras are never read, so they keep their
		// defaults (null or false).
		if (getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals(CreateShangquanActivity.class.toString())) {
			fromCreateShangquan = true;
			titleTextView.setText(R.string.tuwen_list);
		} else {
			articleStr = getIntent().getStringExtra(ARTICLE); // 是否此message带article
			if(getIntent().getBooleanExtra(NewsList4TuwenActivity.ISARTICLEGET,false)){
				// Returns the msgIdentity field of the ARTICLE extra, or null if that extra is not
				// a JSON object holding one. Only a non-null value starts GetArticleInfoAsyncTask
				// and sets isArticle.
				String messageIdentityJSON = this.getMsgIdentityJSON(articleStr);
				if (messageIdentityJSON != null) {
					isArticle = true;
					new GetArticleInfoAsyncTask(this, messageIdentityJSON).execute();
				}
			}
			fromCreateNoteActivity = getIntent().getBooleanExtra(FROM_CREATE_NOTE_ACTIVITY, false);
			// Unchecked cast of the serializable extra. The list is null when the extra is absent,
			// and the comment task handles that as "no files".
			filePathList = (List<String>)getIntent().getSerializableExtra(FILE_PATH);
			shareFromMySelf = getIntent().getBooleanExtra(SHARE_FROM_MYSELF, false);
		}

		progressLayout = (ProgressBar)findViewById(R.id.progressBar);
		
		// Builds the scroll content as a vertical stack: search bar with share header on top, then
		// linearLayout, which load() fills with rows. It is added to the pull-to-refresh view's
		// inner ScrollView.
		LinearLayout linearLayout_parent = new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear);
		linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
		
		searchLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.search_layout, null);
		LinearLayout middleLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.share_from, null);
		
		// In note mode both create links are hidden, but they still get listeners. The shangquan
		// link passes this class's name as "from" and forwards the file list.
		if (fromCreateNoteActivity) {
			middleLayout.findViewById(R.id.createTextView).setVisibility(View.GONE);
			middleLayout.findViewById(R.id.createTextView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			middleLayout.findViewById(R.id.createShangquanTextView).setVisibility(View.GONE);
			middleLayout.findViewById(R.id.createShangquanTextView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NewsList4TuwenActivity.this, CreateShangquanActivity.class);
					intent.putExtra("from", NewsList4TuwenActivity.this.getClass().toString());
					intent.putExtra(FILE_PATH, (Serializable)filePathList);
					startActivity(intent);
				}
			});
		}
		// The tip line is hidden in article-pick and product modes.
		if (fromCreateShangquan || isProductList) {
			middleLayout.findViewById(R.id.tipTextView).setVisibility(View.GONE);
		}
		
		searchLayout.addView(middleLayout);
		// Publishes the search layout through a static application field, so it stays reachable
		// beyond this screen.
		QyesApp.newsSearchLayout = searchLayout;
		
		linearLayout_parent.addView(searchLayout);
		
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		linearLayout_parent.addView(linearLayout);

		// Add Pull To Refresh Scrollview
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		mScrollView.addView(linearLayout_parent);
		
		searchEditText = (EditText)findViewById(R.id.search_edittext);
		// Returning true when offline consumes the action after a toast. Otherwise paging resets
		// to the first page, and false lets default editor handling continue.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					searchLayout.clearFocus();
				
				 if (getCurrentFocus() != null) {
					 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(NewsList4TuwenActivity.this.getCurrentFocus().getWindowToken(),
				     InputMethodManager.HIDE_NOT_ALWAYS);
				 }
				
				if (!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
					Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
					return true;
				} else {
					start = 0;
					load(null);
				}
				return false;
			}
		});
		
		// The first load passes null, so the full-screen progress bar shows in place of the list
		// until data arrives.
		load(null);
	}
	
	private TextView titleTextView;

	private ScrollView mScrollView;
	
	private PullToRefreshScrollView mPullRefreshScrollView;

	private ProgressBar progressLayout;
	
	/**
	 * Does the same as the editor action: hides the keyboard, checks the network, then reloads
	 * from offset 0.
	 */
	public void search(View v) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
			start = 0;
			load(null);
		}
	}

	/**
	 * A null pullToRefreshBase means an initial or search load, which hides the list behind the
	 * progress bar. A non-null one comes from a pull gesture: the list stays visible and
	 * dataLoaded() is called when the task ends.
	 */
	public void load(final PullToRefreshBase pullToRefreshBase) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			return;
		}

		new AsyncTask<Void, Void, String>() {
			private JSONArray contentJsonArray = new JSONArray();
			// Captured when the task is created, so the clear-or-append choice and the next offset
			// use the offset actually requested, even if start changes while the request runs.
			private final int requestStart = start;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (pullToRefreshBase != null) {
					progressLayout.setVisibility(View.GONE);
					mPullRefreshScrollView.setVisibility(View.VISIBLE);
				} else {
					progressLayout.setVisibility(View.VISIBLE);
					mPullRefreshScrollView.setVisibility(View.GONE);
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					HttpResponse response = null;
					if (fromCreateShangquan) {
						response = ApplicationServiceInvoker.listShareableArticle(requestStart, COUNT, searchEditText.getText().toString(), qyescode);
					} else if (isProductList) {
						response = ApplicationServiceInvoker.listLinkProduct(requestStart, COUNT, searchEditText.getText().toString(), qyescode);
					} else {
						response = ApplicationServiceInvoker.listReplyableMessage(requestStart, COUNT, searchEditText.getText().toString(), qyescode);
					}
					// Returns null only when the response is usable, "result" equals "true" and
					// "content" is present. Every other case, including any exception, returns the
					// localized failure text, which onPostExecute shows as a toast.
					if (HttpUtil.isAvaliable(response)) {
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonObj = new JSONObject(result.toString());
						if ("true".equals(jsonObj.getString("result")) && !jsonObj.isNull("content") && !"".equals(jsonObj.getString("result"))) {
							contentJsonArray = jsonObj.getJSONArray("content");
							return null;
						}
					}
				} catch (ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressLayout.setVisibility(View.GONE);
				mPullRefreshScrollView.setVisibility(View.VISIBLE);
				if (pullToRefreshBase != null) {
					pullToRefreshBase.dataLoaded();
				}
				if (result != null) {
					Toast.makeText(NewsList4TuwenActivity.this, result, Toast.LENGTH_SHORT).show();
				} else {
					try {
						// An empty page still reaches the offset-0 clear below, so a search with
						// no matches empties the list as well as showing the no-data toast.
						if (contentJsonArray.length() == 0) {
								Toast.makeText(NewsList4TuwenActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
						}
						// Only the first page replaces existing rows; later pages append.
						if (requestStart == 0) {
							linearLayout.removeAllViews();
						}
						for (int i = 0; i < contentJsonArray.length(); i++) {
							JSONObject msg = contentJsonArray.getJSONObject(i);
							// Each product row is followed by a 1-px #cccccc divider. addView runs
							// before getLayoutParams because the view gets its layout params only
							// when added.
							if (isProductList) {
								View addView = createProductItem(msg, i);
								linearLayout.addView(addView);
								
								View separateLineView = new View(NewsList4TuwenActivity.this);
								linearLayout.addView(separateLineView);
								separateLineView
										.setBackgroundColor(Color
												.parseColor("#cccccc"));// 设置背景颜色
								separateLineView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;// 宽度
								separateLineView.getLayoutParams().height = 1;// 高度
							} else {
								View addView = createNewsItem(msg);
								linearLayout.addView(addView);
							}
						}
						// For example, requestStart 10 with 7 rows received sets start to 17. A
						// page that fails partway skips this line, so start keeps its old value
						// while the rows added so far stay.
						start = requestStart + contentJsonArray.length();
					} catch (Resources.NotFoundException e) {
						Toast.makeText(NewsList4TuwenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						Toast.makeText(NewsList4TuwenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}

			// The product link is kept in the view's tag and read back on tap. Both pname and
			// plink go back to the caller with RESULT_OK.
			private View createProductItem(JSONObject msg, int i)
					throws JSONException {
				final TextView tv = new TextView(NewsList4TuwenActivity.this);
				tv.setTextColor(Color.parseColor("#ff9500"));
				tv.setPadding(20, 20, 20, 20);
				tv.setTextSize(16);

				tv.setText(msg.getString("pname"));
				tv.setTag(msg.getString("plink"));
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String pname = tv.getText().toString();
						String plink = tv.getTag().toString();
						Intent intent = new Intent();
						intent.putExtra("pname", pname);
						intent.putExtra("plink", plink);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				return tv;
			}

			// Turns one server item into the string map that NewsUtils.buildNews renders. rootid,
			// smry, external, updateTime, createUser, ownerQyescode and serverCode are read with
			// getString/getLong, so a missing key throws JSONException and stops the rest of the
			// page. Other fields get defaults.
			private View createNewsItem(JSONObject msg)
					throws JSONException {
				
				int unread = 0;
				
				String rootid = msg.getString("rootid");
				String username = msg.isNull("username") ? "" : msg.getString("username");
				String reply = msg.isNull("reply") ? "" : msg.getString("reply");
				// Built before username is replaced by createUserName/createName. For example,
				// username "u1" with reply "hi" gives "u1:hi".
				reply = username + ":" + reply;
				String summary2 = "";
				if(msg.has("summary")){
					summary2 = msg.getString("summary");
				}
				String summary = msg.getString("smry");
				
				String external = msg.getString("external");
				String companycode = msg.isNull("cpcode") ? "" : msg.getString("cpcode");
				Long updateTime = msg.getLong("updateTime");
				// A missing or null createTime falls back to the current time.
				Long createTime = msg.isNull("createTime") ? System.currentTimeMillis() :msg.getLong("createTime");
				String createUser = msg.getString("createUser");
				Map<String, String> newsmap = new HashMap<String, String>();
				
				if (msg.has("name_ver")) {
					newsmap.put("name_ver", msg.getString("name_ver"));
				} else {
					newsmap.put("name_ver", "0");
				}
	
				if (msg.has("avatar_ver")) {
					newsmap.put("avatar_ver", msg.getString("avatar_ver"));
				} else {
					newsmap.put("avatar_ver", "0");
				}
	
				// createName, when present, overrides createUserName. The "null" string check
				// applies only to createUserName.
				if (msg.has("createUserName")) {
					username = msg.getString("createUserName");
					if(username == null || username.equals("null")){
						username = "";
					}
				}
				if(msg.has("createName")){
					username = msg.getString("createName");
				}
				newsmap.put("createUserName", username);
				
				newsmap.put("cpcode", companycode);
				newsmap.put("createUser", createUser);
				newsmap.put("rootid", rootid);
				newsmap.put("external", external);
	
				// An external value of "2" marks the row as not sent; any other value marks it
				// sent.
				if (external == null || external.equals("2")) {
					newsmap.put("sendStatus", "false");
				} else {
					newsmap.put("sendStatus", "true");
				}
	
				newsmap.put("status", "normal");
				newsmap.put("smry", summary);
				newsmap.put("reply", Utils.replaceHTMLChars(reply));
				newsmap.put("summary", Utils.replaceHTMLChars(summary2));
				// msgId, unread and lock always get these fixed values for server rows.
				newsmap.put("msgId", "-1");
				newsmap.put("unread", String.valueOf(unread));
				newsmap.put("username", username);
				newsmap.put("ownerQyescode", msg.getString("ownerQyescode"));
				final String serverCode = msg.getString("serverCode");
				newsmap.put("serverCode", msg.getString("serverCode"));
	
				newsmap.put("updateTime", String.valueOf(updateTime));
				newsmap.put("createTime", String.valueOf(createTime));
	
				newsmap.put("lock", "false");
	
				String lastUser = "";
				if (msg.has("lastUser")) {
					lastUser = msg.getString("lastUser");
				}
				newsmap.put("lastUser", lastUser);
				
				
				View view = NewsUtils.buildNews(newsmap, NewsList4TuwenActivity.this, false);
				// Returns rootid and serverCode joined by "@" (for example "12@s1"), plus the text
				// of the row's summary view as the title.
				if (fromCreateShangquan)  {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent data = new Intent();
							data.putExtra("attachArticleInfo", rootid + "@" + serverCode);
							String title = ((TextView)v.findViewById(R.id.summary)).getText().toString();
							data.putExtra("title", title);
							setResult(RESULT_OK, data);
							finish();
						}
					});
				} else {
					// Tapping posts a comment on message rootid with this user's identity from
					// QyesApp, showing a progress dialog while the request runs.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
								Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							} else {
								new AsyncTask<Void, Void, String>() {
									private ProgressDialog progressDialog;

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(
												NewsList4TuwenActivity.this);
										if(fromCreateNoteActivity){
											progressDialog
											.setMessage(getResources()
													.getString(
															R.string.uploading));
										}else{
											progressDialog
											.setMessage(getResources()
													.getString(
															R.string.waiting));
										}
										progressDialog.show();
									}

									@Override
									protected String doInBackground(
											Void... params) {
										CmtService cmtService = new CmtService(NewsList4TuwenActivity.this);
										// The newest locally stored comment id for this message is
										// sent as lastCmtId.
										long cmtId = cmtService.getLastCmtId(rootid);
										Map<String, Object> datas = new HashMap<String, Object>();
										datas.put("messageContent", "");
										datas.put("parentMsgIdentity", "");
										datas.put("msgIdentity", rootid);
										datas.put("fromType", "1");
										datas.put("user",
												QyesApp.employeeName);
										datas.put("fromQyescode",
												QyesApp.qyescode);
										datas.put("location", "");
										datas.put("lastCmtId", cmtId);
										datas.put("fQyescode", serverCode);
										datas.put("creatorName", QyesApp.employeeName);
										datas.put("sessionId", "");
										try {
											// Without files, note mode is turned off so the text
											// or article path below runs. The change persists, so
											// it also affects onKeyDown and later taps.
											if(filePathList != null && filePathList.size() >0){
												
											}else{
												fromCreateNoteActivity = false;
											}
											// Each file is uploaded and then posted as its own
											// comment, reusing the same datas map with
											// attachmentInfo replaced each time. The first failed
											// upload or save stops the loop, and comments already posted
											// for earlier files stay posted.
											if (fromCreateNoteActivity) {
												if(filePathList != null && filePathList.size() >0){
													
												}else{
													return getResources().getString(R.string.failed);
												}
												for(int i=0;i<filePathList.size();i++){
													String filePath = filePathList.get(i);
													CmtTaskHelper cmtTaskHelper = new CmtTaskHelper();
													// The file extension is sent as the upload type. An
													// empty file id aborts with the failure text before
													// any comment is saved for that file.
													String type = cmtTaskHelper.getFileExt(filePath);
													String fileId = cmtTaskHelper.upload(
															NewsList4TuwenActivity.this, type,
															filePath, 0, null, serverCode);
													if (StringUtil
															.isNull(fileId)) {
														return getResources()
																.getString(
																		R.string.failed);
													}
													datas.put("attachmentInfo", fileId);
													
													HttpResponse response = ApplicationServiceInvoker
															.saveComment(
																	datas,serverCode);
													if (HttpUtil
															.isAvaliable(response)) {
														String result = EntityUtils
																.toString(response
																		.getEntity());
														JSONObject jsonObj = new JSONObject(
																result);
														if (jsonObj.getString(
																"result")
																.equals("true")) {
															continue;
														}
													}
													return getResources()
															.getString(
																	R.string.failed);
												}
											} else {
												// The raw article string is sent as the message
												// content unless isArticle is set, in which case it
												// goes separately under "article".
												datas.put("messageContent", articleStr);
												if(isArticle){
													datas.put("messageContent", "[图文]");
													datas.put("article", articleStr);
												}
												// Set before the request, so after a successful text
												// post onPostExecute takes the note-mode branch just
												// as it does after file uploads.
												fromCreateNoteActivity = true;
												HttpResponse response = ApplicationServiceInvoker
														.saveComment(
																datas,serverCode);
												if (HttpUtil
														.isAvaliable(response)) {
													String result = EntityUtils
															.toString(response
																	.getEntity());
													// A body that is not JSON, or a "result" other than
													// "true", returns the failure text.
													try {
														JSONObject jsonObj = new JSONObject(
																result);
														if (jsonObj.getString(
																"result")
																.equals("true")) {
															return null;
														}
													} catch (JSONException e) {
														Log.e(TAG, e.getMessage());
														return getResources().getString(
																R.string.failed);
													}
												}
												return getResources().getString(
														R.string.failed);
											}
										} catch (ClientProtocolException e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											return getResources().getString(
													R.string.failed);
										} catch (ParseException e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											return getResources().getString(
													R.string.failed);
										} catch (IOException e) {
											Log.e(TAG, String.valueOf(e.getMessage()));
											return getResources().getString(
													R.string.failed);
										} catch (Exception e) {
											// Logs only when the exception has a message.
											if(e!= null&&e.getMessage() != null)
											Log.e(TAG, e.getMessage());
											return getResources().getString(
													R.string.failed);
										}
										// Reached once every file has been uploaded and its
										// comment saved.
										return null;
									}

									@Override
									protected void onPostExecute(
											String result) {
										// The progress dialog is closed before any toast, dialog
										// or finish.
										progressDialog.dismiss();
										super.onPostExecute(result);
										if (result != null) {
											Toast.makeText(
													NewsList4TuwenActivity.this,
													result,
													Toast.LENGTH_SHORT)
													.show();
										} else {
											if (fromCreateNoteActivity) {
												// When shareFromMySelf is true, a successful post
												// leaves the screen open with no further feedback.
												if (!shareFromMySelf) {
													final Dialog dialog = new Dialog(NewsList4TuwenActivity.this,
															R.style.confirm_dialog);

													final LinearLayout layout = (LinearLayout) getLayoutInflater()
															.inflate(R.layout.dialog_from_del_or_update, null);
													TextView modifyFromTypeTextView = ((TextView) layout
															.findViewById(R.id.modify_form_type));

													modifyFromTypeTextView.setText(R.string.go_back_to_other_app);
													// For an article share the dialog is never shown: a
													// toast confirms success and the screen finishes
													// with RESULT_OK and no data.
													if (isArticle) {
														layout.findViewById(R.id.modify_form_type)
														.setVisibility(View.GONE);
														((TextView) layout.findViewById(R.id.delete_form_type))
														.setText(R.string.share_sucess_show);
														ToastUtil
														.show(NewsList4TuwenActivity.this, R.string.share_sucess_show);
														setResult(RESULT_OK);
														finish();
													} else {
														((TextView) layout.findViewById(R.id.delete_form_type))
														.setText(R.string.stay_in_thingtalk);
														dialog.setContentView(layout);
														dialog.show();
														layout.findViewById(R.id.modify_form_type).setOnClickListener(
																new View.OnClickListener() {
																	@Override
																	public void onClick(View view) {
																		dialog.dismiss();
																		// The "go back" choice stores logined=true in the
																		// "shangtan_cn" preferences and returns CLOSE=true
																		// to the caller.
																		SharedPreferences sharedPref = getSharedPreferences(
																				"shangtan_cn",
																				MODE_PRIVATE);
																		sharedPref.edit()
																		.putBoolean("logined", true).commit();
																		Intent data = new Intent();
																		data.putExtra(CLOSE, true);
																		setResult(RESULT_OK, data);
																		finish();
																	}
																});
														layout.findViewById(R.id.delete_form_type).setOnClickListener(
																new View.OnClickListener() {
																	@Override
																	public void onClick(View view) {
																		dialog.dismiss();
																		// The "stay" choice restarts this app's launch
																		// activity with CLEAR_TOP and CLOSE set, uses the
																		// same intent as the result, then finishes.
																		Intent intent = getBaseContext()
																				.getPackageManager()
																				.getLaunchIntentForPackage(
																						getBaseContext()
																								.getPackageName());
																		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		intent.putExtra(CLOSE, true);
																		setResult(RESULT_OK, intent);
																		startActivity(intent);
																		finish();
																	}
																});
													}
												}
											} else {
												setResult(RESULT_OK);
												finish();
											}
										}
									}
								}.execute();
							}
						}
					});
				}
				return view;
			}
		}.execute();
	}

	/**
	 * A quick shape check runs before parsing: at least 2 characters, starting with '{' and ending
	 * with '}'. "{}" passes the check, but getString then throws for the missing key, so any parse
	 * error or missing msgIdentity returns null.
	 */
	private String getMsgIdentityJSON(String artStr) {
		if(artStr ==null || artStr.length() < 2 || !artStr.startsWith("{") || !artStr.endsWith("}")){
			return null;
		}
		try {
			JSONObject json = new JSONObject(artStr);
			return json.getString("msgIdentity");
		} catch (JSONException e) {
		}
		return null;
	}
}
