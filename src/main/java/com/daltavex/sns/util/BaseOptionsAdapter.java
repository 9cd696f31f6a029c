package com.daltavex.sns.util;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.daltavex.sns.listener.OnOptionsSelectedLinstener;

import java.util.List;

/**
 * Options list whose entries are "key,name" strings (for forms "fid@qyescode,name"). The flag
 * marks the chosen entry: an entry is chosen when its key equals the flag, or starts with the
 * flag followed by "@". A click reports the entry to the listener.
 */
public abstract class BaseOptionsAdapter extends BaseAdapter {

	protected final Activity activity;
	protected List<String> list;
	protected String flag;
	protected final OnOptionsSelectedLinstener listener;

	public BaseOptionsAdapter(Activity activity, List<String> list, OnOptionsSelectedLinstener listener) {
		this.activity = activity;
		this.list = list;
		this.listener = listener;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public void setFlag(String flag) {
		this.flag = flag;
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

	protected boolean isSelected(String option) {
		if (flag == null || option == null) {
			return false;
		}
		String key = option.split(",")[0];
		return key.equals(flag) || key.startsWith(flag + "@");
	}

	/** The part after the first comma, or the whole entry when it has none. */
	protected static String nameOf(String option) {
		int index = option.indexOf(',');
		return index < 0 ? option : option.substring(index + 1);
	}
}
