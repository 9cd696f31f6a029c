/*
 * Inflates the filter layout with attachToRoot false; the fragment manager then adds the returned
 * view to the container itself.
 */
package com.daltavex.sns.cs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavex.sns.R;

/**
 * Content of the square screen's filter drawer (R.layout.filter_fragment).
 */
public class FiltrerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filter_fragment, container, false);
	}
}
