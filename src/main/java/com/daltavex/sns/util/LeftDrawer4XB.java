/*
 * Builds the XianBei left menu: init inflates the drawer into the SlidingMenu's menu panel and
 * wires two rows, each of which toggles the sliding menu and then opens an activity. Unlike
 * LeftDrawer it keeps no view reference and shows no name, head picture or companies, so init is
 * the only step, and calling it twice adds a second drawer to the panel.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.ConfigActivity;
import com.daltavex.sns.view.SlidingMenu;

/**
 * Left menu of the XianBei home screen. It adds R.layout.fragment_navigation4xb to the menu panel
 * of the SlidingMenu: the user's card and the settings.
 */
public class LeftDrawer4XB {

	private final Activity activity;
	private final SlidingMenu slidingMenu;

	public LeftDrawer4XB(Activity activity, SlidingMenu slidingMenu) {
		this.activity = activity;
		this.slidingMenu = slidingMenu;
	}

	public void init() {
		ViewGroup menuPanel = slidingMenu.getMenu();
		// attachToRoot false takes layout params from the panel without attaching; the addView
		// below attaches it.
		View drawerView = activity.getLayoutInflater().inflate(R.layout.fragment_navigation4xb, menuPanel, false);
		menuPanel.addView(drawerView);
		drawerView.findViewById(R.id.left_bizcard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
				Intent intent = new Intent(activity, BizcardShowActivity.class);
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("fQyescode", QyesApp.qyescode);
				intent.putExtra("bizcard_type", "person_bizcard");
				activity.startActivity(intent);
			}
		});
		drawerView.findViewById(R.id.left_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
				activity.startActivity(new Intent(activity, ConfigActivity.class));
			}
		});
	}
}
