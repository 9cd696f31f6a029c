/*
 * Fetches the member list, turns each content entry into a MemberInfo in onAnswer, and hands the
 * whole list to the picker in onResult.
 */
package com.daltavex.sns.async;

import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads every member of an organisation for the employee picker (company/listAllMember4Choose,
 * content[] {loginId, name, pyszm}) and lists them on SelectEmployeeActivity, keyed by login id.
 */
public class GetAllMemberForSelectAsyncTask extends ResultAsyncTask {

	private String tQyescode;
	/**
	 * Starts empty, so a failed call or a missing content array gives the picker an empty list,
	 * not null.
	 */
	private List<MemberInfo> members = new ArrayList<MemberInfo>();

	public GetAllMemberForSelectAsyncTask(SelectEmployeeActivity activity, String tQyescode) {
		super(activity, true);
		this.tQyescode = tQyescode;
	}

	@Override
	protected HttpResponse request() throws Exception {
		return ApplicationServiceInvoker.listAllMember4Choose(tQyescode);
	}

	@Override
	protected void onAnswer() throws Exception {
		// A failed call leaves jsonArray null, and the loop condition checks for that before each
		// length() call.
		JSONArray jsonArray = isSuccess ? jsonObj.optJSONArray("content") : null;
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			MemberInfo member = new MemberInfo();
			// optString turns missing fields into empty strings, so an entry without a loginId is
			// still added.
			member.setId(obj.optString("loginId"));
			member.setName(obj.optString("name"));
			member.setPyszm(obj.optString("pyszm"));
			members.add(member);
		}
	}

	@Override
	protected void onResult() {
		((SelectEmployeeActivity) mActivity).createItem(members);
	}
}
