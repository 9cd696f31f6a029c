package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.widget.GestureListener;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.amap.api.location.AMapLocation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for creating and editing notes.
 */
public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener,SensorEventListener {

	private LinearLayout contentView = null;

	private LinearLayout myFormTypeLayout;
	

	private LinearLayout inputLayout=null;
	public LinearLayout attachmentLayout=null;
	public LinearLayout attachImgLayout=null;
	private LinearLayout locationLayout=null;
	public LinearLayout alarmLayout=null;
	private List<TextView> locationTextViewListOfWorkflow=null;
	public LinearLayout attachVideoLayout=null;
	public String qyescode;
	public String formType;
	private List<OrgInfoBean> subList = new ArrayList<OrgInfoBean>();
	public TextView locationTextView;
	
	private int locate_status=0;
	
	private String scene;
	
	private Sensor mProximiny = null;
	private float f_proximiny;	
	private AudioManager audioManager = null;  
	
	
	/**
	 * A status of 0 opens the nearby-place picker; any other status locates the device directly.
	 */
	private void locate(int status) {
		if (status == 0) {
			Intent i = new Intent(this, PoiAroundSearchActivity.class);
			i.putExtra("fromCreateNoteActivity", true);
			View[] pairs = { locationLayout, locationTextView};
			((QYESApplication) getApplication()).setParameter4transferActivity(pairs);
			startActivityForResult(i, 2501);
		} else {
			// Without a network this only shows a toast and does not return, so locating is still
			// attempted.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this,
						R.string.check_network, Toast.LENGTH_SHORT).show();
			}
			// locate_status becomes 1 while locating, 2 on success and 3 on error or handler stop.
			// The locate button stays disabled until one of these callbacks runs.
			new MyMapLocate(this,false) {

				@Override
				public void onLocateionReady() {
					locate_status=1;
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(false);
				}

				@Override
				public void onLocationOK(AMapLocation locationBean) {
					locationLayout.setVisibility(View.VISIBLE);
					locationTextView.setVisibility(View.VISIBLE);
					locationTextView.setText(locationBean.getExtras().getString("desc"));
					Double longitude = locationBean.getLongitude();
					Double latitude = locationBean.getLatitude();
					// The tag holds "desc:longitude,latitude", e.g. "Park:116.4,39.9", and is
					// stored before any hiding below.
					locationTextView.setTag(locationBean.getExtras().getString("desc") + ":" + longitude + "," + latitude);
					// For form type "1" the location row is hidden, but its tag and text are still
					// set.
					if(formType!=null&&"1".equals(formType)){
						locationLayout.setVisibility(View.GONE);
						locationTextView.setVisibility(View.GONE);
					}

					// Every workflow location view gets the same text and tag as the main one.
					for (TextView locationTextView_in : locationTextViewListOfWorkflow) {
						locationTextView_in.setTag(locationBean.getExtras().getString("desc") + ":" + longitude + "," + latitude);
						locationTextView_in.setText(locationBean.getExtras().getString("desc"));
					}
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					locate_status=2;
					// Locating stops after the first successful fix.
					stopLocation();
				}

				@Override
				public void onLocationError() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					stopLocation();
					locate_status=3;
				}

				@Override
				public void onStopLocationByHandler() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					stopLocation();
					locate_status=3;
				}
			}.startLocation(5000,10,10000);
		}
	}

	/**
	 * Rebuilds a saved note. The string "null" counts as absent, the same as null or empty.
	 */
	private void buildForm4Edit(List<Map<String, String>> rows,
			String attachment, String location, String alarmJson) throws JSONException {
		
		if (location != null && !"".equals(location) && !"null".equals(location)) {
			// " : " is removed only for parsing the display text. The tag keeps the raw stored
			// value.
			String trimmedLocation = location.replace(" : ", "");
			String[] locationArr = WidgetUtil.parseLocationValue(trimmedLocation);
			locationTextView.setText(locationArr[0]);
			locationTextView.setTag(location);
			locationTextView.setVisibility(View.VISIBLE);
			((View) locationTextView.getParent()).setVisibility(View.VISIBLE);
		} else {
			locationTextView.setVisibility(View.GONE);
			((View) locationTextView.getParent()).setVisibility(View.GONE);
		}
		if (alarmJson != null && !"".equals(alarmJson) && !"null".equals(alarmJson)) {
			// Each element must be a JSON object, or a JSONException reaches the caller before the
			// inputs and attachments are built.
			JSONArray alarmJsonArray = new JSONArray(alarmJson);
			// An empty array hides the alarm row, the same as a missing value.
			if (alarmJsonArray.length() == 0) {
				alarmLayout.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < alarmJsonArray.length(); i++) {
					JSONObject jsonObj = alarmJsonArray.getJSONObject(i);
					createAlarmItem(jsonObj);
				}
			}
		} else {
			alarmLayout.setVisibility(View.GONE);
		}
		WidgetUtil.createComponent4Edit(rows, inputLayout, this,qyescode);
		WidgetUtil.createAttachment4Edit(attachment, this,attachImgLayout, attachVideoLayout,attachmentLayout,qyescode);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		f_proximiny=event.values[0];
		// A reading at or above the sensor's maximum range means nothing is near it, so the
		// speaker is used. Anything closer switches to the earpiece and replays the last voice
		// message.
		if(f_proximiny>=mProximiny.getMaximumRange()){
            //扬声器外放   
			audioManager.setMode(AudioManager.MODE_RINGTONE);
		}else{           
            //听筒播放   
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			//重新播最后一条语音信息
			Utils.replayAudio();
		}
	}

	void loadSubScription() {
		// The request and parsing run off the UI thread. The views are changed only inside
		// runOnUiThread below.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					HttpResponse response = ApplicationServiceInvoker
							.listCompanyOfUser(QyesApp.qyescode);
					// An unavailable response or a missing or non-"true" result leaves the UI
					// untouched. Any exception is silently swallowed.
					if (HttpUtil.isAvaliable(response)) {
						String result = EntityUtils.toString(response
								.getEntity());
						JSONObject json = new JSONObject(result);
						if ("true".equals(json.getString("result"))) {
							if (json.isNull("content")) {
								return;
							}

							JSONArray subscriptions = json
									.getJSONArray("content");

							String parse_result;

							IOrgManager orgMgr = OrgManager.getInstance();
							// All stored organizations are deleted before the fetched list is
							// saved. If parsing fails partway, the store stays empty.
							orgMgr.deleteAll();

							for (int i = 0; i < subscriptions.length(); i++) {
								json = subscriptions.getJSONObject(i);
								OrgInfoBean info = new OrgInfoBean();

								if (json.has("pteamName")) {
									parse_result = json.getString("pteamName");
									info.setPteamName(parse_result);
								}

								if (json.has("mainIndustry")) {
									parse_result = json
											.getString("mainIndustry");
									info.setMainIndustry(parse_result);
								}

								if (json.has("pteamNo")) {
									parse_result = json.getString("pteamNo");
									info.setPteamNo(parse_result);
								}

								if (json.has("tQyescode")) {
									parse_result = json.getString("tQyescode");// 订阅机构的Qyescode
									info.setQyescode(parse_result);
								}

								// isSubscriber is read with get().toString(), so a boolean or a
								// number is stored as its text.
								if (json.has("isSubscriber")) {
									parse_result = json.get("isSubscriber").toString();
									info.setIsSubscriber(parse_result);
								}

								if (json.has("companyName")) {
									parse_result = json.getString("companyName");
									info.setOrgname(parse_result);
								}

								if (json.has("shortName")) {
									parse_result = json.getString("shortName");
									info.setOrgShortName(parse_result);
								}
								if (json.has("tCompanyId")) {
									parse_result = json.getString("tCompanyId");// 订阅机构的id
									info.setCompanyId(parse_result);
								}

								if (json.has("tLoginId")) {
									parse_result = json.getString("tLoginId");
									info.setLoginId(parse_result);
								}

								if (json.has("brmurl")) {
									parse_result = json.getString("brmurl");
									info.setBrmurl(parse_result);
								}

								if (json.has("brmfileurl")) {
									parse_result = json.getString("brmfileurl");
									info.setBrmfileurl(parse_result);
								}

								// A non-integer value here throws NumberFormatException and ends
								// the whole load.
								if (json.has("isCompanyAdmin")) {
									parse_result = json
											.getString("isCompanyAdmin");// 是否是超级权限管理员
									info.setIsSuperManager(Integer
											.parseInt(parse_result));
								}

								if (json.has("isAdmin")) {
									parse_result = json.getString("isAdmin");// 是否是普通权限管理员
									info.setIsManager(Integer
											.parseInt(parse_result));
								}
								if (json.has("invitePermission")) {
									parse_result = json
											.getString("invitePermission");// 是否拥有邀请权限
									info.setInviteAuthority(parse_result);
								}

								if (json.has("orgType")) {
									parse_result = json.getString("orgType");
									info.setOrgType(parse_result);
								}
								if (json.has("isEc")) {
									parse_result = json.getString("isEc");
									info.setIsEc(parse_result);
								}

								subList.add(info);
							}
							// The list is saved before the placeholder entry for the user's own
							// code is added, so that entry is never stored.
							orgMgr.batchedSave(subList);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// With no subscriptions the screen shows a toast and closes.
									if (subList.size() <= 0) {
										Toast.makeText(CreateNoteActivity.this,
												getResources().getString(R.string.no_subscription), Toast.LENGTH_SHORT)
												.show();
										CreateNoteActivity.this.finish();
									} else {
										if(!"postToSquare".equals(scene)){
											OrgInfoBean item = new OrgInfoBean();
											item.setQyescode(QyesApp.qyescode);
											subList.add(0, item);
										}
										if(!"postToSquare".equals(scene) && subList.size()<=1){
											View orgNameView = myFormTypeLayout
													.findViewById(R.id.orgName);
											orgNameView.setVisibility(View.GONE);
										}else{
											for (int i = 0; i < subList.size(); i++) {
												OrgInfoBean orgInfoBean = subList.get(i);
												// Layouts are looked up by the tag
												// String.valueOf(qyescode), so an existing one is
												// reused instead of adding a duplicate. A null code
												// becomes the tag "null".
												if (contentView
														.findViewWithTag(String
																.valueOf(orgInfoBean
																		.getQyescode())) != null) {
													showAddFormType(
															orgInfoBean.getQyescode(),
															(LinearLayout) contentView
																	.findViewWithTag(String
																			.valueOf(orgInfoBean
																					.getQyescode())));
												}else{
													LinearLayout formTypeLayout = (LinearLayout) getLayoutInflater()
															.inflate(
																	R.layout.popselect_options,
																	null);
					
													TextView orgNameTextView = (TextView) formTypeLayout
															.findViewById(R.id.orgName);
					
													orgNameTextView.setText(orgInfoBean
															.getOrgShortName());
					
													formTypeLayout.setTag(String
															.valueOf(orgInfoBean.getQyescode()));
													
													showAddFormType(orgInfoBean.getQyescode(),
															formTypeLayout);
													
													contentView.addView(formTypeLayout);
												}
											}						
										}
									}
								}
								
							});
						}

					}
				} catch (Exception e) {
				}
			}
		}).start();

	}
		

	

	private class NoteLeftSlideListener extends GestureListener {
		public NoteLeftSlideListener(Context act) {
			super(act);
		}

		@Override
		public boolean left() {
			Log.e(">>>>>", "向左滑");
			return super.left();
		}

		@Override
		public boolean right() {
			Log.e(">>>>>", "向右滑");
			return super.right();

		}
	}
}
