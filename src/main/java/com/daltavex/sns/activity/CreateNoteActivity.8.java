package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.StringUtil;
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

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener {
	private String TAG = "CreateNoteActivity";
	public String formType;
	private TextView titleTextView;
	public String fid;
	public String qyescode;
	private String typecode;
	public PopupWindow selectPopupWindow = null;
	private LinearLayout notetypeLinearLayout;
	private int pwidth = 0;
	private LinearLayout ll_rootlayout;
	public boolean flag = false;
	public boolean heardFlag = false;
	private PopselectOptionsAdapter adapter_temp;
	private String cur_form_code;
	private Map<String, String> m;
	public boolean showFormListOnWindowFocusChanged = true;

	/**
	 * 从服务器获取某个表单信息
	 */
	private String getFormType(String fid,String qyescode,String flag,boolean saveFormType) {
		// Returns null on success and an error message otherwise. A reply that is unavailable or
		// whose result is not "true" falls through to the generic failed string at the end.
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(fid,qyescode);
			boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
			if (isAvaliable) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				String result = jsonObj.getString("result");
				if ("true".equals(result)) {
					JSONObject content = null;
					content = jsonObj.getJSONObject("content");
					// This local map shadows the field m, so the field is never filled here.
					Map<String, String> m = new HashMap<String, String>();
					m.put("fid", fid);
					if (content.has("topictype"))
						m.put("topictype", content.getJSONObject("topictype").toString());
					if (content.has("components")){
						JSONArray components = content.getJSONArray("components");
						m.put("components", components.toString());
					}else{
						// The components entry is always written, as "[]" when the server sends
						// none, so readers of the saved definition can parse it as an array.
						m.put("components", new JSONArray().toString());
					}
					// The type comes from the field formType, not from the reply or the
					// parameters.
					m.put("type", formType);
					if (content.has("current_node")) {
						m.put("current_node", content.getString("current_node"));
					}
					if (content.has("buttons")) {
						m.put("buttons", content.getJSONArray("buttons").toString());
					}
					if (content.has("thingTag")) {
						m.put("thingTag", content.getJSONArray("thingTag").toString());
					}
					if (content.has("isrequired")) {
						m.put("isrequired", content.getString("isrequired").toString());
					}
					if(content.has("islocation")){
						m.put("islocation", content.getString("islocation").toString());
					}
					if (content.has("chooseEmpsStr")) {
						m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
					}
					if (content.has("formPermission")) {
						m.put("formPermission", content.getString("formPermission"));
					}
					m.put("qyescode", qyescode);
					// 只更新flag
					Map<String, String> flagMap = new HashMap<String, String>();
					// Only used when saveFormType is false, to set the stored form's flag to "0"
					// without touching its other columns.
					flagMap.put("flag", "0");
					FormService service = new FormService(this);
					// Flag "1" updates an existing definition and "2" inserts a new one. Any other
					// value, including null, stores no definition.
					if (flag != null && "1".equals(flag)) {// 更新表单定义
						service.updateFormDefine(fid, m);
					}
					if (flag != null && "2".equals(flag)) {// 保存表单定义
						service.saveFormDefine(m);
					}
					if (!saveFormType) {
						service.updateForm(fid, flagMap, qyescode);
					} else {
						// With saveFormType true but no topictype in the reply, no form row is
						// written, yet the method still returns null.
						if (content.has("topictype")) {
							JSONObject topictype = content.getJSONObject("topictype");
							Map<String, String> map = new HashMap<String, String>();
							map.put("fid", fid);
							// Unlike the optional keys, getString on typename, isMsg, isflow or
							// lastmodifytime throws JSONException when the key is absent. The
							// catch below then turns that into the returned message.
							map.put("name", topictype.getString("typename"));
							map.put("flag", "0");
							map.put("isMsg", topictype.getString("isMsg"));
							String type = topictype.getString("isflow");
							// Only the exact value "@multi,0" gives type "1". Every other isflow
							// value gives "0".
							if ("@multi,0".equals(type)) {
								map.put("type", "1");
							} else {
								map.put("type", "0");
							}
							if (topictype.has("typecode")) {
								map.put("typecode", topictype.getString("typecode"));
							}
							if (topictype.has("systemcode")) {
								map.put("systemcode", topictype.getString("systemcode"));
							}
							if (content.has("sourcecode")) {
								map.put("sourcecode", content.getString("sourcecode"));
							}
							map.put("updateTime", topictype.getString("lastmodifytime"));
							map.put("qyescode", qyescode);
							if (content.has("formPermission")) {
								map.put("formPermission", content.getString("formPermission"));
							}
							service.saveForm(map);
						}
					}
					return null;
				}

			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "", "");
			return e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "", "");
			return e.getMessage();
		}
		return getResources().getString(R.string.failed);
	}

	// 异步获取下载该表单详细信息
	private void buildFormFromNet(final String formTypeId, final String tQyescode,final boolean showDialog) {
		FormService formService = new FormService(this);
		// The form row must already be cached locally. Its type is copied into the downloaded
		// definition, and its fid, name and qyescode are used by buildForm after the download.
		final Map<String, String> map = formService.getFormByIdAndQyescode(formTypeId, tQyescode);
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			// doInBackground runs off the UI thread. onPreExecute and onPostExecute run on the UI
			// thread, so the dialog and Toast are only touched there.
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					if(showDialog){
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
						boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
						if (isAvaliable) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if ("true".equals(result)) {
								m = new HashMap<String, String>();
								JSONObject content = null;
								content = jsonObj.getJSONObject("content");
								if (content.has("topictype"))
									m.put("topictype", content.getJSONObject("topictype").toString());
								// Unlike getFormType, the definition is saved only when components
								// are present. Without them nothing is stored, but null is still
								// returned.
								if (content.has("components")) {									
									m.put("fid", formTypeId);
									m.put("components", content.getJSONArray("components").toString());
									m.put("type", type);
									if (content.has("current_node")) {
										m.put("current_node", content.getString("current_node"));
									}
									if (content.has("buttons")) {
										m.put("buttons", content.getJSONArray("buttons").toString());
									}
									if (content.has("thingTag")) {
										m.put("thingTag", content.getJSONArray("thingTag").toString());
									}
									if (content.has("isrequired")) {
										m.put("isrequired", content.getString("isrequired").toString());
									}
                                    if(content.has("islocation")){
                                    	   m.put("islocation", content.getString("islocation").toString());
                                    }
									if(content.has("chooseEmpsStr")){
										 m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
									}
									m.put("qyescode", tQyescode);
									if (content.has("formPermission")) {
										m.put("formPermission", content.getString("formPermission"));
									}
									FormService service = new FormService(CreateNoteActivity.this);
									service.saveFormDefine(m);
									service.getFormDefine(CreateNoteActivity.this.fid, CreateNoteActivity.this.qyescode);
								}
							}
						} else {
							// Only an unavailable response is reported as failed here. A reply
							// whose result is not "true" returns null, so onPostExecute still goes
							// on to buildForm.
							return getResources().getString(R.string.failed);
						}
					} catch (ParseException e) {
						// In debug builds the raw exception message is shown in the Toast.
						// Otherwise the user sees only the generic failed string.
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(dialog!=null) dialog.dismiss();
					if (result == null) {
						// Builds from the cached form row read before the task started, not from
						// the map filled in the background.
						buildForm(map.get("fid"), map.get("name"),
								map.get("type"),map.get("qyescode"));
					} else {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 异步获取该表单信息
	 */
	private void buildFormFromNet4Edit(final String formTypeId, final String tQyescode, final Map<String, String> form_map) {
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormByIdAndQyescode(formTypeId, tQyescode);
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			// Same download and save as buildFormFromNet, but the dialog is always shown and
			// success leads to initForm4Edit with the caller's form_map.
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
						boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
						if (isAvaliable) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if ("true".equals(result)) {
								m = new HashMap<String, String>();
								JSONObject content = null;
								content = jsonObj.getJSONObject("content");
								if (content.has("topictype"))
									m.put("topictype", content.getJSONObject("topictype").toString());
								if (content.has("components")) {
									m.put("fid", formTypeId);
									m.put("components", content.getJSONArray("components").toString());
									m.put("type", type);
									if (content.has("current_node")) {
										m.put("current_node", content.getString("current_node"));
									}
									if (content.has("buttons")) {
										m.put("buttons", content.getJSONArray("buttons").toString());
									}
									if (content.has("thingTag")) {
										m.put("thingTag", content.getJSONArray("thingTag").toString());
									}
									if (content.has("isrequired")) {
										m.put("isrequired", content.getString("isrequired").toString());
									}
									if(content.has("islocation")){
                                   	   m.put("islocation", content.getString("islocation").toString());
                                    }
									if (content.has("chooseEmpsStr")) {
										m.put("chooseEmpsStr", content.getString("chooseEmpsStr").toString());
									}
									m.put("qyescode", tQyescode);
									if (content.has("formPermission")) {
										m.put("formPermission", content.getString("formPermission"));
									}
									FormService service = new FormService(CreateNoteActivity.this);
									service.saveFormDefine(m);
									service.getFormDefine(CreateNoteActivity.this.fid, CreateNoteActivity.this.qyescode);
								}
							}
						} else {
							return getResources().getString(R.string.failed);
						}
					} catch (ParseException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources().getString(R.string.failed);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						try {
							initForm4Edit(form_map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This callback fires on every focus change, so flag and heardFlag make each branch run
		// once. Nothing here happens when a typecode is already set.
		if (typecode == null) {
			String paraNewsId = getIntent().getStringExtra("newsid");
			if (StringUtil.isNull(paraNewsId)) {
				// flag is set inside createSelectPopwindow too. Setting it again here keeps the
				// popup from being rebuilt if that guard changes.
				if (!flag) {
					createSelectPopwindow();
					flag = true;
					if (showFormListOnWindowFocusChanged) {
						findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
						titleTextView.setText(R.string.choose_note_template);
						// Shown at the top of the root layout while the title asks the user to
						// choose a template, with the type selector hidden.
						selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
						updateForm(adapter_temp, qyescode);
					}
				}
			}
			// Runs at most once per activity. The template list is dismissed first so it does not
			// stay over the form opened for cur_form_code.
			if (cur_form_code != null && !cur_form_code.equals("") && !heardFlag) {
				heardFlag = true;
				if (selectPopupWindow != null) {
					selectPopupWindow.dismiss();
				}
				heardFormShow(cur_form_code);
			}
		}
	}

	private void createSelectPopwindow() {
		if (!flag) {
			initWedget();
			flag = true;
		}
	}

	private void initWedget() {
		// getWidth returns 0 until the view has been laid out, which is why this runs from window
		// focus rather than earlier.
		int width = notetypeLinearLayout.getWidth();
		pwidth = width;
		initPopuWindow();
	}

	/**
	 * Returns the P team list followed by the enterprises of org type "1" whose qyescode is not
	 * already in it. For example, teams A and B plus enterprises B and C give A, B, C. The map
	 * only serves as a set of the team codes, so duplicates within the enterprise list itself are
	 * kept.
	 */
	private List<OrgInfoBean> initHeartFormList() {
		Map<String, String> map = new HashMap<String, String>();
		List<OrgInfoBean> list = OrgManager.getInstance().getPTeamList();
		// A null team list becomes empty, so the result is never null.
		if (list == null) {
			list = new ArrayList<OrgInfoBean>();
		}

		if (list.size() > 0) {
			for (OrgInfoBean bean : list) {
				map.put(bean.getQyescode(), "");
			}
		}

		List<OrgInfoBean> tempList = OrgManager.getInstance()
				.getEnterprisesByOrgType("1");
		if (tempList != null && tempList.size() > 0) {
			for (OrgInfoBean temp : tempList) {
				if (!map.containsKey(temp.getQyescode())) {
					list.add(temp);
				}
			}
		}
		return list;
	}
}
