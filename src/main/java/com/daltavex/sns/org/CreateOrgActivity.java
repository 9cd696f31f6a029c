/*
 * Collects the details for a new organization (name, short name, area, industry or owning company,
 * head image and a main-company flag), checks them when the done button is tapped and passes them
 * to CreateOrgAsyncTask. onCreate reads the search type and register flag from the launching
 * intent. It then fills one drop-down list, either from the local industry table or, when
 * QyesApp.isDlkHeart() holds, from a company list fetched in the background. The head image comes
 * from the camera or the gallery and then goes through a crop step that writes crop.jpg into
 * fileDir; outputFile must be set by that step before the done button lets creation go ahead.
 * setWebData takes the created organization, saves it, sends refresh broadcasts, uploads the head
 * image and opens OrgInfoActivity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.SelectAreaActivity;
import com.daltavex.sns.async.CreateOrgAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.entity.IndustryInfoUI;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.HeartUtil;
import com.daltavex.sns.util.ImgUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrgActivity extends BaseActivity {
	/**
	 * Request code for SelectAreaActivity; onActivityResult acts on it only when the result code
	 * is 2, not RESULT_OK.
	 */
	protected static final int CHOOSEAREACODE = 678;
	public static final String SEARCH_TYPE = "search_type";
	public static final int TYPE_ORG = 1; // 机构
	public static final int TYPE_SUB = 3; // 订阅人
	/**
	 * When a RESULT_OK result arrives with this code, its "industry" extra becomes the industry
	 * button's text.
	 */
	public static final int GET_INDUSTRY_NAME = 1008; // 获取行业名称的请求code
	public static String FROM_REGISTER = "fromregister";
	/**
	 * Request code for the crop step, which both the camera path and the gallery path start.
	 */
	private static final int OPEN_CAMER_IMG_CODE = 456;

	private EditText editOrgName;
	private EditText editTextOrgShortBnName;
	private Button addr_btn;
	private Button industry_btn;
	private ImageView headIv;

	private TextView txtDone;

	/**
	 * Set only when the chosen area string has a comma after its first character; otherwise they
	 * keep their earlier values, which may be null.
	 */
	private String province; // 省
	private String city; // 市
	private boolean fromRegister = false; // 是否为注册过来
	/**
	 * Defaults to TYPE_ORG and is passed as a string to CreateOrgAsyncTask and as an extra to
	 * OrgInfoActivity.
	 */
	private int searchType = TYPE_ORG;
	private PopupWindow popupWindow;
	protected static final int OPEN_CAMERA_REQUEST_CODE = 321;
	protected static final int OPEN_GALLERY_REQUEST_CODE = 432;
	private String shortName;
	/**
	 * Chosen area with "null" and commas removed. The done button requires it to be non-empty, and
	 * setWebData forwards it as "detailaddr".
	 */
	private String text;
	private String iconPath;
	private Activity mActivity;
	private ScrollView scrollView;
	private LinearLayout industry_list;
	/**
	 * Industry or company drop-down. Each explicit dismiss in this class also resets it to null. A
	 * window closed by an outside touch stays non-null, so the industry button also checks
	 * isShowing.
	 */
	private PopupWindow mPopupwinow = null;
	private CheckBox chooseMainCompany;
	/**
	 * Tracks the checkbox as "y" or "n"; it stays "y" until the box is first toggled.
	 */
	private String chosseType = "y";// 创建的时候是否设置为主公司，y：创建为主公司

	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();// 所有行业
	private String mainIndustryCode = "";// 行业ID
	/**
	 * Set to fileDir/crop.jpg as soon as a crop is started; the done button treats non-null as "an
	 * image was chosen".
	 */
	private File outputFile = null;
	/**
	 * Filled on the background thread and read in onPostExecute, which runs only after
	 * doInBackground has finished.
	 */
	private List<Map<String, String>> hospitalList = new ArrayList<Map<String, String>>();
	
	/**
	 * Sent as the industry code in place of mainIndustryCode when isDlkHeart holds.
	 */
	private static String yiLiaoCode = "020";
	/**
	 * qyescode of the company picked from the drop-down; it stays empty if nothing is picked or in
	 * industry mode.
	 */
	private String ownerCompany = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createorg);
		mActivity = this;
		// If the extra is absent, the form works as TYPE_ORG.
		searchType = getIntent().getIntExtra(SEARCH_TYPE, TYPE_ORG);
		if (searchType == TYPE_SUB) {
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText(R.string.create_subscription);
		}
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
		initView();
		TMainIndustryService service = new TMainIndustryService(this);
		List<Map<String, String>> list=service.getAllMainIndustry();
		if(list!=null&& list.size()>0){
			for(Map<String, String> map:list){
				IndustryInfoUI industry = new IndustryInfoUI();
				String name=map.get("name");
				// Display names are cut to 5 characters, so a seven-character name "ABCDEFG" shows
				// as "ABCDE". A name of 5 or fewer characters is kept whole.
				if(name.length() <= 5){
					industry.setName(name.substring(0, name.length()));
				}else{
					industry.setName(name.substring(0, 5));
				}
				industry.setCode(map.get("code"));
				industry.setSelected(false);
				mainIndustrys.add(industry);
			}
			
		}
		
		// Inflated once and reused as the content of every drop-down window that the industry
		// button creates.
		scrollView = (ScrollView) getLayoutInflater().inflate(
				R.layout.industry_list_pop, null);
		industry_list = (LinearLayout) scrollView.findViewById(R.id.ll);
		
		
		// The drop-down rows are companies in isDlkHeart mode and local industries otherwise.
		// Company rows set ownerCompany, and industry rows set mainIndustryCode.
		if (QyesApp.isDlkHeart()) {// 加载医院或者诊所列表
			new AsyncTask<Void, Void, String>(){
				private ProgressDialog dialog;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The dialog cannot be cancelled, so it blocks the screen until the company
					// list has loaded or failed.
					dialog = new ProgressDialog(mActivity);
					dialog.setMessage(mActivity.getResources().getString(
							R.string.waiting) + "...");
					dialog.setCancelable(false);
					dialog.show();
				}
				
				@Override
				protected String doInBackground(Void... params) {
					ApiMsg msg = AppApiService.getIndustryCompany();
					boolean errOccur = ApiUtil.checkErr(msg);
					// A non-null return means failure, and onPostExecute turns it into a toast
					// through ErrorCode.
					if(errOccur){
						return msg.getErrMsg();
					}else{
						JSONArray ary = null;
						try {
							// On a JSONException, parsing stops but rows already added stay. Null
							// is still returned, so the success path shows that partial list.
							ary = new JSONArray(msg.getOrContent());
							for(int i=0;i<ary.length();i++){
								JSONObject obj = ary.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("name", obj.getString("name"));
								map.put("shortName", obj.getString("shortName"));
								map.put("qyescode", obj.getString("qyescode"));
								hospitalList.add(map);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if(result != null){
						Toast.makeText(mActivity, ErrorCode.getErrorDetails(result), Toast.LENGTH_SHORT).show();
					}else{
						// Each row shows the company name and carries its qyescode as the tag,
						// which the click copies into ownerCompany.
						for (final Map<String, String> list: hospitalList) {// 所有医院或者诊所
							final TextView tv_item = (TextView) getLayoutInflater().inflate(R.layout.textview_item, null);
							tv_item.setText(list.get("name"));
							tv_item.setTag(list.get("qyescode"));
							industry_list.addView(tv_item);
							tv_item.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									industry_btn.setText(tv_item.getText().toString());
									ownerCompany = tv_item.getTag().toString();
									if (mPopupwinow != null) {
										mPopupwinow.dismiss();
										mPopupwinow = null;
									}
								}
							});
						}
					}
				}
			}.execute();
		}else{
			// 获取所有行业
			for (final IndustryInfoUI industry : mainIndustrys) {
				// Each row's tag holds the industry code. A click copies it to mainIndustryCode
				// and puts the shortened name on the button.
				final TextView tv_item = (TextView) getLayoutInflater().inflate(R.layout.textview_item, null);
				tv_item.setText(industry.getName());
				tv_item.setTag(industry.getCode());
				industry_list.addView(tv_item);
				tv_item.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						industry_btn.setText(tv_item.getText().toString());
						mainIndustryCode = tv_item.getTag().toString();
						if (mPopupwinow != null) {
							mPopupwinow.dismiss();
							mPopupwinow = null;
						}
					}
				});
			}
		}
	}

	/**
	 * Builds the head-image chooser once; the head image click calls it only while popupWindow is
	 * still null.
	 */
	private void initPopupWindow() {
		View view = getLayoutInflater().inflate(R.layout.head_popup_window,
				null);
		// A touch anywhere on the backdrop closes the chooser. Returning false leaves the event
		// unconsumed.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
				return false;
			}
		});
		Button useCameraBtnOfHead = (Button) view
				.findViewById(R.id.useCameraBtnOfHead);
		Button chooseBtnOfHead = (Button) view
				.findViewById(R.id.chooseBtnOfHead);
		Button cancelBtnOfHead = (Button) view
				.findViewById(R.id.cancelBtnOfHead);

		useCameraBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 // The camera is told to write into fileDir/temp.jpg. onActivityResult crops that
				 // same file, so the two names must match.
				 File file = new File(fileDir, "temp.jpg");  
				 Uri uri = Uri.fromFile(file);
				 intent.putExtra("orientation", 0);
				 // "output" is the value of MediaStore.EXTRA_OUTPUT, the extra that tells the
				 // camera where to save the full image.
				 intent.putExtra("output", uri);
				 startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
			}
		});

		chooseBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
			}
		});

		cancelBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// Full-screen, focusable and outside-touchable, so a touch or back press can close it.
		popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(view);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}

	private void initView() {
		chooseMainCompany = (CheckBox) findViewById(R.id.choose_maincompany);
		// Keeps chosseType in step with the checkbox, which is sent to CreateOrgAsyncTask as the
		// main-company flag.
		chooseMainCompany.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chosseType = "y";// y 为创建为主公司
				} else {
					chosseType = "n";// n为不是主公司
				}

			}
		});
		editTextOrgShortBnName = (EditText) findViewById(R.id.editTextOrgShortBnName);
		addr_btn = (Button) findViewById(R.id.choose_addr);
		addr_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateOrgActivity.this,
						SelectAreaActivity.class);
				startActivityForResult(intent, CHOOSEAREACODE);
			}
		});
		headIv = (ImageView) findViewById(R.id.org_head);
		headIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow == null) {
					initPopupWindow();
				}
				View view = getLayoutInflater().inflate(
						R.layout.activity_createorg, null);
				// Shown anchored to the bottom of the screen.
				popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			}
		});
		industry_btn = (Button) findViewById(R.id.choose_industry);
		industry_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard, then toggles the drop-down: it closes it if showing, or
				// builds a new one otherwise.
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(industry_btn.getWindowToken(), 0);
				if (mPopupwinow != null && mPopupwinow.isShowing()) {
					mPopupwinow.dismiss();
					mPopupwinow = null;
				} else {
					// The window is as wide as the button and 500 pixels tall. The empty
					// BitmapDrawable background is what lets an outside touch close a PopupWindow
					// on older Android releases.
					mPopupwinow = new PopupWindow(scrollView,
							industry_btn.getWidth(), 500, false);
					mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
					mPopupwinow.setOutsideTouchable(true);
					mPopupwinow.setFocusable(true);
					mPopupwinow.update();
					mPopupwinow.showAsDropDown(industry_btn, 0, 0);
				}

			}
		});

		txtDone = (TextView) findViewById(R.id.txtOk);
		// Read at setup, before any typing, so it holds the field's initial text; the done button
		// reads the field again.
		shortName = editTextOrgShortBnName.getText().toString();
		shortName = shortName.replace(" ", "");
		txtDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mPopupwinow != null) {
					mPopupwinow.dismiss();
					mPopupwinow = null;
				}
				String orgName = editOrgName.getText().toString();

				orgName = orgName.trim();

				// Checks run in order: image, name, short name, area. The first failure shows a
				// toast and returns without starting creation.
				if (outputFile == null) {
					Toast.makeText(CreateOrgActivity.this, "请上传图片",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// orgName cannot be null after trim, so this catches an empty or whitespace-only
				// name.
				if (orgName == null || orgName.length() == 0) {
					if (QyesApp.isDlkHeart()) {
						Toast.makeText(
								CreateOrgActivity.this,
								getResources().getString(
										HeartUtil.toOrgTips(R.string.please_input_org_name)),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CreateOrgActivity.this,
								getResources().getString(R.string.please_input_org_name),
								Toast.LENGTH_SHORT).show();
					}

					return;
				}

				// The short-name field as it stands now, without spaces: what the user typed, or
				// the first 5 characters of the name that the org-name watcher below prefills.
				shortName = editTextOrgShortBnName.getText().toString().replace(" ", "");
				if (shortName == null || shortName.length() == 0) {
					Toast.makeText(CreateOrgActivity.this, "请填写简称",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// text is set only by an area-selection result, so this requires that the area
				// picker has returned.
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(CreateOrgActivity.this, "请选择所在地区",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Both branches differ only in the fifth argument, yiLiaoCode or mainIndustryCode.
				// In isDlkHeart mode, the button text passed in is the picked company's name.
				if (QyesApp.isDlkHeart()) {
					CreateOrgAsyncTask asyncTask = new CreateOrgAsyncTask(
							CreateOrgActivity.this, orgName, String
									.valueOf(searchType), industry_btn.getText()
									.toString().trim(), yiLiaoCode, province,
							city, text, shortName, chosseType, ownerCompany);
					asyncTask.execute();
				} else {
					CreateOrgAsyncTask asyncTask = new CreateOrgAsyncTask(
							CreateOrgActivity.this, orgName, String
									.valueOf(searchType), industry_btn.getText()
									.toString().trim(), mainIndustryCode, province,
							city, text, shortName, chosseType, ownerCompany);
					asyncTask.execute();
				}
			}
		});
		editOrgName = (EditText) findViewById(R.id.editTextOrgName);
		editOrgName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupwinow != null) {
					mPopupwinow.dismiss();
					mPopupwinow = null;
				}

			}
		});
		editOrgName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit to the name overwrites the short-name field with its first 5
				// characters, so "Northwind" gives "North". Any short name typed earlier is lost.
				String name = editOrgName.getText().toString();
				int i = name.length() > 5 ? 5 : name.length();
				shortName = name.substring(0, i);
				editTextOrgShortBnName.setText(shortName);

			}
		});
		// This runs after onCreate has set the subscription title, so in isDlkHeart mode this
		// title replaces it.
		if(QyesApp.isDlkHeart()){
			((TextView) findViewById(R.id.txtTitle)).setText("创建医院或诊所");//设置title
		}
	}

	/**
	 * A null orgInfo does nothing: no save, no broadcasts, and the screen stays open.
	 */
	public void setWebData(OrgInfoBean orgInfo) {
		if (orgInfo != null) {
			// Stores the organization locally; the returned row id is only printed.
			long row = OrgManager.getInstance().save(orgInfo);
			System.out.println("<<<<<<<<<<<<< row is : " + row
					+ ">>>>>>>>>>>>>>>>>>");
			// Three broadcasts by action name tell other screens to refresh business cards,
			// organizations and subscriptions.
			Intent intent1 = new Intent();
			intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			this.sendBroadcast(intent1);
			Intent intent11 = new Intent();
			intent11.setAction("com.daltavex.sns.receiver.NewsReceiver");
			intent11.putExtra("refreshOrgnizations", true);
			this.sendBroadcast(intent11);
			Intent intent12 = new Intent();
			intent12.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
			intent12.putExtra("refreshSubscription", true);
			this.sendBroadcast(intent12);

			Intent intent6 = new Intent();
			intent6.setClass(CreateOrgActivity.this, OrgInfoActivity.class);
			intent6.putExtra("status", 1);
			intent6.putExtra("qyescode", orgInfo.getQyescode());
			intent6.putExtra(OrgInfoActivity.FROM_REGISTER, fromRegister);
			intent6.putExtra(SEARCH_TYPE, searchType);
			intent6.putExtra("detailaddr", text);

			// Uses outputFile directly, so it relies on the crop step having set it; the done
			// button only proceeds when it is non-null.
			iconPath = outputFile.getAbsolutePath();

			// Uploads crop.jpg for the new organization's qyescode in the background while this
			// screen finishes.
			new HeadPicturePost(this, "crop.jpg", iconPath,
					orgInfo.getQyescode()).execute(new HttpResponse[0]);

			intent6.putExtra("headerpath", iconPath);
			startActivity(intent6);
			// Finishing removes the creation form, so back from OrgInfoActivity does not return to
			// it.
			finish();
		}

	}

	/**
	 * Shows the local image at once, then clears both head-icon URLs from FinalBitmap's general,
	 * disk and memory caches so that later loads fetch the new image.
	 */
	public void resetHeadImg(String qyescode, String filepath) {
		String head_url = ApplicationFileServiceInvoker
				.getOrgHeadIcon(qyescode);
		String head_url_large = ApplicationFileServiceInvoker
				.getOrgHeadIconSmall(qyescode);
		Bitmap bitmap = Utils.loadImage(filepath);
		headIv.setImageBitmap(bitmap);

		FinalBitmap fb = FinalBitmap.create(CreateOrgActivity.this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera result is checked only for resultCode, not data; the crop reads temp.jpg
		// directly.
		if (requestCode == OPEN_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Crops the camera's temp.jpg into crop.jpg. outputFile is set here, before the crop
			// has actually finished.
			File file = new File(fileDir, "temp.jpg");
			
			outputFile = new File(fileDir, "crop.jpg");
			Intent intent = ImgUtil.getImgCrop(Uri.fromFile(file), Uri.fromFile(outputFile));
			startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
		} else if (requestCode == OPEN_CAMER_IMG_CODE) {
			File file = new File(fileDir, "crop.jpg");
			if (data != null) {
				iconPath = file.getAbsolutePath();
				Bitmap bitmap = Utils.loadImage(iconPath);
				headIv.setImageBitmap(bitmap);
			}
		} else if (requestCode == OPEN_GALLERY_REQUEST_CODE) {
			// ImgUtil.getPath resolves the gallery Uri to a file path, and that file then goes
			// through the same crop step as a camera shot.
			if (data != null) {
				Uri selectedImage = data.getData();
				outputFile = new File(fileDir, "crop.jpg");
				File file = new File(ImgUtil.getPath(this, selectedImage));
				Intent intent = ImgUtil.getImgCrop(Uri.fromFile(file), Uri.fromFile(outputFile));
				startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
			}
		}
		// 获取行业
		if (resultCode == Activity.RESULT_OK
				&& requestCode == GET_INDUSTRY_NAME) {
			String mainIndustry = data.getStringExtra("industry");
			industry_btn.setText(mainIndustry);
		}
		// For "P,C" the area code sets province "P" and city "C", and the button ends up showing
		// "PC". For "P,null" the "null" is removed first, so city becomes "". The two setText
		// calls below are overwritten by the final one.
		if (requestCode == CHOOSEAREACODE && resultCode == 2) {
			text = data.getStringExtra("areaName");
			// Removes "null" wherever it appears in the string, not only as a whole word.
			text = text.replace("null", "");
			if (text == null || "".equals(text.trim())
					|| "null null".equals(text)) {
			} else {
				int i = text.indexOf(",");
				if (i > 0) {
					province = text.substring(0, i);
					city = text.substring(i + 1);
					addr_btn.setText(province);
					addr_btn.setText(city);
				}
			}
			text = text.replace(",", "");
			addr_btn.setText(text);

		}
	}
}
