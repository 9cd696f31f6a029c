package com.daltavex.sns.listener;

import com.daltavex.sns.util.BaseOptionsAdapter;

/**
 * Told which entry of an options list was picked; option is the entry as given to the adapter.
 */
public interface OnOptionsSelectedLinstener {
	void onSelected(String option, BaseOptionsAdapter optionsAdapter);
}
