/*
 * Builds the left menu of the notes screen inside the SlidingMenu's menu panel. init must run
 * first: it inflates the drawer, shows the user's name and small head picture, wires the card and
 * settings rows, then calls initCompanyList. initCompanyList works on drawerView, which only init
 * sets, so calling it before init fails; after init it can be called again to refresh the company
 * rows. Every row's click first toggles the sliding menu and then starts its activity.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.ConfigActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.view.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Left menu of the notes screen. It adds R.layout.fragment_navigation_drawer to the menu panel
 * of the SlidingMenu: the user's card, the settings and the companies
 * that have note types (stored by the type download); a company opens its notes.
 */
public class LeftDrawer {

	private final Activity activity;
	private final SlidingMenu slidingMenu;
	private View drawerView;

	public LeftDrawer(Activity activity, SlidingMenu slidingMenu) {
		this.activity = activity;
		this.slidingMenu = slidingMenu;
	}

	public void init() {
		ViewGroup menuPanel = slidingMenu.getMenu();
		// The panel is passed as parent with attachToRoot false, so layout params come from the
		// panel and the next line's addView attaches the drawer exactly once.
		drawerView = activity.getLayoutInflater().inflate(R.layout.fragment_navigation_drawer, menuPanel, false);
		menuPanel.addView(drawerView);

		((TextView) drawerView.findViewById(R.id.username)).setText(QyesApp.employeeName);
		ImageView headImg = (ImageView) drawerView.findViewById(R.id.headImg);
		// The built-in head picture shows until ImageLoader replaces it with the downloaded small
		// picture of the logged-in user.
		headImg.setImageResource(R.drawable.myhead);
		ImageLoader.getInstance().displayImage(
				ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount), headImg);
		drawerView.findViewById(R.id.left_bizcard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
				Intent intent = new Intent(activity, BizcardShowActivity.class);
				// Opens the logged-in user's own card: the current account within the current
				// company, typed as a personal card.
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
		initCompanyList(slidingMenu);
	}

	/** Rebuilds the company rows from the stored company list. */
	public void initCompanyList(final SlidingMenu slidingMenu) {
		LinearLayout companyList = (LinearLayout) drawerView.findViewById(R.id.company_list);
		// Cleared first so that a repeated call replaces the rows instead of appending a second
		// copy of every company.
		companyList.removeAllViews();
		List<Map<String, String>> companies = new ShangtanTypesService(activity).getAllCompanies();
		for (Map<String, String> company : companies) {
			// Copied into final locals so that each row's click listener keeps its own company's
			// name and code.
			final String name = company.get("name");
			final String qyescode = company.get("qyescode");
			View item = activity.getLayoutInflater().inflate(R.layout.fragment_navigation_drawer_items, companyList,
					false);
			((TextView) item.findViewById(R.id.text)).setText(name);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.toggle();
					Intent intent = new Intent(activity, ShangtanShowByGroupActivity.class);
					// The company is identified to the notes screen by its qyescode, with its
					// display name as the title.
					intent.putExtra("ownerQyescode", qyescode);
					intent.putExtra("typeName", name);
					intent.putExtra("thingType", "");
					intent.putExtra("group", "org");
					activity.startActivity(intent);
				}
			});
			companyList.addView(item);
		}
	}
}
