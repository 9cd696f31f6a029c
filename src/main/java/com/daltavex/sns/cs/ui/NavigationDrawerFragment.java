package com.daltavex.sns.cs.ui;

import android.support.v4.app.Fragment;

/**
 * Menu drawer of the notes screen.
 */
public class NavigationDrawerFragment extends Fragment {

	/** Implemented by the hosting activity. */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
