package com.daltavex.sns.fragment;

import android.app.Activity;

import com.daltavex.sns.R;

/**
 * Floating "+" menu of the square screen; the same entries as DiaFragment, drawn with the
 * square's item layout.
 */
public class DlkFragment extends DiaFragment {

	public DlkFragment() {
		super(null, R.layout.item_floatfragment_dlk);
	}

	public DlkFragment(Activity activity) {
		super(activity, R.layout.item_floatfragment_dlk);
	}
}
