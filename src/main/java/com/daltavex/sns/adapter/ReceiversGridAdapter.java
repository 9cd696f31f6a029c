package com.daltavex.sns.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receivers of a note. People (type "0"/"1") show their head icon, organisations, departments
 * and teams the company icon; a team (type "4") opens its screen. The trailing empty map is the
 * "add" cell: it opens the receiver picker, whose result ShowReceiversActivity handles as
 * request 100.
 */
public class ReceiversGridAdapter extends BaseAdapter {

	static final int ADD_RECEIVERS_REQUEST_CODE = 100;

	private final ShowReceiversActivity activity;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	public ReceiversGridAdapter(ShowReceiversActivity activity) {
		this.activity = activity;
	}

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
		if (map.isEmpty()) {
			img.setImageResource(R.drawable.addreceiver2);
			nameView.setText("");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ReceiverIndexableActivity.class);
					intent.putExtra("qyescode", activity.fQyescode);
					activity.startActivityForResult(intent, ADD_RECEIVERS_REQUEST_CODE);
				}
			});
		} else {
			bindReceiver(img, nameView, map);
			convertView.setOnClickListener(!"4".equals(map.get("type")) ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openTeam(map, ((TextView) v.findViewById(R.id.name)).getText().toString());
				}
			});
		}
		return convertView;
	}

	/**
	 * Shows one receiver: head icon for people, company icon otherwise; the memo name wins over
	 * the stored name, and a name like "Sales<3>" is shown without its bracketed part.
	 */
	static void bindReceiver(ImageView img, TextView nameView, Map<String, String> map) {
		String type = map.get("type");
		String loginId = map.get("loginId");
		if ("0".equals(type) || "1".equals(type)) {
			img.setImageResource(R.drawable.myhead);
			String headUrl = ApplicationFileServiceInvoker.getUserHeadIconSmall(map.get("qyescode"), loginId);
			ImageLoader.getInstance().displayImage(headUrl, img);
		} else {
			img.setImageResource(R.drawable.mycompany);
		}
		String name = map.get("name");
		if (name == null || "null".equals(name)) {
			name = "";
		}
		if (name.contains("<") && name.contains(">")) {
			name = name.substring(0, name.indexOf("<"));
		}
		if (("0".equals(type) || "1".equals(type)) && loginId != null && QyesApp.memoCache.get(loginId) != null) {
			name = QyesApp.memoCache.get(loginId);
		}
		nameView.setText(name);
	}
}
