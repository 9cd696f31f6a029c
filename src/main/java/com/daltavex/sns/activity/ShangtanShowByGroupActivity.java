/*
 * Shows a paged list of message items for one group or type, or for talk history, inside a
 * pull-to-refresh scroll view. onCreate picks the mode from intent extras. Form mode first draws
 * rows cached by FormNewsService and then refreshes them in the background, while history mode
 * loads straight from the server. Every fetch goes through load, whose AsyncTask requests one page
 * from ApplicationServiceInvoker.listMessage, saves it locally and appends views built by
 * NewsUtils.buildNews to linearLayout. The fields start, key and parameters are shared by all load
 * modes, and the back key reports the refresh flag to the caller.
 */
package com.daltavex.sns.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.NewsAsyncTask;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.FormNewsReceiver;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShangtanShowByGroupActivity extends BaseActivity {

	/**
	 * Intent extra name read in onCreate.
	 */
	public static final String HIDE_ADD="hideAdd";
	/**
	 * Serves both as a load mode and as the value loadTalkHistory stores in loadDataType.
	 */
	public static final int LOAD_DATA_OF_HISTORY =5;
	public Dialog exitMegDialog;
	public String group;
	public String typecode;
	private String thingType;
	TextView no_dataTextView;
	public TextView titleTextView = null;
	PullToRefreshScrollView mPullRefreshScrollView = null;
	ScrollView scrollView = null;
	public LinearLayout linearLayout = null;
	EditText searchEditText;
	public  RelativeLayout progressLayout;
	/**
	 * Holds the typeName extra, which is shown as the screen title.
	 */
	private String queryParams = null;
	/**
	 * Current search text; when it is non-empty, load appends it to the query as an encoded key
	 * parameter.
	 */
	private String key = "";
	/**
	 * Load modes 1, 3, 4, 5 and 7 restart paging at zero and replace the list, while modes 2 and 6
	 * append the next page.
	 */
	private final int PULL_DOWN_TO_REFRESH = 1;
	private final int PULL_UP_TO_LOAD_MORE = 2;
	private final int LOAD_DATA = 3;
	private final int PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY = 6;
	private final int PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY = 7;
	private final int LOAD_DATA_IN_BACKGROUND = 4;
	/**
	 * Stays 2 in form mode; loadTalkHistory sets it to 5, and the pull handlers treat any value
	 * other than 2 as history.
	 */
	public int loadDataType = 2;
	private final int DATA_TYPE_OF_HISTORY = 1;
	private final int DATA_TYPE_OF_FORM = 2;
	/**
	 * Offset of the next page, advanced by the number of rows returned; after a first page of 10
	 * it is 10, so a pull-up asks for rows 10 to 19.
	 */
	public int start = 0;
	private final int PAGE_COUNT = 10;
	/**
	 * Returned to the caller on back; set when a create screen is opened or a request 101 comes
	 * back.
	 */
	private boolean refresh = false;
	/**
	 * The receiver is registered only in form mode, so onDestroy checks this before unregistering.
	 */
	private boolean isRegisted = false;
	private final int TO_CREATE_REQUEST_CODE = 103;
	
	
	/**
	 * Base query string, either a type value chosen from group or the history parameters extra.
	 */
	private String parameters;
	private FormNewsReceiver receiver;
	private String ownerQyescode;
	private boolean loadDataFromCache;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.putExtra("refresh", refresh);
			setResult(RESULT_OK, intent);
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu building and item handling are both delegated to static helpers in NewsActivity.
		NewsActivity.createContextMenu(menu, v, this, null);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		return  NewsActivity.contextItemSelected(item, this);
	}

	
	public void back_end(View v) {
		finish();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangtan_show_by_group);
		
		no_dataTextView = (TextView) findViewById(R.id.no_data);
		titleTextView = (TextView) findViewById(R.id.shangtanShowByGroupTitle);
		progressLayout = (RelativeLayout) findViewById(R.id.shangtanShowLoadingLayout);
		searchEditText = (EditText) findViewById(R.id.search_edittext);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.shangtanShowByGroupScrollview);
		
		// linearLayout is the only child of the scroll view, and every item view is appended to
		// it.
		scrollView = mPullRefreshScrollView.getRefreshableView();
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		linearLayout.setOrientation(LinearLayout.VERTICAL);			
		scrollView.addView(linearLayout);
		
		ownerQyescode = getIntent().getStringExtra("ownerQyescode");
		boolean hideAdd=getIntent().getBooleanExtra(HIDE_ADD, false);
		if(hideAdd){
		}
		
		
		
		boolean loadDataOfHistory = getIntent().getBooleanExtra("LOAD_DATA_OF_HISTORY", false);
		// History mode sets no search listeners, reads no cache and registers no receiver.
		if (loadDataOfHistory) {
			thingType = "";
			loadTalkHistory(getIntent().getStringExtra("parameters"));
		} else {
			queryParams = getIntent().getStringExtra("typeName");
			thingType = getIntent().getStringExtra("thingType");
			group = getIntent().getStringExtra("group");
			typecode = getIntent().getStringExtra("typecode");
			titleTextView.setText(queryParams);
			
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Hides the keyboard, then either clears the filter or searches the typed
					// text; returning true when offline consumes the action without searching.
					if(getCurrentFocus() != null){
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					String key = Utils.getString(v.getText());
					if(Utils.isStrictlyEmpty(key)){
						if(!Utils.networkAvailable(ShangtanShowByGroupActivity.this)){
							Toast.makeText(ShangtanShowByGroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return true;
						}
						// The list is hidden here and shown again by load's onPostExecute once the
						// reload finishes.
						mPullRefreshScrollView.setVisibility(View.GONE);
						search("");
					}else{
						// The "searching" tag tells clear that a filtered result is showing and
						// must be reset.
						searchEditText.setTag("searching");
						if(!Utils.networkAvailable(ShangtanShowByGroupActivity.this)){
							Toast.makeText(ShangtanShowByGroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return true;
						}
						mPullRefreshScrollView.setVisibility(View.GONE);
						search(key);
					}
					return false;
				}
			});

			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The clear button is looked up in the edit text's parent layout.
					LinearLayout ll = (LinearLayout)searchEditText.getParent();
					View view = ll.findViewById(R.id.clearBtn);
					// Visibility follows the total text length, so deleting one of several
					// characters keeps the button.
					view.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
				        int count, int after) {

				}
			});
			
			FormNewsService formNewsService = new FormNewsService();
			List<Map<String, String>> formNewsList;
			// The cache is keyed by typecode when one was passed, otherwise by thingType, matching
			// how load tags the rows it saves.
			if (typecode != null) {
				formNewsList = formNewsService.getFormNewsByTypecode(typecode);
			} else {
				formNewsList = formNewsService.getFormNewsByType(thingType);
			}
			// group must be non-null here; "chats" maps to all, "other" to other, and any other
			// value to company.
			if(group.equals("chats")) {
				parameters="type=all";
			}else if(group.equals("other")) {
				parameters="type=other";
			}else {
				parameters="type=company";
			}
			// With an empty cache, LOAD_DATA shows the spinner; otherwise cached rows appear at
			// once and LOAD_DATA_IN_BACKGROUND keeps them visible until the fresh page replaces
			// them.
			if (formNewsList.size() == 0) {
				load(LOAD_DATA);
			} else {
				createItem(formNewsList);
				load(LOAD_DATA_IN_BACKGROUND);
			}
			
			receiver = new FormNewsReceiver(this);
			IntentFilter filter = new IntentFilter("com.daltavex.sns.receiver.FormNewsReceiver");
			registerReceiver(receiver, filter);
			isRegisted = true;
		}
	}

	/**
	 * If no form type for typecode is cached, fetches the owner's form types, replaces the local
	 * cache with them, and opens CreateNoteActivity only if one of them has a matching typecode.
	 */
	public void add(View view) {
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormsByTypecode(typecode);
		if (map == null) {
			new AsyncTask<String, Void, String>() {
				private ProgressDialog dialog;
				private String formName;
				@Override
	            protected void onPreExecute() {
	            	super.onPreExecute();
	            	dialog = new ProgressDialog(ShangtanShowByGroupActivity.this);
	        		dialog.setMessage(getResources().getString(R.string.waiting));
	        		dialog.setCancelable(false);
	        		dialog.show();
	            }
	            
	            protected String doInBackground(String... params) {
	            	try {
		                HttpResponse response = ApplicationServiceInvoker.listFormType(ownerQyescode, null, "1", "0");
						
						if (HttpUtil.isAvaliable(response)) {
							String jsonStr = EntityUtils.toString(response.getEntity());
							
			    			JSONObject obj = new JSONObject(jsonStr);
			    			if("true".equals(obj.getString("result"))){
			    				String hasNewData = obj.getJSONObject("extra").getString("hasNewData");
			    				String lastTime = obj.getJSONObject("extra").getString("lastTime"); 
			    				
			    				if("true".equals(hasNewData)){    		
			    					JSONArray jsonArray = obj.getJSONArray("content");
			    					List<Map<String, String>> forms = new ArrayList<Map<String,String>>();
			    					// Stays true unless a returned form has this screen's
			    					// typecode; in that case that form's name is kept for the
			    					// create intent.
			    					boolean unLock = true;
			    					for(int j=0;j<jsonArray.length();j++){
			    						Map<String, String> tempMap = new HashMap<String, String>();
			    						obj = jsonArray.getJSONObject(j);	
			    						tempMap.put("fid", obj.getString("id"));
			    						String formName = obj.getString("name");
			    						tempMap.put("name", formName);
			    						tempMap.put("flag", "0");
			    						
			    						String type = obj.getString("isFlow");
			    						tempMap.put("type", "0".equals(type) ? "0" : "1");
			    						tempMap.put("qyescode", ownerQyescode);
			    						tempMap.put("updateTime", obj.getString("lastTime"));
			    						if (obj.has("typecode")) {
			    							String typecode1 = obj.getString("typecode");
			    							tempMap.put("typecode", typecode1);
			    							// typecode must be non-null on this path.
			    							if (typecode.equals(typecode1)) {
				    							unLock = false;
				    							this.formName = formName;
				    						}
			    						}
			    						if (obj.has("systemcode")) {
			    							tempMap.put("systemcode", obj.getString("systemcode"));
			    						}
			    						if (obj.has("sourcecode")) {
			    							tempMap.put("sourcecode", obj.getString("sourcecode"));
			    						}
			    						if (obj.has("formPermission")) {
			    							tempMap.put("formPermission", obj.getString("formPermission"));
			    						}
			    						forms.add(tempMap);
			    					}
		
			    					FormService formService = new FormService(ShangtanShowByGroupActivity.this);
			    					// Old form types for this owner are deleted before the batch
			    					// save, so the cache mirrors the server list.
			    					formService.deleteAllFormTypeByQyescode(ownerQyescode);
			    					formService.batchSavingFormType(forms);
			    						
									TimeStampUtil timeStampUtil = new TimeStampUtil();
									timeStampUtil.saveTimeStamp(ShangtanShowByGroupActivity.this, QyesApp.curAccount, "listFormType", ownerQyescode, "", lastTime);
									// null means success; any non-null string becomes the toast
									// text in onPostExecute.
									return unLock ? getResources().getString(R.string.failed) : null;
			    				}
			    			}
						}
	            	} catch(Exception e) {
	            		
	            	}
	            	// Reached on any exception, on a result other than "true", or when hasNewData
	            	// is not "true".
	            	return getResources().getString(R.string.failed);
	            }

				protected void onPostExecute(String result) {
	            	super.onPostExecute(result);
	            	
            		// The dialog is not cancelable, so it is dismissed here whatever the outcome.
            		dialog.dismiss();
	            	if (result != null) {
		    			Toast.makeText(ShangtanShowByGroupActivity.this, result, Toast.LENGTH_SHORT).show();
		    			return;
		    		}
		            
	    			Intent createNoteIntent = new Intent(ShangtanShowByGroupActivity.this, CreateNoteActivity.class);
					createNoteIntent.putExtra("typecode", typecode);
					createNoteIntent.putExtra("formName", formName);
					// Set before launching so that going back afterwards tells the caller to
					// refresh.
					refresh = true;
					startActivityForResult(createNoteIntent, TO_CREATE_REQUEST_CODE);
	            }
	        }.execute();
		} else {
			Intent intent = new Intent(ShangtanShowByGroupActivity.this, CreateNoteActivity.class);
			intent.putExtra("typecode", typecode);
			intent.putExtra("formName", map.get("name"));
			refresh = true;
			startActivityForResult(intent, TO_CREATE_REQUEST_CODE);
		}
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		linearLayout.removeAllViews();
		// Nulling the layout lets a load still running detect in onPostExecute that the activity
		// is gone.
		linearLayout = null;
		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
	}
	
	public void search(String key){
		// The key is stored before reloading, because load reads the field and LOAD_DATA restarts
		// paging at zero.
		this.key = key;
		reload();
	}
	
	public void clear(View view) {
		searchEditText.setText("");
		// Only re-queries if a non-empty search was run earlier; otherwise clearing the text just
		// empties the field.
		if("searching".equals(searchEditText.getTag())){
			search("");
			searchEditText.setTag("");
		}
	}	
	
	public void reload(){
		load(LOAD_DATA);
	}

	public void loadTalkHistory(String parameters) {
		// Switches every later pull gesture to the history modes, and hides the add button that
		// the form mode uses.
		loadDataType = LOAD_DATA_OF_HISTORY;
		titleTextView.setText(R.string.history_talk);
		findViewById(R.id.add).setVisibility(View.GONE);
		this.parameters = parameters;
		load(LOAD_DATA_OF_HISTORY);
	}

	public void load(final int loadMode) {
		// Hides the soft keyboard before starting any load.
		if(getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if(!Utils.networkAvailable(this)){
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			
			// When offline, the pull modes still need dataLoaded so the refresh indicator stops.
			if(loadMode == PULL_UP_TO_LOAD_MORE || loadMode == PULL_DOWN_TO_REFRESH || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY || loadMode == PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY){
				mPullRefreshScrollView.dataLoaded();
			}
			
		}else{
			new AsyncTask<Void, Void, String>() {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		        @Override
	            protected void onPreExecute() {
	            	super.onPreExecute();
	            	no_dataTextView.setVisibility(View.GONE);
	    			// Full loads hide the list behind the spinner; background and pull loads keep
	    			// the current list on screen.
	    			if(loadMode==LOAD_DATA || loadMode == LOAD_DATA_OF_HISTORY){
	    				progressLayout.setVisibility(View.VISIBLE);
	    				mPullRefreshScrollView.setVisibility(View.GONE);
	    			}else{
	    				progressLayout.setVisibility(View.GONE);
	    				mPullRefreshScrollView.setVisibility(View.VISIBLE);
	    			}
	            }
	            
	            protected String doInBackground(Void... vs) {
	            	try {
	            		if (loadMode == LOAD_DATA || loadMode == PULL_DOWN_TO_REFRESH || loadMode == LOAD_DATA_IN_BACKGROUND || loadMode == LOAD_DATA_OF_HISTORY || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY) {
							// Every mode except the two pull-up modes restarts from the first
							// page.
							start = 0;
						}
	            		
	            		// parameters "type=all" with key "abc" yields "type=all&key=abc", with the
	            		// key URL-encoded.
	            		String params = parameters;
	            		if (!Utils.isEmpty(key)) {
							params += ("&key=" + Utils.encodeURLParam(key));
						}
	            		
			            
			    		HttpResponse response = ApplicationServiceInvoker.listMessage(start, PAGE_COUNT, params, ownerQyescode, thingType);
			    		if(HttpUtil.isAvaliable(response)){
			    			String result = EntityUtils.toString(response.getEntity());
			    			
			    			JSONObject obj = new JSONObject(result);
			    			if(obj.has("result") && "true".equals(obj.getString("result"))){
			    				FormNewsService service = new FormNewsService();
			    				// Form modes that replace the list delete the cached rows for this
			    				// typecode or thingType before saving the new page; the history
			    				// modes and PULL_UP_TO_LOAD_MORE leave the cache alone.
			    				if (loadMode == LOAD_DATA || loadMode == PULL_DOWN_TO_REFRESH || loadMode == LOAD_DATA_IN_BACKGROUND) {
									if (typecode != null) {
										service.deleteUnLockFormTypeByTypecode(typecode);
									} else {
										service.deleteFormTypeByType(thingType);
									}
								}
			    				
			    				JSONArray jsonArray = obj.getJSONArray("content");
			    				
			    				for(int i=0; i<jsonArray.length(); i++){
			    					JSONObject msg = jsonArray.getJSONObject(i);
			    					Map<String, String> map = NewsAsyncTask.newJson2Map(msg);
			    					// Form rows are tagged with the typecode and type "org", or
			    					// with thingType as the type, so the cache queries in onCreate
			    					// find them again.
			    					if (loadMode != LOAD_DATA_OF_HISTORY && loadMode != PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY && loadMode != PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
										if (typecode != null) {
											map.put("typecode", typecode);
											map.put("type", "org");
										} else {
											map.put("type", thingType);
										}
									}
			    					list.add(map);
			    				}
			    				
			    				// Advanced by the actual row count, so a short last page leaves
			    				// start at the true end.
			    				start += jsonArray.length();
			    				
			    				if (loadMode != LOAD_DATA_OF_HISTORY && loadMode != PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY && loadMode != PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
									// The list becomes whatever the batch save returns, and that
									// list is what gets drawn; history rows are saved through
									// NewsService instead.
									list = service.batchSavingFormNews(list);
								} else {
									list = new NewsService(ShangtanShowByGroupActivity.this).batchSavingNews(list);
								}
			    				
			    				return null;
			    			}
			    		}
	            	} catch(Exception e) {
	            		// Exceptions are logged only when they carry a message, and then fall
	            		// through to the failure text.
	            		if(e != null && e.getMessage() != null)
	            			Log.e(ShangtanShowByGroupActivity.this.getClass().toString(), e.getMessage());
	            		
	            	}
	            	return getResources().getString(R.string.failed);
	            }

				protected void onPostExecute(String result) {
	            	// Stops the pull indicator for the pull modes, whatever the result.
	            	if(loadMode == PULL_UP_TO_LOAD_MORE || loadMode == PULL_DOWN_TO_REFRESH || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY || loadMode == PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY){
	    				mPullRefreshScrollView.dataLoaded();
	    			}
					progressLayout.setVisibility(View.GONE);
					mPullRefreshScrollView.setVisibility(View.VISIBLE);
	    			
		    		no_dataTextView.setVisibility(View.GONE);
		            if (result != null) {
		    			Toast.makeText(ShangtanShowByGroupActivity.this, result, Toast.LENGTH_SHORT).show();
		    		} else {
		    			// Modes that restart paging clear the old views before drawing the new
		    			// page.
		    			if(loadMode==LOAD_DATA || loadMode==PULL_DOWN_TO_REFRESH || loadMode==LOAD_DATA_IN_BACKGROUND || loadMode==LOAD_DATA_OF_HISTORY || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY){
		    				// The activity was destroyed while loading
		    				if (linearLayout == null) {
		    					finish();
		    					return;
		    				}
		    				linearLayout.removeAllViews();
		    			}
			            
			    		// Covers the append modes too, which skip the check above.
			    		if (linearLayout == null) {
			    			return;
			    		}
			    		createItem(list);
			    		
			    		// The no-data text appears only when the layout ends up empty, so an empty
			    		// extra page under existing items shows nothing.
			    		if(linearLayout.getChildCount() == 0){
			    			no_dataTextView.setVisibility(View.VISIBLE);
			    		}
		    		}
	            }
	        }.execute();
		}
	}
	
	public void createItem(List<Map<String, String>> list) {
		// Appends one built view per map, in list order, below any existing items.
		for (Map<String, String> map : list) {
			View linearLayout1 = NewsUtils.buildNews(map, this, false);
			linearLayout.addView(linearLayout1);
		}
	}
	public void pullUpToLoadMore() {
		// Form mode pulls up in mode 2, and any other loadDataType uses the history mode 6.
		if(loadDataType==DATA_TYPE_OF_FORM){
			load(PULL_UP_TO_LOAD_MORE);
		}else{
			load(PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY);
		}
	}
	public void pullDownToFresh() {
		// Picks mode 1 or mode 7 by the same rule as pullUpToLoadMore.
		if(loadDataType==DATA_TYPE_OF_FORM){
			load(PULL_DOWN_TO_REFRESH);
		}else{
			load(PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY);
		}
	}

	/**
	 * Button handler with the same empty-versus-keyword logic as the editor action, except that it
	 * does not hide the list first.
	 */
	public void search(final View view) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String key = searchEditText.getText().toString();
		if (Utils.isStrictlyEmpty(key)) {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return;
			} else {
				search("");
			}
		} else {
			searchEditText.setTag("searching");
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return;
			} else {
				search(key);
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 100 hides the count badge of the item view tagged with the returned message
			// identity, if that view is present.
			if (requestCode == 100 && data != null) {
				String rootMsgIdetity = data.getStringExtra("rootMsgIdetity");
				if (rootMsgIdetity != null && linearLayout.findViewWithTag(rootMsgIdetity) != null) {
					linearLayout.findViewWithTag(rootMsgIdetity).findViewById(R.id.countTextView).setVisibility(View.INVISIBLE);
				}
			}
			if(requestCode == 101 && data != null){
				boolean no_permission_for_msg_content = data.getBooleanExtra("no_permission_for_msg_content", false);
				// The returned screen reported no permission for the message content, so the list
				// is refreshed in the background.
				if (no_permission_for_msg_content) {
					load(LOAD_DATA_IN_BACKGROUND);
				}
			}
		}
		// Any return from request 101, whether OK or cancelled, marks the caller for refresh.
		if(requestCode == 101){
			refresh = true;
		}
		
		// Coming back from the create screen always triggers a background reload, whatever the
		// result code.
		if (requestCode == TO_CREATE_REQUEST_CODE) {
			load(LOAD_DATA_IN_BACKGROUND);
		}
	}
	
}
