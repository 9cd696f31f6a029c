/*
 * Shows each "key,name" option as a text row: the name part is the text, coloured blue when
 * isSelected matches the flag and black otherwise. A click hands the whole option string and this
 * adapter to the listener.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;

import java.util.List;

/**
 * Form types of one organisation in the form picker popup. The chosen form is shown highlighted.
 */
public class PopselectOptionsAdapter extends BaseOptionsAdapter {

	public PopselectOptionsAdapter(Activity activity, List<String> list, OnOptionsSelectedLinstener listener) {
		super(activity, list, listener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows keep their old option's look, so text, colour and click listener are
			// all reset below.
			convertView = activity.getLayoutInflater().inflate(R.layout.popselect_option_item, null);
		}
		final String option = list.get(position);
		TextView textView = (TextView) convertView.findViewById(R.id.text);
		textView.setText(nameOf(option));
		// With flag "12", option "12@abc,Leave" has key "12@abc", which starts with "12@", so it
		// is blue.
		textView.setTextColor(isSelected(option) ? Color.parseColor("#1E90FF") : Color.BLACK);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelected(option, PopselectOptionsAdapter.this);
				}
			}
		});
		return convertView;
	}
}
