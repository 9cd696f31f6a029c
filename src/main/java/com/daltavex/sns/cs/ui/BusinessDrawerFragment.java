package com.daltavex.sns.cs.ui;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

/**
 * Menu drawer of the square screen, living inside a CustomDrawerLayout.
 */
public class BusinessDrawerFragment extends Fragment {

	/** Implemented by the hosting activity. */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/** Opens the start-side drawer of the CustomDrawerLayout that holds this fragment. */
	public void openDrawerMenu() {
		View view = getView();
		ViewParent parent = view == null ? null : view.getParent();
		while (parent != null && !(parent instanceof CustomDrawerLayout)) {
			parent = parent.getParent();
		}
		if (parent != null) {
			((CustomDrawerLayout) parent).openDrawer(Gravity.START);
		}
	}
}
