/*
 * Titles and values live in two parallel lists that add and clear change together, so index i in
 * one always matches index i in the other. Each change calls notifyDataSetChanged so the attached
 * view redraws.
 */
package com.daltavex.sns.cs.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of a scrolling tab strip: each tab shows a title and carries a value as its tag.
 */
public class ScrollTabsAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<String> titles = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	public ScrollTabsAdapter(Activity activity) {
		this.activity = activity;
	}

	public void clear() {
		titles.clear();
		values.clear();
		notifyDataSetChanged();
	}

	public void add(String title, String value) {
		titles.add(title);
		values.add(value);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the value, not the shown title.
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView. Padding, text and tag are set
		// every time, since a recycled tab still holds another tab's settings.
		TextView tab = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		tab.setPadding(20, 10, 20, 10);
		tab.setText(titles.get(position));
		tab.setTag(values.get(position));
		return tab;
	}
}
