/*
 * Shows one header cell per OrgInfoBean, labelled with its short name and reusing the card
 * header's cell layout. A click starts SubInfoActivity with the bean itself plus status 0, search
 * type "3", the bean's qyescode and a cancelSubFollow flag set to true. The list is held as given,
 * so changes to it appear only after the owner refreshes the adapter.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;

import java.util.List;

/**
 * The user's subscriptions on the card, one cell per pteam; a cell opens the subscription the
 * same way the subscription list does.
 */
public class BizcardOrderAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<OrgInfoBean> list;

	public BizcardOrderAdapter(Activity activity, List<OrgInfoBean> list) {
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
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.bizcard_show2_item01_header_item, null);
		}
		// Declared final so the listener below keeps this position's bean, even when the cell is
		// later recycled for another row.
		final OrgInfoBean org = list.get(position);
		((TextView) convertView.findViewById(R.id.text)).setText(org.getOrgShortName());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SubInfoActivity.class);
				intent.putExtra("status", 0);
				// Passing the bean as an extra compiles only because OrgInfoBean matches a
				// Serializable or Parcelable putExtra overload; the receiving screen gets a copy
				// of it, not this instance.
				intent.putExtra("orginfo", org);
				intent.putExtra(SubscriptionListActivity.SEARCH_TYPE, "3");
				intent.putExtra("qyescode", org.getQyescode());
				intent.putExtra("cancelSubFollow", true);
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
