/*
 * Loads the organizations the current user follows from the server and shows them in a
 * pull-to-refresh list, grouped under letter headers A to Z plus "other". load fetches on a worker
 * thread, builds the 27 headers on the UI thread, then calls createItem once per organization;
 * createItem relies on those headers already being in linearLayout. Tapping a row does one of
 * three things, chosen by how the screen was opened: it picks a hospital and forwards a doctor
 * choice back, it returns the organization to an article-share caller, or it opens the detail
 * screen. A long press on rows registered for it offers leaving the organization. That goes
 * through a confirm dialog and an AsyncTask, and on success the local record is deleted and the
 * row is hidden.
 */
package com.daltavex.sns.activity.subscription;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.ChooseDocActivity;
import com.daltavex.sns.activity.HeartSelectActivity;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListActivity extends BaseActivity {
	
	
    /**
     * 进入到公司通讯录的请求Code
     */
    protected static final int TO_ORGNIZATION_REQUEST_CODE = 200;
    
	/**
	 * Hidden while a load is running, and shown again only after at least one organization row has
	 * been built.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView= null;
	private ScrollView scrollView= null;
	/**
	 * The single vertical container inside the scroll view that holds every header section and its
	 * rows; load clears and refills it, and createItem looks up headers in it by tag.
	 */
	public LinearLayout linearLayout= null;

	public static final int TYPE_ORG = 1;
	public static final int TYPE_SUB = 3;
	/**
	 * Intent extra key; row taps send the value "3" under it to SubInfoActivity.
	 */
	public static final String SEARCH_TYPE = "search_type";
	/**
	 * Intent extra key; when the launching intent sets it to true, tapping a row returns that
	 * organization as this screen's result instead of opening its details.
	 */
	public static String IS_ARTICLE_SHARE = "isArticleShare";
	private boolean isArticleShare = false;
	private int searchType = TYPE_ORG;
    /**
     * Compared with HeartSelectActivity.class.toString(), so a caller must pass the
     * Class.toString() form, which begins with "class " and not just the class name.
     */
    private String fromClass;//可能有从心脏地图跳转来的
	private ImageView searchImageView;
	private EditText searchEditText;
	private ImageView clearBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_list);
		
		fromClass = getIntent().getStringExtra("fromClass");
		isArticleShare = getIntent().getBooleanExtra(IS_ARTICLE_SHARE, false);
		searchImageView = (ImageView) findViewById(R.id.searchImageView);
		searchEditText = (EditText) findViewById(R.id.search_edittext);
		clearBtn = (ImageView)findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
				
			}
		});
		// Hides the soft keyboard, then checks the network in both branches. When offline it shows
		// a toast and returns true, which consumes the action; when online it hides the list and
		// returns false, leaving the action to default handling.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (getCurrentFocus() != null) {
					InputMethodManager inputManager = (InputMethodManager) SubscriptionListActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				String key = Utils.getString(v.getText());
				if (Utils.isStrictlyEmpty(key)) {
					searchEditText.setTag("searching");
					if (!Utils.networkAvailable(SubscriptionListActivity.this)) {
						Toast.makeText(SubscriptionListActivity.this,
								R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					} else {
						mPullRefreshScrollView.setVisibility(View.GONE);
					}
				} else {
					if (!Utils.networkAvailable(SubscriptionListActivity.this)) {
						Toast.makeText(SubscriptionListActivity.this,
								R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					}
					mPullRefreshScrollView.setVisibility(View.GONE);
				}
				return false;
			}
			
		});
		// Shows the clear button only while the field has text; it is found through the edit
		// text's parent, so it must stay in the same LinearLayout as the field.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((LinearLayout)searchEditText.getParent())
				.findViewById(R.id.clearBtn)
				.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// A non-empty key starts SearchOrgAsyncTask with type "3"; an empty key only shows the
		// input prompt. getText().toString() does not return null, so only the length test matters
		// here.
		searchImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String key = searchEditText.getText().toString();
				if(key !=null && key.length()!=0){
					SearchOrgAsyncTask asyncTask = new SearchOrgAsyncTask(SubscriptionListActivity.this, key, "3");
					asyncTask.execute();
				}else{
					Toast.makeText(SubscriptionListActivity.this, getResources().getString(R.string.input_org_key), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.subscriptionScrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		// Built in code rather than inflated; it is the scroll view's only child and gets all the
		// content.
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);
		// The first load shows the loading layout and hides the list until the response is
		// handled.
		load(true, null);
		
	}
	
	
	
	@Override
	@SuppressLint("NewApi")
	public void onCreateContextMenu(ContextMenu menu, View v,final ContextMenu.ContextMenuInfo menuInfo) {
		// The tag has the form "qyescode,isSuperManager", as set in createItem; index 0 is the
		// organization code and index 1 is the manager flag, so a tag without a comma would throw
		// here.
		String tag = v.getTag().toString();
		Intent intent = new Intent();
		intent.putExtra("tQyescode", tag.split(",")[0]);
		intent.putExtra("isSuperManager", tag.split(",")[1]);
		intent.putExtra("operType", "exitCompany");
		menu.setHeaderTitle(R.string.operate);
		// Item id 0 is the case handled in onContextItemSelected; the row view is attached as the
		// action view so that handler can hide the row after a successful exit.
		MenuItem deleteItem = menu.add(0, 0, 0, getResources().getString(R.string.exit_org));
		CompatUtil.setActionView(deleteItem, v);
		CompatUtil.setActionView(deleteItem, v);
		deleteItem.setIntent(intent);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
		    final View itemView = CompatUtil.getActionView(item);
			final Intent intent = item.getIntent();
			final Dialog dialog = new Dialog(SubscriptionListActivity.this, R.style.confirm_dialog);
			dialog.setContentView(R.layout.confirm_dialog);
			final String operType = intent.getStringExtra("operType");
			TextView msgView = (TextView)dialog.findViewById(R.id.msg);;
			msgView.setText(R.string.make_sure_leave_org);
			// A super-manager row only shows a toast and returns before the dialog, so no request
			// is sent for it.
			if(intent.getStringExtra("isSuperManager").equals("1")){
				Toast.makeText(SubscriptionListActivity.this, R.string.exit_org, Toast.LENGTH_SHORT).show();
				return true;
			}
			dialog.show();
			dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
					if (!Utils.networkAvailable(SubscriptionListActivity.this)) {
						Toast.makeText(SubscriptionListActivity.this,
								R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						// The result convention: doInBackground returns null on success or a
						// message to show, and onPostExecute branches on null.
						new AsyncTask<Void, Void, String>() {
							private ProgressDialog progressDialog;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(SubscriptionListActivity.this);
								progressDialog.setMessage(getResources().getString(R.string.waiting));
								progressDialog.show();
							}

							@Override
							protected String doInBackground(Void... params) {
								try {
									String tQyescode = intent
											.getStringExtra("tQyescode");
									HttpResponse httpResponse = WebsiteServiceInvoker
											.exitCompany(tQyescode);
									if (HttpUtil.isAvaliable(httpResponse)) {
										String result = EntityUtils
												.toString(httpResponse.getEntity());
										JSONObject jsonObj = new JSONObject(
												result);
										// Success needs a "result" field equal to the string
										// "true"; any other reply without "msg" falls through to
										// the generic failure text at the end.
										if (jsonObj.has("result")
												&& "true".equals(jsonObj
														.getString("result"))) {
											return null;
										}

										else if (jsonObj.has("msg")) {
											String msg = jsonObj
													.getString("msg");
											String msgStr;
											// The error code in "msg" is mapped to a message by
											// operType; a code with no specific string keeps the
											// generic "failed" text.
											if (operType
													.equals("cancelFriend")) {
												msgStr = getResources()
														.getString(
																R.string.failed);
												if (msg.equals("10.106")) {
													return getResources()
															.getString(
																	R.string.forget_password_account_error);
												}
												if (msg.equals("13.105")) {
													msgStr = getResources()
															.getString(
																	R.string.not_friend);
												}
												return msgStr;
											}

											else {
												msgStr = getResources()
														.getString(
																R.string.failed);
												if (msg.equals("11.102")) {
													return getResources()
															.getString(
																	R.string.org_has_been_dismissed_or_uncreated);
												}

												else if (msg.equals("11.103")) {
													return getResources()
															.getString(
																	R.string.user_has_been_the_member_of_the_organization);
												}

												else if (msg.equals("13.101")) {
													msgStr = getResources()
															.getString(
																	R.string.super_mgr_cannot_leave);
												}
												return msgStr;
											}

										}
									}
								} catch (Exception e) {
									// Network, parsing and missing-field errors all end here and
									// produce the generic failure text below.
									Log.e(SubscriptionListActivity.this.getClass()
											.toString(), e.getMessage());

								}
								return getResources()
										.getString(R.string.failed);
							}

							@SuppressLint("NewApi")
							@Override
							protected void onPostExecute(String result) {
							    // The progress dialog is dismissed before either branch, so it
							    // closes on both success and failure.
							    progressDialog.dismiss();
								super.onPostExecute(result);
								// On success the list is not reloaded: the organization is removed
								// from OrgManager and only its row is hidden.
								if (result == null) {
									String tQyescode = intent
											.getStringExtra("tQyescode");
									IOrgManager orgMgr = OrgManager.getInstance();
									orgMgr.deleteOrgInfoByQyescode(tQyescode);
									if(itemView != null){
										itemView.setVisibility(View.GONE);
									}
								} else {
									Toast.makeText(SubscriptionListActivity.this,
											result, Toast.LENGTH_SHORT).show();
								}
							}

						}.execute();
					}
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			break;
		case 1:
			break;
		}
		return true;
	}

	
	/**
	 * Picks the header section from the first character of the short name. A digit goes to
	 * "other", and a cased letter goes to its upper-case form. Any other character goes to the
	 * first letter of its first pinyin reading, for example a character read as "bei" goes to "B",
	 * or to "other" if no such header exists. A null or empty name, or a character with no pinyin
	 * reading, throws and is caught, so it goes to "other".
	 */
	private void createItem(final OrgInfoBean org){
		RelativeLayout mycompnayLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_mycompany_biscard, null);
		String pteamName = org.getOrgShortName();
		LinearLayout capLayout;
		try {
			if (Character.isDigit(pteamName.charAt(0))) {
				capLayout = (LinearLayout) linearLayout
						.findViewWithTag("other");
			} else if (Character.isLowerCase(pteamName.charAt(0))
					|| Character.isUpperCase(pteamName.charAt(0))) {
				capLayout = (LinearLayout) linearLayout
						.findViewWithTag(String.valueOf(Character
								.toUpperCase(pteamName.charAt(0))));
			} else {

				HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
				format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
				String upZm = PinyinHelper.toHanyuPinyinStringArray(
						pteamName.charAt(0), format)[0].substring(0, 1);
				if (linearLayout.findViewWithTag(upZm) == null) {
					capLayout = (LinearLayout) linearLayout
							.findViewWithTag("other");
				} else {
					capLayout = (LinearLayout) linearLayout
							.findViewWithTag(upZm);
				}
			}
		} catch (Exception e1) {
			capLayout = (LinearLayout) linearLayout.findViewWithTag("other");
		}
		// Every header starts hidden in load, so a section becomes visible only once it receives a
		// row.
		capLayout.setVisibility(View.VISIBLE);
		// Shows the short name, falling back to the full organization name when the short name is
		// null or empty.
		if (org.getOrgShortName() != null
				&& !"".equals(org.getOrgShortName())) {
			((TextView) mycompnayLayout
					.findViewById(R.id.cpname)).setText(org
							.getOrgShortName());
		} else {
			((TextView) mycompnayLayout
					.findViewById(R.id.cpname)).setText(org.getOrgname());
		}
		
		String head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(org.getQyescode());
		ImageView imgOrgIcon = (ImageView)mycompnayLayout.findViewById(R.id.mycompany);
		
		// The icon is cached in memory and on disk, with the default icon shown while loading and
		// on failure; RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()  
		.cacheInMemory(true)  
		.cacheOnDisk(true)  
		.showImageOnLoading(R.drawable.subscription_icon)  
		.showImageOnFail(R.drawable.subscription_icon)  
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)  
		.build(); 
		ImageLoader.getInstance().displayImage(head_url,imgOrgIcon,options);
		capLayout.addView(mycompnayLayout);
		
		mycompnayLayout
		.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    // Request code 124 is matched in onActivityResult, which forwards the chosen
			    // doctor to this screen's caller.
			    if(fromClass != null && fromClass.equals(HeartSelectActivity.class.toString())){
			        Intent intent = new Intent(SubscriptionListActivity.this, ChooseDocActivity.class);
			        intent.putExtra("hospitalCode", org.getQyescode());
			        startActivityForResult(intent, 124);
			    }else if(isArticleShare){
			        // The article-share caller receives the organization's number, short name and
			        // code, with the code under the key "scope".
			        Intent data = new Intent();
			        data.putExtra("pteamNo",org.getPteamNo());
			        data.putExtra("pteamName",org.getOrgShortName());
			        data.putExtra("scope",org.getQyescode());
			        setResult(RESULT_OK,data);
			        finish();
			    }else{
			    	Intent intent = new Intent();
					intent.setClass(SubscriptionListActivity.this, SubInfoActivity.class);
					intent.putExtra("status", 0);
					intent.putExtra("orginfo", org);
					intent.putExtra(SEARCH_TYPE, "3");
					intent.putExtra("qyescode", org.getQyescode());
					intent.putExtra("cancelSubFollow", true);
					startActivity(intent);
			    }
				
			}
		});
		int isSuperManager = org.getIsSuperManager();
		// The same tag format is parsed in onCreateContextMenu; only rows whose flag is 0 get a
		// context menu.
		mycompnayLayout.setTag(org.getQyescode() + ","
				+ isSuperManager);
		
		if(isSuperManager == 0){
			registerForContextMenu(mycompnayLayout);
		}	
	}
	
	/**
	 * 加载"我关注的公司"信息
	 */
	public void load(final boolean showProgress,final PullToRefreshBase pullToRefresh) {
		// showProgress true is used for the first load, with a full-screen loading layout; false
		// keeps the list visible, as for a refresh.
		if (showProgress) {//进度框
			this.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}
		// The request runs on a plain thread, and every view change is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse httpResponse = HttpUtil.postDataOfGet(WebsiteServiceInvoker.getOrganizationServiceBaseURL("listPteamOfUser"));
					if (HttpUtil.isAvaliable(httpResponse)) {
						final String str = EntityUtils.toString(httpResponse.getEntity());
						SubscriptionListActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// dataLoaded is called on both the success and failure paths, so a
								// pull-to-refresh gesture always finishes.
								if(pullToRefresh != null)
									pullToRefresh.dataLoaded();
								try {
									SubscriptionListActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
									// The list stays hidden until rows are built; a reply whose
									// result is not "true", or whose content is null, leaves both
									// the loading layout and the list hidden.
									mPullRefreshScrollView.setVisibility(View.GONE);//该方法中会判断如果界面无数据则不应该显示
									JSONObject jsonObj = new JSONObject(str);
									if ("true".equals(jsonObj.getString("result"))) {
										if (!jsonObj.isNull("content")) {
											JSONArray jsonArray = jsonObj.getJSONArray("content");
											if(jsonArray.length() == 0){
												SubscriptionListActivity.this.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
											}else {
												List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
												// Each entry must contain pteamName, qyescode and
												// pteamNo; a missing key throws JSONException, which
												// shows the no-data view and leaves the earlier rows
												// in place, since clearing happens only after
												// parsing.
												for (int i = 0; i < jsonArray.length(); i++) {
													JSONObject jsonObj1 = jsonArray.getJSONObject(i);
													OrgInfoBean orgInfo = new OrgInfoBean();
													orgInfo.setOrgShortName(jsonObj1.getString("pteamName"));
													orgInfo.setQyescode(jsonObj1.getString("qyescode"));
													orgInfo.setPteamNo(jsonObj1.getString("pteamNo"));
													list.add(orgInfo);

												}
												if(list.size()==0){
													SubscriptionListActivity.this.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
												}else{
													// Cleared before the headers are rebuilt so that a
													// reload does not duplicate sections or rows.
													SubscriptionListActivity.this.linearLayout.removeAllViews();
													// 27 header tags, the 26 upper-case letters plus
													// "other", matching the tags createItem looks up.
													String[] capital = { "A", "B",
															"C", "D", "E", "F", "G",
															"H", "I", "J", "K", "L",
															"M", "N", "O", "P", "Q",
															"R", "S", "T", "U", "V",
															"W", "X", "Y", "Z",
															"other" };
													LinearLayout capitalLayout;
													for (String s : capital) {
														capitalLayout = (LinearLayout) getLayoutInflater()
																.inflate(
																		R.layout.capital,
																		null);
														capitalLayout
																.setVisibility(View.GONE);

														capitalLayout.setTag(s);
														((TextView) capitalLayout
																.getChildAt(0))
																.setText(s);
														linearLayout
																.addView(capitalLayout);
													}
													for (OrgInfoBean org :list) {
														createItem(org);
													}
													mPullRefreshScrollView.setVisibility(View.VISIBLE);
												}
												
											}
										}
									}
								}catch (JSONException e1) {
									SubscriptionListActivity.this.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
								}
								
							}
						});
					} else {
						// Turns an unusable response into an exception so the catch below shows
						// the no-data view.
						throw new IllegalStateException("response unavailable");
					}
				} catch (Exception e) {
					// Catches failures of the request itself; exceptions inside the posted UI
					// runnable happen later on the UI thread and are not caught here.
					SubscriptionListActivity.this.runOnUiThread(new Runnable(){
						public void run(){
							if(pullToRefresh != null)
								pullToRefresh.dataLoaded();
							SubscriptionListActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
							SubscriptionListActivity.this.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
							
						}
					});
				}

			}
		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled child screen, are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case TO_ORGNIZATION_REQUEST_CODE:

				load(false,null);
				break;
			// Returned by ChooseDocActivity; its docName and hospitalCode are passed on unchanged
			// as this screen's own result, and the screen then closes.
			case 124:
			    Intent intent = new Intent();
                intent.putExtra("docName", data.getStringExtra("docName"));
                intent.putExtra("hospitalCode", data.getStringExtra("hospitalCode"));
                setResult(RESULT_OK, intent);
                finish();
                break;
			}
		}

	}

	

}
