package com.daltavex.sns.async;

import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the options of a form field for the picker. method "searchRefOptions" reads a reference
 * table (shangtan/getRefOptions), "listPatient4Options" the patients (dlk.heart/listPatient4Options),
 * "searchDynamicOptions" a dynamic field (shangtan/searchFieldOption, with the paging params
 * start, count and key). The options, content[] {id, name}, go to SelectEmployeeActivity.createOption
 * together with the pull control (params "pullToRefresh") that asked for them.
 */
public class GetOptionsForSelectAsyncTask extends ResultAsyncTask {

	private String method;
	private String key;
	private Map<String, Object> params;
	private String tQyescode;
	private String formTypeId;
	private PullToRefreshBase pullToRefresh;
	private List<MemberInfo> options = new ArrayList<MemberInfo>();

	public GetOptionsForSelectAsyncTask(SelectEmployeeActivity activity, String method, String key,
			Map<String, Object> params, String tQyescode, String formTypeId) {
		super(activity, params == null);
		this.method = method;
		this.key = key;
		this.tQyescode = tQyescode;
		this.formTypeId = formTypeId;
		if (params != null) {
			this.params = new HashMap<String, Object>(params);
			this.pullToRefresh = (PullToRefreshBase) this.params.remove("pullToRefresh");
		}
	}

	@Override
	protected HttpResponse request() throws Exception {
		if ("listPatient4Options".equals(method)) {
			return ApplicationServiceInvoker.getListPatient4Options(key, tQyescode);
		} else if ("searchDynamicOptions".equals(method)) {
			return ApplicationServiceInvoker.getDynamicOptions(key, params, tQyescode, formTypeId);
		}
		return ApplicationServiceInvoker.getRefOptions(key, tQyescode);
	}

	@Override
	protected void onAnswer() throws Exception {
		JSONArray jsonArray = isSuccess ? jsonObj.optJSONArray("content") : null;
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			MemberInfo option = new MemberInfo();
			option.setId(obj.optString("id"));
			option.setName(obj.optString("name"));
			options.add(option);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null && pullToRefresh != null) {
			pullToRefresh.dataLoaded();
		}
	}

	/** A newer search cancelled this one: its pull control stops waiting. */
	@Override
	protected void onCancelled() {
		if (pullToRefresh != null) {
			pullToRefresh.dataLoaded();
		}
	}

	@Override
	protected void onResult() {
		((SelectEmployeeActivity) mActivity).createOption(options, pullToRefresh);
	}
}
