/*
 * Turns a list of {key, text} maps into clickable header cells and sends each click to open().
 * getView shows the "text" value and binds the click to the row's "key". open() either starts the
 * browsing history screen or builds a store web address from the "sc:app" route, the company code
 * and the app's current token and account, then starts the web view screen with "from" and "url"
 * extras. The list is held as given and must not be null.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BrowingActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.org.OrganizationActivity;

import java.util.List;
import java.util.Map;

/**
 * Buttons in the card header ({key, text} maps). "browsing" opens the browsing history; every
 * other key opens the matching page of the store web app of the given company in
 * TuwenWebViewActivity ("myShop" is the store itself).
 */
public class BizcardHeadAdapter extends BaseAdapter {

	private final String companyCode;
	private final Activity activity;
	private final List<Map<String, String>> list;

	public BizcardHeadAdapter(String companyCode, Activity activity, List<Map<String, String>> list) {
		this.companyCode = companyCode;
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; only a missing one is inflated, without a parent.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.bizcard_show2_item01_header_item, null);
		}
		final Map<String, String> map = list.get(position);
		((TextView) convertView.findViewById(R.id.text)).setText(map.get("text"));
		// The listener is set again on every bind because a recycled cell would still carry the
		// listener of the row it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(map.get("key"));
			}
		});
		return convertView;
	}

	private void open(String key) {
		// The literal is compared first, so a missing key skips this branch without an exception.
		if ("browsing".equals(key)) {
			activity.startActivity(new Intent(activity, BrowingActivity.class));
			return;
		}
		// Only "myShop" is renamed, to "store"; any other key, such as "order", is used as the
		// page name unchanged.
		String page = "myShop".equals(key) ? "store" : key;
		// Example: route R, key "myShop", company C gives
		// R//store?storeCode=C&mtn=<token>&loginId=<account>, with every value appended as it is.
		String url = new AppRouteService(activity).getRoute("sc:app") + "//" + page + "?storeCode=" + companyCode
				+ "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount;
		Intent intent = new Intent(activity, TuwenWebViewActivity.class);
		// Class.toString() yields "class " followed by the fully qualified name, and that whole
		// text is what the extra carries.
		intent.putExtra("from", OrganizationActivity.class.toString());
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}
}
