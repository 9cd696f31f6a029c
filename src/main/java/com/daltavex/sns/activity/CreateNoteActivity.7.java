package com.daltavex.sns.activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.async.GetListFormTypeAsyncTask;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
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

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener{
	//存放表单分类集合
	private List<Map<String, String>> formlist;
	private Map<String, String> m;
	public String fid;
	public String formType;
	public String qyescode;
	public List<OrgInfoBean> orgList;
	private String sourcecode = "";
	private String scene;
	private String TAG = CreateNoteActivity.class.getSimpleName();
	public PopupWindow selectPopupWindow = null;
	private LinearLayout contentView;
	private LinearLayout myFormTypeLayout;

	public boolean flag = false;
	private boolean loadingForm = false;
	public List<Map<String, String>> peopleList =  new ArrayList<Map<String, String>>();
	private String title;

	private boolean hasSelectForm = false;

	@SuppressWarnings("unchecked")
	public void updateForm(final BaseOptionsAdapter optionAdapter, final String qyescode) {
		// loadingForm is set in onPreExecute and cleared in onPostExecute, both on the UI thread.
		// A second call while a refresh is running does nothing.
		if(Utils.networkAvailable(this)&&!this.loadingForm) {
			FormService service = new FormService(this);
			List<Map<String,String>> list = service.getFormsByQyescode(qyescode);
			final JSONArray formJson = new JSONArray();
			for(Map<String,String> m:list) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("formTypeId", m.get("fid"));
					obj.put("lastTime", m.get("updateTime"));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					// A single entry that fails to serialize cancels the whole refresh.
					return;
				}
				formJson.put(obj);
			}
			new AsyncTask<Object, Integer, String>(){
				private BaseOptionsAdapter optionsAdapter;
				private List<String> formTypes = new ArrayList<String>();
				private boolean hasChanged = false;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					loadingForm = true;
				}

				@Override
				protected String doInBackground(Object... params) {
					String result=null;
					try {
					// params[1] must be the adapter, so the order of the execute arguments
					// matters.
					optionsAdapter = (BaseOptionsAdapter) params[1];
					// The stored timestamp is read before the request and saved again only at the
					// end of a successful update. Any exception or early return keeps the old
					// value, so the next call asks for the same changes again.
					String lastTime = new TimeStampUtil().getTimeStamp(CreateNoteActivity.this,QyesApp.curAccount, "listFormType",qyescode, "");
					HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null, "1", lastTime);
					if(HttpUtil.isAvaliable(httpResponse)){
						String resultStr = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(resultStr);
						if(!jsonObj.getString("result").equals("true")){
							return "请求异常";
						}
						String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
						if("true".equals(hasNewData)){
							hasChanged = true;
							lastTime = jsonObj.getJSONObject("extra").getString("lastTime");
							FormService service = new FormService(CreateNoteActivity.this);
							JSONArray formArray = jsonObj.getJSONArray("content");
							// An empty content list returns without deleting old rows or saving
							// the new timestamp.
							if(formArray.length()<=0) {
								return "没有更新表单";
							}
							String batch = String.valueOf(System.currentTimeMillis());
							for (int i = 0; i < formArray.length(); i++) {
								JSONObject formJson = formArray.getJSONObject(i);
								String fid = formJson.getString("id");
								String name = formJson.getString("name");
								// Any isFlow value other than "0" is stored as type "1".
								String s2 = "0".equals(formJson.getString("isFlow")) ? "0":"1";
								String updateTime =formJson.getString("lastTime");
								Map<String,String> mmUpdate = new HashMap<String, String>();
								mmUpdate.put("flag", "1");
								mmUpdate.put("updateTime", updateTime);
								mmUpdate.put("type", s2);
								mmUpdate.put("batchno", batch);
								// Known forms are updated in place and marked flag "1". Only when
								// no row matched is a new row saved with flag "2". onSelected
								// treats either flag as a definition that must be refreshed before
								// building.
								int updateNum = service.updateForm(fid, mmUpdate, qyescode);
								if(updateNum<1){
									Map<String, String> mm = new HashMap<String, String>();
									mm.put("fid", fid);
									mm.put("name", name);
									mm.put("updateTime", updateTime);
									mm.put("flag", "2");
									mm.put("type", s2);
									mm.put("qyescode", qyescode);
									mm.put("batchno", batch);
									if(formJson.has("iscolumns")) {
										mm.put("iscolumns", formJson.getString("iscolumns"));
									}
									if(formJson.has("typecode")) {
										mm.put("typecode", formJson.getString("typecode"));
									}
									if(formJson.has("systemcode")) {
										mm.put("systemcode", formJson.getString("systemcode"));
									}
									if(jsonObj.has("sourcecode")) {
										mm.put("sourcecode", jsonObj.getString("sourcecode"));
									}
									if(formJson.has("formPermission")) {
										mm.put("formPermission", formJson.getString("formPermission"));
									}
									service.saveForm(mm);
								}
							}
							// This delete must run after the loop. Every row updated or inserted
							// above carries this run's batch value, so any form of this company
							// that the server did not list is removed. For example, with batch
							// "1700000000000", rows still holding an older batchno are deleted.
							DBHolder.execSQL("delete from bisform where qyescode=? and batchno<>?", new String[]{qyescode,batch});
							formlist = service.getFormsByQyescode(qyescode);
							for (int i = 0; i < formlist.size(); i++) {
								Map<String, String> map = formlist.get(i);
								// Each entry has the form "fid@qyescode,name", which onSelected
								// splits apart. For example, "12@A01,Leave" gives fid "12",
								// qyescode "A01" and title "Leave".
								formTypes.add(map.get("fid")+"@"+map.get("qyescode")+","+map.get("name"));
							}
							new TimeStampUtil().saveTimeStamp(CreateNoteActivity.this,QyesApp.curAccount, "listFormType", qyescode, "",lastTime);
						}
						}
					} catch (ClientProtocolException e) {
						// An exception without a message is reported with the network_failed text
						// instead.
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
						
					} catch (ParseException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					} catch (IOException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					} catch (JSONException e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					}catch(Exception e) {
						if(e!=null&&e.getMessage()!=null) {
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						}else {
							result = getResources().getString(R.string.network_failed);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					loadingForm = false;
					// A null result means the call succeeded or the server had nothing new. The
					// adapter is refreshed only when new data was stored.
					if(result!=null) {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}else {
						if(hasChanged) {
							optionsAdapter.setList(formTypes);
							optionsAdapter.notifyDataSetChanged();
						}
					}
				}
				
			}.execute(formJson.toString(),optionAdapter);
			formJson.toString();
		}
	}
	
	public void pteamInitForm(){
	}

	/**
	 * 重新构建formtype弹出框
	 */
	@SuppressWarnings("unchecked")
	public void rebuildContentViewOfFormTypePopWindow(List<OrgInfoBean> orgList){
		// Non-subscriber companies come first, then subscribers. With none at all, the
		// subscription load runs instead.
		List<OrgInfoBean> orgInfos = OrgManager.getInstance().getEnterprisesByIsSubscriber("false");
		orgInfos.addAll(OrgManager.getInstance().getEnterprisesByIsSubscriber("true"));
		if(orgInfos.size() <= 0){
			loadSubScription();
			return;
		}else{
			// The user's own company goes at index 0, except in the square scene.
			if(!"postToSquare".equals(scene)){
				OrgInfoBean myself = new OrgInfoBean();
				myself.setQyescode(QyesApp.qyescode);
				orgInfos.add(0,myself);
			}
			
			// A separate section per company is shown only in the square scene or when there is
			// more than one entry. Otherwise the single layout hides its company name.
			if("postToSquare".equals(scene) || orgInfos.size() > 1){
				//分别显示各公司的待选表单集合
				for (int i = 0; i < orgInfos.size(); i++) {
					OrgInfoBean bean = orgInfos.get(i);
					// Sections are tagged with the company code, so rebuilding reuses an existing
					// section instead of adding a duplicate.
					if(contentView.findViewWithTag(String.valueOf(bean.getQyescode())) != null){
						showAddFormType(bean.getQyescode(),(LinearLayout) contentView.findViewWithTag(String.valueOf(bean.getQyescode())));
					}else{
						LinearLayout orgFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popselect_options, null);
						((TextView)orgFormTypeLayout.findViewById(R.id.orgName)).setText(bean.getOrgShortName());
						orgFormTypeLayout.setTag(String.valueOf(bean.getQyescode()));
						showAddFormType(bean.getQyescode(),orgFormTypeLayout);
						contentView.addView(orgFormTypeLayout);
					}
				}
			}else{
				myFormTypeLayout.findViewById(R.id.orgName).setVisibility(View.GONE);
			}
		}
	}
	
	private void showAddFormType(final String qyescode,LinearLayout orgFormTypeLayout) {
		OrgInfoBean bean = null;
		// The user's own company is treated as managed, so its add link is always shown.
		if(qyescode.equals(QyesApp.qyescode)){
			bean = new OrgInfoBean();
			bean.setIsManager(1);
			bean.setIsSuperManager(1);
		}else{
			IOrgManager orgMgr = OrgManager.getInstance();
			bean = orgMgr.getOrgInfo(qyescode);
		}
		View addFormTypeLink = orgFormTypeLayout.findViewById(R.id.add_formtype);
		if(bean!=null && (bean.getIsSuperManager()==1||bean.getIsManager()==1)){
			addFormTypeLink.setVisibility(View.VISIBLE);
			addFormTypeLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.networkAvailable(CreateNoteActivity.this)){
						
						flag = false;
						CreateNoteActivity.this.qyescode = qyescode;
						Intent intent = new Intent(CreateNoteActivity.this, BusinessFormActivity.class);
						intent.putExtra("tQyescode", qyescode);
						// The result of the form screen comes back under request code 900.
						CreateNoteActivity.this.startActivityForResult(intent, 900);
					}else {
						Toast.makeText(CreateNoteActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else {
			addFormTypeLink.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据sourcecode显示对应的表单
	 * @param sourcecode
	 */
	public void heardFormShow(String sourcecode){
		if(!Utils.networkAvailable(this)){
			finish();
		}
		String subscription=QyesApp.mainCompany;
		this.sourcecode = sourcecode;
		// The fallback runs only when mainCompany is non-null and empty. Subscriber companies are
		// listed first, so one of them is preferred.
		if(subscription != null && (subscription == null || subscription.equals("")) ){
			final List<OrgInfoBean> orgList = OrgManager.getInstance().getEnterprisesByIsSubscriber("true");
			orgList.addAll(OrgManager.getInstance().getEnterprisesByIsSubscriber("false"));
			if(orgList.size()>0){
				OrgInfoBean bean = orgList.get(0);
				subscription =bean.getQyescode();
			}
		}
		if(subscription != null && (subscription == null || subscription.equals("")) ){
			Toast.makeText(this, getResources().getString(R.string.no_subscription), Toast.LENGTH_SHORT).show();
			finish();
		}else{
			FormService formService = new FormService(this);
			Map<String, String> map = formService.getFormsBySourcecode(sourcecode, subscription);
			// If no local form matches the sourcecode, it is fetched in the background. Otherwise
			// it is selected directly with a null option.
			if(map == null){
				new GetListFormTypeAsyncTask(CreateNoteActivity.this, subscription,sourcecode).execute();
			}else{
				fid = map.get("fid");
				qyescode = map.get("qyescode");
				onSelected(null,null);
			}
		}
		
	}

	//从选中的formType中构建表单布局
	@Override
	public void onSelected(String option,BaseOptionsAdapter optionsAdapter) {
		this.hasSelectForm = true;
		// The title changes only when the option carries a name after the comma.
		if(option!=null&&option.split(",").length>1) {
			this.title = option.split(",")[1];
		}
		selectPopupWindow.dismiss();
		if(option != null){
			fid = option.split(",")[0].split("@")[0];
			qyescode = option.split(",")[0].split("@")[1];
		}else{
			// With no option, the form is looked up by sourcecode under mainCompany.
			FormService formService = new FormService(this);
			Map<String, String> map = formService.getFormsBySourcecode(sourcecode,QyesApp.mainCompany);
			if(map != null&&sourcecode!=null){
				fid = map.get("fid");
				qyescode = map.get("qyescode");
			}
		}
		//清空人员集合
		this.peopleList.clear();
		// Selected people from the previous form are dropped before a new form is built.
		this.initPeopleGrid(new JSONArray());
		FormService formService = new FormService(this);
		if(!formService.formDefineExists(fid,qyescode)){
			//如果(fid,qyescode)的表单定义不存在，则从后台拉取
			buildFormFromNet(fid,qyescode,true);
		}else{
			Map<String, String> map = formService.getFormByIdAndQyescode(fid,qyescode);
			//如果(fid,qyescode)存在，则判断表单定义是否需要更新，需要则更新，不需要创建表单
			String flag = map.get("flag");
			// Flags "1" and "2" come from updateForm. The definition is fetched again before the
			// form is built. Any other flag builds from the local definition.
			if(flag != null && (flag.equals("2") || flag.equals("1"))){
				updateOrAddFormType(optionsAdapter,map);
			}else{
				buildForm(map.get("fid"), map.get("name"), map.get("type"),map.get("qyescode"));
				if(optionsAdapter != null){
					optionsAdapter.setFlag(fid);
				}
			}
		}
		formShowAfter();
	}
	

	private void formShowAfter() {
		//保存按钮不可见
		findViewById(R.id.save_btn).setVisibility(View.GONE);
		// The send-to control is hidden for the heart mode and for the square scene.
		if(QyesApp.isDlkHeart()||"postToSquare".equals(scene)){
			//发送至不可见
			findViewById(R.id.sendTo).setVisibility(View.GONE);
			((TextView)findViewById(R.id.send_btn)).setTextColor(0xffffffff);
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.btn_new_friends_bg);
		}
	}

	/**
	 * 更新表单定义
	 * @param map 当前的表单
	 */
	public void updateOrAddFormType(BaseOptionsAdapter optionsAdapter,Map<String, String> map) {
		 new AsyncTask<String, Integer, String>(){
			 private String fid;
			 private String flag;
			 private String formType;
			 private String name;
			 private String qyescode;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String ... params) {
					fid = params[0];
					name = params[1];
					flag = params[2];
					formType=params[3];
					qyescode=params[4];
					// A null return means the definition was loaded. onPostExecute then builds the
					// form, and otherwise shows the message.
					return getFormType(fid, qyescode, flag, false);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(result!=null) {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}else {
						buildForm(fid, name, formType,qyescode);
						if(optionsAdapter != null){
								optionsAdapter.setFlag(fid+"@"+qyescode);
						}
					}
				}
			}.execute(map.get("fid"), map.get("name"),map.get("flag"),map.get("type"),map.get("qyescode"));

	}
}
