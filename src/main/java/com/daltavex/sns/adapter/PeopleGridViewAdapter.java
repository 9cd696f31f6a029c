/*
 * Shows the participants of a new note as a grid of maps. An empty map is drawn as the add cell,
 * which opens the receiver picker for a result. Any other map is drawn by
 * ReceiversGridAdapter.bindReceiver, dimmed unless its "selected" value is "true", and a click
 * flips that value in place. After a flip the adapter rebinds and, inside CreateNoteActivity,
 * passes the whole list back to setReceivers.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;

import java.util.List;
import java.util.Map;

/**
 * Participants of a new note. A person cell toggles its "selected" flag; the trailing empty map is
 * the "add" cell, which opens the receiver picker for CreateNoteActivity.ADD_PEOPLE_REQUEST_CODE.
 */
public class PeopleGridViewAdapter extends BaseAdapter {

	private final Activity activity;
	private List<Map<String, String>> list;

	public PeopleGridViewAdapter(Activity activity, List<Map<String, String>> list) {
		this.activity = activity;
		this.list = list;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the grid to show the
	 * new list.
	 */
	public void setList(List<Map<String, String>> list) {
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_receiver_grid, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.myhead);
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		final Map<String, String> map = list.get(position);
		// The empty map is used only as a marker for the add cell; it holds no person data.
		if (map.isEmpty()) {
			img.setImageResource(R.drawable.addreceiver2);
			nameView.setText("");
			// The alpha is reset because a recycled cell may have been dimmed for an unselected
			// person.
			convertView.setAlpha(1f);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ReceiverIndexableActivity.class);
					String qyescode = QyesApp.qyescode;
					// The note's own qyescode wins when set; otherwise the app-wide
					// QyesApp.qyescode is sent to the picker.
					if (activity instanceof CreateNoteActivity && ((CreateNoteActivity) activity).qyescode != null) {
						qyescode = ((CreateNoteActivity) activity).qyescode;
					}
					intent.putExtra("qyescode", qyescode);
					activity.startActivityForResult(intent, CreateNoteActivity.ADD_PEOPLE_REQUEST_CODE);
				}
			});
		} else {
			ReceiversGridAdapter.bindReceiver(img, nameView, map);
			// Only the exact text "true" counts as selected, so a missing or other value shows the
			// person dimmed at 0.4 alpha.
			final boolean selected = "true".equals(map.get("selected"));
			convertView.setAlpha(selected ? 1f : 0.4f);
			nameView.setTextColor(selected ? Color.BLACK : Color.GRAY);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared map is changed in place, so the list passed to setReceivers
					// already holds the new flag.
					map.put("selected", selected ? "false" : "true");
					// The rebind applies the new alpha and colour and creates a listener that
					// reads the flipped value.
					notifyDataSetChanged();
					if (activity instanceof CreateNoteActivity) {
						((CreateNoteActivity) activity).setReceivers(list);
					}
				}
			});
		}
		return convertView;
	}
}
